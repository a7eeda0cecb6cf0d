/*
 * Holds a label and an integer kind and carries them through Android parcels: writeToParcel writes
 * the label then the kind, and the Parcel constructor reads them back in that order.
 */
package com.fennelin.lima.models;

import android.os.Parcel;
import android.os.Parcelable;

public class LIPerson implements Parcelable {

    private String label;
    /**
     * Has no getter; it is only set by the constructors and written to parcels.
     */
    private int kind;

    public LIPerson(int k, String l) {
        label = l;
        kind = k;
    }

    LIPerson(Parcel in) {
        label = in.readString();
        kind = in.readInt();
    }

    public String getLabel() {
        return label;
    }

    public static final Parcelable.Creator<LIPerson> CREATOR
            = new Parcelable.Creator<LIPerson>() {
        public LIPerson readPerson(Parcel in) {
            return new LIPerson(in);
        }

        public LIPerson[] newPersonArray(int size) {
            return new LIPerson[size];
        }

        @Override
        public LIPerson createFromParcel(Parcel source) {
            return readPerson(source);
        }

        @Override
        public LIPerson[] newArray(int size) {
            return newPersonArray(size);
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(label);
        dest.writeInt(kind);
    }
}
