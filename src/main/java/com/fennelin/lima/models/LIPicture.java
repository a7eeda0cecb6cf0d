/*
 * Represents a picture as media with a like state: 1 is liked, -1 disliked and 0 neither. The
 * state is appended after the parent's parcel data, so writeToParcel and the Parcel constructor
 * must both keep it last.
 */
package com.fennelin.lima.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;

import org.msgpack.type.Value;

public class LIPicture extends LIMedia {

    /**
     * Public and unchecked, so any other value assigned directly makes both isLiked and isDisliked
     * false.
     */
    public int likeState = 0;

    public LIPicture(String name, String nameWithExtension, String path,
                     boolean pinned, boolean availableSource, String zvpnSource,
                     long modificationTime, long modificationRecursiveTime, int syncError, boolean persisted, long localSize, long totalSize,
                     LIFile.FileType fileType, String mimeType, String fileUrl) {
        // Sets active to true and source to null.
        super(name, nameWithExtension, path, pinned, availableSource, true, zvpnSource, null,
                modificationTime, modificationRecursiveTime, syncError, persisted, localSize,
                totalSize, fileType, mimeType, "", fileUrl);
    }

    public LIPicture(String name, String nameWithExtension, String path,
                     boolean pinned, boolean availableSource, Map<String, Value> map,
                     LIFile.FileType fileType, String mimeType) {
        super(name, nameWithExtension, path, pinned, availableSource, map, fileType, mimeType);
    }

    private LIPicture(Parcel in) {
        super(in);
        likeState = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(likeState);
    }

    public static final Parcelable.Creator<LIPicture> CREATOR
            = new Parcelable.Creator<LIPicture>() {
        @Override
        public LIPicture[] newArray(int size) {
            return newPictureArray(size);
        }

        @Override
        public LIPicture createFromParcel(Parcel source) {
            return readPicture(source);
        }

        public LIPicture readPicture(Parcel in) {
            return new LIPicture(in);
        }

        public LIPicture[] newPictureArray(int size) {
            return new LIPicture[size];
        }

    };

    public boolean isLiked() {
        return likeState == 1;
    }

    /**
     * Passing false sets the state to 0, which also clears a dislike.
     */
    public void setLiked(boolean l) {
        likeState = l ? 1 : 0;
    }

    public boolean isDisliked() {
        return likeState == -1;
    }

    public void setDisliked() {
        likeState = -1;
    }
}
