// Stand-in for the BLE beacon library's BeaconLocationListener: what a BeaconLocationManager
// reports about monitored regions and ranged beacons.
package jp.abidarma.android.ble.beacon;

import java.util.ArrayList;

public interface BeaconLocationListener {

    void notifyStartedMonitoringForRegion(BeaconLocationManager manager, BeaconRegion region);

    void notifyEnterRegion(BeaconLocationManager manager, BeaconRegion region);

    void notifyExitRegion(BeaconLocationManager manager, BeaconRegion region);

    void failedMonitoringForRegion(BeaconLocationManager manager, BeaconRegion region,
            BeaconLocationManager.Error error);

    void notifyRangeBeaconsInRegion(BeaconLocationManager manager, ArrayList<Beacon> beacons,
            BeaconRegion region);

    void failedRangingBeaconsInRegion(BeaconLocationManager manager, BeaconRegion region,
            BeaconLocationManager.Error error);

    void notifyDeterminedStateForRegion(BeaconLocationManager manager,
            BeaconRegion.RegionState state, BeaconRegion region);
}
