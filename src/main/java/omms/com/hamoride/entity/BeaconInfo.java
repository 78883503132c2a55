package omms.com.hamoride.entity;

import java.util.Locale;

/**
 * ビーコン情報
 * Holds the uuid, major and minor of a station beacon, a car beacon or a zone wildcard. Wildcards
 * use -999 for a major or minor that is not given.
 * Equality is by value (uuid ignoring case, major, minor), because the objects are re-parsed from
 * the stored JSON on every read and are used as HashMap keys.
 */
public class BeaconInfo {

    public String uuid;
    public int major;
    public int minor;

    public BeaconInfo(String uuid, int major, int minor) {
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof BeaconInfo)) {
            return false;
        }
        BeaconInfo other = (BeaconInfo) o;
        if (major != other.major || minor != other.minor) {
            return false;
        }
        return uuid == null ? other.uuid == null : uuid.equalsIgnoreCase(other.uuid);
    }

    @Override
    public int hashCode() {
        // The uuid is case-folded so that values equal under equalsIgnoreCase share a hash.
        int result = uuid == null ? 0 : uuid.toLowerCase(Locale.US).hashCode();
        result = 31 * result + major;
        result = 31 * result + minor;
        return result;
    }
}
