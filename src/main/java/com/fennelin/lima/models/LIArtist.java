/*
 * Models an artist that holds its own tracks plus a list of albums, each with its own tracks, and
 * passes between components as a Parcelable. Checking an artist cascades to every album, and
 * isPlayable both reports and records in checked whether all album tracks are pinned. trackCount
 * and albumCount are stored apart from the lists, and addTrack and addAlbum do not update them.
 * Equality and hashing use the name alone, and getCacheKey builds an image URL for the image
 * cache.
 */
package com.fennelin.lima.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.fennelin.lima.util.glide.CacheKeyProvider;

import java.util.ArrayList;

public class LIArtist extends LIMusicContainer implements Parcelable, CacheKeyProvider {

    private String name;
    private String image;
    private ArrayList<LIMusicAlbum> albums;
    private ArrayList<LITrack> tracks;
    private int id;
    private int trackCount;
    private int albumCount;

    /**
     * Defaults are an empty name and image, id -1 and empty lists, so the list getters return
     * non-null lists after this constructor.
     */
    public LIArtist() {
        name = "";
        image = "";
        id = -1;
        albums = new ArrayList<>();
        tracks = new ArrayList<>();
        trackCount = 0;
        albumCount = 0;
        checked = false;
    }

    /**
     * Read order must mirror writeToParcel: superclass fields, id, trackCount, albumCount, name,
     * image, albums, tracks.
     */
    private LIArtist(Parcel in) {
        super(in);
        id = in.readInt();
        trackCount = in.readInt();
        albumCount = in.readInt();
        name = in.readString();
        image = in.readString();
        // The lists are created before readList because readList fills an existing list; the class
        // loader lets the album and track elements be rebuilt.
        albums = new ArrayList<LIMusicAlbum>();
        in.readList(albums, getClass().getClassLoader());
        tracks = new ArrayList<LITrack>();
        in.readList(tracks, getClass().getClassLoader());
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public ArrayList<LIMusicAlbum> getAlbums() {
        return albums;
    }

    /**
     * Matches albums by id, not by name. Returns the first match, or null if none.
     */
    public LIMusicAlbum findAlbum(int albumId) {

        for (LIMusicAlbum album : albums) {
            if (album.getId() == albumId)
                return album;
        }

        return null;
    }

    public void addAlbum(LIMusicAlbum album) {
        this.albums.add(album);
    }

    public int getAlbumCount() {
        return albumCount;
    }

    public int getTrackCount() {
        return trackCount;
    }

    public void setTrackCount(int trackCount) {
        this.trackCount = trackCount;
    }

    public void addTrack(LITrack track) {
        this.tracks.add(track);
    }

    public void setAlbumCount(int albumCount) {
        this.albumCount = albumCount;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Uses the same id match as findAlbum, but returns only whether a match exists.
     */
    public boolean hasAlbum(int albumId) {

        for (LIMusicAlbum album : this.albums) {
            if (album.getId() == albumId)
                return true;
        }

        return false;
    }

    /**
     * Applies the flag to the artist and then to every album; the artist's direct tracks list is
     * not visited.
     */
    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);

        for (LIMusicAlbum album : this.getAlbums())
            album.setChecked(checked);
    }

    /**
     * Only album tracks count, and the artist's own tracks list is not checked. With no albums, or
     * albums without tracks, the result is true. The result is also written to checked, so calling
     * this overrides what setChecked set.
     */
    @Override
    public boolean isPlayable() {

        for (LIMusicAlbum album : this.albums) {
            for (LITrack track : album.getTracks()) {
                if (!track.pinned) {
                    checked = false;
                    return false;
                }
            }
        }

        checked = true;
        return true; //All tracks are pinned
    }

    @Override
    public float getProgress() {
        return progress;
    }

    @Override
    public void setProgress(float progress) {
        this.progress = progress;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(id);
        dest.writeInt(trackCount);
        dest.writeInt(albumCount);
        dest.writeString(name);
        dest.writeString(image);
        dest.writeList(albums);
        dest.writeList(tracks);
    }

    /**
     * Two artists are equal when their names match, whatever their id or contents; hashCode uses
     * the same name, so the two agree in hash collections.
     */
    @Override
    public boolean equals(Object other) {
        if (other instanceof LIArtist)
            return this.name.equals(((LIArtist) other).name);

        return false;
    }

    @Override
    public int hashCode() {
        return name != null ? name.hashCode() : 0;
    }

    public ArrayList<LITrack> getTracks() {
        return this.tracks;
    }

    /**
     * Returns a new list with the artist's own tracks first, then each album's tracks in album
     * order; a track held in both places appears twice.
     */
    public ArrayList<LITrack> getAllTracks() {
        ArrayList<LITrack> tracks = new ArrayList<>();

        tracks.addAll(this.tracks);

        for (LIMusicAlbum album : this.getAlbums()) {
            tracks.addAll(album.getTracks());
        }

        return tracks;
    }

    /**
     * The string "noImage" is treated like an absent image.
     */
    public boolean hasImage() {
        return (image != null && !image.isEmpty() && !image.equals("noImage"));
    }

    /**
     * The preview flag is ignored; the key is the fixed local prefix followed by the image path,
     * so artists with the same image share a cache entry.
     */
    @Override
    public String getCacheKey(boolean preview) {
        return "http://localhost:60103/fs" + getImage();
    }

    /**
     * Must stay in step with writeToParcel and the private Parcel constructor.
     */
    public static final Parcelable.Creator<LIArtist> CREATOR = new Parcelable.Creator<LIArtist>() {
        public LIArtist createFromParcel(Parcel in) {
            return new LIArtist(in);
        }

        @Override
        public LIArtist[] newArray(int size) {
            return new LIArtist[size];
        }
    };
}
