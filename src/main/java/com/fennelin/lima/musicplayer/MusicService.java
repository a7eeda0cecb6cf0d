/*
 * Plays a queue of LITrack objects, either on a local MediaPlayer or on a Cast receiver, depending
 * on playbackTarget. The queue is kept in `playlist`, and `shuffleOrder` maps the virtual position
 * `currentIndex` to a real playlist index. Commands arrive as broadcasts to MediaActionReceiver,
 * as start intents in onStartCommand, as calls from bound clients through LocalBinder, and as
 * MediaPlayer, audio-focus and Cast callbacks. Track changes go through moveToNext, moveToPrevious
 * or playAt into playCurrentTrack. That method either resolves a URL in the background and then
 * prepares the player, or hands the track to the Cast device. State changes are announced through
 * intent broadcasts, sticky EventBus events, a foreground notification and a remote control
 * client. Background tasks load track metadata and pre-cache upcoming tracks.
 */
package com.fennelin.lima.musicplayer;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.fennelin.lima.LimaApplication;
import com.fennelin.lima.events.CoreEvent;
import com.fennelin.lima.events.MusicPlayerEvent;
import com.fennelin.lima.database.MusicDatabase;
import com.fennelin.lima.managers.DataManager;
import com.fennelin.lima.models.LIArtist;
import com.fennelin.lima.models.LIMusicAlbum;
import com.fennelin.lima.models.LITrack;
import com.fennelin.lima.task.DownloadTrackTask;
import com.fennelin.lima.util.AnalyticsTracker;
import com.fennelin.lima.util.CastMediaHelper;
import com.fennelin.lima.util.CrashReporter;
import com.fennelin.lima.util.Logger;
import com.fennelin.lima.util.NetworkUtils;
import com.fennelin.lima.service.CoreService;
import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.NoConnectionException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.TransientNetworkDisconnectionException;
import com.limatechnology.lima.android.R;
import com.valrotor.core.exception.LimaErrorException;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.msgpack.type.Value;

public class MusicService extends Service implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, AudioFocusListener {
    private static final String TAG = "MusicService";

    // media player
    private MediaPlayer mediaPlayer;
    /**
     * Last Cast player state that was broadcast, taken from MediaStatus constants.
     * updateCastPlayerStatus compares against it so that most repeated states are not re-sent, and
     * onDisconnected resets it to idle.
     */
    private long playbackStatus;

    /**
     * Returned from onBind, so clients in the same process get this service instance and call its
     * public methods directly.
     */
    private final IBinder binder = new LocalBinder();
    private AudioFocusHelper audioFocusHelper = null;
    /**
     * Starts as NoFocusNoDuck, and in that state playCurrentTrack builds a player but does not
     * start it. requestAudioFocus, or the pre-Froyo branch in onCreate, moves it to Focused.
     */
    private AudioFocusHelper.AudioFocusState audioFocus = AudioFocusHelper.AudioFocusState.NoFocusNoDuck;
    /**
     * True between prepareAsync in prepareTrack and onPrepared; isPrepared reports it for local
     * playback.
     */
    private boolean preparing = false;
    /**
     * While true, the contains checks in the add methods are skipped, so the same track can be
     * queued more than once.
     */
    private boolean allowDuplicates = true;
    /**
     * Artwork handed to the notification; it is recycled and nulled on track changes,
     * clearPlaylist and onDestroy.
     */
    private Bitmap albumArt;
    private MusicNotification notification;
    //data
    private List<LITrack> playlist;
    /**
     * A virtual position in shuffleOrder, not a playlist index. getCurrentQueueIndex and
     * getTrackAt translate it; with shuffle off the two are equal because the order is the
     * identity.
     */
    private int currentIndex;
    /**
     * Album ids recorded as their tracks are queued; isAlbumQueued reads this list and
     * clearPlaylist empties it.
     */
    private List<String> playedAlbumIds;
    /**
     * Artist ids recorded when addArtist queues at least one track; cleared together with the
     * album ids.
     */
    private List<String> playedArtistIds;
    //playback controllers
    private boolean shuffle;
    /**
     * A permutation of 0..playlist.size()-1. It must be rebuilt after every change to the playlist
     * size, otherwise lookups through it throw IndexOutOfBoundsException, which getCurrentTrack
     * answers by clearing the whole queue.
     */
    private List<Integer> shuffleOrder;
    /**
     * Chooses wrap-around in moveToNext and moveToPrevious, and which transport buttons
     * updatePlaybackState enables.
     */
    private RepeatMode repeatMode;
    /**
     * Set once onStartCommand has loaded a queue and cleared by clearPlaylist; isStarted also
     * requires a non-empty playlist.
     */
    private boolean started;
    /**
     * When true, onPrepared leaves a freshly prepared track paused, and regaining ducked focus
     * does not restart playback.
     */
    private boolean pausedByUser;

    /**
     * At most one caching task runs; startCaching and clearPlaylist cancel the previous one before
     * it is replaced or dropped.
     */
    private DownloadTrackTask cacheTask;
    /**
     * Resume point in milliseconds, or -1 for none. It is set by pausePlayback, by seekTo while
     * paused, and when Cast disconnects, and it is consumed by togglePlayback or onPrepared.
     */
    private int seekPosition;
    /**
     * Stays -1 until onPrepared stores the player's duration; hasDuration tests for that sentinel.
     */
    private int duration;

    /**
     * Only the latest metadata load is kept; each replacement first cancels and marks the old task
     * so that its results are discarded.
     */
    private MetadataLoadTask metadataTask;

    /**
     * Remote control client, created lazily in setupMediaSession on Ice Cream Sandwich and later;
     * updatePlaybackState builds it on first use.
     */
    private RemoteControlClientCompat mediaSession;
    private MediaActionReceiver actionReceiver;
    /**
     * Component that receives media button intents, set in onCreate and used both for button
     * registration and for the remote control client's PendingIntent.
     */
    private ComponentName mediaButtonReceiverName;

    /**
     * Created in onCreate, acquired whenever local streaming starts or resumes, and released by
     * releaseResources; it must exist before prepareTrack or togglePlayback run.
     */
    private WifiManager.WifiLock wifiLock;
    private AudioManager audioManager;

    private VideoCastManager castManager;
    private VideoCastConsumerImpl castConsumer;
    /**
     * Either LOCAL or REMOTE. initCastManager sets it from the Cast connection state, and the Cast
     * callbacks switch it when a session starts or ends.
     */
    private CastMediaHelper.SourceType playbackTarget;
    /**
     * Pending Cast load; playCurrentTrack cancels it before starting a new one so that only the
     * latest track is sent.
     */
    private CastPlayTask castPlayTask;

    /**
     * REPEAT_ONE replays a track only on automatic advances; for button presses (fromButton true)
     * moveToNext behaves like NO_REPEAT.
     */
    public enum RepeatMode {NO_REPEAT, REPEAT_ONE, REPEAT_ALL}

    /**
     * Only sets defaults that need no Context, using -1 to mean unset for seekPosition and
     * duration; the Wi-Fi lock, audio manager and focus helper are created in onCreate.
     */
    public MusicService() {
        actionReceiver = new MediaActionReceiver();
        playlist = new ArrayList<>();
        shuffle = false;
        repeatMode = RepeatMode.NO_REPEAT;
        shuffleOrder = new ArrayList<>();
        playedAlbumIds = new ArrayList<>();
        playedArtistIds = new ArrayList<>();
        currentIndex = 0;
        pausedByUser = false;
        started = false;
        seekPosition = -1;
        duration = -1;
        playbackTarget = CastMediaHelper.SourceType.LOCAL;
    }

    /**
     * The finished player is released quietly, then skipToNext advances with fromButton false, so
     * REPEAT_ONE replays the same track.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // The media player finished playing the current song, so we go ahead and start the next.
        stopPlayer();
        skipToNext();
    }

    /**
     * Goes back one track or restarts the current one. A track more than two seconds in is rewound
     * instead of changed. Otherwise the repeat mode decides: REPEAT_ONE (not from a button)
     * replays, REPEAT_ALL wraps from the first position to the last, and NO_REPEAT stops at
     * position 0 by pausing. Unavailable tracks are passed over by calling the method again.
     */
    private void moveToPrevious(boolean fromButton) {
        //if the user has been listening for a while, we restart the current track
        if (playlist != null && playlist.size() > 0) {
            //check how much time has been played
            int playTime = 0;
            // getCurrentPosition may throw for Cast; on failure playTime stays 0, so the method
            // moves to the previous track instead of rewinding.
            try {
                playTime = getCurrentPosition();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Example: 2500 ms played gives seekTo(0) and a TRACK_PREPARED broadcast so listeners
            // refresh; currentIndex is unchanged.
            if (playTime > 2000) {
                seekTo(0);
                broadcastTrackPrepared();
                return;
            }
            // Cleared so the new track neither resumes at the old position nor reports the old
            // duration.
            seekPosition = -1;
            duration = -1;
            if (this.repeatMode == RepeatMode.REPEAT_ONE && !fromButton) {
                LITrack track = getCurrentTrack();
                // Metadata is loaded before isAvailableSource is read, so the availability check
                // sees the track's loaded state.
                track.loadMetadata(this);
                if (!track.isAvailableSource()) {
                    pausePlayback();
                    EventBus.getDefault().postSticky(new CoreEvent(-7));
                } else {
                    stopPlayer();
                    playCurrentTrack();
                }
            } else if (this.repeatMode == RepeatMode.REPEAT_ALL) {
                // Example: with 3 tracks and currentIndex 0, the position wraps to 2.
                if (currentIndex == 0) {
                    currentIndex = playlist.size() - 1;
                } else {
                    currentIndex--;
                }
                LITrack track = getCurrentTrack();
                track.loadMetadata(this);
                if (!track.isAvailableSource()) {
                    // hasAvailableTrack bounds the recursion: without any playable track the walk
                    // would wrap forever, so playback pauses instead.
                    if (hasAvailableTrack()) {
                        moveToPrevious(fromButton);
                    } else {
                        pausePlayback();
                    }
                } else {
                    stopPlayer();
                    playCurrentTrack();
                }
            } else if (currentIndex > 0) {
                currentIndex--;
                LITrack track = getCurrentTrack();
                track.loadMetadata(this);
                if (!track.isAvailableSource()) {
                    moveToPrevious(fromButton);
                } else {
                    stopPlayer();
                    playCurrentTrack();
                }
            } else {
                pausePlayback();
                EventBus.getDefault().postSticky(new CoreEvent(-7));
            }
        }
    }

    private void skipToNext() {
        moveToNext(false);
    }

    /**
     * Linear scan over the real playlist; it checks the stored availability without loading
     * metadata first.
     */
    private boolean hasAvailableTrack() {
        for (LITrack track : playlist) {
            if (track.isAvailableSource()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Forward counterpart of moveToPrevious: REPEAT_ONE (not from a button) replays, REPEAT_ALL
     * wraps from the last position to 0, and NO_REPEAT pauses at the end. Unavailable tracks are
     * skipped recursively, guarded by hasAvailableTrack under REPEAT_ALL. Example: 4 tracks,
     * currentIndex 3 and REPEAT_ALL give position 0.
     */
    private void moveToNext(boolean fromButton) {
        if (playlist != null && playlist.size() > 0) {
            seekPosition = -1;
            duration = -1;
            if (this.repeatMode == RepeatMode.REPEAT_ONE && !fromButton) {
                LITrack track = getCurrentTrack();
                track.loadMetadata(this);
                if (!track.isAvailableSource()) {
                    pausePlayback();
                } else {
                    recycleAlbumArt();
                    stopPlayer();
                    playCurrentTrack();
                }
            } else if (this.repeatMode == RepeatMode.REPEAT_ALL) {
                if (currentIndex == playlist.size() - 1) {
                    currentIndex = 0;
                } else {
                    currentIndex++;
                }
                LITrack track = getCurrentTrack();
                track.loadMetadata(this);
                if (!track.isAvailableSource()) {
                    if (hasAvailableTrack()) {
                        moveToNext(fromButton);
                    } else {
                        pausePlayback();
                    }
                } else {
                    stopPlayer();
                    recycleAlbumArt();
                    playCurrentTrack();
                }
            } else if (currentIndex < playlist.size() - 1) {
                currentIndex++;
                // In this branch availability is read without calling loadMetadata first.
                if (!getCurrentTrack().isAvailableSource()) {
                    moveToNext(fromButton);
                } else {
                    recycleAlbumArt();
                    stopPlayer();
                    playCurrentTrack();
                }
            } else {
                pausePlayback();
            }
        }
    }

    /**
     * Starts or resumes playback. For Cast it either resumes a paused remote stream or loads the
     * current track there. Locally it acts only when a player exists and is not playing: it
     * resumes at seekPosition if one is saved, otherwise it starts the current track from the
     * beginning. With a null local player only the focus and core-service steps run.
     */
    @SuppressLint("NewApi")
    private void togglePlayback() {
        // Focus is requested first because playCurrentTrack refuses to start while focus is
        // NoFocusNoDuck.
        requestAudioFocus();
        //first we check if CoreService is running!
        ensureCoreServiceRunning();
        if (playbackTarget.equals(CastMediaHelper.SourceType.REMOTE)) {
            try {
                // A remote player that is not paused has nothing to resume, so the current track
                // is loaded onto the device instead.
                if (!castManager.isRemoteMediaPaused()) {
                    playOnCast();
                } else {
                    castManager.play();
                }
            } catch (Exception e) {
                CastMediaHelper.showCastError(getApplicationContext(), e);
            }
            broadcastPlayingState(true);
            updateNotification();
        } else if (mediaPlayer != null && !mediaPlayer.isPlaying()) {

            if (mediaSession != null) {
                mediaSession.setPlaybackState(
                        android.media.RemoteControlClient.PLAYSTATE_PLAYING);
            }
            Logger.log(Log.INFO, TAG, String.valueOf(seekPosition));
            // A saved position means the existing player was paused mid-track and can be restarted
            // without being prepared again.
            if (seekPosition != -1) {
                broadcastPlayingState(true);
                if (playbackTarget.equals(CastMediaHelper.SourceType.LOCAL)) {
                    // Example: paused at 45000 ms gives seekTo(45000) before start, so playback
                    // continues from there.
                    mediaPlayer.seekTo(seekPosition);
                    // pausePlayback released the Wi-Fi lock through releaseAndStop, so it is taken
                    // again before streaming resumes.
                    if (!wifiLock.isHeld()) {
                        wifiLock.acquire();
                    }
                    mediaPlayer.start();
                    // Posts the same sticky CoreEvent that prepareTrack posts when preparation
                    // starts.
                    EventBus.getDefault().postSticky(new CoreEvent(7));
                } else {
                    try {
                        castManager.play();
                    } catch (Exception e) {
                        CastMediaHelper.showCastError(getApplicationContext(), e);
                    }
                }
                pausedByUser = false;
                updateNotification();
                updatePlaybackState();
            } else if (playbackTarget.equals(CastMediaHelper.SourceType.LOCAL)) {
                seekPosition = -1;
                pausedByUser = false;
                playCurrentTrack();
            } else {
                broadcastPlayingState(true);
                try {
                    playOnCast();
                } catch (Exception e) {
                    CastMediaHelper.showCastError(getApplicationContext(), e);
                }
            }
        }
    }

    /**
     * Requests focus only when not already Focused and only when the helper exists (Froyo and
     * later); a refused request leaves the state unchanged.
     */
    private void requestAudioFocus() {
        if (audioFocus != AudioFocusHelper.AudioFocusState.Focused && audioFocusHelper != null && audioFocusHelper.requestFocus()) {
            Logger.log(Log.DEBUG, TAG, "getAudioFocus");
            audioFocus = AudioFocusHelper.AudioFocusState.Focused;
        }
    }

    /**
     * Hands a resolved URL to the player and prepares it asynchronously; onPrepared then starts
     * it. The URL may come from TrackUrlTask after the user has moved on, so the track is compared
     * by path with the current queue entry and dropped if it differs or the URL is empty. It
     * requires a non-empty playlist and a fresh MediaPlayer from playCurrentTrack, because
     * setDataSource needs an idle player.
     */
    private void prepareTrack(LITrack track, String url) {
        int currentQueueIdx = getCurrentQueueIndex();
        LITrack currentTrack = playlist.get(currentQueueIdx);
        if (track == null
                || url == null
                || url.isEmpty()
                || !track.getPath().equals(currentTrack.getPath())) {
            return;
        }
        try {
            updateNotification();
            mediaPlayer.setDataSource(url);
            mediaPlayer.setOnPreparedListener(this);
            preparing = true;
            mediaPlayer.prepareAsync();
            // The partial wake lock and the Wi-Fi lock keep decoding and streaming running while
            // the screen is off.
            mediaPlayer.setWakeMode(getApplicationContext(),
                    PowerManager.PARTIAL_WAKE_LOCK);
            if (!wifiLock.isHeld()) {
                wifiLock.acquire();
            }
            mediaPlayer.setOnCompletionListener(this);
            EventBus.getDefault().postSticky(new CoreEvent(7));
            // Pre-caching of the upcoming tracks starts as soon as the current one begins
            // preparing.
            startCaching();
        } catch (IOException ex) {
            // An IOException from setDataSource ends the attempt; listeners only learn that
            // nothing is playing.
            Log.e("MusicService", "error trying to play " + track, ex);
            String ticker = "error trying to play track: " + track + ".\n"
                    + "Error: " + ex.getMessage();
            broadcastPlayingState(false);
        }
    }

    /**
     * Common entry point for starting the track at the current position. An empty queue releases
     * the player and posts the stop event. Otherwise any old player is stopped and
     * TRACK_INFO_UPDATED is broadcast. Locally, a new player is created and prepared, directly
     * from a known file URL or after TrackUrlTask resolves one. For Cast, the track is loaded by
     * CastPlayTask.
     */
    private void playCurrentTrack() {
        Logger.log(Log.DEBUG, TAG, "play");
        ensureCoreServiceRunning();
        duration = -1;
        if (playlist.size() == 0) {
            releasePlayer(true);
        } else {
            int queueIdx = getCurrentQueueIndex();
            LITrack track = playlist.get(queueIdx);
            Logger.log(Log.DEBUG, TAG, track.getName());
            if (mediaPlayer != null) {
                stopPlayer();
            }
            broadcastTrackInfoUpdated();
            // A new MediaPlayer per track ensures prepareTrack always receives a player in the
            // idle state.
            if (playbackTarget == CastMediaHelper.SourceType.LOCAL) {
                mediaPlayer = new MediaPlayer();
                // Without focus the player is created but left idle, and listeners are told
                // nothing is playing.
                if (audioFocus == AudioFocusHelper.AudioFocusState.NoFocusNoDuck) {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                    }
                    broadcastPlayingState(false);
                    broadcastPlaylistUpdated();
                } else {
                    if (audioFocus == AudioFocusHelper.AudioFocusState.NoFocusCanDuck) {
                        // Ducked focus uses the same 0.1 level that onDuckChanged applies.
                        mediaPlayer.setVolume(0.1F, 0.1F);  // we'll be relatively quiet
                    } else {
                        mediaPlayer.setVolume(10.0f, 10.0f); // we can be loud
                    }
                    broadcastPlayingState(true);
                    // Without a cached file URL, TrackUrlTask resolves it off the main thread and
                    // calls prepareTrack itself; the resolved URL is stored on the track, so
                    // replays take the direct branch.
                    if (track.getFileUrl() == null || track.getFileUrl().isEmpty()) {
                        new TrackUrlTask(this, track).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        Logger.log(Log.INFO, TAG, "Track file Url=" + track.getFileUrl());
                        prepareTrack(track, track.getFileUrl());
                    }
                    broadcastPlaylistUpdated();
                }
            } else {
                // Cancels an earlier Cast load so that a quick series of skips only sends the last
                // track.
                if (castPlayTask != null) {
                    castPlayTask.cancel(true);
                }
                castPlayTask = new CastPlayTask();
                castPlayTask.execute();
                pausedByUser = false;
                broadcastPlayingState(true);
                startCaching();
            }
        }
    }

    /**
     * Starts CoreService with action "start_log" whenever its reported state is not
     * ECORE_STATE_RUNNING, before any playback begins.
     */
    private void ensureCoreServiceRunning() {
        CoreService.CoreState coreServiceStatus = CoreService.getCoreState();
        if (coreServiceStatus != CoreService.CoreState.ECORE_STATE_RUNNING) {
            Intent coreService = new Intent();
            coreService.setAction("start_log");
            coreService.setClass(getApplicationContext(), CoreService.class);
            startService(coreService);
        }
    }

    /**
     * Stops a playing player and then frees it through releaseResources, which also drops
     * foreground state and the Wi-Fi lock; broadcast controls whether the stop event is posted.
     */
    private void releasePlayer(boolean broadcast) {
        Logger.log(Log.DEBUG, TAG, "release");
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            releaseResources(true, broadcast);
        }
    }

    /**
     * Quiet release used between tracks, so listeners do not see a stop event during a skip.
     */
    private void stopPlayer() {
        releasePlayer(false);
    }

    /**
     * Sends a Cast MediaStatus player state under "status"; only updateCastPlayerStatus calls it.
     */
    private void broadcastPlaybackStatus(long status) {
        Intent intent = new Intent("com.fennelin.MusicService.PLAYBACK_STATUS");
        intent.putExtra("status", status);
        sendBroadcast(intent);
    }

    /**
     * Called once async preparation finishes. It stores the duration, applies and clears any saved
     * seek position, and starts playback unless the user paused, so a paused track is left
     * positioned and ready. It then refreshes listeners, the notification and the remote control
     * client, and posts MusicPlayerEvent 100 with the track path.
     */
    @Override
    public void onPrepared(MediaPlayer player) {
        preparing = false;
        duration = player.getDuration();
        if (seekPosition != -1) {
            player.seekTo(seekPosition);
        }
        seekPosition = -1;
        if (!pausedByUser) {
            mediaPlayer.start();
        }
        broadcastTrackPrepared();
        updateNotification();
        setupMediaSession();
        EventBus.getDefault().postSticky(new MusicPlayerEvent(100, getCurrentTrack().getPath()));
    }

    private void broadcastTrackInfoUpdated() {
        Intent intent = new Intent("com.fennelin.MusicService.TRACK_INFO_UPDATED");
        sendBroadcast(intent);
    }

    /**
     * Also sent after a rewind in moveToPrevious and after a successful Cast load, so listeners
     * re-read position and duration.
     */
    private void broadcastTrackPrepared() {
        Intent intent = new Intent("com.fennelin.MusicService.TRACK_PREPARED");
        sendBroadcast(intent);
    }

    /**
     * Shows the notification for the current track and keeps the service in the foreground. The
     * first call creates it through createNotification. Later calls repeat startForeground because
     * releaseResources, for example during a pause, calls stopForeground(true). It does nothing on
     * an empty queue or an out-of-range position.
     */
    private void updateNotification() {
        if (playlist.isEmpty() || currentIndex >= playlist.size()) {
            return;
        }
        if (notification == null) {
            createNotification(
                    playlist.get(getCurrentQueueIndex()).getTitle(),
                    playlist.get(getCurrentQueueIndex()).getArtist(),
                    playlist.get(getCurrentQueueIndex()).getPreviewFilePath(),
                    playlist.get(getCurrentQueueIndex()).getAlbum()
            );
            notification.setTrack(getCurrentTrack());
            notification.setPlaying(isPlaying());
            notification.show();
        } else {
            startForeground(notification.getNotificationId(), notification.getNotification());
            notification.setArtist(
                    playlist.get(getCurrentQueueIndex()).getArtist());
            notification.setAlbum(playlist.get(getCurrentQueueIndex()).getAlbum());
            notification.setTitle(playlist.get(getCurrentQueueIndex()).getTitle());
            notification.setTrack(getCurrentTrack());
            notification.setPlaying(isPlaying());
            notification.setAlbumArt(albumArt);
            notification.setExtra(getCurrentTrack().getPreviewFilePath());
            notification.show();
        }
    }

    /**
     * The service goes to the foreground as soon as the notification exists.
     */
    private void createNotification(String title, String artist, String picPath, String album) {
        notification = new MusicNotification(this, title,
                artist, album, picPath);
        startForeground(notification.getNotificationId(), notification.getNotification());
    }

    /**
     * For Cast, the device's state is returned. If that query throws, the error is shown and the
     * method falls through to the local check, which needs a non-empty queue and a playing local
     * player.
     */
    public boolean isPlaying() {
        if (playbackTarget.equals(CastMediaHelper.SourceType.REMOTE)) {
            try {
                return castManager.isRemoteMediaPlaying();
            } catch (Exception e) {
                CastMediaHelper.showCastError(getApplicationContext(), e);
            }
        }
        return !playlist.isEmpty() && (mediaPlayer != null && mediaPlayer.isPlaying());
    }

    /**
     * For Cast, only the buffering state counts as prepared. Locally, it is true between
     * prepareAsync and onPrepared, so a track that is already playing reports false.
     */
    public boolean isPrepared() {
        if (playbackTarget.equals(CastMediaHelper.SourceType.REMOTE)) {
            try {
                com.google.android.gms.cast.MediaStatus status = castManager.getMediaStatus();

                if (status.getPlayerState() == com.google.android.gms.cast.MediaStatus.PLAYER_STATE_BUFFERING) {
                    return true;
                } else {
                    return false;
                }

            } catch (Exception e) {
                CastMediaHelper.showCastError(getApplicationContext(), e);
            }
        }
        return !playlist.isEmpty() && (mediaPlayer != null && preparing);
    }

    /**
     * Registers the media button receiver on every call. On Ice Cream Sandwich and later it
     * creates the remote control client once, with a PendingIntent aimed at MusicIntentReceiver,
     * then pushes playback state and the metadata of the real playlist index behind currentIndex.
     */
    @SuppressLint("NewApi")
    private void setupMediaSession() {
        MediaButtonHelper.registerMediaButton(audioManager, mediaButtonReceiverName);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (mediaSession == null) {
                Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                mediaButtonIntent.setComponent(mediaButtonReceiverName);
                PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(this, 0, mediaButtonIntent, 0);
                mediaSession = new RemoteControlClientCompat(mediaPendingIntent);
                RemoteControlHelper.registerClient(audioManager, mediaSession);
            }
            // The client already exists at this point, so updatePlaybackState does not call back
            // into setupMediaSession.
            updatePlaybackState();
            int idx = currentIndex;
            if (shuffle) {
                idx = shuffleOrder.get(currentIndex);
            }
            updateRemoteMetadata(idx);
        }
    }

    /**
     * Mirrors the play or pause state and the available buttons to the remote control client,
     * creating it first if needed. Previous is enabled unless the position is 0 with NO_REPEAT;
     * next is enabled unless the position is the last one with NO_REPEAT. Example: with 5 tracks
     * at position 4 and NO_REPEAT, no NEXT flag is set; with REPEAT_ALL both flags are set.
     */
    private void updatePlaybackState() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (mediaSession != null) {
                if (isPlaying()) {
                    mediaSession.setPlaybackState(android.media.RemoteControlClient.PLAYSTATE_PLAYING);
                } else {
                    mediaSession.setPlaybackState(android.media.RemoteControlClient.PLAYSTATE_PAUSED);
                }
                int flags = android.media.RemoteControlClient.FLAG_KEY_MEDIA_STOP |
                        android.media.RemoteControlClient.FLAG_KEY_MEDIA_PAUSE |
                        android.media.RemoteControlClient.FLAG_KEY_MEDIA_PLAY;
                if (currentIndex != 0 || repeatMode != RepeatMode.NO_REPEAT) {
                    flags |= android.media.RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS;
                }
                if (currentIndex != playlist.size() - 1 || repeatMode != RepeatMode.NO_REPEAT) {
                    flags |= android.media.RemoteControlClient.FLAG_KEY_MEDIA_NEXT;
                }
                mediaSession.setTransportControls(flags);
            } else {
                setupMediaSession();
            }
        }
    }

    /**
     * index is a real playlist index. Metadata is pushed only for tracks whose getZvpnSource is
     * null or empty, and an IllegalStateException from the editor is printed and ignored.
     */
    private void updateRemoteMetadata(int index) {
        try {
            if (index < playlist.size()
                    && playlist.get(index) != null
                    && (playlist.get(index).getZvpnSource() == null
                    || playlist.get(index).getZvpnSource().isEmpty())) {

                mediaSession.editMetadata()
                        .putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, playlist.get(index).getArtist())
                        .putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, playlist.get(index).getAlbum())
                        .putString(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, playlist.get(index).getArtist())
                        .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, playlist.get(index).getTitle())
                        .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, playlist.get(index).getTitle())
                        .putDuration(playlist.get(index).getDuration())
                        .apply();

            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Frees the failed player and nulls it even if the release throws. Returning false makes
     * MediaPlayer call onCompletion next, which finds no player to stop and advances with
     * skipToNext.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mediaPlayer != null) {
            try {
                releaseAndStop(true);
            } finally {
                mediaPlayer = null;
            }
        }
        return false;
    }

    /**
     * notify is passed on as releasePlayer, while the event flag is always true:
     * releaseAndStop(false) keeps the player and only drops foreground state and the Wi-Fi lock,
     * which is what pausePlayback relies on.
     */
    private void releaseAndStop(boolean notify) {
        releaseResources(notify, true);
    }

    /**
     * Always leaves the foreground, removing the notification, and releases the Wi-Fi lock if
     * held. The player is reset, released and nulled only when releasePlayer is true.
     */
    private void releaseResources(boolean releasePlayer, boolean notify) {
        stopForeground(true);
        if (releasePlayer) {
            if (mediaPlayer != null) {
                mediaPlayer.reset();
                mediaPlayer.release();
                if (notify) {
                    EventBus.getDefault().postSticky(new CoreEvent(-7));
                }
                mediaPlayer = null;
            }
        }
        if (wifiLock.isHeld()) {
            wifiLock.release();
        }
    }

    /**
     * Appends to the end of the real playlist; play jumps to the new track.
     */
    public boolean addTrack(LITrack track, boolean play) {
        return addTrackAt(track, play, playlist.size());
    }

    /**
     * Appends a batch without changing what is playing.
     */
    public boolean addTracks(ArrayList<LITrack> srcPlaylist) {
        return addTracksAt(srcPlaylist, false, playlist.size());
    }

    /**
     * Inserts the tracks in order at real index idx, clamped to 0..size, so they occupy idx, idx+1
     * and so on. Tracks without an artist are collected for metadata loading. The current track is
     * captured first so that resetShuffleOrderKeeping can keep it current under shuffle. With
     * play, lastIndexOf converts real index idx back to a virtual position; example: inserting 2
     * tracks at idx 1 with shuffle off gives playAt(1).
     */
    private boolean addTracksAt(ArrayList<LITrack> srcPlaylist, boolean play, int idx) {
        ArrayList<LITrack> tracksToLoad = new ArrayList<>();
        LITrack current = getTrackAt(currentIndex);
        int count = 0;
        for (LITrack track : srcPlaylist) {
            if (allowDuplicates || !playlist.contains(track)) {
                Logger.log(Log.INFO, TAG, "addTrackToQueue " + track);
                if (idx > playlist.size()) {
                    idx = playlist.size();
                } else if (idx < 0) {
                    idx = 0;
                }
                playlist.add(idx + count++, track);
                if (track.getArtist() == null || track.getArtist().isEmpty()) {
                    tracksToLoad.add(track);
                }
            }
        }
        resetShuffleOrderKeeping(current);
        if (play) {
            playAt(shuffleOrder.lastIndexOf(idx));
        }
        // A queue that now holds exactly one track starts playing it at once.
        if (playlist.size() == 1) {
            playCurrentTrack();
        }
        // Cancelling the previous load means only this call's tracks are loaded; the old task
        // discards whatever it had read.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask.markCancelled();
        }
        metadataTask = new MetadataLoadTask(this, tracksToLoad);
        metadataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        broadcastPlaylistUpdated();
        return true;
    }

    /**
     * Single-track form of addTracksAt with the same clamping, order rebuild and optional jump. It
     * returns false only when duplicates are disallowed and the track is already queued. Metadata
     * is loaded for the new track whether or not it has an artist.
     */
    private boolean addTrackAt(LITrack track, boolean play, int idx) {
        if (allowDuplicates || !playlist.contains(track)) {
            Logger.log(Log.INFO, TAG, "addTrackToQueue " + track);
            if (idx > playlist.size()) {
                idx = playlist.size();
            } else if (idx < 0) {
                idx = 0;
            }
            LITrack current = getTrackAt(currentIndex);
            playlist.add(idx, track);
            resetShuffleOrderKeeping(current);
            if (play) {
                playAt(shuffleOrder.lastIndexOf(idx));
            }
            if (playlist.size() == 1) {
                playCurrentTrack();
            }
            ArrayList<LITrack> tracksToLoad = new ArrayList<>();
            tracksToLoad.add(track);
            if (metadataTask != null) {
                metadataTask.cancel(true);
                metadataTask.markCancelled();
            }
            metadataTask = new MetadataLoadTask(this, tracksToLoad);
            metadataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            broadcastPlaylistUpdated();
            return true;
        }
        return false;
    }

    /**
     * Loads the artist's tracks from MusicDatabase; a SQLiteException returns false with the queue
     * untouched. With play, the tracks are inserted at real index currentIndex + 1 onward and
     * playback jumps to the first one; otherwise they are appended. No duplicate check is made.
     * Example: currentIndex 2 and 3 artist tracks give indices 3, 4 and 5, and playback starts at
     * 3. It returns true when at least one track was added.
     */
    public boolean addArtist(LIArtist artist, boolean play) {
        boolean playChanged = false;
        try {
            MusicDatabase database = new MusicDatabase(getApplicationContext());
            database.loadArtistTracks(artist);
        } catch (SQLiteException e) {
            e.printStackTrace();
            return playChanged;
        }
        ArrayList<LITrack> artistTracks = artist.getAllTracks();
        LITrack current = getTrackAt(currentIndex);
        int firstNew = currentIndex + 1;
        int count = 0;
        for (LITrack track : artistTracks) {
            if (play) {
                playlist.add(currentIndex + 1 + count, track);
            } else {
                playlist.add(track);
            }
            count++;
        }
        if (artistTracks.size() > 0) {
            playChanged = true;
        }
        if (playChanged) {
            playedArtistIds.add(String.valueOf(artist.getId()));
        }
        resetShuffleOrderKeeping(current);
        if (play) {
            //when we queue artist tracks to be played directly
            //after the one currently playing, we'll want to play the first of them now
            int trackId = shuffleOrder.lastIndexOf(firstNew);
            if (trackId != -1) {
                playAt(trackId);
            }
        }
        broadcastPlaylistUpdated();
        return playChanged;
    }

    /**
     * Appends an album; addAlbumTracks only starts playback here if the queue was empty.
     */
    public boolean addAlbum(LIMusicAlbum album) {
        return addAlbumTracks(album, false);
    }

    /**
     * Reads the album's tracks from MusicDatabase and loads each track's metadata on the calling
     * thread. With play, the tracks go right after the current real index and playback jumps to
     * the first one; otherwise they are appended, and an empty queue starts at position 0. The
     * album id is recorded once, and the return value says whether any track was added.
     */
    public boolean addAlbumTracks(LIMusicAlbum album, boolean play) {
        boolean playChanged = false;
        boolean queueWasEmpty = playlist.size() == 0;
        try {
            MusicDatabase database = new MusicDatabase(getApplicationContext());
            ArrayList<LITrack> tracks = new ArrayList<>(database.queryTracksByAlbum(album.getId()));
            album.setTracks(tracks);
            for (LITrack track : album.getTracks()) {
                track.loadMetadata(this);
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
            return false;
        }

        LITrack current = getTrackAt(currentIndex);
        int firstNew = currentIndex + 1;
        if (album.getTracks().size() > 0) {
            int count = 0;
            for (LITrack track : album.getTracks()) {
                if (allowDuplicates || !playlist.contains(track)) {
                    if (play) {
                        playlist.add(currentIndex + 1 + count, track);
                    } else {
                        playlist.add(track);
                    }
                    count++;
                    playChanged = true;
                }
            }
            if (playChanged && (allowDuplicates || !playedAlbumIds.contains(String.valueOf(album.getId())))) {
                playedAlbumIds.add(String.valueOf(album.getId()));
            }
        }
        resetShuffleOrderKeeping(current);
        if (play) {
            //when we queue album tracks to be played directly
            //after the one currently playing, we'll want to play the first of them now
            int trackId = shuffleOrder.lastIndexOf(firstNew);
            if (trackId != -1) {
                playAt(trackId);
            }
        } else if (queueWasEmpty && playChanged) {
            playAt(0);
        }
        broadcastPlaylistUpdated();
        return playChanged;
    }

    /**
     * position is a virtual position. Removing the current track first advances to the next
     * position, wrapping to 0 at the end, and starts it when more than one track exists. The entry
     * is then removed through shuffleOrder, and currentIndex is shifted down when it lay after the
     * removed position. Example: 4 tracks, no shuffle, currentIndex 2, remove 0 gives currentIndex
     * 1 and the same track. An emptied queue goes through clearPlaylist, which stops everything.
     */
    public void removeTrackAt(int position) {
        if (position >= 0 && position < playlist.size()) {
            if (position == currentIndex) {
                if (currentIndex == playlist.size() - 1) {
                    currentIndex = 0;
                } else {
                    currentIndex++;
                }
                if (playlist.size() > 1) {
                    playAt(currentIndex);
                }
            }
            LITrack current = getTrackAt(currentIndex);
            int actualPosition = shuffleOrder.get(position);
            playlist.remove(actualPosition);
            if (currentIndex > position) {
                currentIndex--;
            }
            if (playlist.size() == 0) {
                clearPlaylist();
            } else {
                resetShuffleOrderKeeping(current);
                broadcastPlaylistUpdated();
                startCaching();
            }

        } else {
            Logger.log(Log.INFO, TAG, "Impossible to remove the track at position:" + position + " index out of bounds");
        }
    }

    /**
     * Only the two shuffleOrder entries are exchanged; the playlist itself keeps its order.
     * currentIndex follows the moved entry when that entry is current, and otherwise shifts by one
     * when it lies between the positions. Example: from 1 to 5 with currentIndex 3 gives 2.
     */
    public void swapTracks(int fromPosition, int toPosition) {
        Logger.log(Log.DEBUG, "swap", "fromPosition = " + fromPosition + " - toPosition" + toPosition);
        //we update the currentIndex position if needed
        if (fromPosition == currentIndex) {
            currentIndex = toPosition;
        } else if (fromPosition <= currentIndex && toPosition >= currentIndex) {
            currentIndex--;
        } else if (fromPosition >= currentIndex && toPosition <= currentIndex) {
            currentIndex++;
        }
        startCaching();
        Logger.log(Log.DEBUG, "swap", "mCurrentPlayingTrack=" + currentIndex);
        //we swap the 2 tracks
        Collections.swap(shuffleOrder, fromPosition, toPosition);
    }

    /**
     * Restarts caching from the new position: any running DownloadTrackTask is cancelled both as
     * an AsyncTask and through its own cancel(), then a new one gets the ids of the next tracks,
     * up to the count in R.integer.number_of_track_cache.
     */
    private void startCaching() {
        LITrack nextTrack = getNextTrack();
        if (nextTrack != null) {
            if (cacheTask != null) {
                cacheTask.cancel(true);
                cacheTask.cancel();
            }
            cacheTask = new DownloadTrackTask(this, getUpcomingTrackIds(getResources().getInteger(R.integer.number_of_track_cache)));
            cacheTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Next in virtual order, wrapping to position 0 after the last whatever the repeat mode;
     * example: 3 tracks at position 2 give position 0. A shuffleOrder out of step with the
     * playlist gives null.
     */
    private LITrack getNextTrack() {
        try {
            return playlist.isEmpty() ? null : playlist.get(shuffleOrder.get(currentIndex == playlist.size() - 1 ? 0 : currentIndex + 1));
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Collects paths of upcoming tracks that are available and not offline-available. The walk
     * starts after the current position, or from 0 when at the last one, and ends at the list end
     * through a caught IndexOutOfBoundsException. Example: 5 tracks, position 2 and count 4 check
     * positions 3 and 4, then stop. An empty queue returns null.
     */
    private ArrayList<String> getUpcomingTrackIds(int countTracks) {
        ArrayList<String> ids = new ArrayList<>();
        try {
            if (playlist.isEmpty()) {
                return null;
            } else {
                int currentPos = currentIndex == playlist.size() - 1 ? -1 : currentIndex;
                for (int i = 0; i < countTracks; i++) {
                    LITrack nextTrack = playlist.get(shuffleOrder.get(currentPos + i + 1));
                    if (nextTrack.isAvailableSource() && !nextTrack.isOfflineAvailable()) {
                        ids.add(nextTrack.getPath());
                    }
                }
            }
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            return ids;
        }
        return ids;
    }

    public int getCurrentQueueIndex() {
        // shuffleOrder maps the "virtual" position of the current track
        // to its index in the actual playlist
        return currentIndex < shuffleOrder.size() ? shuffleOrder.get(currentIndex) : 0;
    }

    /**
     * position is virtual. The old player is released without an event; an unavailable target is
     * skipped with skipToNext, so the repeat rules apply from there.
     */
    private void playAt(int position) {
        if (position >= 0 && position < playlist.size() && playlist != null) {
            releasePlayer(false);
            currentIndex = position;
            if (!getCurrentTrack().isAvailableSource()) {
                skipToNext();
            } else {
                playCurrentTrack();
            }
        }
    }

    /**
     * index is a virtual position; an index at or past the size returns null.
     */
    public LITrack getTrackAt(int index) {
        return playlist.size() <= index ? null : playlist.get(shuffleOrder.get(index));
    }

    /**
     * Tears down playback completely: artwork, focus, CLOSE_SERVICE broadcast, EventBus
     * registration (onStartCommand registers again), the Cast application, caching, the
     * notification, all queue lists, and finally the player with the stop event.
     */
    private void clearPlaylist() {
        recycleAlbumArt();
        abandonAudioFocus();
        broadcastCloseService();
        EventBus.getDefault().unregister(this);
        if (playbackTarget.equals(CastMediaHelper.SourceType.REMOTE)) {
            try {
                castManager.stopApplication();
            } catch (Exception e) {
                CastMediaHelper.showCastError(getApplicationContext(), e);
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask.cancel();
        }

        // A blank notification is built only so that cancel() can run when none was ever shown.
        if (notification == null) {
            notification = new MusicNotification(this, "", "", "", "");
        }
        notification.cancel();

        started = false;
        playlist.clear();
        shuffleOrder.clear();
        playedArtistIds.clear();
        playedAlbumIds.clear();
        releaseAndStop(true);
    }

    /**
     * recycle() frees the bitmap's pixels; nulling the field keeps the recycled bitmap from being
     * passed to the notification again.
     */
    private void recycleAlbumArt() {
        if (albumArt != null) {
            albumArt.recycle();
            albumArt = null;
        }
    }

    /**
     * Gives focus up only when held; the state returns to NoFocusNoDuck only if the helper reports
     * success.
     */
    private void abandonAudioFocus() {
        if (audioFocus == AudioFocusHelper.AudioFocusState.Focused && audioFocusHelper != null && audioFocusHelper.abandonFocus()) {
            audioFocus = AudioFocusHelper.AudioFocusState.NoFocusNoDuck;
        }
    }

    private void broadcastCloseService() {
        Intent intent = new Intent("com.fennelin.MusicService.CLOSE_SERVICE");
        sendBroadcast(intent);
    }

    /**
     * Matches by the album id as a string against ids recorded when album tracks were queued.
     */
    public boolean isAlbumQueued(LIMusicAlbum album) {
        return album != null && playedAlbumIds.contains(String.valueOf(album.getId()));
    }

    public boolean allowsDuplicates() {
        return allowDuplicates;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Handles only local playback; Cast sessions ignore audio focus here.
     */
    @Override
    public void onFocusGained() {
        Logger.log(Log.INFO, TAG, "onGainedAudioFocus");
        if (playbackTarget.equals(CastMediaHelper.SourceType.LOCAL)) {
            // Regaining full focus only records it; playback is not resumed. Only ducked playback
            // returns to full volume and restarts, unless the user paused it.
            if (audioFocus == AudioFocusHelper.AudioFocusState.NoFocusNoDuck) {
                if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
                    audioFocus = AudioFocusHelper.AudioFocusState.Focused;
                }
            } else if (audioFocus == AudioFocusHelper.AudioFocusState.NoFocusCanDuck) {
                audioFocus = AudioFocusHelper.AudioFocusState.Focused;
                if (mediaPlayer != null) {
                    mediaPlayer.setVolume(10.0f, 10.0f);
                    if (!pausedByUser) {
                        mediaPlayer.start();
                    }
                }
            }
        }
    }

    /**
     * Called on any focus loss: a duckable loss lowers the volume to 0.1, and a full loss pauses
     * through pausePlayback. That pause sets pausedByUser, so a later onFocusGained does not
     * restart playback.
     */
    @Override
    public void onDuckChanged(boolean duck) {
        Logger.log(Log.INFO, TAG, "onLostAudioFocus : canDuck=" + duck);
        audioFocus = duck ? AudioFocusHelper.AudioFocusState.NoFocusCanDuck : AudioFocusHelper.AudioFocusState.NoFocusNoDuck;
        if (playbackTarget.equals(CastMediaHelper.SourceType.LOCAL)) {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                if (duck) {
                    mediaPlayer.setVolume(0.1f, 0.1f);
                } else {
                    pausePlayback();
                }
            }
        }
    }

    /**
     * Pauses and remembers where. The stop event is posted and pausedByUser set even when nothing
     * plays. Locally, a playing player is paused but kept, foreground state and the Wi-Fi lock are
     * dropped, the session and notification switch to paused, and the position is stored for
     * togglePlayback. For Cast, the remote player is paused.
     */
    @SuppressLint("NewApi")
    public void pausePlayback() {
        Logger.log(Log.DEBUG, TAG, "pauseMusic");
        EventBus.getDefault().postSticky(new CoreEvent(-7));
        pausedByUser = true;
        if (playbackTarget.equals(CastMediaHelper.SourceType.LOCAL)) {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    broadcastPlayingState(false);
                    pausePlayer();
                    releaseAndStop(false);
                    updatePlaybackState();
                    if (notification != null) {
                        notification.setPlaying(false);
                        notification.show();
                    }
                    // Read after pausing so that the stored position matches the frozen playback
                    // point.
                    seekPosition = mediaPlayer.getCurrentPosition();
                }
            }
        } else {
            try {
                castManager.pause();
                broadcastPlayingState(false);
                updateNotification();
            } catch (Exception e) {
                CastMediaHelper.showCastError(getApplicationContext(), e);
            }
        }
    }

    private void broadcastPlayingState(boolean isPlaying) {
        Intent intent = new Intent("com.fennelin.MusicService.SET_PLAYING");
        intent.putExtra("isPlaying", isPlaying);
        sendBroadcast(intent);
    }

    /**
     * Pauses without releasing, so togglePlayback can restart the same player.
     */
    private void pausePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.pause();
            pausedByUser = true;
        }
    }

    /**
     * For Cast, the device seeks. Locally, a paused player also records the position, so the next
     * togglePlayback resumes there; example: paused, seekTo(60000) leaves seekPosition at 60000.
     * While playing, the saved point is cleared because the player has already moved.
     */
    public void seekTo(int position) {
        if (playbackTarget.equals(CastMediaHelper.SourceType.REMOTE)) {
            try {
                castManager.seek(position);
            } catch (Exception e) {
                CastMediaHelper.showCastError(getApplicationContext(), e);
            }
        } else if (mediaPlayer != null) {
            mediaPlayer.seekTo(position);
            if (mediaPlayer.isPlaying()) {
                seekPosition = -1;
            } else {
                seekPosition = position;
            }
        }
    }

    public boolean isShuffle() {
        return shuffle;
    }

    /**
     * Turning shuffle off first converts currentIndex to the real index of the current track, so
     * the identity order keeps it current; duplicates resolve to the last match. Turning it on
     * reshuffles with that real index placed at position 0, and lastIndexOf then sets currentIndex
     * to 0. Example: real index 4 gives shuffleOrder[0] = 4 and currentIndex 0.
     */
    public void setShuffle(boolean isShuffle) {
        if (!isShuffle) {
            currentIndex = playlist.lastIndexOf(getCurrentTrack());
        }
        shuffle = isShuffle;
        resetShuffleOrder(playlist.size(), shuffle);
        if (isShuffle) {
            currentIndex = shuffleOrder.lastIndexOf(currentIndex);
        }
        broadcastPlaylistUpdated();
        startCaching();
    }

    /**
     * A shuffleOrder out of step with the playlist is handled by clearing the entire queue and
     * returning null, so this getter can end playback.
     */
    public LITrack getCurrentTrack() {
        try {
            return playlist.isEmpty() ? null :
                    playlist.get(shuffleOrder.get(currentIndex));
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            clearPlaylist();
            return null;
        }
    }

    private void broadcastPlaylistUpdated() {
        Intent intent = new Intent("com.fennelin.MusicService.PLAYLIST_UPDATED");
        sendBroadcast(intent);
    }

    public RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(RepeatMode mode) {
        repeatMode = mode;
    }

    /**
     * Also requires a non-empty queue, so an emptied queue reports not started even before
     * clearPlaylist runs.
     */
    public boolean isStarted() {
        return started && !playlist.isEmpty();
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    public boolean hasDuration() {
        return duration != -1;
    }

    /**
     * For Cast, 0 is returned when not connected or when the query fails. Locally, -1 is returned
     * when no player exists; otherwise the player's own duration is used.
     */
    public int getDuration() {
        int trackDuration = 0;
        if (isRemote()) {
            try {
                if (castManager.isConnected()) {
                    trackDuration = (int) castManager.getMediaDuration();
                }
            } catch (Exception e) {
                CastMediaHelper.showCastError(getApplicationContext(), e);
            }
        } else {
            trackDuration = -1;
            if (mediaPlayer != null) {
                trackDuration = mediaPlayer.getDuration();
            }
        }
        return trackDuration;
    }

    public boolean isRemote() {
        return playbackTarget.equals(CastMediaHelper.SourceType.REMOTE);
    }

    /**
     * Returns -1 locally without a player; Cast query errors propagate to the caller.
     */
    public int getCurrentPosition() throws Exception {
        if (isRemote()) {
            return (int) castManager.getCurrentMediaPosition();
        } else if (mediaPlayer != null) {
            return mediaPlayer.getCurrentPosition();
        }
        return -1;
    }

    /**
     * Returns the service's own list; callers that change its size must also get shuffleOrder
     * rebuilt, or later lookups fail.
     */
    public List<LITrack> getPlaylist() {
        return playlist;
    }

    public int getPlaylistSize() {
        return playlist == null ? 0 : playlist.size();
    }

    /**
     * Converts a track to its virtual position. An absent track gives lastIndexOf -1, which never
     * occurs in shuffleOrder, so the result is -1.
     */
    public int indexOfTrack(LITrack track) {
        return shuffleOrder.lastIndexOf(playlist.lastIndexOf(track));
    }

    /**
     * Needs an existing player that is not playing; onStartCommand creates or stops one right
     * before calling this.
     */
    private void playMusic() {
        Logger.log(Log.INFO, TAG, "playMusic");
        requestAudioFocus();
        if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
            playCurrentTrack();
            pausedByUser = false;
        }
    }

    /**
     * Runs on every onStartCommand. releaseCast comes first so the consumer is never registered
     * twice and the UI counter stays balanced. The playback target follows the current Cast
     * connection.
     */
    private void initCastManager() {
        releaseCast();
        castManager = LimaApplication.getCastManager(this);
        castManager.updateMiniControllersVisibility(false);
        playbackTarget = CastMediaHelper.toSourceType(castManager.isConnected());
        createCastConsumer();
        castManager.addVideoCastConsumer(castConsumer);
        castManager.incrementUiCounter();
    }

    private void createCastConsumer() {
        castConsumer = new VideoCastConsumerImpl() {
            // A Cast session taking over mid-track saves the local position; playOnCast then
            // pauses the local player and loads the track on the device from that point.
            @Override
            public void onApplicationConnected(ApplicationMetadata appMetadata,
                                               String sessionId, boolean wasLaunched) {
                Logger.log(Log.DEBUG, TAG, "onApplicationLaunched() is reached");
                playbackTarget = CastMediaHelper.SourceType.REMOTE;
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    seekPosition = mediaPlayer.getCurrentPosition();
                    try {
                        playOnCast();
                    } catch (Exception e) {
                        CastMediaHelper.showCastError(getApplicationContext(), e);
                    }
                }
            }

            @Override
            public void onApplicationStatusChanged(String appStatus) {
                super.onApplicationStatusChanged(appStatus);
                Logger.log(Log.DEBUG, TAG, appStatus);
            }

            @Override
            public void onApplicationDisconnected(int errorCode) {
                Logger.log(Log.DEBUG, TAG, "onApplicationDisconnected() is reached with errorCode: " + errorCode);
            }

            // Failures while refreshing from Cast status are swallowed so the callback never
            // throws.
            @Override
            public void onRemoteMediaPlayerStatusUpdated() {
                Logger.log(Log.DEBUG, TAG, "onRemoteMediaPlayerMetadataUpdated() is reached");
                try {
                    updateCastPlayerStatus();
                    updateNotification();
                } catch (Exception e) {

                }
            }

            @Override
            public void onDataMessageReceived(String message) {
                super.onDataMessageReceived(message);
                Logger.log(Log.DEBUG, TAG, "Message =" + message);
            }

            @Override
            public void onConnectionSuspended(int cause) {
                CastMediaHelper.showToast(MusicService.this, getString(R.string.connection_temp_lost));
            }

            // Returns to local playback: the last remote position becomes seekPosition, and
            // togglePlayback resumes the existing local player there, if one exists and is not
            // playing.
            @Override
            public void onDisconnected() {
                Logger.log(Log.DEBUG, TAG, "onDisconnected() is reached");
                playbackStatus = MediaStatus.PLAYER_STATE_IDLE;
                playbackTarget = CastMediaHelper.SourceType.LOCAL;
                try {
                    pausedByUser = true;
                    seekPosition = (int) castManager.getCurrentMediaPosition();
                    togglePlayback();
                } catch (Exception e) {
                    CastMediaHelper.showCastError(getApplicationContext(), e);
                }
            }

            @Override
            public void onFailed(int resourceId, int statusCode) {
            }

            @Override
            public void onConnectivityRecovered() {
                CastMediaHelper.showToast(MusicService.this, getString(R.string.connection_recovered));
            }

        };
    }

    /**
     * Translates the Cast player state into PLAYBACK_STATUS broadcasts. Playing, paused and
     * buffering broadcast when they change from the stored state, and one more broadcast always
     * follows the switch, so a change is sent twice. On idle with reason FINISHED, the service
     * advances with skipToNext, and an extra idle broadcast precedes the advance when the real
     * index is not the last and the mode is not REPEAT_ALL.
     */
    private void updateCastPlayerStatus() {
        int mediaStatus = castManager.getPlaybackStatus();
        Logger.log(Log.DEBUG, TAG, "updatePlayerStatus(), status: " + mediaStatus);
        switch (mediaStatus) {
            case MediaStatus.PLAYER_STATE_PLAYING:
                if (playbackStatus != MediaStatus.PLAYER_STATE_PLAYING) {
                    playbackStatus = MediaStatus.PLAYER_STATE_PLAYING;
                    broadcastPlaybackStatus(playbackStatus);
                }
                break;
            case MediaStatus.PLAYER_STATE_PAUSED:
                if (playbackStatus != MediaStatus.PLAYER_STATE_PAUSED) {
                    playbackStatus = MediaStatus.PLAYER_STATE_PAUSED;
                    broadcastPlaybackStatus(playbackStatus);
                }
                break;
            case MediaStatus.PLAYER_STATE_IDLE:
                Logger.log(Log.DEBUG, TAG, "updatePlayerStatus(), idleReason: " + castManager.getIdleReason());
                playbackStatus = MediaStatus.PLAYER_STATE_IDLE;
                switch (castManager.getIdleReason()) {
                    case MediaStatus.IDLE_REASON_FINISHED:
                        // Example: 3 tracks, real index 0 and NO_REPEAT broadcast idle, then move
                        // to the next track.
                        if (getCurrentQueueIndex() != playlist.size() - 1
                                && repeatMode != MusicService.RepeatMode.REPEAT_ALL) {
                            broadcastPlaybackStatus(playbackStatus);
                        }
                        skipToNext();
                        break;
                    case MediaStatus.IDLE_REASON_CANCELED:
                        try {
                            if (castManager.isRemoteStreamLive()) {
                                if (playbackStatus != MediaStatus.PLAYER_STATE_IDLE) {
                                    playbackStatus = MediaStatus.PLAYER_STATE_IDLE;
                                    broadcastPlaybackStatus(playbackStatus);
                                }
                            }
                        } catch (TransientNetworkDisconnectionException | NoConnectionException
                                e) {
                                Logger.log(Log.DEBUG, TAG, "Failed to determine if stream is live");
                        }
                        break;
                    case MediaStatus.IDLE_REASON_INTERRUPTED:
                        broadcastPlaybackStatus(playbackStatus);
                        break;
                    default:
                        break;
                }
                break;
            case MediaStatus.PLAYER_STATE_BUFFERING:
                if (playbackStatus != MediaStatus.PLAYER_STATE_BUFFERING) {
                    playbackStatus = MediaStatus.PLAYER_STATE_BUFFERING;
                    broadcastPlaybackStatus(playbackStatus);
                }
                break;
            default:
                break;
        }
        broadcastPlaybackStatus(playbackStatus);
    }

    /**
     * Loads the current track on the Cast device. When its preview URL is empty, DataManager
     * builds open URLs for the audio and the thumbnail using the track's MIME type and the
     * device's Wi-Fi IP address; these are stored on the track, so later casts reuse them. If the
     * local player is playing, its position is taken and it is paused, so the device starts at
     * that position with autoplay on. A null MediaInfo is only logged.
     */
    private void playOnCast() throws Exception {
        Logger.log(Log.INFO, TAG, "playSongOnCast");
        LITrack songToPlay = getCurrentTrack();
        //try for analytics
        AnalyticsTracker.trackEvent(this, getString(R.string.key_track_cast_music));
        if (songToPlay.getPreviewUrl().isEmpty()) {
            try {
                songToPlay.setPreviewUrl(new DataManager(getApplicationContext()).getOpenUrlWithMime(
                        getCurrentTrack().getPath(),
                        getCurrentTrack().getMimeType(),
                        NetworkUtils.getWifiIpAddress(this.getApplicationContext())));
            } catch (LimaErrorException e) {
                e.printStackTrace();
            }
            String thumbnailPath = songToPlay.getThumbnailPath();
            Logger.log(Log.DEBUG, TAG, "thubnailPath = " + thumbnailPath);
            try {
                songToPlay.setThumbnailPath(DataManager.requireInstance().getOpenUrlWithMime(
                        thumbnailPath,
                        songToPlay.getMimeType(),
                        NetworkUtils.getWifiIpAddress(this.getApplicationContext())));
                Logger.log(Log.DEBUG, TAG, "getCastImageUrl = " + songToPlay.getThumbnailPath());
            } catch (LimaErrorException e) {
                e.printStackTrace();
            }
        }
        fetchFirstTrackArt(songToPlay);
        final MediaInfo mMediaInfo = CastMediaHelper.buildTrackMediaInfo(songToPlay, songToPlay.getPreviewUrl());
        int currentPos = 0;
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                currentPos = mediaPlayer.getCurrentPosition();
                mediaPlayer.pause();
            }
        }

        if (mMediaInfo != null) {
            try {
                Logger.log(Log.DEBUG, TAG, mMediaInfo.toString());
                castManager.loadMedia(mMediaInfo, true, currentPos);
            } catch (Exception e) {
                Logger.log(Log.ERROR, TAG, e.getMessage());
                CastMediaHelper.showCastError(getApplicationContext(), e);
            }
        } else {
            Logger.log(Log.DEBUG, TAG, "Media is null");

        }
    }

    /**
     * Sets up everything that needs a Context: the action receiver, the Wi-Fi lock, the audio
     * manager, audio focus support and the media button component.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        //set up the broadcast receiver for the player
        //and the intents that it can receive
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.fennelin.MusicService.PLAY_TRACK");
        filter.addAction("com.fennelin.MusicService.QUEUE_TRACK");
        filter.addAction("com.fennelin.MusicService.PLAY_ALBUM");
        filter.addAction("com.fennelin.MusicService.QUEUE_ALBUM");

        filter.addAction("com.fennelin.MusicIntentReceiver.AUDIO_RECEIVER_CLOSE");
        filter.addAction("com.fennelin.MusicIntentReceiver.AUDIO_RECEIVER_NEXT");
        filter.addAction("com.fennelin.MusicIntentReceiver.AUDIO_RECEIVER_SWITCH");
        filter.addAction("com.fennelin.MusicIntentReceiver.AUDIO_RECEIVER_PREVIOUS");
        filter.addAction("com.fennelin.MusicIntentReceiver.AUDIO_RECEIVER_PAUSE");
        filter.addAction("com.fennelin.MusicIntentReceiver.AUDIO_RECEIVER_PLAY");
        filter.addAction("com.fennelin.MusicService.AUDIO_RECEIVER_PLAY_AT_POSITION");

        // NOT_EXPORTED keeps other apps from delivering these actions. The flag exists from
        // Android 13; before it, senders need the manifest's signature permission, which only
        // this app holds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(actionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(actionReceiver, filter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
        // The queue starts with one empty LITrack and a matching one-entry shuffleOrder, so index
        // lookups have an entry before any start intent arrives.
        playlist.add(new LITrack());
        resetShuffleOrder(playlist.size(), shuffle);

        //create a WifiLock for streaming
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "photo_lock_name");
        //get the AudioManager
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        //check whether we have support for audio focus
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            audioFocusHelper = new AudioFocusHelper(getApplicationContext(), this);
        } else {
            // Without a focus helper the service treats focus as always held, so playCurrentTrack
            // will start playback.
            audioFocus = AudioFocusHelper.AudioFocusState.Focused;
        }

        mediaButtonReceiverName = new ComponentName(this, MusicIntentReceiver.class);
    }

    /**
     * Builds the identity order 0..tracksCount-1, then, if shuffling, permutes it and swaps so
     * that currentIndex, read here as a real index, comes first. Example: 4 tracks, currentIndex
     * 2, and a shuffle of [3,2,0,1] give [2,3,0,1]. currentIndex must be below tracksCount or the
     * swap fails.
     */
    private void resetShuffleOrder(int tracksCount, boolean shuffle) {
        shuffleOrder.clear();
        shuffleOrder = new ArrayList<>();
        for (int i = 0; i < tracksCount; i++) {
            shuffleOrder.add(i);
        }
        if (shuffle && shuffleOrder.size() > 0) {
            Collections.shuffle(shuffleOrder);
            //put current song at first position
            int currentSongPositionInShuffledList = shuffleOrder.indexOf(currentIndex);
            int valueAtFirstPosition = shuffleOrder.get(0);
            shuffleOrder.set(0, currentIndex);
            shuffleOrder.set(currentSongPositionInShuffledList, valueAtFirstPosition);
        }
    }

    /**
     * Rebuilds the order after a playlist change; with shuffle on, the given track stays current.
     */
    private void resetShuffleOrderKeeping(LITrack current) {
        // The search runs only with shuffle on and compares identity with ==, so an equal
        // duplicate does not match; with shuffle off, currentIndex is left as it is.
        int trackIndex = -1;
        for (int i = 0; shuffle && current != null && i < playlist.size(); i++) {
            if (playlist.get(i) == current) {
                trackIndex = i;
                break;
            }
        }
        if (trackIndex != -1) {
            // Temporarily a real index, because resetShuffleOrder reads currentIndex that way to
            // put this track first.
            currentIndex = trackIndex;
        }
        resetShuffleOrder(playlist.size(), shuffle);
        if (trackIndex != -1) {
            // After the rebuild the kept track sits at virtual position 0.
            currentIndex = 0;
        }
    }

    /**
     * Handles each start intent. ACTION_PLAY clears resume state, and if shuffle is on, turns it
     * off so the new list is set up in order, then turns it back on at the end so the chosen track
     * becomes first. Other actions only mark playback as paused. A "tracks" extra replaces the
     * queue. Metadata loading restarts for the whole queue, the order is rebuilt, and a player is
     * created or stopped before playMusic. START_NOT_STICKY means the system does not recreate the
     * service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        initCastManager();
        if (intent != null) {
            String action = intent.getAction();
            boolean shouldSetShuffle = false;
            if (action == null) {
                Logger.log(Log.INFO, TAG, "action null");
            } else {
                if (action.equals("com.fennelin.MusicService.ACTION_PLAY")) {
                    seekPosition = -1;
                    duration = -1;
                    pausedByUser = false;
                    if (shuffle) {
                        shuffle = false;
                        shouldSetShuffle = true;
                    }
                    Logger.log(Log.INFO, TAG, action);
                } else {
                    pausedByUser = true;
                    Logger.log(Log.INFO, TAG, "paused");
                }
            }
            if (intent.getExtras() != null) {
                if (intent.getExtras().containsKey("tracks")) {
                    ArrayList<LITrack> songs = intent.getExtras().getParcelableArrayList("tracks");
                    currentIndex = intent.getExtras().getInt("position", 0);
                    // Rotates the list so the chosen track comes first; example: [A,B,C,D] with
                    // position 2 become [C,D,A,B] at position 0. Position 0 or an out-of-range
                    // value uses the received list as it is.
                    if (currentIndex > 0 && songs != null && !songs.isEmpty()
                            && songs.size() >= currentIndex) {
                        List<LITrack> sub_list = songs.subList(0, currentIndex);
                        playlist.clear();
                        playlist.addAll(songs.subList(currentIndex, songs.size()));
                        playlist.addAll(sub_list);
                    } else {
                        playlist = songs;
                    }
                    currentIndex = 0;
                }
            }
            if (metadataTask != null) {
                metadataTask.cancel(true);
                metadataTask.markCancelled();
            }
            metadataTask = new MetadataLoadTask(this, playlist);
            metadataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            resetShuffleOrder(playlist.size(), shuffle);
            // With an "artist" extra, currentIndex is set back to the raw "position" value after
            // the rebuild.
            if (intent.getExtras() != null && intent.getExtras().containsKey("artist")) {
                currentIndex = intent.getExtras().getInt("position", 0);
            }
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
            } else {
                // Stopping leaves the existing player not playing, which is what playMusic checks
                // before starting the current track.
                mediaPlayer.stop();
            }
            playMusic();
            started = true;
            if (shouldSetShuffle) {
                setShuffle(true);
            }
        }
        // Registration makes the service receive MusicPlayerEvent through onEventMainThread; it is
        // checked first because clearPlaylist unregisters and later starts register again.
        if (!EventBus.getDefault().isRegistered((this))) {
            EventBus.getDefault().register(this);
        }
        return START_NOT_STICKY;
    }

    /**
     * Releases what onCreate and later calls set up: the remote control client, notification,
     * caching, Cast listener, artwork, the receiver from onCreate, EventBus, and finally the
     * player with the stop event.
     */
    @Override
    public void onDestroy() {
        Logger.log(Log.DEBUG, TAG, "onDestroy");
        if (audioManager != null && mediaSession != null) {
            RemoteControlHelper.unregisterClient(audioManager, mediaSession);
        }
        if (notification != null) {
            notification.cancel();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask.cancel();
        }
        releaseCast();
        recycleAlbumArt();
        unregisterReceiver(actionReceiver);
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        releaseAndStop(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return binder;
    }

    /**
     * Gives bound clients the service object itself, so calls run directly on the service's
     * main-thread state.
     */
    public class LocalBinder extends Binder {
        public MusicService getService() {
            return MusicService.this; // Return this instance of our service so clients can call public methods
        }
    }

    /**
     * Undoes initCastManager's consumer registration and UI counter increment; it is a no-op
     * before the first initCastManager.
     */
    private void releaseCast() {
        if (null != castManager) {
            castManager.removeVideoCastConsumer(castConsumer);
            castManager.decrementUiCounter();
            castConsumer = null;
        }
    }

    /**
     * Reads metadata for a list of tracks in the background into a map keyed by track path, then
     * applies it on the main thread to every playlist entry with that path, so duplicates all
     * receive it. The loop stops at the first null track or once cancelled, and a failure on one
     * track is logged and skipped. A ConcurrentModificationException from a list changed mid-loop
     * is reported, and the partial map is still returned.
     */
    class MetadataLoadTask extends AsyncTask<Void, Void, Map<String, Map<String, Value>>> {

        private final WeakReference<MusicService> serviceRef;
        private final List<LITrack> tracks;

        /**
         * Volatile because the main thread sets it while doInBackground reads it between tracks.
         */
        private volatile boolean cancelled;

        private MetadataLoadTask(MusicService service, List<LITrack> tracks) {
            this.serviceRef = new WeakReference<>(service);
            this.tracks = tracks;
            this.cancelled = false;
        }

        public void markCancelled() {
            this.cancelled = true;
        }

        @Override
        protected Map<String, Map<String, Value>> doInBackground(Void... args) {
            Map<String, Map<String, Value>> result = new HashMap<>();
            try {
                for (LITrack track : tracks) {
                    if (track != null && !cancelled) {
                        try {
                            result.put(
                                    track.getPath(),
                                    DataManager.requireInstance().readMetadata(track)
                            );
                        } catch (Exception e) {
                            Logger.log(Log.ERROR, "GetMetaTask", "Impossible to get meta");
                        }
                    } else {
                        break;
                    }
                }
            } catch (ConcurrentModificationException e) {
                CrashReporter.logException(getApplicationContext(), e);
            }
            return result;
        }

        @Override
        protected void onPostExecute(Map<String, Map<String, Value>> metadataMap) {
            applyMetadata(metadataMap);
        }

        @Override
        protected void onCancelled(Map<String, Map<String, Value>> metadataMap) {
            onMetadataCancelled(metadataMap);
        }

        /**
         * Nothing is applied after cancellation or when no metadata was read; matching uses the
         * service's current playlist, not the list the task was given.
         */
        protected void applyMetadata(Map<String, Map<String, Value>> metadataMap) {
            if (!cancelled && !metadataMap.isEmpty()) {
                for (LITrack track : playlist) {
                    if (track != null && metadataMap.containsKey(track.getPath())) {
                        track.applyMediaMetadata(metadataMap.get(track.getPath()));
                    }
                }
            }
        }

        /**
         * AsyncTask calls onCancelled with the result instead of onPostExecute after cancel, so a
         * cancelled load never reaches applyMetadata.
         */
        protected void onMetadataCancelled(Map<String, Map<String, Value>> metadataMap) {
            super.onCancelled(metadataMap);
            this.cancelled = true;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            this.cancelled = true;
        }
    }

    /**
     * Reads metadata synchronously, and only when the track equals the playlist's first entry and
     * that entry has no artist yet. It is called from TrackUrlTask's background thread and from
     * playOnCast.
     */
    private void fetchFirstTrackArt(LITrack track) {
        if (playlist != null
                && !playlist.isEmpty()
                && playlist.get(0).equals(track)
                && (playlist.get(0).getArtist() == null
                || playlist.get(0).getArtist().isEmpty())) {
            try {
                playlist.get(0).applyMediaMetadata(DataManager.requireInstance().readMetadata(playlist.get(0)));
            } catch (LimaErrorException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Resolves a track's open URL in the background. Any LimaErrorException leaves the URL empty,
     * and an empty or null URL, or a collected service, clears the whole queue. Otherwise the URL
     * is stored on the track and preparation starts only if the track is still current.
     */
    private class TrackUrlTask extends AsyncTask<Void, Void, String> {
        private final WeakReference<MusicService> serviceRef;
        private final LITrack track;

        private TrackUrlTask(MusicService service, LITrack track) {
            this.serviceRef = new WeakReference<>(service);
            this.track = track;
        }

        @Override
        protected String doInBackground(Void... args) {
            String url = "";
            try {
                url = DataManager.obtainInstance().getOpenUrl(track);
                fetchFirstTrackArt(track);
            } catch (LimaErrorException e) {
                e.printStackTrace();
            }
            return url;
        }

        @Override
        protected void onPostExecute(String url) {
            onUrlFetched(url);
        }

        protected void onUrlFetched(String url) {
            if (serviceRef.get() == null || url == null || url.isEmpty()) {
                clearPlaylist();
            } else {
                track.setFileUrl(url);
                if (getCurrentTrack() != null && getCurrentTrack().getPath().equals(track.getPath())) {
                    final MusicService service = serviceRef.get();
                    service.prepareTrack(track, url);
                }
            }
        }
    }

    /**
     * Maps the registered actions onto playback commands; the close action tears the queue down
     * through clearPlaylist.
     */
    private class MediaActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals("com.fennelin.MusicIntentReceiver.AUDIO_RECEIVER_CLOSE")) {
                clearPlaylist();
            } else if (action != null) {
                switch (action) {
                    case "com.fennelin.MusicIntentReceiver.AUDIO_RECEIVER_NEXT":
                        Logger.log(Log.DEBUG, TAG, "Receiver : next");
                        moveToNext(true);
                        break;
                    case "com.fennelin.MusicIntentReceiver.AUDIO_RECEIVER_PREVIOUS":
                        Logger.log(Log.DEBUG, TAG, "Receiver : previous");
                        moveToPrevious(true);
                        break;
                    case "com.fennelin.MusicIntentReceiver.AUDIO_RECEIVER_PAUSE":
                        Logger.log(Log.DEBUG, TAG, "Receiver : pause");
                        pausePlayback();
                        break;
                    case "com.fennelin.MusicIntentReceiver.AUDIO_RECEIVER_PLAY":
                        togglePlayback();
                        break;
                    case "com.fennelin.MusicService.AUDIO_RECEIVER_PLAY_AT_POSITION":
                        // The "position" extra is a virtual position, passed straight to playAt,
                        // which ignores values out of range.
                        int position = intent.getExtras().getInt("position", 0);
                        playAt(position);
                        break;
                    // Switch acts as a play and pause toggle based on isPlaying.
                    case "com.fennelin.MusicIntentReceiver.AUDIO_RECEIVER_SWITCH":
                        if (isPlaying()) {
                            Logger.log(Log.DEBUG, TAG, "Receiver : switch pause");
                            pausePlayback();
                        } else {
                            Logger.log(Log.DEBUG, TAG, "Receiver : resume");
                            togglePlayback();
                        }
                        break;
                }
            }
        }
    }

    /**
     * Runs playOnCast off the main thread. A LimaErrorException is reported but returns 0, so it
     * is followed by the same broadcasts as success; any other exception returns -1 and is shown
     * as a Cast error on the main thread.
     */
    private class CastPlayTask extends AsyncTask<String, Integer, Integer> {
        private Exception error = null;

        @Override
        protected Integer doInBackground(String... params) {
            try {
                playOnCast();
            } catch (LimaErrorException e) {
                CrashReporter.logException(getApplicationContext(), e);
                e.printStackTrace();
                return 0;
            } catch (Exception e) {
                CrashReporter.logException(getApplicationContext(), e);
                error = e;
                return -1;
            }
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            onCastPlayResult(result);
        }

        protected void onCastPlayResult(Integer result) {
            if (result == -1) {
                if (this.error != null) {
                    CastMediaHelper.showCastError(getApplicationContext(), this.error);
                }
            } else {
                broadcastPlaylistUpdated();
                broadcastTrackPrepared();
                updateNotification();
            }
        }
    }

    /**
     * EventBus delivers MusicPlayerEvent here on the main thread. The track is found by building
     * an LITrack from the event's track and matching with equals through lastIndexOf. For code 1
     * the track is marked checked and its local size set to its total size. For code 2 the local
     * size becomes the total size multiplied by the event's progress value.
     */
    public void onEventMainThread(MusicPlayerEvent event){
        if(event.getCode() == 1){
            int idx = playlist.lastIndexOf(new LITrack(event.getTrack()));
            if(idx>=0) {
                LITrack track = playlist.get(idx);
                track.markChecked();
                track.setLocalSize(track.getTotalSize());
            }
        }else if(event.getCode() == 2){
            Logger.log(Log.DEBUG, TAG, ""+event.getProgress());
            int idx = playlist.lastIndexOf(new LITrack(event.getTrack()));
            if(idx>=0) {
                LITrack track = playlist.get(idx);
                track.setLocalSize(track.getTotalSize()*event.getProgress());
            }
        }
    }
}
