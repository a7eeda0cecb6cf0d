/*
 * Describes a device known to the app, with its address, kind, operating system, versions and
 * connectivity flags, and passes it across component boundaries as a Parcelable. The two enums
 * carry explicit numeric values through getValue, but parcelling writes their ordinals, with -1
 * for null. writeToParcel and the Parcel constructor must keep the same field order. LIDeviceLima
 * appends its own fields after these, so changing the order here also shifts where its data is
 * read.
 */
package com.fennelin.lima.models;

import android.os.Parcel;
import android.os.Parcelable;

public class LIDevice implements Parcelable {

    /**
     * Set only through setSyncable; starts false.
     */
    private boolean syncable;

    public enum DeviceType {
        /**
         * Declared in the order of their values, so ordinal and value agree for each constant;
         * reordering would change the parcel form but not getValue.
         */
        UNKNOWN(0), PHONE(1), TABLET(2), DESKTOP(3), LAPTOP(4), LIMA(5);

        int value;

        DeviceType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum DeviceOs {
        /**
         * Ordinals match the values here too, from UNKNOWN at 0 to LIMA_GENERIC at 8.
         */
        UNKNOWN(0), LIMA_V1(1), MACOSX(2), WINDOWS(3), LINUX(4), IOS(5), ANDROID(6), LIMA_HD(7), LIMA_GENERIC(8);

        int value;

        DeviceOs(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private DeviceType type;
    private DeviceOs os;

    private String humanName;

    /**
     * Fixed at construction and has no setter, so it changes only through a new object or
     * unparcelling.
     */
    private String address;

    private long timestamp;

    private String coreVersion;
    private String clientVersion;

    private boolean online;
    private boolean knownConnectivity;
    private long lastSeenTimestamp;

    /**
     * Versions start as "0.0.0", type and os as UNKNOWN and the name as empty; both timestamps
     * stay 0 and knownConnectivity stays false.
     */
    public LIDevice(String realAddress) {
        this.address = realAddress;

        // Defaults
        clientVersion = "0.0.0";
        coreVersion = "0.0.0";
        type = DeviceType.UNKNOWN;
        os = DeviceOs.UNKNOWN;
        humanName = "";
        online = false;
        syncable =  false;
        online = false;

    }

    public DeviceType getType() {
        return type;
    }

    public void setType(DeviceType type) {
        this.type = type;
    }

    public String getHumanName() {
        return humanName;
    }

    public void setHumanName(String humanName) {
        this.humanName = humanName;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public String getAddress() {
        return address;
    }

    public DeviceOs getOs() {
        return os;
    }

    public void setOs(DeviceOs os) {
        this.os = os;
    }

    public void setCoreVersion(String coreVersion) {
        this.coreVersion = coreVersion;
    }

    public void setClientVersion(String clientVersion) {
        this.clientVersion = clientVersion;
    }

    public void setLastSeenTimestamp(long lastSeenTimestamp) {
        this.lastSeenTimestamp = lastSeenTimestamp;
    }


    @Override
    public String toString() {
        return "LIDevice{" +
                "humanName='" + humanName + '\'' +
                ", zvpnAddress='" + address + '\'' +
                ", type=" + type +
                ", os=" + os +
                ", timestamp=" + timestamp +
                ", coreVersion='" + coreVersion + '\'' +
                ", clientVersion='" + clientVersion + '\'' +
                ", online=" + online +
                ", knownConnectivity=" + knownConnectivity +
                ", syncable=" + syncable +
                ", lastSeenTimestamp=" + lastSeenTimestamp +
                '}';
    }

    public boolean isKnownConnectivity() {
        return knownConnectivity;
    }

    public void setKnownConnectivity(boolean knownConnectivity) {
        this.knownConnectivity = knownConnectivity;
    }

    public void setSyncable(boolean syncable) {
        this.syncable = syncable;
    }

    /**
     * Package-private so that LIDeviceLima in this package can read the base fields first; the
     * order must match writeToParcel exactly.
     */
    LIDevice(Parcel in) {

        humanName = in.readString();
        address = in.readString();
        int typeOrdinal = in.readInt();
        // -1 restores null, and any other number indexes values(), so it decodes correctly only
        // when the writer used the same enum declaration.
        type = typeOrdinal == -1 ? null : DeviceType.values()[typeOrdinal];
        int osOrdinal = in.readInt();
        os = osOrdinal == -1 ? null : DeviceOs.values()[osOrdinal];
        timestamp = in.readLong();
        coreVersion = in.readString();
        clientVersion = in.readString();
        // Booleans travel as one byte each, 1 for true and 0 for false.
        online = in.readByte() != 0;
        knownConnectivity = in.readByte() != 0;
        syncable = in.readByte() != 0;
        lastSeenTimestamp = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(humanName);
        dest.writeString(address);
        dest.writeInt(type == null ? -1 : type.ordinal());
        dest.writeInt(os == null ? -1 : os.ordinal());
        dest.writeLong(timestamp);
        dest.writeString(coreVersion);
        dest.writeString(clientVersion);
        dest.writeByte((byte) (online ? 1 : 0));
        dest.writeByte((byte) (knownConnectivity ? 1 : 0));
        dest.writeByte((byte) (syncable ? 1 : 0));
        dest.writeLong(lastSeenTimestamp);
    }

    /**
     * Builds a plain LIDevice; LIDeviceLima has its own CREATOR to read its extra fields.
     */
    public static final Creator<LIDevice> CREATOR = new Creator<LIDevice>() {
        @Override
        public LIDevice createFromParcel(Parcel in) {
            return new LIDevice(in);
        }

        @Override
        public LIDevice[] newArray(int size) {
            return new LIDevice[size];
        }
    };
}
