/*
 * Extends the device model with hardware details taken from a serial number: a product line
 * letter, a theme color and a power adapter region. setSerialNumber is where these are derived,
 * and it uses CodeParser for the color and the region. Parcelling appends the extra fields after
 * LIDevice's, so the private Parcel constructor calls the superclass first and then reads in the
 * same order.
 */
package com.fennelin.lima.models;

import android.os.Parcel;

import com.fennelin.lima.parse.CodeParser;

public class LIDeviceLima extends LIDevice {
    public enum PowerAdapter {
        US,
        EUROPE,
        UK,
        AUSTRALIA
    }

    private char productLineReference;
    /**
     * Stays BLUE until a 14-character serial is parsed.
     */
    private ThemeColor color = ThemeColor.BLUE;
    private PowerAdapter powerAdapter;

    private String serialNumber;

    private boolean diskDetected;
    private String diskError;

    private boolean alertLimaDown;

    /**
     * The serial starts as a fixed placeholder that is assigned directly and not parsed, and
     * diskDetected starts true; productLineReference and powerAdapter stay unset until
     * setSerialNumber parses a serial.
     */
    public LIDeviceLima(String realAddress) {
        super(realAddress);
        serialNumber = "P1BK14710XXXXX";
        diskDetected = true;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;

        // Only a 14-character serial updates the derived fields; a serial of any other length is
        // stored, but the color, adapter and product line keep their previous values.
        if (serialNumber.length() == 14) {
            // A non-letter first character keeps the previous product line reference.
            if (Character.isLetter(serialNumber.charAt(0)))
                productLineReference = serialNumber.charAt(0);
            color = CodeParser.parseColor(serialNumber);
            powerAdapter = CodeParser.parseRegion(serialNumber);
        }
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public ThemeColor getColor() {
        return color;
    }

    public boolean isDiskDetected() {
        return diskDetected;
    }

    public void setDiskDetected(boolean diskDetected) {
        this.diskDetected = diskDetected;
    }

    public String getDiskError() {
        return diskError;
    }

    public void setDiskError(String diskError) {
        this.diskError = diskError;
    }

    public boolean isAlertLimaDown() {
        return alertLimaDown;
    }

    public void setAlertLimaDown(boolean alertLimaDown) {
        this.alertLimaDown = alertLimaDown;
    }

    @Override
    public String toString() {
        return "LIDeviceLima{" +
                "serialNumber='" + serialNumber + '\'' +
                ", productLineReference=" + productLineReference +
                ", color=" + color +
                ", powerAdapter=" + powerAdapter +
                ", diskDetected=" + diskDetected +
                ", diskError='" + diskError + '\'' +
                ", alertLimaDown=" + alertLimaDown +
                '}';
    }

    private LIDeviceLima(Parcel in) {
        super(in);

        serialNumber = in.readString();
        // The char is parcelled as an int and cast back, matching how writeToParcel writes it.
        productLineReference = (char)in.readInt();
        int colorOrdinal = in.readInt();
        // -1 restores null, matching the writer; any other value indexes the enum's values.
        color = colorOrdinal == -1 ? null : ThemeColor.values()[colorOrdinal];
        int powerAdapterOrdinal = in.readInt();
        powerAdapter = powerAdapterOrdinal == -1 ? null : PowerAdapter.values()[powerAdapterOrdinal];

        diskDetected = in.readByte() != 0;
        diskError = in.readString();

        alertLimaDown = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeString(serialNumber);
        dest.writeInt(productLineReference);
        dest.writeInt(color == null ? -1 : color.ordinal());
        dest.writeInt(powerAdapter == null ? -1 : powerAdapter.ordinal());
        dest.writeByte((byte) (diskDetected ? 1 : 0));
        dest.writeString(diskError);
        dest.writeByte((byte) (alertLimaDown ? 1 : 0));
    }

    /**
     * Parcels of this type must be read with this CREATOR, because LIDevice's reads only the base
     * fields.
     */
    public static final Creator<LIDeviceLima> CREATOR = new Creator<LIDeviceLima>() {
        @Override
        public LIDeviceLima createFromParcel(Parcel in) {
            return new LIDeviceLima(in);
        }

        @Override
        public LIDeviceLima[] newArray(int size) {
            return new LIDeviceLima[size];
        }
    };
}
