/*
 * Holds one detected beacon, with its UUID string, major, minor, proximity code and RSSI, as a
 * Parcelable so it can travel as an intent extra. writeToParcel and the private Parcel constructor
 * rely on the same field order. convertProximity maps the beacon library's proximity enum onto the
 * int codes declared here.
 */
package omms.com.hamoride.beacon;

import android.os.Parcel;
import android.os.Parcelable;

import jp.abidarma.android.ble.beacon.Beacon;

/**
 * ビーコン独自定義
 *
 */
public class InnerBeacon implements Parcelable {
    /**
     * Int proximity codes stored in the proximity field and returned by convertProximity.
     */
    public static final int PROXIMITY_IMMEDIATE = 0;
    public static final int PROXIMITY_NEAR      = 1;
    public static final int PROXIMITY_FAR       = 2;
    public static final int PROXIMITY_UNKNOWN   = 3;

    public String uuid;
    public int    major;
    public int    minor;
    public int    proximity;
    public int    rssi;

    public InnerBeacon(String uuidString, int major, int minor, int proximity, int rssi) {
        this.uuid = uuidString;
        this.major = major;
        this.minor = minor;
        this.proximity = proximity;
        this.rssi = rssi;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, so changing either one
     * means changing the other.
     */
    private InnerBeacon(Parcel parcel) {
        uuid = parcel.readString();
        major = parcel.readInt();
        minor = parcel.readInt();
        proximity = parcel.readInt();
        rssi = parcel.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uuid);
        dest.writeInt(major);
        dest.writeInt(minor);
        dest.writeInt(proximity);
        dest.writeInt(rssi);
    }

    /**
     * Android finds this public static CREATOR field to rebuild the object, for example in
     * getParcelableExtra.
     */
    public static Parcelable.Creator<InnerBeacon> CREATOR = new Parcelable.Creator<InnerBeacon>() {

        @Override
        public InnerBeacon createFromParcel(Parcel source) {
            return new InnerBeacon(source);
        }

        @Override
        public InnerBeacon[] newArray(int size) {
            return new InnerBeacon[size];
        }
    };

    /**
     * Immediate, Near and Far map to 0, 1 and 2, and every other enum value maps to
     * PROXIMITY_UNKNOWN (3).
     */
    public static int convertProximity(Beacon.Proximity _prox) {
        int ret = PROXIMITY_UNKNOWN;
        switch (_prox) {
        case Immediate: {
            ret = PROXIMITY_IMMEDIATE;
            break;
        }
        case Near:      { ret = PROXIMITY_NEAR;      break; }
        case Far:       { ret = PROXIMITY_FAR;       break; }
        default:        { ret = PROXIMITY_UNKNOWN;   break; }
        }
        return ret;
    }
}
