/*
 * Plays one video file through libVLC on two SurfaceViews, one for picture and one for subtitles,
 * or hands the file to a Cast receiver when a Cast session is connected. onCreate reads the file
 * from the intent and queues subtitle downloads, then either builds the player and views (local
 * mode) or starts the cast controller and finishes (remote mode). Each onResume reloads the media
 * through startLocalPlayback and playMedia, and each onPause stops it and saves the resume time,
 * progress, paused flag, subtitle list and track choices to SharedPreferences; the next Playing
 * event reads the position back through restorePlaybackPosition. VLC events drive control updates,
 * track selection and the buffering spinner, and download events attach finished subtitle files to
 * the player. The connectionMode field, switched by the cast consumer, decides whether the
 * controller's calls go to VLC or to the cast manager.
 */
package com.fennelin.lima.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.fennelin.lima.LimaApplication;
import com.fennelin.lima.events.CoreEvent;
import com.fennelin.lima.events.DownloadEvent;
import com.fennelin.lima.managers.DataManager;
import com.fennelin.lima.managers.MediaUploader;
import com.fennelin.lima.managers.TempFileManager;
import com.fennelin.lima.models.LIFile;
import com.fennelin.lima.models.LIMovie;
import com.fennelin.lima.models.LIVideo;
import com.fennelin.lima.musicplayer.AudioFocusHelper;
import com.fennelin.lima.musicplayer.AudioFocusHelper.AudioFocusState;
import com.fennelin.lima.musicplayer.CastPlayer;
import com.fennelin.lima.player.SubtitleFinder;
import com.fennelin.lima.player.VideoControllerView;
import com.fennelin.lima.preferences.SharedPrefs;
import com.fennelin.lima.service.CoreService;
import com.fennelin.lima.service.DownloadService;
import com.fennelin.lima.service.LoginIntentService;
import com.fennelin.lima.util.AnalyticsTracker;
import com.fennelin.lima.util.BitmapUtils;
import com.fennelin.lima.util.CastMediaHelper;
import com.fennelin.lima.util.CrashReporter;
import com.fennelin.lima.util.FileUtils;
import com.fennelin.lima.util.LayoutUtils;
import com.fennelin.lima.util.Logger;
import com.fennelin.lima.util.NetworkUtils;
import com.fennelin.lima.util.SystemUiController;
import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.limatechnology.lima.android.R;
import com.valrotor.core.exception.LimaErrorException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.util.AndroidUtil;

import rx.Observable;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class VideoPlayerVLCActivity extends BaseActivity
        implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener,
        VideoControllerView.MediaPlayerControl,
        IVLCVout.Callback, org.videolan.libvlc.MediaPlayer.EventListener {

    private static final String TAG = VideoPlayerVLCActivity.class.getSimpleName();
    /**
     * Turns a framework MediaPlayer error code into a descriptive log line. Only the "what" value
     * from onError is passed in, and a code that matches none of the branches logs nothing.
     */
    private static void logVlcError(int what) {
        if (what == MediaPlayer.MEDIA_ERROR_IO) {
            Log.e(TAG, "TextureVideoView error. File or network related operation errors.");
        } else if (what == MediaPlayer.MEDIA_ERROR_MALFORMED) {
            Log.e(TAG, "TextureVideoView error. Bitstream is not conforming to the related coding standard or file spec.");
        } else if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
            Log.e(TAG, "TextureVideoView error. Media server died. In this case, the application must release the MediaPlayer object and instantiate a new one.");
        } else if (what == MediaPlayer.MEDIA_ERROR_TIMED_OUT) {
            Log.e(TAG, "TextureVideoView error. Some operation takes too long to complete, usually more than 3-5 seconds.");
        } else if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
            Log.e(TAG, "TextureVideoView error. Unspecified media player error.");
        } else if (what == MediaPlayer.MEDIA_ERROR_UNSUPPORTED) {
            Log.e(TAG, "TextureVideoView error. Bitstream is conforming to the related coding standard or file spec, but the media framework does not support the feature.");
        } else if (what == MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK) {
            Log.e(TAG, "TextureVideoView error. The video is streamed and its container is not valid for progressive playback i.e the video's index (e.g moov atom) is not at the start of the file.");
        }
    }

    private Toolbar toolbar;
    /**
     * Most lifecycle and event methods test this for null before they touch vlcPlayer. It stays
     * null in remote mode, where setupViews never runs, and it also stays null when the LibVLC
     * constructor throws in createLibVlc.
     */
    private LibVLC libVlc;
    private SystemUiController playerOverlay;
    /**
     * Written only by the framework onBufferingUpdate callback and read back through
     * getBufferPercentage.
     */
    private int bufferPercent;
    private FrameLayout videoSurfaceContainer;
    private SurfaceView videoSurface;
    private SurfaceView subtitleSurface;
    private SurfaceHolder subtitleHolder;
    /**
     * Last Surface handed out by the subtitle holder. The callback uses it as a monitor and calls
     * notifyAll on it when it is replaced or destroyed, so any thread waiting on the old surface
     * wakes up.
     */
    private Surface attachedSubtitleSurface = null;
    /**
     * Keeps attachedSubtitleSurface in step with the subtitle holder. The callback acts only after
     * libVlc exists, which setupViews ensures by creating LibVLC before it registers this
     * callback.
     */
    private final SurfaceHolder.Callback subtitleCallback = new SurfaceHolder.Callback() {
        public void surfaceChanged(SurfaceHolder surfaceholder, int format, int width, int height) {
            Logger.log(3, TAG, "surfaceChanged subtitle");
            if (libVlc != null) {
                Surface surface = surfaceholder.getSurface();
                // The previous surface is signalled and replaced only when the holder returns a
                // different Surface object, so repeated size changes on the same surface do
                // nothing.
                if (attachedSubtitleSurface != surface) {
                    if (attachedSubtitleSurface != null) {
                        synchronized (attachedSubtitleSurface) {
                            attachedSubtitleSurface.notifyAll();
                        }
                    }
                    attachedSubtitleSurface = surface;
                }
            }
        }

        public void surfaceCreated(SurfaceHolder surfaceholder) {
            Logger.log(3, TAG, "surfaceCreated subtitle");
        }

        public void surfaceDestroyed(SurfaceHolder surfaceholder) {
            Logger.log(3, TAG, "surfaceDestroyed subtitle");
            if (libVlc != null) {
                synchronized (attachedSubtitleSurface) {
                    attachedSubtitleSurface.notifyAll();
                }
                attachedSubtitleSurface = null;
                // Destroying either surface detaches both views from VLC's output, so playback has
                // no picture until playMedia attaches them again on the next resume.
                vlcPlayer.getVLCVout().detachViews();
            }
        }
    };
    private LIFile currentFile;

    /**
     * Set by playMedia when the URL equals the saved VideoLastPath and checked on each Playing
     * event. restorePlaybackPosition clears it only after a seek that did not fail, so a failed
     * seek is tried again on the next Playing event.
     */
    private boolean resumeRequested = false;

    private SurfaceHolder videoHolder;
    private Surface attachedVideoSurface = null;
    /**
     * Same bookkeeping as the subtitle callback, applied to the video holder's Surface.
     */
    private final SurfaceHolder.Callback videoCallback = new SurfaceHolder.Callback() {
        public void surfaceChanged(SurfaceHolder surfaceholder, int format, int width, int height) {
            if (libVlc != null) {
                Surface surface = surfaceholder.getSurface();
                if (attachedVideoSurface != surface) {
                    if (attachedVideoSurface != null) {
                        synchronized (attachedVideoSurface) {
                            attachedVideoSurface.notifyAll();
                        }
                    }
                    attachedVideoSurface = surface;
                }
            }
        }

        public void surfaceCreated(SurfaceHolder surfaceholder) {
        }

        public void surfaceDestroyed(SurfaceHolder surfaceholder) {
            Log.d(TAG, "surfaceDestroyed");
            if (libVlc != null) {
                synchronized (attachedVideoSurface) {
                    attachedVideoSurface.notifyAll();
                }
                attachedVideoSurface = null;
                // As in the subtitle callback, losing the surface detaches both of VLC's views at
                // once.
                vlcPlayer.getVLCVout().detachViews();
            }
        }
    };

    private VideoControllerView mediaController;
    /**
     * The dimensions and sample aspect ratio fields below are filled by onNewLayout from VLC.
     * applyAspectRatio and setVideoSize use them to size the surfaces, and stopPlayback resets
     * both dimensions to zero.
     */
    private int videoWidth;
    private int videoHeight;
    private int visibleWidth;
    private int visibleHeight;
    private int sarNum;
    private int sarDen;

    private org.videolan.libvlc.MediaPlayer vlcPlayer;
    /**
     * Cached subtitle track descriptions that feed the subtitle dialog. They are refreshed by
     * applyPendingTracks and after a subtitle slave is added.
     */
    private org.videolan.libvlc.MediaPlayer.TrackDescription[] spuTracks;
    /**
     * Filled only when the player reports more than two audio tracks, and the audio menu item is
     * shown only when this holds more than one entry.
     */
    private org.videolan.libvlc.MediaPlayer.TrackDescription[] audioTracks;
    private VideoCastManager castManager;

    // progress indicator
    private View progressBar;
    /**
     * Set to SENSOR in onCreate. lockOrientation, unlockOrientation and onResume change the
     * orientation only while it still has that value.
     */
    private int screenOrientationMode;
    /**
     * Computed when the screen is locked and applied again in onResume while the lock is on.
     */
    private int savedOrientation;
    /**
     * Set when a cast start is requested before coreService is bound. onServiceConnected then
     * starts casting from position 0 and clears the flag.
     */
    private boolean pendingCastStart = false;

    // user-selected subtitle files
    private final ArrayList<String> subtitleFiles = new ArrayList<>();

    private VideoCastConsumerImpl castConsumer;
    private SharedPreferences prefs;

    /**
     * Tracks whether focus is held, so that requestAudioFocus and abandonAudioFocus do not repeat
     * a request or a release.
     */
    private AudioFocusState audioFocusState = AudioFocusState.NoFocusNoDuck;
    private AudioFocusHelper audioFocusHelper = null;
    /**
     * Becomes true on the first Playing event. Before that, onResume neither requests focus nor
     * refreshes the play button.
     */
    private boolean hasStartedPlayback;
    private boolean resumeFlag = false;
    private boolean controlsVisible = true;
    /**
     * Starts from the preference and is forced to true by a hardware acceleration error or by a
     * transport-stream file extension. playMedia reads it when it builds each Media.
     */
    private boolean hardwareDecodingDisabled = false;
    private boolean screenLocked = false;
    /**
     * A value of -1 means no audio track is waiting. Any value of 0 or more is applied once by
     * applyPendingTracks.
     */
    private int pendingAudioTrack = -1;
    /**
     * A value of -2 means no subtitle track is waiting. Because applyPendingTracks accepts values
     * from -1 up, -1 is passed to setSpuTrack as a real selection.
     */
    private int pendingSpuTrack = -2;
    private CastMediaHelper.SourceType connectionMode = CastMediaHelper.SourceType.LOCAL;
    /**
     * Set when the keyguard restricts input or the saved state says the video was paused. The
     * Playing handler pauses once and then clears it.
     */
    private boolean startPaused = false;
    /**
     * Registered in onCreate and unregistered in onDestroy. It pauses VLC when the noisy-audio
     * broadcast arrives.
     */
    private PlayerBroadcastReceiver noisyReceiver = new PlayerBroadcastReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: connectionMode must be set before startPlayback chooses between local
        // and remote, and readIntentExtras must run before startPlayback because both depend on
        // currentFile.
        super.onCreate(savedInstanceState);
        Logger.log(Log.DEBUG, TAG, "onCreate");
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        hasStartedPlayback = false;
        // The preference defaults to true, so hardware decoding stays enabled unless the user has
        // turned it off.
        hardwareDecodingDisabled = !prefs.getBoolean("video_hardware_acceleration", true);
        castManager = LimaApplication.getCastManager(this);
        // No listener: focus changes are only logged, and the noisy receiver below pauses.
        audioFocusHelper = new AudioFocusHelper(getApplicationContext(), null);
        // The cast connection state at creation fixes the first mode. In remote mode startPlayback
        // casts and finishes without building any views.
        connectionMode = CastMediaHelper.toSourceType(castManager.isConnected());
        initCastConsumer();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.fennelin.MusicIntentReceiver.AUDIO_RECEIVER_NOISY");
        registerReceiver(noisyReceiver, filter);

        setContentView(R.layout.activity_videoplayer_vlc);

        progressBar = findViewById(R.id.progress_bar);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The toolbar is moved down by the status bar height at once (duration 0), because
        // updateSystemUi lays the window out under the status bar with LAYOUT_FULLSCREEN.
        toolbar.animate().translationY(LayoutUtils.getStatusBarHeight(getResources())).setDuration(0).start();
        updateSystemUi();

        screenOrientationMode = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
        readIntentExtras(getIntent().getExtras());
        startPlayback();
        AnalyticsTracker.trackScreen(this, getString(R.string.screen_activity_video_player), getString(R.string.screen_activity_video_player));
    }

    @Override
    protected void onResume() {
        // The consumer registration and the UI counter increment are undone one for one in
        // onPause, so they stay balanced over the activity's lifetime.
        castManager = LimaApplication.getCastManager(this);
        castManager.addVideoCastConsumer(castConsumer);
        castManager.incrementUiCounter();
        super.onResume();
        if (libVlc != null) {
            if (hasStartedPlayback) {
                requestAudioFocus();
                mediaController.updatePlayPause();
            }
        }
        // Runs on every resume because onPause stops the player. For the same URL this reloads the
        // media and leads to a resume from the saved position.
        startLocalPlayback();
        // Puts back the orientation recorded by lockOrientation if the user had locked rotation.
        if (screenLocked && screenOrientationMode == ActivityInfo.SCREEN_ORIENTATION_SENSOR) {
            setRequestedOrientation(savedOrientation);
        }
    }

    @Override
    protected void onPause() {
        Logger.log(Log.DEBUG, TAG, "onPause");
        castManager.removeVideoCastConsumer(castConsumer);
        castManager.decrementUiCounter();
        super.onPause();
        // All state is read before vlcPlayer.stop() because stopping resets the player's time,
        // position and selected tracks.
        if (libVlc != null) {
            abandonAudioFocus();
            boolean isPaused = !vlcPlayer.isPlaying();
            long currentTime = vlcPlayer.getTime();
            int spuTrackIdx = vlcPlayer.getSpuTrack();
            int audioTrackIdx = vlcPlayer.getAudioTrack();
            long duration = vlcPlayer.getLength();
            float currentProgress = vlcPlayer.getPosition();

            long resumeTime;
            // Resumes five seconds before the stopping point. With a length of 600000 ms and a
            // time of 120000 ms the saved time is 115000 ms; at 597000 ms, within the last five
            // seconds, it becomes 0. A time under 5000 ms far from the end gives a negative value,
            // which restorePlaybackPosition ignores in favour of the saved progress.
            if ((duration - currentTime) < 5000) {
                resumeTime = 0;
            } else {
                resumeTime = currentTime - 5000;
            }

            vlcPlayer.stop();
            videoSurface.setKeepScreenOn(false);
            SharedPreferences.Editor editor = prefs.edit();

            // Media with no known length skips the absolute time. The fractional position (0 to 1)
            // can still be saved, so streams without a length can also be resumed.
            if (duration > 0) {
                editor.putLong("VideoResumeTime", resumeTime);
                editor.putString("VideoLastPath", currentFile.getFileUrl());
            }
            if (currentProgress > 0) {
                editor.putFloat("video_resume_progress", currentProgress);
                editor.putString("VideoLastPath", currentFile.getFileUrl());
            }

            if (isPaused) {
                Log.d(TAG, "Video paused - saving flag");
            }
            // Written on every pause so that restorePlaybackPosition can reopen the video paused.
            editor.putBoolean("VideoPaused", isPaused);

            String stString = null;
            // An empty list writes null, which overwrites any subtitle list saved earlier. A
            // serialization failure also leaves stString null.
            if (subtitleFiles.size() > 0) {
                Log.d(TAG, "Saving selected subtitle files");
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                try {
                    ObjectOutputStream oo = new ObjectOutputStream(bo);
                    oo.writeObject(subtitleFiles);
                    oo.flush();
                    // serialized bytes are stored as Base64 so they survive the string round trip
                    stString = Base64.encodeToString(bo.toByteArray(), Base64.DEFAULT);
                } catch (IOException ignored) {
                }
            }
            editor.putString("VideoSubtitleFiles", stString);
            // The track indices are saved even when no path is written. playMedia reads them only
            // when VideoLastPath matches the URL being opened.
            editor.putInt("VideoSubtitleFilesSelected", spuTrackIdx);
            editor.putInt("VideoTrackSelected", audioTrackIdx);
            editor.apply();
        }
    }

    @Override
    protected void onDestroy() {
        Logger.log(Log.DEBUG, TAG, "onDestroy");
        // Drops the cast consumer reference. It was already removed from the cast manager in
        // onPause.
        if (castManager != null) {
            castConsumer = null;
        }
        // The VLC player is released before the LibVLC instance it was created from.
        if (libVlc != null) {
            mediaController.hide();
            vlcPlayer.release();
            libVlc.release();
        }
        unregisterReceiver(noisyReceiver);
        super.onDestroy();
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean unbindCoreService() {
        // Always reports true to the base activity.
        return true;
    }

    @Override
    public long getBufferPercentage() {
        return bufferPercent;
    }

    /**
     * In remote mode the local VLC player is paused on every query and the position comes from the
     * cast stream. In local mode the VLC time is used, and any exception gives -1.
     */
    @Override
    public long getCurrentPosition() {
        long result;
        if (connectionMode.equals(CastMediaHelper.SourceType.REMOTE)) {
            vlcPlayer.pause();
            result = CastPlayer.getInstance().getStreamPosition();
        } else {
            try {
                result = (int) vlcPlayer.getTime();
            } catch (Exception e) {
                e.printStackTrace();
                result = -1;
            }
        }
        return result;
    }

    /**
     * Falls back in order: the VLC length, then the file's metadata duration in seconds times
     * 1000, then 1. For example, if VLC reports 0 and the metadata says 90, the result is 90000
     * and the controller stays seekable. Each call also updates the controller's seekable flag. A
     * file that is not an LIVideo throws at the cast and returns -1.
     */
    @Override
    public long getDuration() {
        long result;
        try {
            result = vlcPlayer.getLength();
            if (result <= 0) {
                result = ((LIVideo) currentFile).getDuration() * 1000L;
                if (result <= 0) {
                    // can't be zero
                    result = 1;
                    mediaController.setSeekable(false);
                } else {
                    mediaController.setSeekable(true);
                }
            } else {
                mediaController.setSeekable(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = -1;
        }
        return result;
    }

    @Override
    public View getCoordinatorLayout() {
        return findViewById(R.id.video_player_root);
    }

    /**
     * Replaces the base connection. When the service connects, the core is started, and unless it
     * is cold, a login is requested below READY or the session is restored at READY; a cast
     * deferred through pendingCastStart is then started.
     */
    @Override
    protected void initCoreConnection() {
        Logger.log(Log.DEBUG, "BaseActivity", "initCoreConnection");
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Logger.log(Log.DEBUG, "BaseActivity", "service connected");
                CoreService.LocalBinder binder = (CoreService.LocalBinder) service;
                coreService = binder.getService();
                startCoreService();
                if (CoreService.getCoreState() != CoreService.CoreState.ECORE_STATE_COLD) {
                    if (CoreService.refreshCoreState().ordinal() < CoreService.CoreState.ECORE_STATE_READY.ordinal()) {
                        LoginIntentService.requestLogin(VideoPlayerVLCActivity.this);
                    } else if (CoreService.refreshCoreState().ordinal() == CoreService.CoreState.ECORE_STATE_READY.ordinal()) {
                        coreService.restoreSession();
                    }
                    if (pendingCastStart) {
                        setDownloadProgress(0);
                        pendingCastStart = false;
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                Logger.log(Log.DEBUG, "BaseActivity", "service disconnected");
                coreService = null;
            }
        };
    }

    @Override
    public boolean isFullScreen() {
        return false;
    }

    /**
     * The decision follows the cast manager's live connection state rather than connectionMode. A
     * cast error is shown to the user and reported as not playing.
     */
    @Override
    public boolean isPlaying() {
        boolean result;
        if (castManager.isConnected()) {
            try {
                result = castManager.isRemoteMediaPlaying();
            } catch (Exception e) {
                CastMediaHelper.showCastError(this, e);
                result = false;
            }
        } else {
            result = vlcPlayer.isPlaying();
        }
        return result;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Releases the hold set by pickSubtitleFile before the picked file is handled.
        coreService.setHold(false);
        if (data != null) {
            if (data.getDataString() == null) {
                Log.d(TAG, "Subtitle selection dialog was cancelled");
            }

            // Request codes 10 and 20 come from the two picker routes in pickSubtitleFile; both
            // are handled the same way here and differ only in the log line.
            if (data.getData() != null) {
                String path = data.getData().getPath();
                if (requestCode == 10) {
                    Log.d(TAG, "Specific subtitle file: " + path);
                } else if (requestCode == 20) {
                    Log.d(TAG, "Generic subtitle file: " + path);
                }

                // get path name and location from URI
                String extension = FileUtils.getFileExtension(BitmapUtils.getPathFromUri(this, data.getData()));
                // The target path is the video's path with its extension text replaced by the
                // picked file's extension, so the uploaded subtitle sits next to the video under
                // the same base name.
                final String subtitlePath = currentFile.getPath().replace(currentFile.getExtension(), extension);

                // The upload runs on the IO scheduler and the download request on the main thread.
                // DownloadService later posts a DownloadEvent, and onEventMainThread then adds the
                // file as a subtitle slave. An upload failure is wrapped in a RuntimeException and
                // reaches onError, which ignores it, so nothing is attached.
                Observable.just(data.getData())
                .map(new Func1<Uri, String>() {
                    @Override
                    public String call(Uri uri) {
                        return copySubtitle(uri);
                    }
                    public String copySubtitle(Uri subtitle) {
                        // upload subtitle
                        try {
                            MediaUploader.uploadFile(VideoPlayerVLCActivity.this.getApplicationContext(), DataManager.requireInstance(), subtitle, subtitlePath, true);
                        } catch (LimaErrorException | IOException ioException) {
                            throw new RuntimeException(ioException);
                        }

                        return subtitlePath;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onCompleted() {
                        AnalyticsTracker.trackEvent(getApplicationContext(), getString(R.string.key_track_add_external_subtitles));
                    }

                    @Override
                    public void onError(Throwable e) { /* ignored */ }

                    @Override
                    public void onNext(String s) {
                        attachSubtitle(s);
                    }

                    // Downloads the uploaded copy into the local subtitle cache with the select
                    // flag set, so the event handler selects the track once it is added.
                    public void attachSubtitle(String subtitle) {
                        // download subtitle and attach to current player
                        String filePath = SubtitleFinder.subtitleCachePath(getApplicationContext(), subtitle);
                        DownloadService.startDownload(getApplicationContext(), subtitle, filePath, true);
                    }
                });
            }
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        bufferPercent = percent;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Resizes the surfaces with the stored video dimensions for the new screen shape.
        setVideoSize(videoWidth, videoHeight);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
            int mediaHeight = mediaController.getHeight();
            mediaController.show();
            mediaController.setPadding(0, 0, 0, 0);
            // The controller sits at translation 0 while showing and is pushed down by its own
            // height while hidden.
            mediaController.setTranslationY(mediaController.isShowing() ? 0 : mediaHeight);
            updateSystemUi();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.videoview, menu);
        getMenuInflater().inflate(R.menu.menu_actions, menu);
        // Puts the Cast route button into the item that onPrepareOptionsMenu shows only for movie
        // MIME types.
        addCastButton(menu);
        return true;
    }

    /**
     * Maps the framework (what, extra) pair to a user message. Every error ends the activity, and
     * returning true marks the error as handled.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        String errorMessage;
        if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
            if (extra == MediaPlayer.MEDIA_ERROR_UNSUPPORTED) {
                errorMessage = getResources().getString(R.string.media_error_unsupported);
            } else if (extra == MediaPlayer.MEDIA_ERROR_MALFORMED) {
                errorMessage = getResources().getString(R.string.media_error_malformed);
            } else if (extra == MediaPlayer.MEDIA_ERROR_IO) {
                errorMessage = getResources().getString(R.string.media_error_io);
            } else if (extra == MediaPlayer.MEDIA_ERROR_TIMED_OUT) {
                errorMessage = getResources().getString(R.string.media_error_timed_out);
            } else {
                errorMessage = getResources().getString(R.string.media_unknown_error);
            }
        } else if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
            errorMessage = getResources().getString(R.string.media_error_server_died);
        } else {
            errorMessage = getResources().getString(R.string.media_unknown_error);
        }

        Logger.log(Log.ERROR, TAG, errorMessage);
        logVlcError(what);
        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        finish();
        return true;
    }

    @Override
    public void onEvent(org.videolan.libvlc.MediaPlayer.Event event) {
        switch (event.type) {
            // restorePlaybackPosition runs before the startPaused check because it can set
            // startPaused; the same event then pauses playback once.
            case org.videolan.libvlc.MediaPlayer.Event.Playing:
                Log.d(TAG, "Playing");
                updateControls();
                applyPendingTracks();
                requestAudioFocus();
                hasStartedPlayback = true;
                hideProgress();
                if (resumeRequested) {
                    restorePlaybackPosition();
                }
                if (startPaused) {
                    startPaused = false;
                    vlcPlayer.pause();
                }
                break;

            // Track lists can become available while paused, so pending track choices are applied
            // here as well.
            case org.videolan.libvlc.MediaPlayer.Event.Paused:
                updateControls();
                applyPendingTracks();
                break;

            case org.videolan.libvlc.MediaPlayer.Event.Stopped:
                Log.d(TAG, "handle MediaPlayerStopped");
                vlcPlayer.stop();
                break;

            case org.videolan.libvlc.MediaPlayer.Event.EndReached:
                vlcPlayer.stop();
                break;

            case org.videolan.libvlc.MediaPlayer.Event.EncounteredError:
                Log.d(TAG, "Error playing file ");
                break;

            case org.videolan.libvlc.MediaPlayer.Event.TimeChanged:
            case org.videolan.libvlc.MediaPlayer.Event.PositionChanged:
                updateControls();
                break;

            case org.videolan.libvlc.MediaPlayer.Event.Opening:
                hideProgress();
                break;

            // The spinner is shown while buffering is under 99 percent, for example at 45.0, and
            // hidden at 99 or 100.
            case org.videolan.libvlc.MediaPlayer.Event.Buffering:
                Log.d(TAG, "Buffering " + event.getBuffering());
                if (event.getBuffering() < 99.0f) {
                    setProgressVisible(true);
                } else {
                    setProgressVisible(false);
                }
                break;

            // A newly added elementary stream can be the track a pending choice is waiting for, so
            // the track lists are refreshed and the choice is tried again.
            case org.videolan.libvlc.MediaPlayer.Event.ESAdded:
                applyPendingTracks();
                break;

            default:
                Logger.log(3, TAG, " Unknown VLC event = " + event.toString() + " - " + event.type);
        }
    }

    @Override
    public void onEventMainThread(CoreEvent event) {
        super.onEventMainThread(event);
        // Only code 3 restarts local playback; the base class handles every core event first.
        if (event.getCode() == 3) {
            startLocalPlayback();
        }
    }

    @Override
    public void onEventMainThread(DownloadEvent event) {
        // Only type 1 events carry a subtitle to attach. The path goes through VLC's URI helper,
        // and the event's select flag decides whether the new track becomes active.
        if (1 == event.getType() && libVlc != null) {
            String subtitlePath = AndroidUtil.PathToUri(event.getPath()).getPath();

            // add subtitle to play
            if (!vlcPlayer.addSlave(Media.Slave.Type.Subtitle, subtitlePath, event.shouldSelect())) {
                Logger.log(Log.WARN, TAG, "Cant add subtitles");
                Toast.makeText(this, getString(R.string.cant_load_subtitle), Toast.LENGTH_SHORT).show();
            } else {
                // On success the track list is refreshed and the path is remembered, so onPause
                // can persist it and playMedia can add it again after a resume.
                spuTracks = vlcPlayer.getSpuTracks();
                subtitleFiles.add(subtitlePath);

                // add subtitle to select dialog
                applyPendingTracks();
            }
        }

        // The menu is rebuilt for every download event, whether or not a subtitle was attached.
        supportInvalidateOptionsMenu();
    }

    @Override
    public void onHardwareAccelerationError(IVLCVout vlcVout) {
        Logger.log(Log.ERROR, TAG, "Error with hardware acceleration");
        // Stops and detaches, then reloads the same file. playMedia builds a new Media with the
        // hardware decoder turned off.
        stopPlayback();
        hardwareDecodingDisabled = true;
        startLocalPlayback();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        // While casting, the volume keys change the remote volume in steps of 0.05. After a change
        // the key is consumed (true) unless remote media is playing, and other keys go to the
        // default handling.
        if (castManager.isConnected()) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                adjustVolume(0.05);
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                adjustVolume(-0.05);
            } else {
                return super.onKeyDown(keyCode, event);
            }
            if (castManager.getPlaybackStatus() == MediaStatus.PLAYER_STATE_PLAYING) {
                result = super.onKeyDown(keyCode, event);
            } else {
                result = true;
            }
        } else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    @Override
    public void onNewLayout(IVLCVout vlcVout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
        // Layouts with a zero dimension are ignored, so the stored size keeps its last usable
        // value.
        if (width * height > 0) {
            Log.d(TAG, "setSurfaceLayout");

            videoHeight = height;
            videoWidth = width;
            this.visibleHeight = visibleHeight;
            this.visibleWidth = visibleWidth;
            this.sarNum = sarNum;
            this.sarDen = sarDen;
            setVideoSize(width, height);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.audio:
                showAudioDialog();
                break;
            case R.id.subtitle:
                showSubtitleDialog();
                break;
            case R.id.share:
                // Share and open-with pause first, then start a download of the file to a
                // temporary path and show the progress dialog.
                pause();
                DownloadService.startShare(this, currentFile.getPath(), TempFileManager.getTemporaryFilePath(this, currentFile.getPath()), currentFile.getMimeType());
                showDownloadDialog();
                supportInvalidateOptionsMenu();
                break;
            case R.id.open_with:
                pause();
                DownloadService.startOpenWith(this, currentFile.getPath(), TempFileManager.getTemporaryFilePath(this, currentFile.getPath()), currentFile.getMimeType());
                showDownloadDialog();
                supportInvalidateOptionsMenu();
                break;
            case R.id.share_link:
                shareLink(currentFile);
                break;
            case R.id.lock:
                // Toggles the lock; lockOrientation and unlockOrientation rebuild the menu so the
                // icon follows the state.
                if (screenLocked) {
                    screenLocked = false;
                    unlockOrientation();
                } else {
                    screenLocked = true;
                    lockOrientation();
                }
                break;
            case R.id.add_subtitle:
                pickSubtitleFile();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // no subtitle options if no subtitles exist
        MenuItem subtitle = menu.findItem(R.id.subtitle);
        if (subtitle != null) {
            if (vlcPlayer != null) {
                if (vlcPlayer.getSpuTracksCount() > 0) {
                    subtitle.setVisible(true);
                } else {
                    subtitle.setVisible(false);
                }
            } else {
                subtitle.setVisible(false);
            }
        }

        MenuItem audioItem = menu.findItem(R.id.audio);
        if (audioItem != null) {
            if (audioTracks != null && audioTracks.length > 1) {
                audioItem.setVisible(true);
            } else {
                audioItem.setVisible(false);
            }
        }

        MenuItem lockItem = menu.findItem(R.id.lock);
        if (lockItem != null) {
            if (screenLocked) {
                lockItem.setIcon(R.drawable.ic_screen_lock_rotation);
            } else {
                lockItem.setIcon(R.drawable.ic_screen_rotation);
            }
        }

        MenuItem castItem = menu.findItem(R.id.media_route_menu_item_video);
        if (castItem != null && currentFile != null) {
            // Casting is offered only for MIME types that CastMediaHelper counts as movies.
            if (CastMediaHelper.isMimeTypeOfFileType(currentFile.getMimeType(), LIFile.FileType.FileTypeMovies)) {
                castItem.setVisible(true);
            } else {
                castItem.setVisible(false);
            }
        }

        menu.findItem(R.id.share).setVisible(true);
        menu.findItem(R.id.open_with).setVisible(true);

        // The preference defaults to true, so the share-link item is visible unless it is set to
        // false.
        menu.findItem(R.id.share_link).setVisible(SharedPrefs.getBoolean(this, "has_ultra", true));
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
    }

    @Override
    public void onSurfacesCreated(IVLCVout vlcVout) {
        // Runs when VLC's surfaces are ready, giving VLC the window size and resizing the video
        // surface.
        applyAspectRatio();
    }

    @Override
    public void onSurfacesDestroyed(IVLCVout vlcVout) {
        // do nothing
    }

    /**
     * Each finger lift toggles the system UI and controls. Returning false leaves the event
     * unconsumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            toggleControls();
        }
        return false;
    }

    @Override
    public void pause() {
        // Remote mode pauses the cast session and shows any error. Local mode pauses VLC and lets
        // the screen turn off.
        if (connectionMode.equals(CastMediaHelper.SourceType.REMOTE)) {
            try {
                castManager.pause();
            } catch (Exception e) {
                CastMediaHelper.showCastError(this, e);
            }
        } else {
            vlcPlayer.pause();
            videoSurface.setKeepScreenOn(false);
        }
    }

    /**
     * Remote mode pauses and then seeks the cast player to i milliseconds. Locally, a known length
     * seeks by time; otherwise the fraction is used, so pos 0.25 on a stream without a length goes
     * to a quarter of the way through.
     */
    @Override
    public void seekTo(long i, float pos) {
        if (connectionMode.equals(CastMediaHelper.SourceType.REMOTE)) {
            try {
                castManager.pause();
            } catch (Exception e) {
                CastMediaHelper.showCastError(this, e);
            }
            CastPlayer.getInstance().seekTo((int) i);
        } else {
            if (vlcPlayer.getLength() > 0) {
                vlcPlayer.setTime(i);
            } else {
                vlcPlayer.setPosition(pos);
            }
        }
    }

    /**
     * The keep-screen-on flag follows local play and pause; remote play leaves it unchanged.
     */
    @Override
    public void start2() {
        if (connectionMode.equals(CastMediaHelper.SourceType.REMOTE)) {
            try {
                castManager.play();
            } catch (Exception e) {
                CastMediaHelper.showCastError(this, e);
            }
        } else {
            vlcPlayer.play();
            videoSurface.setKeepScreenOn(true);
        }
    }

    @Override
    public void toggleFullScreen() {
        // do nothing
    }

    /**
     * Scales the video surface so the visible picture fits a landscape-normalised screen with the
     * sample aspect ratio applied. The screen size is given to VLC first, then width and height
     * are swapped if needed so that sWidth is the longer side.
     */
    private void applyAspectRatio() {
        final int screenWidth = getWindow().getDecorView().getWidth();
        final int screenHeight = getWindow().getDecorView().getHeight();

        if (vlcPlayer != null) {
            vlcPlayer.getVLCVout().setWindowSize(screenWidth, screenHeight);
        }

        double sWidth = screenWidth;
        double sHeight = screenHeight;
        if (screenWidth < screenHeight) {
            sWidth = screenHeight;
            sHeight = screenWidth;
        }

        // compute the aspect ratio
        double visibleVideoWidth;
        double aspectRatio;
        if (sarDen == sarNum) {
            visibleVideoWidth = visibleWidth;
            aspectRatio = (double) visibleWidth / visibleHeight;
        } else {
            // Applies a non-square sample aspect ratio to the visible width. For example, 720x576
            // visible with a ratio of 16:15 gives 768, so the aspect ratio is 768/576, about
            // 1.333.
            visibleVideoWidth = (double) visibleWidth * sarNum / sarDen;
            aspectRatio = visibleVideoWidth / visibleHeight;
        }
        double displayAspectRatio = sWidth / sHeight;

        double finalWidth;
        double finalHeight;

        // Case 0 fits the whole picture. On a 1920x1080 screen (about 1.778) with a 1.333 video,
        // the display is wider, so the width becomes 1080 times 1.333, about 1440, and the height
        // stays 1080.
        switch (0) {
            case 0:
                if (displayAspectRatio < aspectRatio) {
                    finalHeight = sWidth / aspectRatio;
                    finalWidth = sWidth;
                } else {
                    finalWidth = sHeight * aspectRatio;
                    finalHeight = sHeight;
                }
                break;
            case 1:
                finalHeight = sWidth / aspectRatio;
                finalWidth = sWidth;
                break;
            case 2:
                finalWidth = sHeight * aspectRatio;
                finalHeight = sHeight;
                break;
            case 4:
                if (displayAspectRatio < 16.0 / 9.0) {
                    finalHeight = sWidth / (16.0 / 9.0);
                    finalWidth = sWidth;
                } else {
                    finalWidth = sHeight * (16.0 / 9.0);
                    finalHeight = sHeight;
                }
                break;
            case 5:
                if (displayAspectRatio < 4.0 / 3.0) {
                    finalHeight = sWidth / (4.0 / 3.0);
                    finalWidth = sWidth;
                } else {
                    finalWidth = sHeight * (4.0 / 3.0);
                    finalHeight = sHeight;
                }
                break;
            case 6:
                finalWidth = visibleVideoWidth;
                finalHeight = visibleHeight;
                break;
            default:
                finalHeight = sHeight;
                finalWidth = sWidth;
                break;
        }

        ViewGroup.LayoutParams lp = videoSurface.getLayoutParams();
        // Scales from the visible area to the full decoded buffer so that padding rows fall
        // outside the view. For example, a 1440x1088 buffer with 1080 visible rows gives a height
        // of ceil(1080 * 1088 / 1080) = 1088.
        lp.width = (int) Math.ceil(finalWidth * videoWidth / visibleWidth);
        lp.height = (int) Math.ceil(finalHeight * videoHeight / visibleHeight);
        videoSurface.setLayoutParams(lp);
        videoSurface.invalidate();
    }

    private void createLibVlc(String currentUrl) {
        try {
            final ArrayList<String> args = new ArrayList<>();
            // libVLC's network-caching option is in milliseconds, so network input is buffered for
            // ten seconds.
            args.add("--network-caching=10000");
            libVlc = new LibVLC(this, args);
            vlcPlayer = new org.videolan.libvlc.MediaPlayer(libVlc);
            vlcPlayer.setEventListener(this);
        } catch (Exception e) {
            Intent i = new Intent(this, VideoPlayerActivity.class);
            i.putExtra("video_file", (Parcelable) getIntent().getExtras().getParcelable("video_file"));
            startActivity(i);
            // report the exception
            CrashReporter.logException(getApplicationContext(), e);
            // close current activity
            finish();
        }
    }

    /**
     * Each remote subtitle gets a path in the subtitle cache and is queued with
     * startDownloadNoPlay.
     */
    private void downloadSubtitles(ArrayList<String> remoteSubtitleFiles) throws Exception {
        for (String subtitle : remoteSubtitleFiles) {
            String filePath = SubtitleFinder.subtitleCachePath(this, subtitle);
            DownloadService.startDownloadNoPlay(this, subtitle, filePath);
        }
    }

    private void showErrorAndExit(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        finish();
    }

    private void readIntentExtras(Bundle extras) {
        currentFile = (LIFile) extras.getParcelable("video_file");

        // Metadata is read only when the duration is 0, so getDuration and the cast info have a
        // value to use. Any failure is printed and playback goes on without it.
        long duration = currentFile != null ? ((LIVideo) currentFile).getDuration() : 0;
        if (duration == 0) {
            try {
                currentFile.applyMediaMetadata(DataManager.requireInstance().readMetadata(currentFile));
                Logger.log(Log.DEBUG, TAG, currentFile.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Subtitle paths given by the caller are downloaded directly; otherwise a background
        // search for subtitles matching the file's path runs first.
        if (extras.containsKey("subtitles_paths")) {
            List<String> subtitles = extras.getStringArrayList("subtitles_paths");
            downloadSubtitleList(subtitles);
        } else {
            // find and download subtitle files
            new SubtitleLoaderTask(this).execute(currentFile.getPath());
        }
    }

    /**
     * Turns the current rotation into a fixed orientation constant for locking on older platforms.
     * The default is LANDSCAPE.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private int computeRequestedOrientation() {
        int requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        int rotation = getDisplayRotation();
        // true when the device's natural orientation is landscape
        boolean naturalLandscape = display.getWidth() > display.getHeight();
        // The display's width and height follow the current rotation, so at 90 or 270 degrees the
        // comparison is flipped to recover the natural orientation. A portrait phone at
        // ROTATION_90 reports 1920x1080: true is flipped to false, no case in the second switch
        // matches, and the result stays LANDSCAPE.
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            naturalLandscape = !naturalLandscape;
        }

        if (naturalLandscape) {
            switch (rotation) {
                case Surface.ROTATION_90:
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_180:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    }
                    break;
                case Surface.ROTATION_270:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    } else {
                        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    }
                    break;
                default:
                    break;
            }
        } else {
            // For a device whose natural orientation is portrait, ROTATION_180 maps to
            // REVERSE_PORTRAIT and ROTATION_270 to REVERSE_LANDSCAPE on FROYO and later.
            switch (rotation) {
                case Surface.ROTATION_0:
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_180:
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
                        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    } else {
                        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    }
                    break;
                case Surface.ROTATION_270:
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
                        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    } else {
                        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    }
                    break;
                default:
                    break;
            }
        }

        return requestedOrientation;
    }

    private int getDisplayRotation() {
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        final int rotation;

        // On FROYO and later, getRotation is called through reflection; if the call fails the
        // result stays 0, which is ROTATION_0. Older platforms use getOrientation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            int result = 0;
            try {
                Method gRotation = display.getClass().getDeclaredMethod("getRotation");
                result = (Integer) gRotation.invoke(display);
            } catch (Exception ignored) {
            }
            rotation = result;
        } else {
            rotation = display.getOrientation();
        }

        return rotation;
    }

    /**
     * State changes only when focus was held and the helper reports success, so a failed release
     * keeps the Focused state.
     */
    private void abandonAudioFocus() {
        if (audioFocusState == AudioFocusState.Focused
            && audioFocusHelper != null && audioFocusHelper.abandonFocus()) {
            audioFocusState = AudioFocusState.NoFocusNoDuck;
        }
    }

    private void addCastButton(Menu menu) {
        castManager.addMediaRouterButton(menu , R.id.media_route_menu_item_video);
    }

    /**
     * Attaches the controller to the surface container's parent and drives it through this
     * activity's MediaPlayerControl methods. Fullscreen toggles on the container fade the toolbar
     * and the controller in or out over 300 ms.
     */
    private void setupMediaController() {
        mediaController = new VideoControllerView(this);
        ViewGroup anchor = (ViewGroup) findViewById(R.id.videoSurfaceContainerParent);
        mediaController.setAnchorView(anchor);
        mediaController.setMediaPlayer(this);
        mediaController.show();
        playerOverlay = SystemUiController.create(this, videoSurfaceContainer, View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        playerOverlay.attach();
        playerOverlay.setCallback(new SystemUiController.FullscreenCallback() {
            @Override
            public void onVisibilityChanged(boolean visible) {
                toolbar.animate().alpha(visible ? 1 : 0).setInterpolator(new AccelerateInterpolator()).setDuration(300).start();
                if (visible) {
                    mediaController.show();
                } else {
                    mediaController.hide();
                }
                mediaController.animate().alpha(visible ? 1 : 0).setDuration(300);
            }
        });
    }

    /**
     * LibVLC is created before the holder callbacks are registered, so the callbacks see a
     * non-null libVlc. The subtitle surface is placed as a transparent media overlay above the
     * video surface.
     */
    private void setupViews() {
        videoSurface = (SurfaceView) findViewById(R.id.videoSurface);
        videoSurfaceContainer = (FrameLayout) findViewById(R.id.videoSurfaceContainer);
        subtitleSurface = (SurfaceView) findViewById(R.id.subtitles_surface);

        createLibVlc(currentFile.getFileUrl());

        videoHolder = videoSurface.getHolder();
        subtitleHolder = subtitleSurface.getHolder();

        subtitleSurface.setZOrderMediaOverlay(true);
        subtitleHolder.setFormat(PixelFormat.TRANSPARENT);
        videoHolder.addCallback(videoCallback);
        subtitleHolder.addCallback(subtitleCallback);

        videoSurface.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleControls();
            }
        });

        setupMediaController();
    }

    private void playMedia(String currentUrl) {
        videoSurface.setKeepScreenOn(true);

        if (libVlc != null) {
            // On KitKat and later, transport-stream extensions force software decoding; the URL is
            // lowercased first, so "clip.M2TS" also matches.
            if (connectionMode != null && AndroidUtil.isKitKatOrLater()) {
                String lowerCaseUri = currentUrl.toLowerCase(Locale.ENGLISH);
                if (lowerCaseUri.endsWith(".ts")
                        || lowerCaseUri.endsWith(".tts")
                        || lowerCaseUri.endsWith(".m2t")
                        || lowerCaseUri.endsWith(".mts")
                        || lowerCaseUri.endsWith(".m2ts")) {
                    hardwareDecodingDisabled = true;
                }
            }

            // Saved subtitles and track choices are reused only when the saved last path equals
            // this URL.
            final boolean sameVideo = prefs.getString("VideoLastPath", "").equals(currentUrl);
            String savedSubtitles = sameVideo ? prefs.getString("VideoSubtitleFiles", null) : null;
            ArrayList<String> savedSubtitleFiles = new ArrayList<>();
            if (savedSubtitles != null) {
                try {
                    // A missing, corrupt or undecodable saved list leaves savedSubtitleFiles
                    // empty.
                    ByteArrayInputStream bi = new ByteArrayInputStream(Base64.decode(savedSubtitles, Base64.DEFAULT));
                    ObjectInputStream iS = new ObjectInputStream(bi);
                    savedSubtitleFiles = (ArrayList<String>) iS.readObject();
                } catch (ClassNotFoundException | IOException | IllegalArgumentException ignored) {
                }
            }
            for (String savedSubtitle : savedSubtitleFiles) {
                // Skips duplicates because onResume calls playMedia again while subtitleFiles
                // already holds the earlier entries.
                if (!subtitleFiles.contains(savedSubtitle)) {
                    subtitleFiles.add(savedSubtitle);
                }
            }

            // The defaults, -2 for subtitles and -1 for audio, mean no pending selection.
            pendingSpuTrack = sameVideo ? prefs.getInt("VideoSubtitleFilesSelected", -2) : -2;
            pendingAudioTrack = sameVideo ? prefs.getInt("VideoTrackSelected", -1) : -1;
            final Media media = new Media(libVlc, Uri.parse(currentUrl));
            media.setHWDecoderEnabled(!hardwareDecodingDisabled, true);
            vlcPlayer.setMedia(media);

            final IVLCVout vout = vlcPlayer.getVLCVout();
            // Views left attached from an earlier playMedia call are detached before they are
            // attached again with this activity as the callback.
            if (vout.areViewsAttached()) {
                vout.detachViews();
            }
            vout.setVideoView(videoSurface);
            vout.setSubtitlesView(subtitleSurface);
            vout.addCallback(this);
            vout.attachViews();

            // Each remembered subtitle is added without selection; the pending subtitle index
            // picks the track later.
            if (subtitleFiles.size() > 0) {
                for (String subtitle : subtitleFiles) {
                    Log.i(TAG, "Adding user-selected subtitle " + subtitle);
                    vlcPlayer.addSlave(Media.Slave.Type.Subtitle, subtitle, false);
                }
            }

            // The Media is released once the player has it and the slaves are added, then playback
            // starts.
            media.release();
            vlcPlayer.play();

            // Requests a resume only when the saved last path equals this URL;
            // restorePlaybackPosition then removes that path.
            if (currentUrl != null && currentUrl.length() > 0) {
                final String lastViewedVideo = prefs.getString("VideoLastPath", "");
                if (lastViewedVideo.equals(currentUrl)) {
                    resumeRequested = true;
                }
            }
        }
    }

    /**
     * Builds the cast URL for the file on the Wi-Fi address. The thumbnail is the movie poster,
     * reading metadata first when the synopsis is empty, or otherwise the preview path. The core
     * service is held and the cast controller opens at currentPosition ms. Without a bound service
     * the start waits for onServiceConnected.
     */
    private void setDownloadProgress(int currentPosition) {
        try {
            if (coreService != null) {
                String openUrl = LimaApplication.getSharedManager().getOpenUrlWithMime(currentFile.getPath(), currentFile.getMimeType(), NetworkUtils.getWifiIpAddress(getApplicationContext()));
                if (currentFile instanceof LIMovie) {
                    if (((LIMovie) currentFile).getSynopsis().isEmpty()) {
                        currentFile.applyMediaMetadata(DataManager.requireInstance().readMetadata(currentFile));
                    }
                    currentFile.setThumbnailPath(LimaApplication.getSharedManager().getOpenUrlWithMime(((LIMovie) currentFile).getPoster(), "*/*", NetworkUtils.getWifiIpAddress(getApplicationContext())));
                } else {
                    currentFile.setThumbnailPath(LimaApplication.getSharedManager().getOpenUrlWithMime(currentFile.getPreviewFilePath(), "*/*", NetworkUtils.getWifiIpAddress(getApplicationContext())));
                }
                Logger.log(Log.INFO, TAG, "The cast url is " + openUrl);
                MediaInfo media = CastMediaHelper.buildFileMediaInfo(currentFile, openUrl);
                coreService.setHold(true);
                castManager.startVideoCastControllerActivity(this, media, currentPosition, true);
            } else {
                pendingCastStart = true;
            }
        } catch (LimaErrorException e) {
            e.printStackTrace();
            CastMediaHelper.showCastError(this, e);
        }
    }

    private void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    private void lockOrientation() {
        // Only the SENSOR mode is locked. JELLY_BEAN_MR2 and later use LOCKED; earlier versions
        // use a computed fixed orientation. The computed value is stored in both cases for
        // onResume.
        if (screenOrientationMode == ActivityInfo.SCREEN_ORIENTATION_SENSOR) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            } else {
                setRequestedOrientation(computeRequestedOrientation());
            }
            savedOrientation = computeRequestedOrientation();
        }
        invalidateOptionsMenu();
    }

    /**
     * A failure from the cast manager is logged and the volume stays unchanged.
     */
    private void adjustVolume(double delta) {
        if (castManager != null) {
            try {
                castManager.adjustVolume(delta);
            } catch (Exception e) {
                Log.e(TAG, "onVolumeChange() Failed to change volume", e);
            }
        }
    }

    private void stopPlayback() {
        if (libVlc != null) {
            boolean isPlaying = vlcPlayer.isPlaying();
            vlcPlayer.stop();
            vlcPlayer.getVLCVout().detachViews();

            // With both dimensions zero, setVideoSize returns early until VLC reports a new
            // layout.
            videoWidth = 0;
            videoHeight = 0;
        }
    }

    /**
     * Seeks to the saved state. A positive absolute time is preferred, and the saved fraction is
     * used only when there is none. If setTime returns -1, success is false and resumeRequested
     * stays true, so the next Playing event tries again.
     */
    private void restorePlaybackPosition() {
        long resumeTime = prefs.getLong("VideoResumeTime", -1);
        float resumeProgress = prefs.getFloat("video_resume_progress", 0);
        boolean isPaused = prefs.getBoolean("VideoPaused", false);
        boolean success = true;

        // Sets startPaused so that the Playing handler pauses once more after this immediate
        // pause.
        if (isPaused) {
            Log.d(TAG, "Video was previously paused, resuming in paused mode");
            startPaused = true;
        }

        if (isPaused) {
            vlcPlayer.pause();
        }

        if (resumeTime > 0) {
            Log.d(TAG, "Trying to resume at rTime = " + resumeTime);
            if (vlcPlayer.setTime(resumeTime) == -1) {
                Log.d(TAG, "Failed to resume at rTime = " + resumeTime + " no media available");
                success = false;
            }
        } else if (resumeProgress > 0) {
            vlcPlayer.setPosition(resumeProgress);
            Log.d(TAG, "Trying to resume at rTime = " + resumeProgress);
        }

        // The position keys and VideoLastPath are removed so that later opens do not resume again.
        // The paused flag and subtitle list remain, but they are reused only when VideoLastPath
        // matches.
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("VideoResumeTime");
        editor.remove("video_resume_progress");
        editor.remove("VideoSubtitleFilesSelected");
        editor.remove("VideoTrackSelected");
        editor.remove("VideoLastPath");
        editor.apply();

        resumeRequested = !success;
    }

    /**
     * Lists the audio tracks by name and checks the current one. A choice is mapped back to an id
     * by name, so the first track with that name wins. A negative id leaves the dialog open.
     */
    private void showAudioDialog() {
        if (audioTracks != null) {
            final String[] items = new String[audioTracks.length];
            int i = 0;
            int checkedItem = 0;
            for (final org.videolan.libvlc.MediaPlayer.TrackDescription track : audioTracks) {
                items[i] = track.name;
                if (track.id == vlcPlayer.getAudioTrack()) {
                    checkedItem = i;
                }
                ++i;
            }

            final AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.audio_select)
                    .setSingleChoiceItems(items, checkedItem,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            int trackID = -1;
                            for (org.videolan.libvlc.MediaPlayer.TrackDescription track : audioTracks) {
                                if (items[which].equals(track.name)) {
                                    trackID = track.id;
                                    break;
                                }
                            }
                            if (trackID >= 0) {
                                vlcPlayer.setAudioTrack(trackID);
                                // dismiss dialog
                                dialog.dismiss();
                            }
                        }
                    })
                    .create();

            dialog.setCanceledOnTouchOutside(true);
            dialog.setOwnerActivity(this);
            dialog.show();
        }
    }

    /**
     * Holds the core service until onActivityResult releases it. An OpenIntents file picker is
     * tried with request code 10, then the system content picker with code 20, and a toast appears
     * when neither exists.
     */
    private void pickSubtitleFile() {
        // add sub to play
        coreService.setHold(true);
        Intent intent = new Intent("org.openintents.action.PICK_FILE");
        intent.setData(Uri.fromFile(new File(Environment.getExternalStorageDirectory().getPath())));
        intent.putExtra("org.openintents.extra.TITLE", getString(R.string.subtitle_select)); //file selection activity title.
        intent.putExtra("org.openintents.extra.BUTTON_TEXT", getString(R.string.open)); //file selection button text.

        PackageManager packageManager = getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (list.size() > 0) {
            startActivityForResult(intent, 10);
        } else {
            // no file picker installed use default
            Intent pickFileIntent = new Intent(Intent.ACTION_GET_CONTENT);
            pickFileIntent.setType("*/*");
            pickFileIntent.addCategory(Intent.CATEGORY_OPENABLE);
            try {
                startActivityForResult(pickFileIntent, 20);
            } catch (ActivityNotFoundException err) {
                Log.i(TAG, "No file picker found on system");
                Toast.makeText(this, R.string.no_file_picker_found, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Refreshes the track list first, so subtitles added since the last refresh appear in the
     * dialog.
     */
    private void showSubtitleDialog() {
        if (spuTracks != null) {
            applyPendingTracks();
        }

        if (spuTracks != null) {
            final String[] items = new String[spuTracks.length];
            int i = 0;
            int checkedItem = 0;
            final int spuSelected = vlcPlayer.getSpuTrack();

            for (final org.videolan.libvlc.MediaPlayer.TrackDescription track : spuTracks) {
                items[i] = track.name;
                if (track.id == spuSelected) {
                    checkedItem = i;
                }
                ++i;
            }

            final AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.subtitle_select)
                    .setSingleChoiceItems(items, checkedItem,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The start value -2 means no name matched, and nothing is selected. A
                            // track with id -1 passes the check and goes to setSpuTrack.
                            int trackID = -2;
                            for (org.videolan.libvlc.MediaPlayer.TrackDescription track : spuTracks) {
                                if (items[which].equals(track.name)) {
                                    trackID = track.id;
                                    break;
                                }
                            }
                            if (trackID >= -1) {
                                if (!vlcPlayer.setSpuTrack(trackID)) {
                                    Logger.log(Log.ERROR, TAG, "Failed to load subtitle track trackID="+ trackID);
                                }
                                // dismiss dialog
                                dialog.dismiss();
                            }
                        }
                    })
                    .create();

            dialog.setCanceledOnTouchOutside(true);
            dialog.setOwnerActivity(this);
            dialog.show();
        }
    }

    private void setProgressVisible(boolean visible) {
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Runs on Playing, Paused, ESAdded and download events and before the subtitle dialog opens.
     * The pending audio choice is applied once and then cleared. The pending subtitle choice is
     * cleared only when setSpuTrack succeeds, so it is tried again on later events until the track
     * exists.
     */
    private void applyPendingTracks() {
        if (vlcPlayer.getAudioTracksCount() > 2) {
            audioTracks = vlcPlayer.getAudioTracks();
        }

        if (pendingAudioTrack >= 0) {
            vlcPlayer.setAudioTrack(pendingAudioTrack);
            pendingAudioTrack = -1;
        }

        if (vlcPlayer.getSpuTracksCount() > 0) {
            spuTracks = vlcPlayer.getSpuTracks();
        }

        if (pendingSpuTrack >= -1) {
            if (!vlcPlayer.setSpuTrack(pendingSpuTrack)) {
                Logger.log(Log.WARN, TAG, "Cant select subtitle");
            } else {
                pendingSpuTrack = -2;
            }
        }

        supportInvalidateOptionsMenu();
    }

    /**
     * Stores the dimensions, then returns early when their product is 1 or less or the views are
     * not ready yet.
     */
    private void setVideoSize(int width, int height) {
        Log.d(TAG, "setSize" + width + "-" + height);
        videoWidth = width;
        videoHeight = height;

        if (videoWidth * videoHeight <= 1 || videoHolder == null || videoSurface == null) {
            return;
        }

        // get screen size
        int w = getWindow().getDecorView().getWidth();
        int h = getWindow().getDecorView().getHeight();

        boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        // Swaps width and height when the decor size disagrees with the configured orientation,
        // which happens when the decor has not been laid out again yet.
        if (w > h && isPortrait || w < h && !isPortrait) {
            int i = w;
            w = h;
            h = i;
        }

        float videoAR = (float) videoWidth / (float) videoHeight;
        float screenAR = (float) w / (float) h;

        // Fits the video to the screen shape. On 1920x1080 (about 1.778), a 640x480 video (1.333)
        // gives a width of 1080 times 1.333, about 1440, and a height of 1080; a 1280x720 video
        // fills the whole 1920x1080.
        if (screenAR < videoAR) {
            h = (int) (w / videoAR);
        } else {
            w = (int) (h * videoAR);
        }

        // Both buffers are fixed to the decoded size, and both surfaces share one LayoutParams
        // object, so the subtitles line up with the picture.
        videoHolder.setFixedSize(videoWidth, videoHeight);
        subtitleHolder.setFixedSize(videoWidth, videoHeight);
        ViewGroup.LayoutParams lp = videoSurface.getLayoutParams();
        lp.width = w;
        lp.height = h;
        videoSurface.setLayoutParams(lp);
        subtitleSurface.setLayoutParams(lp);
        videoSurface.invalidate();
        subtitleSurface.invalidate();
    }

    /**
     * Copies the list into the ArrayList that downloadSubtitles needs; any failure is printed and
     * the remaining downloads are skipped.
     */
    private void downloadSubtitleList(List<String> subtitles) {
        ArrayList<String> subtitleFiles = new ArrayList<>(subtitles);
        try {
            downloadSubtitles(subtitleFiles);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateSystemUi() {
        int rotation = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        // At 90 or 270 degrees the navigation bar is kept and the toolbar is padded on the right
        // by its height. Otherwise the layout also extends under the navigation bar, and the
        // padding is removed.
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            toolbar.setPadding(0, 0, LayoutUtils.getNavigationBarHeight(getApplicationContext()), 0);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
            toolbar.setPadding(0, 0, 0, 0);
        }
    }

    private void initCastConsumer() {
        castConsumer = new VideoCastConsumerImpl() {
            @Override
            public void onApplicationConnected(ApplicationMetadata appMetadata, String sessionId, boolean wasLaunched) {
                Logger.log(Log.DEBUG, TAG, "onApplicationLaunched() is reached");
                connectionMode = CastMediaHelper.SourceType.REMOTE;
                long currentPosition;
                if (libVlc != null && vlcPlayer.getPosition() > 0) {
                    currentPosition = vlcPlayer.getTime();
                } else {
                    currentPosition = 0;
                }
                setDownloadProgress((int) currentPosition);
                finish();
            }

            @Override
            public void onApplicationDisconnected(int errorCode) {
                Logger.log(Log.DEBUG, TAG, "onApplicationDisconnected() is reached with errorCode: " + errorCode);
            }

            @Override
            public void onConnectionSuspended(int cause) {
                CastMediaHelper.showToast(VideoPlayerVLCActivity.this, getString(R.string.connection_temp_lost));
            }

            @Override
            public void onConnectivityRecovered() {
                CastMediaHelper.showToast(VideoPlayerVLCActivity.this, getString(R.string.connection_recovered));
            }

            @Override
            public void onDisconnected() {
                Logger.log(Log.DEBUG, TAG, "onDisconnected() is reached");
                // Returns to local mode. Playback resumes locally only when startLocalPlayback
                // runs again, for example on the next resume.
                connectionMode = CastMediaHelper.SourceType.LOCAL;
            }

            @Override
            public void onFailed(int resourceId, int statusCode) {
                // do nothing
            }

            @Override
            public void onRemoteMediaPlayerMetadataUpdated() {
                // do nothing
            }
        };
    }

    private void startLocalPlayback() {
        // On a locked keyguard, the next Playing event pauses at once, so the video does not play
        // behind the lock screen.
        if (((KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode()) {
            startPaused = true;
        }
        if (connectionMode.equals(CastMediaHelper.SourceType.LOCAL)) {
            playMedia(currentFile.getFileUrl());
        }
    }

    private void startPlayback() {
        // An empty URL ends the activity with an error. Remote mode casts from 0 and finishes.
        // Local mode builds the views and toggles the controls; playback itself starts in
        // onResume.
        if (currentFile.getFileUrl().isEmpty()) {
            showErrorAndExit(getResources().getString(R.string.error_video_cant_read));
        } else if (connectionMode.equals(CastMediaHelper.SourceType.REMOTE)) {
            try {
                AnalyticsTracker.trackEvent(this, getString(R.string.key_track_cast_video));
                setDownloadProgress(0);
                finish();
            } catch (Exception e) {
                CastMediaHelper.showCastError(this, e);
                e.printStackTrace();
            }
        } else {
            setupViews();
            toggleControls();
        }
    }

    private void toggleControls() {
        // Does nothing until setupMediaController has created the overlay, which happens only in
        // local mode.
        if (playerOverlay != null) {
            playerOverlay.toggleSystemUi();
            controlsVisible = !controlsVisible;
        }
    }

    /**
     * State changes only when the helper grants focus, so a refused request is tried again on the
     * next Playing event or resume.
     */
    private void requestAudioFocus() {
        if (audioFocusState != AudioFocusState.Focused
            && audioFocusHelper != null && audioFocusHelper.requestFocus()) {
            audioFocusState = AudioFocusState.Focused;
        }
    }

    private void unlockOrientation() {
        // Returns to sensor rotation only when the activity runs in SENSOR mode; the menu is
        // rebuilt so the lock icon changes.
        if (screenOrientationMode == ActivityInfo.SCREEN_ORIENTATION_SENSOR) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
        supportInvalidateOptionsMenu();
    }

    /**
     * Called on time and position events, so the play button and progress follow VLC.
     */
    private void updateControls() {
        mediaController.updatePlayPause();
        mediaController.syncProgress();
    }

    /**
     * Listens for the noisy-audio action registered in onCreate and pauses VLC.
     */
    public class PlayerBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals("com.fennelin.MusicIntentReceiver.AUDIO_RECEIVER_NOISY")) {
                vlcPlayer.pause();
            }
        }
    }

    /**
     * Searches for remote subtitles for a file path off the main thread, then queues their
     * downloads on the main thread. It holds the activity only through a weak reference, and
     * downloads are skipped once that reference is cleared.
     */
    public class SubtitleLoaderTask extends AsyncTask<String, Void, List<String>> {
        private WeakReference<Context> contextRef;

        private SubtitleLoaderTask(Context context) {
            contextRef = new WeakReference<>(context);
        }

        @Override
        protected List<String> doInBackground(String... params) {
            return loadSubtitles(params);
        }

        @Override
        protected void onPostExecute(List<String> result) {
            onSubtitlesLoaded(result);
        }

        protected List<String> loadSubtitles(String... params) {
            List<String> remoteSubtitles = new ArrayList<>();
            try {
                // Any search failure returns an empty list, so no downloads are queued.
                remoteSubtitles = SubtitleFinder.findRemoteSubtitles(DataManager.requireInstance(), params[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return remoteSubtitles;
        }

        protected void onSubtitlesLoaded(List<String> results) {
            if (contextRef.get() != null) {
                downloadSubtitleList(results);
            }
        }
    }
}
