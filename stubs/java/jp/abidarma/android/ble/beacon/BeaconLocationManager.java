// Stand-in for the BLE beacon library's BeaconLocationManager. It stands for the device's
// beacon scanner but senses nothing by itself: it keeps the sets of monitored and ranged
// regions, and a test reports what the device would see through the report* hooks, which
// call the current listener at once, on the caller's thread. A report is delivered only for a
// region the manager is monitoring (states, enter/exit, monitoring failures) or ranging
// (beacons, ranging failures), since only those would be reported by a device; the hooks
// return whether it was delivered. getLastInstance() reaches the manager the app created.
package jp.abidarma.android.ble.beacon;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BeaconLocationManager {

    /** Why monitoring or ranging failed, as a code (the app treats -3 as a timeout). */
    public static class Error {
        private final int errorCode;

        public Error(int errorCode) {
            this.errorCode = errorCode;
        }

        public int getErrorCode() {
            return errorCode;
        }
    }

    private static volatile BeaconLocationManager lastInstance;

    private final Set<BeaconRegion> monitoredRegions = new HashSet<BeaconRegion>();
    private final Set<BeaconRegion> rangedRegions = new HashSet<BeaconRegion>();
    private volatile BeaconLocationListener listener;

    public BeaconLocationManager(Context context) {
        lastInstance = this;
    }

    /** Test hook: the manager made most recently in this process, or null. */
    public static BeaconLocationManager getLastInstance() {
        return lastInstance;
    }

    /** The listener to report to; null stops reports. */
    public void setListener(BeaconLocationListener listener) {
        this.listener = listener;
    }

    /** A copy: changing it does not change what is monitored. */
    public synchronized Set<BeaconRegion> getMonitoredRegions() {
        return new HashSet<BeaconRegion>(monitoredRegions);
    }

    /** A copy: changing it does not change what is ranged. */
    public synchronized Set<BeaconRegion> getRangedRegions() {
        return new HashSet<BeaconRegion>(rangedRegions);
    }

    /** Starts monitoring; a region with the same identifier is replaced. */
    public synchronized void startMonitoringForRegion(BeaconRegion region) {
        monitoredRegions.remove(region);
        monitoredRegions.add(region);
    }

    public synchronized void stopMonitoringForRegion(BeaconRegion region) {
        monitoredRegions.remove(region);
    }

    /** Starts ranging; a region with the same identifier is replaced. */
    public synchronized void startRangingBeaconsInRegion(BeaconRegion region) {
        rangedRegions.remove(region);
        rangedRegions.add(region);
    }

    public synchronized void stopRangingBeaconsInRegion(BeaconRegion region) {
        rangedRegions.remove(region);
    }

    // ---- Test hooks: report what the device would see. ----

    /** The device determined {@code state} for a monitored region. */
    public boolean reportRegionState(BeaconRegion.RegionState state, BeaconRegion region) {
        BeaconRegion monitored = find(monitoredRegions, region);
        BeaconLocationListener l = listener;
        if (monitored == null || l == null) {
            return false;
        }
        l.notifyDeterminedStateForRegion(this, state, monitored);
        return true;
    }

    /** The device entered a monitored region. */
    public boolean reportEnterRegion(BeaconRegion region) {
        BeaconRegion monitored = find(monitoredRegions, region);
        BeaconLocationListener l = listener;
        if (monitored == null || l == null) {
            return false;
        }
        l.notifyEnterRegion(this, monitored);
        return true;
    }

    /** The device left a monitored region. */
    public boolean reportExitRegion(BeaconRegion region) {
        BeaconRegion monitored = find(monitoredRegions, region);
        BeaconLocationListener l = listener;
        if (monitored == null || l == null) {
            return false;
        }
        l.notifyExitRegion(this, monitored);
        return true;
    }

    /** Monitoring a region failed. */
    public boolean reportMonitoringFailed(BeaconRegion region, Error error) {
        BeaconRegion monitored = find(monitoredRegions, region);
        BeaconLocationListener l = listener;
        if (monitored == null || l == null) {
            return false;
        }
        l.failedMonitoringForRegion(this, monitored, error);
        return true;
    }

    /**
     * A ranging round in a ranged region saw {@code beacons}. Each beacon must belong to the
     * region (same UUID, and its major/minor if the region has them), or
     * IllegalArgumentException is thrown. The listener gets a new list.
     */
    public boolean reportRangedBeacons(List<Beacon> beacons, BeaconRegion region) {
        BeaconRegion ranged = find(rangedRegions, region);
        BeaconLocationListener l = listener;
        if (ranged == null || l == null) {
            return false;
        }
        for (Beacon beacon : beacons) {
            if (!ranged.contains(beacon)) {
                throw new IllegalArgumentException("beacon " + beacon.getUuid() + " ["
                        + beacon.getMajor() + ":" + beacon.getMinor() + "] is not in " + ranged);
            }
        }
        l.notifyRangeBeaconsInRegion(this, new ArrayList<Beacon>(beacons), ranged);
        return true;
    }

    /** Ranging in a region failed. */
    public boolean reportRangingFailed(BeaconRegion region, Error error) {
        BeaconRegion ranged = find(rangedRegions, region);
        BeaconLocationListener l = listener;
        if (ranged == null || l == null) {
            return false;
        }
        l.failedRangingBeaconsInRegion(this, ranged, error);
        return true;
    }

    /** The manager's own region equal to {@code region} (same identifier), or null. */
    private synchronized BeaconRegion find(Set<BeaconRegion> regions, BeaconRegion region) {
        for (BeaconRegion r : regions) {
            if (r.equals(region)) {
                return r;
            }
        }
        return null;
    }
}
