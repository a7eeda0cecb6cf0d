/*
 * Models an audio track as a file with tag data: title, album, artist, duration, disc and track
 * numbers, rating and a preview path. applyMediaMetadata fills the tags from a msgpack map with
 * audio.* keys. getPreviewPath returns the cached preview path or resolves and caches one through
 * getPreviewFilePath, and getLimaUri and getCacheKey build their strings from it. Parcelling
 * appends the track fields after the parent's data, in one order shared by writeToParcel and the
 * Parcel constructor.
 */
package com.fennelin.lima.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.WorkerThread;

import java.util.Map;

import org.msgpack.type.Value;

public class LITrack extends LIFile {
    private int duration = 0;
    /**
     * Only markChecked sets it, and nothing in this class clears it; it is carried through
     * parcels.
     */
    private boolean checked;
    private String previewPath;
    private int discNumber;
    private int rating;
    private int trackNumber;
    private String title;
    private String album;
    private String artist;

    /**
     * Leaves duration at 0 and previewPath null, and uses a wildcard MIME type.
     */
    public LITrack() {
        checked = false;
        discNumber = 0;
        rating = 0;
        trackNumber = 0;
        title = "";
        album = "";
        artist = "";
        mimeType = "*/*";
    }

    public LITrack(String name, String nameWithExtension, String path,
                   boolean pinned, boolean availableSource,
                   String zvpnSource, long modificationTime, long modificationRecursiveTime, int syncError, boolean persisted, long localSize, long totalSize,
                   LIFile.FileType fileType, String mimeType, String fileUrl) {
        // Sets active true and source null; title, album and artist stay null until they are set.
        super(name, nameWithExtension, path, pinned, availableSource, true, zvpnSource, null,
                modificationTime, modificationRecursiveTime, syncError, persisted, localSize,
                totalSize, fileType, mimeType, "", fileUrl);
    }

    /**
     * Title starts as the node name, and album and artist start as the same placeholder labels
     * that applyMediaMetadata uses.
     */
    public LITrack(String name, String nameWithExtension, String path,
                   boolean pinned, boolean availableSource, Map<String, Value> map, LIFile.FileType fileType, String mimeType) {
        super(name, nameWithExtension, path, pinned, availableSource, map, fileType, mimeType);
        discNumber = 0;
        title = name;
        artist = "Unknown Artist";
        album = "Unknown Album";

        rating = 0;
        trackNumber = 0;
    }

    /**
     * Unlike the no-arg constructor, this leaves title, album and artist null, so getAlbum and
     * getArtist return null until metadata is applied.
     */
    public LITrack(String p) {
        super(p);
        discNumber = 0;
        path = p;
        checked = false;
        rating = 0;
        trackNumber = 0;
        mimeType = "audio/*";
    }

    /**
     * Reads the track fields after the parent's fields, in the same order writeToParcel writes
     * them.
     */
    private LITrack(Parcel in) {
        super(in);
        title = in.readString();
        album = in.readString();
        artist = in.readString();
        previewPath = in.readString();
        discNumber = in.readInt();
        duration = in.readInt();
        trackNumber = in.readInt();
        rating = in.readInt();
        checked = in.readByte() != 0;
    }

    public String getTitle() {
        if (title == null) {
            title = "";
        }
        // A null title is stored as empty, and an empty title falls back to getName: a title of ""
        // with the name "song" returns "song".
        return title.isEmpty() ? getName() : title;
    }

    public void setTitle(String t) {
        title = t;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String a) {
        album = a;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String a) {
        artist = a;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int d) {
        duration = d;
    }

    public void markChecked() {
        checked = true;
    }

    public int getTrackNumber() {
        return trackNumber;
    }

    public void setTrackNumber(int n) {
        // Negative numbers are clamped to 0, so -3 becomes 0.
        if (n < 0) {
            trackNumber = 0;
        } else {
            trackNumber = n;
        }
    }

    public void setDiscNumber(int d) {
        discNumber = d;
    }

    public static final Parcelable.Creator<LITrack> CREATOR
            = new Parcelable.Creator<LITrack>() {
        public LITrack readTrack(Parcel in) {
            return new LITrack(in);
        }

        public LITrack[] newTrackArray(int size) {
            return new LITrack[size];
        }

        @Override
        public LITrack createFromParcel(Parcel source) {
            return readTrack(source);
        }

        @Override
        public LITrack[] newArray(int size) {
            return newTrackArray(size);
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(title);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(previewPath);
        dest.writeInt(discNumber);
        dest.writeInt(duration);
        dest.writeInt(trackNumber);
        dest.writeInt(rating);
        dest.writeByte(checked ? (byte) 1 : 0);
    }

    @Override
    public void applyMediaMetadata(Map<String, Value> map) {

        // Album and artist are reset to the unknown labels on every call, even for a null map.
        // Title and duration change only when their key holds a value of the expected type.
        album = "Unknown Album";
        artist = "Unknown Artist";
        if (map != null) {
            if (map.containsKey("audio.album.artist") && map.get("audio.album.artist").isRawValue()) {
                artist = map.get("audio.album.artist").asRawValue().getString();
            }
            if (map.containsKey("audio.album.title") && map.get("audio.album.title").isRawValue()) {
                album = map.get("audio.album.title").asRawValue().getString();
            }
            if (map.containsKey("audio.track.title") && map.get("audio.track.title").isRawValue()) {
                title = map.get("audio.track.title").asRawValue().getString();
            }
            if (map.containsKey("audio.track.duration") && map.get("audio.track.duration").isIntegerValue()) {
                duration = map.get("audio.track.duration").asIntegerValue().getInt();
            }
            if (map.containsKey("audio.track.number") && map.get("audio.track.number").isRawValue()) {
                // Only the part before any "/" total is read, and a tag that still is not an
                // integer keeps the old value. The value bypasses setTrackNumber, so a negative
                // number is kept.
                String number = map.get("audio.track.number").asRawValue().getString().trim();
                // For the tag " 3 / 12", trimming gives "3 / 12" and the slash is at index 2, so
                // "3 " trims to 3. "A1" has no slash and fails to parse.
                int slash = number.indexOf('/');
                try {
                    trackNumber = Integer.valueOf(slash >= 0 ? number.substring(0, slash).trim() : number);
                } catch (NumberFormatException e) {
                    // keep the previous track number
                }
            }
        }
    }

    @Override
    public String getLimaUri() {
        // Goes through getPreviewPath, so it can trigger preview resolution when no preview path
        // is cached.
        return "lima://" + getPreviewPath();
    }

    /**
     * An empty previewPath counts as unset.
     */
    public String getPreviewPath() {
        if (previewPath != null && !previewPath.isEmpty()) {
            return previewPath;
        } else {
            return getPreviewFilePath();
        }
    }

    public void setPreviewPath(String d) {
        previewPath = d;
    }

    /**
     * Caches a non-empty result in previewPath, so later getPreviewPath calls skip resolution. An
     * empty result leaves previewPath unchanged.
     */
    @Override
    public String getPreviewFilePath() {
        String resolvedName = super.getPreviewFilePath();
        if (!resolvedName.isEmpty()) {
            previewPath = resolvedName;
        }
        return resolvedName;
    }

    @Override
    public boolean equals(Object obj) {
        boolean returnVal = false;
        // Only another LITrack with the same path is equal; hashCode is not overridden here.
        if (obj != null && obj instanceof LITrack) {
            LITrack t = (LITrack) obj;
            returnVal = path.equals(t.path);
        }
        return returnVal;
    }

    public boolean hasPreviewPath() {
        // Checks only the cached field and never triggers resolution, unlike getPreviewPath.
        return previewPath != null && !previewPath.isEmpty();
    }

    /**
     * May run getPreviewFilePath when no preview path is cached; the method is annotated for
     * worker-thread callers.
     */
    @Override
    @WorkerThread
    public String getCacheKey(boolean mobile) {
        // mobile does not change the key. The key is a fixed local prefix plus getPreviewPath, so
        // it can change once a preview path is cached.
        return "http://localhost:60103/fs" + getPreviewPath();
    }

}
