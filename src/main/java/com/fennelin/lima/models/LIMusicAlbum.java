/*
 * Music album entry with a title, artist, cover URL, duration and track list, built on the checked
 * and progress state of LIMusicContainer. Checking the album sets each track's pinned flag, and
 * isPlayable recomputes checked from those flags, which keeps the two tied. Two albums are equal
 * when title and artist match, and hashCode uses the same two fields. Parceling writes the
 * container state first and then the album fields and tracks, and the parcel constructor reads
 * them in the same order.
 */
package com.fennelin.lima.models;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.fennelin.lima.util.glide.CacheKeyProvider;

import java.util.ArrayList;

public class LIMusicAlbum extends LIMusicContainer implements Parcelable, CacheKeyProvider {
	private String title = "Unknow title"; 
    private int id;
    private int durationSeconds;
    private String artist = "Unknow artist";
    private String coverUrl = ""; 
    private Bitmap cover = null;
    private int trackCount = 0;
    /**
     * setTracks keeps this same list object, although the parcel constructor starts a new one.
     */
    private ArrayList<LITrack> tracks = new ArrayList<>();

    public LIMusicAlbum(){
    	super();
	}

    private LIMusicAlbum(Parcel source) {
        super(source);
        title = source.readString();
        artist = source.readString();
        coverUrl = source.readString();
        id = source.readInt();
        durationSeconds = source.readInt();
        trackCount = source.readInt();
        tracks = new ArrayList<>();
        source.readList(tracks,getClass().getClassLoader());
    }
    
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }
    public ArrayList<LITrack> getTracks() {
        return tracks;
    }

    /**
     * Copies into the existing list, so lists obtained from getTracks see the change. Passing the
     * album's own list would empty it, because the list is cleared before the copy.
     */
    public void setTracks(ArrayList<LITrack> newTracks) {
        this.tracks.clear();
        this.tracks.addAll(newTracks);
    }
    public void addTrack(LITrack track) {
        tracks.add(track);
    }
    
	/**
	 * Stored separately and not derived from tracks.size().
	 */
	public int getTrackCount() {
		return trackCount;
	}
	public void setTrackCount(int count) {
		trackCount = count;
	}

    public int getDurationSeconds() {
        return durationSeconds;
    }

    public void setDurationSeconds(int seconds) {
        this.durationSeconds = seconds;
    }

    /**
     * Whole minutes by integer division: 125 seconds give 2.
     */
    public int getDurationMinutes() {
        return durationSeconds / 60;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public Bitmap getCover() {
        return cover;
    }
    
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Passes the checked state on as each track's pinned flag.
     */
    @Override
    public void setChecked(boolean isChecked) {
        super.setChecked(isChecked);
        if (tracks != null) {
            for (LITrack track : tracks) {
                track.setPinned(isChecked);
            }
        }
    }

    /**
     * Also writes checked: it becomes false as soon as one track is unpinned and true when all
     * tracks are pinned. An album with no tracks counts as playable.
     */
    @Override
    public boolean isPlayable() {
        for (LITrack track : tracks) {
            if (!track.pinned) {
                super.checked = false;
                return false;
            }
        }
        super.checked = true;
        return true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest,flags);
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(coverUrl);
        dest.writeInt(id);
        dest.writeInt(durationSeconds);
        dest.writeInt(trackCount);
        dest.writeList(tracks);
    }

    public static final Parcelable.Creator<LIMusicAlbum> CREATOR = new Parcelable.Creator<LIMusicAlbum>() {
        @Override
        public LIMusicAlbum createFromParcel(Parcel source) {
            return new LIMusicAlbum(source);
        }

        @Override
        public LIMusicAlbum[] newArray(int size) {
            return new LIMusicAlbum[size];
        }
    };

    public boolean hasCover() {
        return cover != null;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof  LIMusicAlbum && title.equals(((LIMusicAlbum) obj).title) && artist.equals(((LIMusicAlbum) obj).artist);
    }

    /**
     * Combines title and artist as equals does, so equal albums share a hash; a null field counts
     * as 0.
     */
    @Override
    public int hashCode() {
        return 31 * (title == null ? 0 : title.hashCode()) + (artist == null ? 0 : artist.hashCode());
    }

    /**
     * False for a null URL, an empty URL or the noImage marker, and true for any other URL.
     */
    public boolean hasCoverUrl(){
        return coverUrl != null && !coverUrl.isEmpty() && !coverUrl.equals("noImage");
    }

    /**
     * Joins a fixed local URL prefix with the cover URL.
     */
    @Override
    public String getCacheKey(boolean original) {
        return "http://localhost:60103/fs" + getCoverUrl();
    }

}
