// Stand-in for the BLE beacon library's BeaconRegion: the beacons with a UUID, optionally
// also a major, optionally also a minor, under an identifier chosen by the app. A major or
// minor that was not given reads as ANY (-1). Two regions are equal when their identifiers are.
package jp.abidarma.android.ble.beacon;

import java.util.UUID;

public final class BeaconRegion {

    public enum RegionState {
        Inside,
        Outside,
        Unknown
    }

    /** The value getMajor()/getMinor() give when the region was made without one. */
    private static final int ANY = -1;

    private final UUID uuid;
    private final int major;
    private final int minor;
    private final String identifier;

    public BeaconRegion(UUID uuid, int major, int minor, String identifier) {
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        this.identifier = identifier;
    }

    public BeaconRegion(UUID uuid, int major, String identifier) {
        this(uuid, major, ANY, identifier);
    }

    public BeaconRegion(UUID uuid, String identifier) {
        this(uuid, ANY, ANY, identifier);
    }

    public String getIdentifier() {
        return identifier;
    }

    public UUID getUuid() {
        return uuid;
    }

    /** The major, or -1 when the region covers any major. */
    public int getMajor() {
        return major;
    }

    /** The minor, or -1 when the region covers any minor. */
    public int getMinor() {
        return minor;
    }

    /** Whether {@code beacon} belongs to this region (same UUID, and major/minor if given). */
    boolean contains(Beacon beacon) {
        return uuid.equals(beacon.getUuid())
                && (major == ANY || major == beacon.getMajor())
                && (minor == ANY || minor == beacon.getMinor());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof BeaconRegion)) {
            return false;
        }
        String other = ((BeaconRegion) o).identifier;
        return identifier == null ? other == null : identifier.equals(other);
    }

    @Override
    public int hashCode() {
        return identifier == null ? 0 : identifier.hashCode();
    }

    @Override
    public String toString() {
        return "BeaconRegion{identifier=" + identifier + ", uuid=" + uuid + ", major=" + major
                + ", minor=" + minor + "}";
    }
}
