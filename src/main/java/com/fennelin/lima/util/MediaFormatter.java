package com.fennelin.lima.util;

import android.content.res.Resources;

import com.fennelin.lima.models.LIArtist;
import com.fennelin.lima.models.LIMusicAlbum;
import com.fennelin.lima.models.LITrack;
import com.limatechnology.lima.android.R;

public class MediaFormatter {

    /**
     * The " - " separator follows a non-empty artist even when the album is empty. An album
     * without an artist is returned without it.
     */
    public static String formatTrackTitle(LITrack track) {
        String ret = "";

        if (track.getArtist() != null && ! track.getArtist().isEmpty()) {
            ret += track.getArtist();
        }

        if (! ret.isEmpty()) {
            ret += " - ";
        }

        if (track.getAlbum() != null && ! track.getAlbum().isEmpty()) {
            ret += track.getAlbum();
        }

        return ret;
    }


    /**
     * Formats the track count and the duration in minutes, separated by two spaces.
     */
    public static String formatAlbumSummary(Resources res , LIMusicAlbum album) {
        String ret = "";

        int numberOfTracks = album.getTrackCount();

        if (numberOfTracks > 0) {
            ret += res.getQuantityString(R.plurals.tracks, numberOfTracks, numberOfTracks);
        }

        if (! ret.isEmpty()) {
            ret += "  ";
        }

        int durationSeconds = album.getDurationSeconds();
        if (durationSeconds > 0) {
            // Minutes are floored: 1250 s gives 20, and anything under 60 s gives 0.
            int durationMinutes = durationSeconds / 60;
            ret += res.getQuantityString(R.plurals.minutes, durationMinutes, durationMinutes);
        }

        return ret;
    }


    /**
     * Formats the album count and the track count, separated by two spaces.
     */
    public static String formatArtistSummary(Resources res , LIArtist artist) {
        String ret = "";

        // The first count comes from getAlbumCount and the second from getTrackCount. Each is shown
        // only when positive, and the two-space separator follows the first even when the second
        // is absent.
        int albumCount = artist.getAlbumCount();

        if (albumCount > 0) {
            ret += res.getQuantityString(R.plurals.albums, albumCount, albumCount);
        }

        if (! ret.isEmpty()) {
            ret += "  ";
        }

        int trackCount = artist.getTrackCount();
        if (trackCount > 0) {
            ret += res.getQuantityString(R.plurals.tracks, trackCount, trackCount);
        }

        return ret;
    }
}
