// Stand-in for the BLE beacon library's Beacon: one iBeacon-style beacon as seen in a ranging
// round (UUID, major, minor, signal strength, and how near it is). Tests make them with the
// public constructor and report them through BeaconLocationManager.reportRangedBeacons.
package jp.abidarma.android.ble.beacon;

import java.util.UUID;

public final class Beacon {

    public enum Proximity {
        Immediate,
        Near,
        Far,
        Unknown
    }

    private final UUID uuid;
    private final int major;
    private final int minor;
    private final int rssi;
    private final Proximity proximity;

    public Beacon(UUID uuid, int major, int minor, int rssi, Proximity proximity) {
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        this.rssi = rssi;
        this.proximity = proximity;
    }

    public UUID getUuid() {
        return uuid;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getRssi() {
        return rssi;
    }

    public Proximity getProximity() {
        return proximity;
    }
}
