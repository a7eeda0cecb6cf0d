/*
 * Base for music list entries that holds a checked flag and a progress value and parcels both.
 * isPlayable defaults to true and getCacheKey to null, so a plain container gives no image key;
 * subclasses override these methods.
 */
package com.fennelin.lima.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.fennelin.lima.util.glide.CacheKeyProvider;

public class LIMusicContainer implements Parcelable, CacheKeyProvider {
	boolean checked = false;
	float progress = 0;

	LIMusicContainer(){
		super();
	}
	
	LIMusicContainer(Parcel source) {
		// Reads the byte written by writeToParcel, where any nonzero value means checked; progress
		// is read after it.
		this.checked = source.readByte() != 0;
		this.progress = source.readFloat();
	}

    public boolean isChecked() {
        return checked;
    }
    
    /**
     * Package-private; subclasses override it to extend what checking does.
     */
    void setChecked(boolean isChecked) {
        checked = isChecked;
    }

    public boolean isPlayable() {
        return true;
    }
    
    public float getProgress() {
        return progress;
    }

    public void setProgress(float newProgress) {
        this.progress = newProgress;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (checked ? 1 : 0));
        dest.writeFloat(progress);
    }

    public static final Parcelable.Creator<LIMusicContainer> CREATOR = new Parcelable.Creator<LIMusicContainer>() {
        @Override
        public LIMusicContainer createFromParcel(Parcel source) {
            return new LIMusicContainer(source);
        }

        @Override
        public LIMusicContainer[] newArray(int size) {
            return new LIMusicContainer[size];
        }
    };

    @Override
    public String getCacheKey(boolean original) {
        return null;
    }
}
