/*
 * Media file node that hands every constructor argument straight to LIFile and adds only a label
 * field, set after construction. Its CREATOR lets parceled data come back as an LIMedia, while
 * LIFile defines the whole parcel layout.
 */
package com.fennelin.lima.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;

import org.msgpack.type.Value;

public class LIMedia extends LIFile {
    String label;

    LIMedia(String nodePath) {
        super(nodePath);
    }

    /**
     * The label argument goes to LIFile in first position and is not stored in the label field,
     * which stays null until setLabel.
     */
    LIMedia(String label, String extendedIdentifier, String path, boolean isThisDevice, boolean isSyncingActive, Map<String, Value> metadata, LIFile.FileType fileType, String mimeType) {
        super(label, extendedIdentifier, path, isThisDevice, isSyncingActive, metadata, fileType, mimeType);
    }

    LIMedia(String name, String systemIdentifier, String path, boolean isThisDevice, boolean isSyncingActive, boolean isPinned, String sharedNamespaceRoot,
            LIDevice sourceDevice, long localSize, long totalSize, int pinnedStatus, boolean isPinningSupported, long creationDate, long modificationDate,
            LIFile.FileType fileType, String mimeType, String previewImageUrl, String id) {
        super(name, systemIdentifier, path, isThisDevice, isSyncingActive, isPinned, sharedNamespaceRoot,
                sourceDevice, localSize, totalSize, pinnedStatus, isPinningSupported, creationDate, modificationDate, fileType, mimeType, previewImageUrl, id);
    }

    public static final Parcelable.Creator<LIMedia> CREATOR = new Parcelable.Creator<LIMedia>() {
        @Override
        public LIMedia createFromParcel(Parcel source) {
            return new LIMedia(source);
        }

        @Override
        public LIMedia[] newArray(int size) {
            return new LIMedia[size];
        }
    };

    /**
     * Reads only what LIFile wrote; label is not in the parcel, so a copy made this way has a null
     * label.
     */
    LIMedia(Parcel source) {
        super(source);
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
