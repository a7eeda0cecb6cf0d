/*
 * Video node model that adds a whole-second duration to LIMedia. The duration arrives from
 * metadata through applyMediaMetadata or directly through setDuration. It travels through a Parcel
 * after the parent's fields, so the read in the parcel constructor and the write in writeToParcel
 * must stay in the same order.
 */
package com.fennelin.lima.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

import org.msgpack.type.Value;

public class LIVideo extends LIMedia {

	private long duration = 0;

	LIVideo(Parcel parcel) {
		super(parcel);
		// Read after super so it lines up with writeToParcel, which appends the duration after the
		// parent's fields.
		duration = parcel.readLong();
	}

	LIVideo(String name) {
		super(name);
	}

	public LIVideo(
            String name,
            String label,
            String fullPathOnStorageDevice,
            boolean isPinned,
            boolean isAvailableSource,
            String parentFullPathOnStorageDevice,
            long localSize,
            long totalSize,
            int percentAvailable,
            boolean isDirectlyAccessibleFromThisDevice,
            long modificationTime,
            long modificationRecursiveTime,
            LIFile.FileType fileType,
            String storageDeviceId,
            String localPath) {

        super(name, label, fullPathOnStorageDevice, isPinned, isAvailableSource, true, parentFullPathOnStorageDevice,
                null, localSize, totalSize, percentAvailable, isDirectlyAccessibleFromThisDevice, modificationTime,
                modificationRecursiveTime, fileType, storageDeviceId, "", localPath);
		// Starts at 0 until applyMediaMetadata or setDuration supplies a value.
		this.duration = 0;
	}

	public LIVideo(String name, String label, String fullPathOnStorageDevice, boolean isPinned,
            boolean isAvailableSource, Map<String, Value> metadata, LIFile.FileType fileType, String localPath) {
		super(name, label, fullPathOnStorageDevice, isPinned, isAvailableSource, metadata, fileType, localPath);
	}

	public static Map<String, Object> createDurationMap(double duration) {
		Map<String, Object> map = new HashMap<>();
		// Same key that applyMediaMetadata reads back.
		map.put("video.duration", duration);
		return map;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration1) {
		duration = duration1;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		out.writeLong(duration);
	}

    @Override
	public void applyMediaMetadata(Map<String, Value> v) {
		super.applyMediaMetadata(v);
        // A null map, or a missing or non-float duration, leaves the current value untouched.
        if (v != null) {
            if (v.containsKey("video.duration") && v.get("video.duration").isFloatValue()) {
                // Adding 0.5 before the int cast rounds to the nearest second: 12.4 becomes 12 and
                // 12.6 becomes 13.
                duration = (int) (v.get("video.duration").asFloatValue().getDouble() + 0.5);
            }
        }
	}

	@Override
	public String getPreviewFilePath() {
		String v = super.getPreviewFilePath();
		// Whenever the parent returns a non-empty preview path it also replaces label, so calling
		// this getter changes the label; an empty path leaves label as it was.
		if (!v.isEmpty()) {
			label = v;
		}
		return v;
	}

    /**
     * Android rebuilds LIVideo instances from a Parcel through this static creator, which uses the
     * package-private parcel constructor.
     */
    public static final Parcelable.Creator<LIVideo> CREATOR = new Parcelable.Creator<LIVideo>() {
        @Override
        public LIVideo createFromParcel(Parcel in) {
            return new LIVideo(in);
        }

        @Override
        public LIVideo[] newArray(int size) {
            return new LIVideo[size];
        }

    };

}
