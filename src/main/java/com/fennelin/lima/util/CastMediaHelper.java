/*
 * Helpers for casting with the Google Cast SDK: they turn the app's track, picture and file models
 * plus a playable URL into MediaInfo objects with buffered stream type and typed metadata, map
 * cast exceptions to short toast messages, and check MIME types against fixed lists. The builders
 * are independent of each other, except that buildFileMediaInfo delegates to the private builder
 * with no media tracks. In every builder the URL doubles as the content id and the model's MIME
 * type becomes the content type.
 */
package com.fennelin.lima.util;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.fennelin.lima.models.LIFile;
import com.fennelin.lima.models.LIMedia;
import com.fennelin.lima.models.LIMovie;
import com.fennelin.lima.models.LITrack;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.common.images.WebImage;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.CastException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.NoConnectionException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.TransientNetworkDisconnectionException;
import com.limatechnology.lima.android.R;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class CastMediaHelper {

    /**
     * The exception class is tested in order: transient disconnection first, then no connection;
     * every other exception, including null, keeps the generic failed-action message. A null
     * context shows nothing, and a BadTokenException raised while showing the toast is printed
     * instead of propagating.
     */
    public static void showCastError(final Context context, final Exception e) {
        int error = R.string.failed_to_perform_action;

        if (e instanceof TransientNetworkDisconnectionException) {
            error = R.string.connection_lost_retry;
        } else if (e instanceof NoConnectionException) {
            error = R.string.connection_lost;
        } else if (e instanceof RuntimeException || e instanceof IOException) {
            error = R.string.failed_to_perform_action;
        } else if (e instanceof CastException) {
            error = R.string.failed_to_perform_action;
        }

        if (context != null) {
            try {
                showToast(context, context.getString(error));
            } catch (WindowManager.BadTokenException ex) {
                ex.printStackTrace();
            }
        }
    }

    public static void showToast (Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static SourceType toSourceType(boolean isRemote) {
        if (isRemote) {
            return SourceType.REMOTE;
        } else {
            return SourceType.LOCAL;
        }
    }

    /**
     * Returns null for a null or empty URL, so callers must check before loading it. Otherwise
     * each text field is set only when non-null and non-empty, and a non-null thumbnail path
     * becomes the single image.
     */
    public static MediaInfo buildTrackMediaInfo(LITrack track, String trackUrl) {
        Logger.log(Log.DEBUG, "MediaInfo", trackUrl);
        if (trackUrl == null || trackUrl.isEmpty()) {
            return null;
        }

        MediaInfo result = null;

        MediaMetadata musicMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK);

        if (track.getTitle() != null && !track.getTitle().isEmpty()) {
            musicMetadata.putString(MediaMetadata.KEY_TITLE, track.getTitle());
        }
        if (track.getArtist() != null && !track.getArtist().isEmpty()) {
            musicMetadata.putString(MediaMetadata.KEY_SUBTITLE, track.getArtist());
        }

        // The artist fills both the artist and album-artist keys, in addition to the subtitle set
        // just above.
        if (track.getArtist() != null && !track.getArtist().isEmpty()) {
            musicMetadata.putString(MediaMetadata.KEY_ALBUM_ARTIST, track.getArtist());
            musicMetadata.putString(MediaMetadata.KEY_ARTIST, track.getArtist());
        }

        if (track.getAlbum() != null && !track.getAlbum().isEmpty()) {
            musicMetadata.putString(MediaMetadata.KEY_ALBUM_TITLE, track.getAlbum());
        }

        if (track.getThumbnailPath() != null) {
            musicMetadata.addImage(new WebImage(Uri.parse(track.getThumbnailPath())));
        }

        Logger.log(Log.DEBUG, "MediaInfo", track.toString());
        Logger.log(Log.DEBUG, "MediaInfo", "mimetype=" + track.getMimeType());
        Logger.log(Log.DEBUG, "MediaInfo", musicMetadata.toString());

        // STREAM_TYPE_BUFFERED marks the content as a finite file rather than a live stream.
        result = new MediaInfo.Builder(trackUrl)
                .setContentType(track.getMimeType())
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setMetadata(musicMetadata)
                .build();

        return result;
    }

    /**
     * Builds photo metadata in which the media URL itself is also the displayed image, and the
     * name becomes the title when non-empty. Both the URL and the name must be non-null, since
     * isEmpty is called on them directly.
     */
    public static MediaInfo buildMediaInfo(LIMedia media, String mediaUrl) {
        MediaMetadata meta = new MediaMetadata(MediaMetadata.MEDIA_TYPE_PHOTO);
        if (!mediaUrl.isEmpty()) {
            meta.addImage(new WebImage(Uri.parse(mediaUrl)));
        }

        if (!media.getName().isEmpty()) {
            meta.putString(MediaMetadata.KEY_TITLE, media.getName());
        }

        MediaInfo info = new MediaInfo.Builder(mediaUrl)
                .setContentType(media.getMimeType())
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setMetadata(meta)
                .build();
        return info;
    }

    public static MediaInfo buildFileMediaInfo(LIFile file, String mediaUrl) {
        return buildFileMediaInfoWithTracks(file, mediaUrl, null);
    }

    /**
     * Metadata is filled only for a non-empty URL; an empty URL still yields a MediaInfo, with
     * bare movie-type metadata. For an LIMovie the movie title replaces the file name and the
     * director names fill both artist and subtitle; other files get an empty subtitle.
     */
    private static MediaInfo buildFileMediaInfoWithTracks(LIFile file, String mediaUrl, List<MediaTrack> tracks) {
        MediaInfo result;

        String metaTitle;

        MediaMetadata meta = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        if (!mediaUrl.isEmpty()) {
            metaTitle = file.getName();
            if (file instanceof LIMovie) {
                metaTitle = ((LIMovie) file).getTitle();
                meta.putString(MediaMetadata.KEY_ARTIST, ((LIMovie) file).getDirectorNames());
                meta.putString(MediaMetadata.KEY_SUBTITLE, ((LIMovie) file).getDirectorNames());
            } else {
                meta.putString(MediaMetadata.KEY_SUBTITLE, "");
            }
            // The thumbnail path is only read after hasThumbnailPath confirms one exists.
            if (file.hasThumbnailPath()) {
                String thumbnailUrl = file.getThumbnailPath();
                meta.addImage(new WebImage(Uri.parse(thumbnailUrl)));
                if (file instanceof LIMovie) {
                    meta.addImage(new WebImage(Uri.parse(file.getThumbnailPath())));
                }
            }

            // The title is set after the branch, so it holds either the movie title or the file
            // name; the studio is set to an empty string.
            meta.putString(MediaMetadata.KEY_TITLE, metaTitle);
            meta.putString(MediaMetadata.KEY_STUDIO, "");
        }

        MediaInfo.Builder builder = new MediaInfo.Builder(mediaUrl)
                .setContentType(file.getMimeType())
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setMetadata(meta);

        // Tracks are applied only when given, so the null passed by buildFileMediaInfo leaves
        // media tracks unset on the builder.
        if (tracks != null) {
            builder = builder.setMediaTracks(tracks);
        }
        result = builder.build();
        return result;
    }

    /**
     * The match is exact and case-sensitive against the list for the given type: "audio/mpeg" with
     * FileTypeMusic gives true, while "Audio/MPEG", or "video/mp4" with FileTypeMusic, gives
     * false. Any other file type, a null type or a null MIME type returns false.
     */
    public static boolean isMimeTypeOfFileType(String mimeType, LIFile.FileType fileType) {
        if (fileType == LIFile.FileType.FileTypeMusic) {
            return Arrays.asList(AUDIO_MIME_TYPES).contains(mimeType);
        } else if (fileType == LIFile.FileType.FileTypePictures) {
            return Arrays.asList(IMAGE_MIME_TYPES).contains(mimeType);
        } else if (fileType == LIFile.FileType.FileTypeMovies) {
            return Arrays.asList(VIDEO_MIME_TYPES).contains(mimeType);
        }

        return false;
    }

    /**
     * Result of toSourceType: REMOTE for a true flag, otherwise LOCAL.
     */
    public enum SourceType {LOCAL, REMOTE}

    /**
     * Only exact strings listed here pass isMimeTypeOfFileType, so supporting a new format for a
     * category means adding its exact string to that category's list.
     */
    private static final String[] IMAGE_MIME_TYPES = {
            "image/bmp",
            "image/gif",
            "image/jpeg",
            "image/pjpeg",
            "image/png",
            "image/webp",
    };

    private static final String[] AUDIO_MIME_TYPES = {
            "audio/x-aac",
            "audio/mpeg",
            "audio/mp4",
            "audio/vnd.wave",
            "audio/webm",
    };

    private static final String[] VIDEO_MIME_TYPES = {
            "video/mp4",
            "video/mpeg",
            "video/webm",
    };

}
