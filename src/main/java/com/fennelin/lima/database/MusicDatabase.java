/*
 * Reads the music library out of the musics.db SQLite file and turns rows into album, artist and
 * track models. The helper creates and migrates nothing, so the Album, Artist and Music tables
 * must already be in the file. The three path queries share the LIKE pattern from
 * MovieDatabase.belowFolderPattern, so "/music" matches "/music/a.mp3" and deeper files, but not
 * "/musicx/a.mp3" or "/music" itself. loadArtistTracks and queryTracksByAlbum select by id instead
 * and close the database after reading, while the path queries leave it open for the next
 * getReadableDatabase call.
 */
package com.fennelin.lima.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.fennelin.lima.models.LIArtist;
import com.fennelin.lima.models.LIMusicAlbum;
import com.fennelin.lima.models.LITrack;
import com.fennelin.lima.util.FileUtils;

import java.util.LinkedList;
import java.util.List;

public class MusicDatabase extends SQLiteOpenHelper {

    /**
     * Every instance opens the same musics.db file at version 1.
     */
    public MusicDatabase(Context context) {
        super(context, "musics.db", null, 1);
    }

    /**
     * Left empty, so the helper adds no tables on first open and every query below depends on a
     * schema already present in the file.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {}

    /**
     * Empty, so a raised version number would open the file unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    // --------------------------------------------------------------------------------------------
    // Albums Handler

    public List<LIMusicAlbum> queryAlbumsByPath(String path) throws SQLiteException {
        // One album per Album.id that has at least one track below path, in cursor order; the list
        // is empty when nothing matches.
        List<LIMusicAlbum> r = new LinkedList<LIMusicAlbum>();

        // select all albums having tracks under this path
        String query = "SELECT " +
                "Album.id as id, " +
                "Album.name as title, " +
                "Album.pvw as pvw, " +
                "Artist.name as artist_name, " +
                " SUM(Music.duration) as duration, " +
                " COUNT(Music.id) as count_tracks " +
                "FROM Album " +
                "LEFT JOIN Music ON Music.album_id=Album.id " +
                "LEFT JOIN Artist ON Music.track_artist_id=Artist.id " +
                "WHERE Music.path LIKE ? ESCAPE '\\' " +
                " GROUP BY (Album.id);";

        // The WHERE clause tests Music.path, and rows where the LEFT JOIN found no track carry a
        // NULL path and fail it, so albums with no track under the folder are dropped and SUM and
        // COUNT see only matching tracks. artist_name is not aggregated, so SQLite takes it from
        // one of the grouped rows, and an album with tracks by several artists shows just one of
        // them.
        SQLiteDatabase db = this.getReadableDatabase();
        // Matches what lies below the folder path; any % or _ inside path is matched literally.
        Cursor  cur  = db.rawQuery(query, new String[] { MovieDatabase.belowFolderPattern(path) });

        try {

            if (cur.moveToFirst()) {
                do {

                    LIMusicAlbum album = new LIMusicAlbum();

                    String artistName  = cur.getString(cur.getColumnIndex("artist_name"));
                    String albumTitle  = cur.getString(cur.getColumnIndex("title"));

                    // The id is read as text and parsed, so a NULL or non-numeric id throws
                    // NumberFormatException out of the method, with the cursor still closed by
                    // finally.
                    album.setId(Integer.parseInt(cur.getString(cur.getColumnIndex("id"))));
                    album.setTitle(albumTitle);
                    album.setArtist(artistName);
                    // Count and duration cover only the tracks under path: an album of 10 tracks
                    // with 3 below the folder, lasting 200, 180 and 220 seconds, gets a count of 3
                    // and 600 seconds.
                    album.setTrackCount(cur.getInt(cur.getColumnIndex("count_tracks")));
                    album.setDurationSeconds(cur.getInt(cur.getColumnIndex("duration")));
                    album.setCoverUrl(cur.getString(cur.getColumnIndex("pvw")));

                    r.add(album);
                } while (cur.moveToNext());
            }

        } finally {
            // The cursor is closed even when a getter throws; the database stays open for later
            // queries.
            if (cur != null && !cur.isClosed())  cur.close();
        }

        return r;

    }

    // --------------------------------------------------------------------------------------------
    // Artist List Handler

    public List<LIArtist> queryArtistsByPath(String path) throws SQLiteException {
        // One artist per Artist.id with a track below path, with album and track counts; the list
        // is empty when nothing matches.
        List<LIArtist> r = new LinkedList<LIArtist>();

        // select all artists having tracks under this path
        String query = "SELECT " +
                "Artist.id as id, " +
                "Artist.name as title, " +
                "Artist.pvw as pvw, " +
                "Album.pvw as fallback_pvw, " +
                " COUNT(DISTINCT Music.album_id) as count_album, " +
                " COUNT(DISTINCT Music.id) as count_tracks " +
                "FROM Artist " +
                "LEFT JOIN Album ON Album.artist_id=Artist.id " +
                "LEFT JOIN Music ON Music.track_artist_id=Artist.id " +
                "WHERE Music.path LIKE ? ESCAPE '\\' " +
                " GROUP BY (Artist.id);";

        // Album and Music are both joined on the artist, so each artist's rows multiply as albums
        // times tracks, and the DISTINCT counts undo that: 2 albums and 5 tracks give 10 joined
        // rows but counts of 2 and 5. count_album counts distinct album ids of the matching
        // tracks, and fallback_pvw comes from one of the joined Album rows.
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor  cur  = db.rawQuery(query, new String[] { MovieDatabase.belowFolderPattern(path) });

        try {

            if (cur.moveToFirst()) {
                do {

                    LIArtist artist = new LIArtist();
                    String artistTitle = cur.getString(cur.getColumnIndex("title"));
                    artist.setId(cur.getInt(cur.getColumnIndex("id")));
                    artist.setName(artistTitle);

                    // use album cover as artist image if there is not
                    artist.setImage(cur.getString(cur.getColumnIndex("pvw")));
                    // Falls back when the artist's own pvw is NULL or empty; the fallback can
                    // itself be NULL when the artist has no Album row.
                    if (artist.getImage() == null || artist.getImage().isEmpty())
                        artist.setImage(cur.getString(cur.getColumnIndex("fallback_pvw")));

                    artist.setAlbumCount(cur.getInt(cur.getColumnIndex("count_album")));
                    artist.setTrackCount(cur.getInt(cur.getColumnIndex("count_tracks")));

                    r.add(artist);
                } while (cur.moveToNext());
            }

            // Placed inside try, so it logs only when every row was read without error.
            Log.d("getAllArtist()", r.toString());

        } finally {
            if (cur != null && !cur.isClosed())  cur.close();
        }

        return r;

    }

    // --------------------------------------------------------------------------------------------
    // Tracks Handler

    public List<LITrack> queryTracksByPath(String path) throws SQLiteException {
        // Every track below the folder, with artist and album names from LEFT JOINs, so a track
        // missing either keeps a NULL name rather than being dropped.
        List<LITrack> r = new LinkedList<LITrack>();

        // select all tracks from this path
        String query = "SELECT " +
                "Music.id as id, " +
                "Music.title as title, " +
                "Music.path as path, " +
                "Music.pvw as pvw, " +
                "Music.duration as duration, " +
                "Music.number as number, " +
                "Artist.name as artist_name, " +
                "Album.name as album_name " +
                " FROM Music " +
                "LEFT JOIN Artist ON Music.track_artist_id=Artist.id " +
                "LEFT JOIN Album ON Music.album_id=Album.id " +
                "WHERE Music.path LIKE ? ESCAPE '\\' ;";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor  cur  = db.rawQuery(query, new String[] { MovieDatabase.belowFolderPattern(path) });

        try {

            if (cur.moveToFirst()) {
                do {

                    LITrack track = new LITrack();

                    String trackTitle  = cur.getString(cur.getColumnIndex("title"));
                    String artistName  = cur.getString(cur.getColumnIndex("artist_name"));
                    String albumTitle  = cur.getString(cur.getColumnIndex("album_name"));

                    track.setTitle(trackTitle);
                    track.setArtist(artistName);
                    track.setAlbum(albumTitle);
                    track.setDiscNumber(cur.getInt(cur.getColumnIndex("id")));
                    track.setDuration(cur.getInt(cur.getColumnIndex("duration")));
                    track.setPath(cur.getString(cur.getColumnIndex("path")));
                    track.setPreviewPath(cur.getString(cur.getColumnIndex("pvw")));
                    track.setTrackNumber(cur.getInt(cur.getColumnIndex("number")));
                    // The mime type is derived from the path, so this must come after setPath.
                    track.setMimeType(FileUtils.getMimeType(track.getPath()));

                    // Each track from this query is marked checked; loadArtistTracks and
                    // queryTracksByAlbum build tracks without this call.
                    track.markChecked();

                    r.add(track);
                } while (cur.moveToNext());
            }

        } finally {
            if (cur != null && !cur.isClosed())  cur.close();
        }

        Log.d("getAllTracks()", r.toString());

        return r;

    }

    /**
     * Load all artist's tracks and grouped them by albums
     *
     * @param artist LIArtist to complete
     * @return the processed artist
     */
    public LIArtist loadArtistTracks(LIArtist artist) {

        // All tracks of the artist, with their album if any
        String sql = "SELECT " +
                "Music.id as id, " +
                "Music.title as title, " +
                "Music.path as path, " +
                "Music.pvw as pvw, " +
                "Music.duration as duration, " +
                "Music.number as number, " +
                "Album.id as album_id, " +
                "Album.name as album_title, " +
                "Album.pvw as album_pvw " +
                "FROM Music " +
                "LEFT JOIN Album ON Music.album_id=Album.id " +
                "WHERE Music.track_artist_id = ?;";

        SQLiteDatabase db = getReadableDatabase();
        // The artist is looked up by its id field, which queryArtistsByPath fills with Artist.id.
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(artist.getId())});

        try {



            // Tracks with an album go into an LIMusicAlbum kept on the artist, and the rest onto
            // the artist's own track list. For example, rows with album ids 7, 7 and 0, lasting
            // 100, 200 and 50 seconds, give album 7 holding two tracks and 300 seconds, plus one
            // root track.
            if (cursor.moveToFirst()) {
                do { // for each tracks...

                    // album_id comes from the LEFT JOIN on Album, so it has no value when the
                    // track's album row is missing.
                    int    albumId = cursor.getInt(cursor.getColumnIndex("album_id"));

                    LITrack track = new LITrack();

                    String trackTitle  = cursor.getString(cursor.getColumnIndex("title"));
                    String albumTitle  = cursor.getString(cursor.getColumnIndex("album_title"));

                    track.setTitle(trackTitle);
                    // The artist name is taken from the passed object, as the query selects no
                    // Artist column.
                    track.setArtist(artist.getName());
                    track.setAlbum(albumTitle);
                    track.setDiscNumber(cursor.getInt(cursor.getColumnIndex("id")));
                    track.setDuration(cursor.getInt(cursor.getColumnIndex("duration")));
                    track.setPath(cursor.getString(cursor.getColumnIndex("path")));
                    track.setPreviewPath(cursor.getString(cursor.getColumnIndex("pvw")));
                    track.setTrackNumber(cursor.getInt(cursor.getColumnIndex("number")));


                    // If no album specified, add into the generic root track list
                    if (albumId <= 0) {
                        artist.addTrack(track);
                    }

                    // If the specified album do not already exist, create one...
                    else if (!artist.hasAlbum(albumId)) {

                        // The first track seen for an album seeds it: title and cover come from
                        // that row, and the duration starts at that track's length.
                        LIMusicAlbum album = new LIMusicAlbum();

                        album.setId(albumId);
                        album.setTitle(cursor.getString(cursor.getColumnIndex("album_title")));
                        album.setArtist(artist.getName());
                        album.setCoverUrl(cursor.getString(cursor.getColumnIndex("album_pvw")));
                        album.setDurationSeconds(track.getDuration());

                        album.addTrack(track);

                        artist.addAlbum(album);

                    }

                    // or simply update its content
                    else {
                        // Later tracks add their duration to the running total, so the album's
                        // duration ends up as the sum over this artist's tracks in it.
                        LIMusicAlbum album = artist.findAlbum(albumId);
                        album.setDurationSeconds(album.getDurationSeconds() + track.getDuration());
                        album.addTrack(track);
                    }

                } while (cursor.moveToNext());
            }

        } finally {
            if (cursor != null && !cursor.isClosed())  cursor.close();
            // Closes the helper's database after the cursor; the next query reopens it through
            // getReadableDatabase.
            db.close();
        }


        // Returns the same object it was given, now filled with albums and tracks.
        return artist;


    }



    /**
     * Putting Album.id = ? in the INNER JOIN's ON clause drops every track whose album does not
     * match, so an unknown id yields an empty list.
     */
    public List<LITrack> queryTracksByAlbum(int albumId) {

        List<LITrack> r = new LinkedList<LITrack>();

        String query = "SELECT " +
                "Music.id as id, " +
                "Music.title as title, " +
                "Music.path as path, " +
                "Music.pvw as pvw, " +
                "Music.duration as duration, " +
                "Music.number as number, " +
                "Artist.name as artist_name, " +
                "Album.name as album_name " +
                " FROM Music " +
                "LEFT JOIN Artist ON Music.track_artist_id=Artist.id " +
                "INNER JOIN Album ON Music.album_id=Album.id AND Album.id = ?;";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cur = db.rawQuery(query, new String[]{String.valueOf(albumId)});

        try {

            if (cur.moveToFirst()) {
                do {

                    LITrack track = new LITrack();

                    String trackTitle  = cur.getString(cur.getColumnIndex("title"));
                    String artistName  = cur.getString(cur.getColumnIndex("artist_name"));
                    String albumTitle  = cur.getString(cur.getColumnIndex("album_name"));

                    track.setTitle(trackTitle);
                    track.setArtist(artistName);
                    track.setAlbum(albumTitle);
                    track.setDiscNumber(cur.getInt(cur.getColumnIndex("id")));
                    track.setDuration(cur.getInt(cur.getColumnIndex("duration")));
                    track.setPath(cur.getString(cur.getColumnIndex("path")));
                    track.setPreviewPath(cur.getString(cur.getColumnIndex("pvw")));
                    track.setTrackNumber(cur.getInt(cur.getColumnIndex("number")));
                    track.setMimeType(FileUtils.getMimeType(track.getPath()));

                    r.add(track);
                } while (cur.moveToNext());
            }

        } finally {
            if (cur != null && !cur.isClosed())  cur.close();
            db.close();
        }

        // No ORDER BY is given, so the list keeps SQLite's row order rather than track-number
        // order.
        return r;
    }


}
