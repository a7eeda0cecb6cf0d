package org.videolan.libvlc;

import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

// Stand-in for LibVLC 2.1's MediaPlayer (a native renderer): play() opens the media's URL and reads its
// first bytes on a thread, takes the length and video size from MediaMetadataRetriever where it can
// tell, then runs a playback clock; nothing is decoded or drawn. Events reach the listener on the main
// thread, as VLC's do.
public class MediaPlayer {

    public static class Event {
        public static final int Opening = 0x102;
        public static final int Buffering = 0x103;
        public static final int Playing = 0x104;
        public static final int Paused = 0x105;
        public static final int Stopped = 0x106;
        public static final int EndReached = 0x109;
        public static final int EncounteredError = 0x10a;
        public static final int TimeChanged = 0x10b;
        public static final int PositionChanged = 0x10c;
        public static final int ESAdded = 0x114;

        public final int type;
        private final float buffering;

        Event(int type, float buffering) {
            this.type = type;
            this.buffering = buffering;
        }

        public float getBuffering() {
            return buffering;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    public static class TrackDescription {
        public final int id;
        public final String name;

        TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Vout vout = new Vout();
    private final List<TrackDescription> spuTracks = new ArrayList<>();
    private EventListener listener;
    private Media media;
    private boolean opened;
    private boolean playing;
    private long length;
    private long time;
    private long startedAt;
    private int spuTrack = -1;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!playing) return;
            if (length > 0 && getTime() >= length) {
                time = length;
                playing = false;
                post(Event.EndReached, 0);
                return;
            }
            // Time and position events come once a second here, where VLC sends them several times
            // a second during playback.
            post(Event.TimeChanged, 0);
            post(Event.PositionChanged, 0);
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * The LibVLC argument is not read here, where the library builds its native player from that
     * instance.
     */
    public MediaPlayer(LibVLC libVLC) {
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public void setMedia(Media media) {
        stop();
        this.media = media;
        length = 0;
        spuTracks.clear();
        spuTrack = -1;
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    public void play() {
        if (media == null || playing) return;
        if (opened) {
            start();
            return;
        }
        final Media opening = media;
        post(Event.Opening, 0);
        new Thread(new Runnable() {
            @Override
            public void run() {
                open(opening);
            }
        }, "vlc-open").start();
    }

    private void open(final Media opening) {
        final String url = opening.uri.toString();
        try (InputStream in = new URL(url).openStream()) {
            in.read();
        } catch (IOException e) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (media == opening) post(Event.EncounteredError, 0);
                }
            });
            return;
        }
        final long[] info = new long[3];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(url, new HashMap<String, String>());
            info[0] = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            info[1] = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            info[2] = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        } catch (RuntimeException unknownFormat) {
            // length and size stay unknown (0)
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (media != opening) return;
                opened = true;
                length = info[0];
                // A single Buffering event at 100 here, where VLC reports buffering progress in
                // steps as its cache fills.
                post(Event.Buffering, 100f);
                vout.layout((int) info[1], (int) info[2]);
                start();
            }
        });
    }

    private static long parse(String value) {
        return value == null ? 0 : Long.parseLong(value);
    }

    private void start() {
        playing = true;
        startedAt = SystemClock.uptimeMillis() - time;
        post(Event.Playing, 0);
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, 1000);
    }

    public void pause() {
        if (!playing) return;
        time = getTime();
        playing = false;
        handler.removeCallbacks(tick);
        post(Event.Paused, 0);
    }

    public void stop() {
        handler.removeCallbacks(tick);
        if (!opened && !playing) return;
        opened = false;
        playing = false;
        time = 0;
        post(Event.Stopped, 0);
    }

    public void release() {
        listener = null;
        stop();
        media = null;
    }

    public boolean isPlaying() {
        return playing;
    }

    public long getTime() {
        return playing ? SystemClock.uptimeMillis() - startedAt : time;
    }

    /** Returns -1 when no media is open. */
    public long setTime(long time) {
        if (!opened) return -1;
        this.time = time;
        startedAt = SystemClock.uptimeMillis() - time;
        post(Event.TimeChanged, 0);
        return time;
    }

    public long getLength() {
        return length;
    }

    public float getPosition() {
        return length > 0 ? (float) getTime() / length : 0f;
    }

    public void setPosition(float position) {
        if (length > 0) setTime((long) (position * length));
    }

    /** The stream is not demuxed, so no audio track is known. */
    public TrackDescription[] getAudioTracks() {
        return new TrackDescription[0];
    }

    public int getAudioTracksCount() {
        return 0;
    }

    public int getAudioTrack() {
        return -1;
    }

    public boolean setAudioTrack(int id) {
        return false;
    }

    public TrackDescription[] getSpuTracks() {
        return spuTracks.toArray(new TrackDescription[0]);
    }

    public int getSpuTracksCount() {
        return spuTracks.size();
    }

    public int getSpuTrack() {
        return spuTrack;
    }

    public boolean setSpuTrack(int id) {
        for (TrackDescription track : spuTracks) {
            if (track.id == id) {
                spuTrack = id;
                return true;
            }
        }
        return false;
    }

    /** Adds a subtitle file as a track (after "Disable"); other types are not read. */
    public boolean addSlave(int type, String path, boolean select) {
        if (media == null || type != Media.Slave.Type.Subtitle) return false;
        if (spuTracks.isEmpty()) spuTracks.add(new TrackDescription(-1, "Disable"));
        TrackDescription track = new TrackDescription(spuTracks.size(), path.substring(path.lastIndexOf('/') + 1));
        spuTracks.add(track);
        if (select) spuTrack = track.id;
        post(Event.ESAdded, 0);
        return true;
    }

    private void post(final int type, final float buffering) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onEvent(new Event(type, buffering));
            }
        });
    }

    private static class Vout implements IVLCVout {
        private final List<Callback> callbacks = new ArrayList<>();
        private boolean attached;
        private int width;
        private int height;

        void layout(int width, int height) {
            this.width = width;
            this.height = height;
            if (attached && width * height > 0) {
                // Reports the visible size as the full video size and a 1:1 sample aspect ratio,
                // where VLC passes the stream's own values.
                for (Callback callback : callbacks) callback.onNewLayout(this, width, height, width, height, 1, 1);
            }
        }

        @Override
        public void setVideoView(SurfaceView videoSurfaceView) {
        }

        @Override
        public void setSubtitlesView(SurfaceView subtitlesSurfaceView) {
        }

        @Override
        public void addCallback(Callback callback) {
            if (!callbacks.contains(callback)) callbacks.add(callback);
        }

        @Override
        public void attachViews() {
            attached = true;
            for (Callback callback : callbacks) callback.onSurfacesCreated(this);
            layout(width, height);
        }

        @Override
        public void detachViews() {
            attached = false;
            for (Callback callback : callbacks) callback.onSurfacesDestroyed(this);
        }

        @Override
        public boolean areViewsAttached() {
            return attached;
        }

        /**
         * Ignored here, where LibVLC hands the window size on to its video output.
         */
        @Override
        public void setWindowSize(int width, int height) {
        }
    }
}
