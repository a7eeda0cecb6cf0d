/*
 * Plays one video file passed in the launching intent, either locally with a MediaPlayer drawing
 * onto a SurfaceView or by handing it to a cast device. onCreate chooses LOCAL or REMOTE
 * playbackMode from the cast connection, loads the file from the extras and calls startPlayback.
 * startPlayback either builds the player and calls prepareAsync, or starts the cast controller and
 * finishes. MediaPlayer and SurfaceHolder callbacks feed state back into the activity, and
 * VideoControllerView drives playback through the MediaPlayerControl methods, which branch on
 * playbackMode. A cast consumer, registered only between onResume and onPause, switches to REMOTE
 * when a cast application connects, hands over the current position and ends the activity.
 */
package com.fennelin.lima.activity;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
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
import com.fennelin.lima.managers.DataManager;
import com.fennelin.lima.managers.TempFileManager;
import com.fennelin.lima.models.LIFile;
import com.fennelin.lima.models.LIMovie;
import com.fennelin.lima.musicplayer.CastPlayer;
import com.fennelin.lima.player.VideoControllerView;
import com.fennelin.lima.preferences.SharedPrefs;
import com.fennelin.lima.service.CoreService;
import com.fennelin.lima.service.DownloadService;
import com.fennelin.lima.service.LoginIntentService;
import com.fennelin.lima.util.AnalyticsTracker;
import com.fennelin.lima.util.CastMediaHelper;
import com.fennelin.lima.util.LayoutUtils;
import com.fennelin.lima.util.Logger;
import com.fennelin.lima.util.NetworkUtils;
import com.fennelin.lima.util.SystemUiController;
import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.limatechnology.lima.android.R;
import com.valrotor.core.exception.LimaErrorException;

import java.io.IOException;

/**
 * Serves as its own listener for player preparation, errors and buffering and for the surface
 * lifecycle. It is also the MediaPlayerControl that onPrepared hands to the controller.
 */
public class VideoPlayerActivity extends BaseActivity implements MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener,
        SurfaceHolder.Callback2,
        VideoControllerView.MediaPlayerControl {
    /**
     * Tag for Log and Logger output, also used by the static logPlaybackError.
     */
    private static final String logTag = VideoPlayerActivity.class.getSimpleName();
    private SurfaceView surfaceView;
    /**
     * Created only in initPlayer, so it stays null when playback goes straight to the cast device.
     * onDestroy stops and releases it.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Last percentage reported by onBufferingUpdate and returned unchanged by getBufferPercentage;
     * it is zero until the first update arrives.
     */
    private int bufferPercent;

    // Controls
    private VideoControllerView mediaController;
    /**
     * Starts true; each toggleControls call that reaches controlsHelper inverts it.
     */
    private boolean controlsVisible = true;
    /**
     * Created in initPlayer, so it is null in REMOTE mode, and toggleControls checks for that
     * before toggling.
     */
    private SystemUiController controlsHelper;
    private Toolbar toolbar;
    private View progressBar;
    private FrameLayout videoContainer;

    // File to play
    private LIFile videoFile;

    /**
     * Built in createCastConsumer during onCreate, added to the cast manager in onResume and
     * removed in onPause, so cast events are handled only while the activity is in the foreground.
     */
    private VideoCastConsumerImpl castConsumer;

    /**
     * Set when setDownloadProgress runs before coreService is bound. The service connection
     * callback then retries the cast start and clears the flag.
     */
    private boolean pendingCastStart = false;

    /**
     * Fetched from LimaApplication in onCreate and fetched again on every onResume.
     */
    private VideoCastManager castManager;
    /**
     * Decides whether pause, seekTo, start2 and getCurrentPosition talk to mediaPlayer or to the
     * cast side. The cast consumer callbacks switch it between REMOTE and LOCAL.
     */
    private CastMediaHelper.SourceType playbackMode = CastMediaHelper.SourceType.LOCAL;
    /**
     * Becomes true only in onPrepared. onResume checks it so updatePlayPause is never called on a
     * controller that has no player attached yet.
     */
    private boolean prepared;

    /**
     * Logs the string representation of a MediaPlayer error.
     *
     * @param error The error code.
     */
    private static void logPlaybackError(int error) {

        // Each known MediaPlayer error constant gets its own log line, and any other code logs
        // nothing. onError passes its what argument here, so extra codes such as -1007 are not
        // looked up.
        if (error == MediaPlayer.MEDIA_ERROR_IO) {
            Log.e(logTag, "TextureVideoView error. File or network related operation errors.");
        } else if (error == MediaPlayer.MEDIA_ERROR_MALFORMED) {
            Log.e(logTag, "TextureVideoView error. BitStream is not conforming to the related coding standard or file spec.");
        } else if (error == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
            Log.e(logTag, "TextureVideoView error. Media server died. In this case, the application must release the MediaPlayer object and instantiate a new one.");
        } else if (error == MediaPlayer.MEDIA_ERROR_TIMED_OUT) {
            Log.e(logTag, "TextureVideoView error. Some operation takes too long to complete, usually more than 3-5 seconds.");
        } else if (error == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
            Log.e(logTag, "TextureVideoView error. Unspecified media player error.");
        } else if (error == MediaPlayer.MEDIA_ERROR_UNSUPPORTED) {
            Log.e(logTag, "TextureVideoView error. BitStream is conforming to the related coding standard or file spec, but the media framework does not support the feature.");
        } else if (error == MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK) {
            Log.e(logTag, "TextureVideoView error. The video is streamed and its container is not valid for progressive playback i.e the video's index (e.g move atom) is not at the start of the file.");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reset before any player exists, so a resume arriving before onPrepared skips the
        // controller update.
        prepared = false;

        castManager = LimaApplication.getCastManager(this);
        // The mode comes from whether the cast manager is already connected. REMOTE makes
        // startPlayback send the video to the cast device instead of building a local player.
        playbackMode = CastMediaHelper.toSourceType(castManager.isConnected());

        setContentView(R.layout.activity_videoplayer);

        toolbar = (Toolbar)findViewById(com.google.android.gms.R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            // Moves the toolbar down by the status bar height at once, with a duration of 0, so it
            // sits below the status bar.
            toolbar.animate().translationY(LayoutUtils.getStatusBarHeight(getResources())).setDuration(0).start();
        }

        // The consumer must exist before onResume registers it with the cast manager.
        createCastConsumer();

        // Load the video
        Bundle extras = getIntent().getExtras();
        // Must run before startPlayback, which reads the file URL from videoFile.
        loadVideoFile(extras);

        // Looked up before playback starts so onPrepared can hide it once the player is ready.
        progressBar = findViewById(R.id.progress_bar);

        // Start playback, either local or remote
        startPlayback();

        // Analytics
        AnalyticsTracker.trackScreen(this, getString(R.string.screen_activity_video_player), getString(R.string.screen_activity_video_player));
    }

    @Override
    protected void onResume() {
        // Fetched again on each resume, then the consumer is registered and the UI counter raised;
        // onPause removes the consumer and lowers the counter.
        castManager = LimaApplication.getCastManager(this);
        castManager.addVideoCastConsumer(castConsumer);
        castManager.incrementUiCounter();

        super.onResume();

        // Only a prepared local player has its play/pause button refreshed. mediaPlayer is null
        // when playback went to the cast device.
        if (mediaPlayer != null && prepared) {
            mediaController.updatePlayPause();
        }
    }

    @Override
    protected void onPause() {
        // With the consumer removed, cast connection events that arrive while the activity is
        // paused are not acted on.
        castManager.removeVideoCastConsumer(castConsumer);
        castManager.decrementUiCounter();
        super.onPause();

        // Local playback pauses when the activity leaves the foreground. onResume does not restart
        // it and only refreshes the play/pause control.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    @Override
    protected void onDestroy() {
        Logger.log(Log.DEBUG, logTag, "onDestroy");

        if (castManager != null) {
            castConsumer = null;
        }

        // The controller is hidden before the player is stopped and released; after release that
        // player object cannot be used again.
        if (mediaPlayer != null) {
            mediaController.hide();
            mediaPlayer.stop();
            mediaPlayer.release();
        }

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
        return true;
    }

    @Override
    public long getBufferPercentage() {
        return this.bufferPercent;
    }

    @Override
    public long getCurrentPosition() {
        long retVal;

        // In REMOTE mode the position comes from the CastPlayer singleton's stream position,
        // narrowed to int. Locally, any exception from the player becomes -1 instead of reaching
        // the controller.
        if (playbackMode.equals(CastMediaHelper.SourceType.REMOTE)) {
            mediaPlayer.pause();
            retVal = (int) CastPlayer.getInstance().getStreamPosition();
        } else {
            try {
                retVal = mediaPlayer.getCurrentPosition();
            } catch (Exception e) {
                e.printStackTrace();
                retVal = -1;
            }
        }

        return retVal;
    }

    @Override
    public long getDuration() {
        long retVal;

        // Every Exception is caught, so a null player and an illegal player state both come back
        // as -1.
        try {
            retVal = mediaPlayer.getDuration();
        } catch (Exception e) {
            e.printStackTrace();
            retVal = -1;
        }

        return retVal;
    }

    @Override
    public View getCoordinatorLayout() {
        return findViewById(R.id.video_player_root);
    }

    @Override
    protected void initCoreConnection() {
        Logger.log(Log.DEBUG, "BaseActivity", "initCoreConnection");

        // Overrides the base connection so that, once CoreService is bound, a cast start deferred
        // by setDownloadProgress can go ahead.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                Logger.log(Log.DEBUG, "BaseActivity", "service connected");
                coreService = ((CoreService.LocalBinder) service).getService();
                startCoreService();

                // Nothing more happens while the core is cold. A refreshed state below READY
                // requests a login, and exactly READY restores the session. States above READY do
                // neither, but all non-cold states still run the pending cast check.
                if (CoreService.getCoreState() != CoreService.CoreState.ECORE_STATE_COLD) {
                    if (CoreService.refreshCoreState().ordinal() < CoreService.CoreState.ECORE_STATE_READY.ordinal()) {
                        LoginIntentService.requestLogin(VideoPlayerActivity.this);
                    } else if (CoreService.refreshCoreState().ordinal() == CoreService.CoreState.ECORE_STATE_READY.ordinal()) {
                        coreService.restoreSession();
                    }

                    // The deferred cast always starts again from position 0, not from the position
                    // handed to the first setDownloadProgress call.
                    if (pendingCastStart) {
                        setDownloadProgress(0);
                        pendingCastStart = false;
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Logger.log(Log.DEBUG, "BaseActivity", "service disconnected");
                // With the reference cleared, later setDownloadProgress calls defer again through
                // pendingCastStart.
                coreService = null;
            }
        };
    }

    @Override
    public boolean isFullScreen() {
        return false;
    }

    @Override
    public boolean isPlaying() {
        boolean retVal;

        // Branches on the live cast connection rather than on playbackMode. A cast error is shown
        // to the user and reported as not playing.
        if (castManager.isConnected()) {
            try {
                retVal = castManager.isRemoteMediaPlaying();
            } catch (Exception e) {
                CastMediaHelper.showCastError(this, e);
                retVal = false;
            }
        } else {
            retVal = mediaPlayer.isPlaying();
        }

        return retVal;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer player, int percent) {
        this.bufferPercent = percent;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The controller is shown first, then slid down by its earlier height if it is not
        // showing. updateSystemUi then sets the layout flags for the new rotation.
        if (Build.VERSION.SDK_INT >= 13) {
            int oldHeight = mediaController.getHeight();
            mediaController.show();
            mediaController.setTranslationY(mediaController.isShowing() ? 0 : oldHeight);
            updateSystemUi();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.videoplayer, menu);

        // A second inflation adds the action items, and the cast route button is then bound to the
        // media route item they contain.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_actions, menu);
        addCastButton(menu);

        return true;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        String error;

        // For MEDIA_ERROR_UNKNOWN the extra code picks the message: -110 gives timed out, -1004
        // I/O, -1007 malformed, -1010 unsupported, and anything else the generic text.
        // initPlayer's IOException path passes MEDIA_ERROR_IO, which is -1004, so the I/O message
        // is shown.
        if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
            switch (extra) {
                case -110:
                    error = getResources().getString(R.string.media_error_timed_out);
                    break;
                case -1004:
                    error = getResources().getString(R.string.media_error_io);
                    break;
                case -1007:
                    error = getResources().getString(R.string.media_error_malformed);
                    break;
                case -1010:
                    error = getResources().getString(R.string.media_error_unsupported);
                    break;
                default:
                    error = getResources().getString(R.string.media_unknown_error);
                    break;
            }
        } else if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
            error = getResources().getString(R.string.media_error_server_died);
        } else {
            error = getResources().getString(R.string.media_unknown_error);
        }

        Logger.log(Log.ERROR, logTag, error);
        logPlaybackError(what);

        // Returning true tells MediaPlayer the error was handled, so its completion listener is
        // not called. The activity shows the message and finishes.
        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
        finish();
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean retVal;

        // While a cast device is connected, the volume keys change its volume in steps of 0.05
        // instead of the phone volume. Any other key goes straight to the default handling.
        if (castManager.isConnected()) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                adjustVolume(0.05);
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                adjustVolume(-0.05);
            } else {
                return super.onKeyDown(keyCode, event);
            }

            // A volume key is also passed to the default handling only when the cast playback
            // status equals 2. Otherwise the event is consumed here.
            int playState = 2;

            if (castManager.getPlaybackStatus() == playState) {
                retVal = super.onKeyDown(keyCode, event);
            } else {
                retVal = true;
            }
        } else {
            retVal = super.onKeyDown(keyCode, event);
        }

        return retVal;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal;

        int itemId = item.getItemId();
        switch (itemId) {
            case android.R.id.home:
                this.finish();
                retVal = true;
                break;
            case R.id.share:
                // Starts copying the file to a temporary path for sharing, shows the download
                // dialog and rebuilds the menu; open_with below follows the same steps.
                DownloadService.startShare(this, videoFile.getPath(), TempFileManager.getTemporaryFilePath(this, videoFile.getPath()), videoFile.getMimeType());
                showDownloadDialog();
                supportInvalidateOptionsMenu();   // refresh menu
                retVal = true;
                break;
            case R.id.open_with:
                DownloadService.startOpenWith(this, videoFile.getPath(), TempFileManager.getTemporaryFilePath(this, videoFile.getPath()), videoFile.getMimeType());
                showDownloadDialog();
                supportInvalidateOptionsMenu();   // refresh menu
                retVal = true;
                break;
            case R.id.share_link:
                shareLink(videoFile);
                retVal = true;
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
                break;
        }

        return retVal;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        super.onPrepareOptionsMenu(menu);

        // Enable cast if it is a video
        MenuItem menuItem2 = menu.findItem(R.id.media_route_menu_item_video);
        // The cast item is shown only for files whose MIME type counts as a movie. When the item
        // or the file is missing, the item's visibility is left as inflated.
        if (menuItem2 != null && videoFile != null) {
            if (CastMediaHelper.isMimeTypeOfFileType(videoFile.getMimeType(), LIFile.FileType.FileTypeMovies)) {
                menuItem2.setVisible(true);
            } else {
                menuItem2.setVisible(false);
            }
        }

        // Check whether the share button should appear or not
        MenuItem shareButton = menu.findItem(R.id.share_link);
        // The share-link item follows the has_ultra preference, which counts as true when it is
        // unset.
        shareButton.setVisible(SharedPrefs.getBoolean(this, "has_ultra", true));

        return true;
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        Logger.log(Log.DEBUG, logTag, "onPrepared");
        // From now on onResume refreshes the controller's play/pause state.
        prepared = true;
        progressBar.setVisibility(View.GONE);

        // The controller gets its player and anchor only after preparation has succeeded.
        mediaController.setMediaPlayer(this);
        mediaController.setAnchorView(videoContainer);

        player.start();
        // Sizing needs the video dimensions, which the player reports only after preparation.
        updateSurfaceSize();

        // When the video ends, the system UI is shown again.
        mediaPlayer.setOnCompletionListener(
                new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer player) {
                        Logger.log(Log.DEBUG, logTag, "onCompletion");
                        controlsHelper.showSystemUi();
                    }
                }
        );
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Each touch release toggles the bars and controls, and the event is reported as not
        // consumed in every case.
        boolean retVal = false;
        if (event.getAction() == MotionEvent.ACTION_UP) {
            toggleControls();
        }

        return retVal;
    }

    @Override
    public void pause() {
        // In REMOTE mode the pause goes to the cast manager, and a failure is shown as a cast
        // error; otherwise the local player pauses.
        if (playbackMode.equals(CastMediaHelper.SourceType.REMOTE)) {
            try {
                castManager.pause();
            } catch (Exception e) {
                CastMediaHelper.showCastError(this, e);
            }
        } else {
            mediaPlayer.pause();
        }
    }

    @Override
    public void seekTo(long msec, float timePercentage) {
        // A remote seek pauses cast playback first, then seeks through the CastPlayer singleton
        // even if the pause failed. The millisecond position is narrowed to int in both branches.
        if (playbackMode.equals(CastMediaHelper.SourceType.REMOTE)) {
            try {
                castManager.pause();
            } catch (Exception e) {
                CastMediaHelper.showCastError(this, e);
            }
            CastPlayer.getInstance().seekTo((int) msec);

        } else {
            mediaPlayer.seekTo((int) msec);
        }
    }

    @Override
    public void start2() {
        // Resumes playback: the cast manager plays in REMOTE mode, otherwise the local player
        // starts.
        if (playbackMode.equals(CastMediaHelper.SourceType.REMOTE)) {
            try {
                castManager.play();
            } catch (Exception e) {
                CastMediaHelper.showCastError(this, e);
            }
        } else {
            mediaPlayer.start();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceholder, int i, int j, int k) {
        Logger.log(Log.DEBUG, logTag, "surfaceChanged");
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Logger.log(Log.DEBUG, logTag, "surfaceCreated");
        // The player can draw only once the surface exists, and initPlayer registers this callback
        // before that happens.
        mediaPlayer.setDisplay(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceholder) {
        Logger.log(Log.DEBUG, logTag, "surfaceDestroyed");
    }

    @Override
    public void surfaceRedrawNeeded(SurfaceHolder surfaceHolder) {
        Logger.log(Log.DEBUG, logTag, "surfaceRedrawNeeded");
        // Recomputes the letterboxed size whenever the surface asks to be redrawn.
        updateSurfaceSize();
    }

    @Override
    public void toggleFullScreen() {
    }

    private void showErrorAndFinish(String errorText) {
        Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * Obtains the video file from the passed intent extras.
     *
     * @param extras Extras from an intent.
     */
    private void loadVideoFile(Bundle extras) {
        // Reads the parcelable stored under video_file; if there is no such entry, videoFile is
        // null.
        videoFile = extras.getParcelable("video_file");
    }

    /**
     * Updates the surface size to fill the container in a letterboxed manner.
     */
    private void updateSurfaceSize() {
        // Get the dimensions of the device's screen
        int screenWidth = 0;
        int screenHeight = 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // On Jelly Bean MR1 and later the real size includes the lower system bar
            Point size = new Point();
            try {
                // getRealSize exists from Jelly Bean MR1; earlier versions take getSize, which
                // leaves out the system bars.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    getWindowManager().getDefaultDisplay().getRealSize(size);
                } else {
                    getWindowManager().getDefaultDisplay().getSize(size);
                }
                screenWidth = size.x;
                screenHeight = size.y;
            } catch (NoSuchMethodError e) {
                Logger.log(Log.INFO, "error", "it can't work");
            }
        } else {
            // lower version of android
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            screenWidth = dm.widthPixels;
            screenHeight = dm.heightPixels;
        }

        Logger.log(Log.DEBUG, logTag, "surfaceView width=" + surfaceView.getWidth()
                + " - height=" + surfaceView.getHeight());

        // Get the dimensions of the video
        float videoWidth = mediaPlayer.getVideoWidth();
        float videoHeight = mediaPlayer.getVideoHeight();

        // Use the screen dimensions if the video dimensions are unavailable
        if (videoWidth == 0) {
            videoWidth = screenWidth;
        }

        if (videoHeight == 0) {
            videoHeight = screenHeight;
        }

        // Compute the aspect ratios
        float screenWidthRatio = screenWidth / videoWidth;
        float screenHeightRatio = screenHeight / videoHeight;
        float videoRatio = videoWidth / videoHeight;
        ViewGroup.LayoutParams svLayoutParams = surfaceView.getLayoutParams();

        // Set surface size so that the video fills the screen in a letterboxed manner
        if (screenWidthRatio > screenHeightRatio) {
            svLayoutParams.width = (int) (screenHeight * videoRatio);
            svLayoutParams.height = (int) screenHeight;
        } else {
            svLayoutParams.width = (int) screenWidth;
            svLayoutParams.height = (int) (screenWidth / videoRatio);
        }

        surfaceView.setLayoutParams(svLayoutParams);
    }

    private void addCastButton(Menu menu) {
        castManager.addMediaRouterButton(menu, R.id.media_route_menu_item_video);
    }

    private void initPlayer() {
        surfaceView = (SurfaceView) findViewById(R.id.videoSurface);
        videoContainer = (FrameLayout) findViewById(R.id.videoSurfaceContainer);
        SurfaceHolder videoHolder = surfaceView.getHolder();
        // Registering this activity as the holder callback lets surfaceCreated attach the display
        // to the player later.
        videoHolder.addCallback(this);

        mediaPlayer = new MediaPlayer();
        mediaController = new VideoControllerView(this);

        // Listeners are set before the data source is set. An IOException is routed through
        // onError as an unknown error with the I/O extra.
        try {
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnBufferingUpdateListener(this);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            // The source is the file's URL, parsed as a Uri and opened with this activity as the
            // context.
            mediaPlayer.setDataSource(this, Uri.parse(videoFile.getFileUrl()));

            mediaPlayer.setScreenOnWhilePlaying(true);
            mediaPlayer.setOnPreparedListener(this);
        } catch (IOException e) {
            e.printStackTrace();
            onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        int mode = 1024;
        controlsHelper = SystemUiController.create(this, videoContainer, mode);
        controlsHelper.attach();
        // When the system UI visibility changes, the toolbar and controller fade to full or zero
        // opacity over 300 ms, and the controller is shown or hidden to match.
        controlsHelper.setCallback(new SystemUiController.FullscreenCallback() {
            @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
            @Override
            public void onVisibilityChanged(boolean visible) {
                toolbar.animate()
                        .alpha(visible ? 1f : 0f)
                        .setInterpolator(new AccelerateInterpolator())
                        .setDuration(300)
                        .start();

                if (visible) {
                    mediaController.show();
                } else {
                    mediaController.hide();
                }

                mediaController
                        .animate()
                        .alpha(visible ? 1f : 0f)
                        .setDuration(300);
            }
        });
    }

    /**
     * Starts casting the video from the given position, or defers it until the core service is connected.
     */
    private void setDownloadProgress(int startPosition) {

        try {
            // Without a bound core service nothing is cast yet. pendingCastStart is set, and the
            // service connection callback retries later.
            if (coreService != null) {
                String castUrl;

                // Get the url the cast device streams the file from
                castUrl = LimaApplication.getSharedManager().getOpenUrlWithMime(videoFile.getPath(), videoFile.getMimeType(), NetworkUtils.getWifiIpAddress(getApplicationContext()));

                // Compute thumbnail url
                try {
                    // Movies use their poster as the thumbnail, and metadata is read from
                    // DataManager first when the synopsis is empty. Other files use their preview
                    // path. A failure here loses only the thumbnail, and casting continues.
                    if (videoFile instanceof LIMovie) {
                        LIMovie movie = (LIMovie) videoFile;

                        if (movie.getSynopsis().isEmpty()) {
                            java.util.Map<String, org.msgpack.type.Value> coreMetas = DataManager.requireInstance().readMetadata(videoFile);
                            videoFile.applyMediaMetadata(coreMetas);
                        }

                        String poster = ((LIMovie) videoFile).getPoster();
                        String posterUrl = LimaApplication.getSharedManager().getOpenUrlWithMime(poster, "*/*", NetworkUtils.getWifiIpAddress(getApplicationContext()));

                        videoFile.setThumbnailPath(posterUrl);
                    } else {
                        String thumbnail = videoFile.getPreviewFilePath();
                        String thumbUrl = LimaApplication.getSharedManager().getOpenUrlWithMime(thumbnail, "*/*", NetworkUtils.getWifiIpAddress(getApplicationContext()));

                        videoFile.setThumbnailPath(thumbUrl);
                    }

                } catch (LimaErrorException e) {
                    e.printStackTrace();
                }

                Logger.log(Log.INFO, logTag, "The cast url is " + castUrl);
                MediaInfo info = CastMediaHelper.buildFileMediaInfo(videoFile, castUrl);

                // The core service is put on hold before the cast controller activity opens at
                // startPosition.
                coreService.setHold(true);
                castManager.startVideoCastControllerActivity(this, info, startPosition, true);
            } else {
                pendingCastStart = true;
            }
        } catch (LimaErrorException e) {
            e.printStackTrace();
            CastMediaHelper.showCastError(this, e);
        }
    }

    private void adjustVolume(double delta) {
        // A null cast manager does nothing, and a failed volume change is only logged.
        if (castManager != null) {
            try {
                castManager.adjustVolume(delta);
            } catch (Exception e) {
                Log.e(logTag, "onVolumeChange() Failed to change volume", e);
            }
        }
    }

    private void updateSystemUi() {
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        int rotation = wm.getDefaultDisplay().getRotation();
        // In landscape the toolbar gets right padding equal to the navigation bar height. In
        // portrait the layout also extends under the navigation bar and the padding is cleared.
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            toolbar.setPadding(0, 0, LayoutUtils.getNavigationBarHeight(getApplicationContext()), 0);
        } else { // portrait
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            toolbar.setPadding(0, 0, 0, 0);
        }
    }

    /**
     * Callbacks to be notified when Cast connection or remote playback state changes
     */
    private void createCastConsumer() {

        castConsumer = new VideoCastConsumerImpl() {

            @Override
            public void onApplicationConnected(ApplicationMetadata appMetadata,
                                               String sessionId, boolean wasLaunched) {
                Logger.log(Log.DEBUG, logTag, "onApplicationLaunched() is reached");

                // Once a cast application connects, the local position is handed to
                // setDownloadProgress and this activity finishes.
                playbackMode = CastMediaHelper.SourceType.REMOTE;

                // Start casting!
                int currentPos = 0;

                // The position stays 0 when mediaPlayer is null or has not advanced yet.
                if (mediaPlayer != null && mediaPlayer.getCurrentPosition() > 0) {
                    currentPos = mediaPlayer.getCurrentPosition();
                }


                setDownloadProgress(currentPos);
                finish();
            }

            @Override
            public void onDisconnected() {
                Logger.log(Log.DEBUG, logTag, "onDisconnected() is reached");
                // Only the mode changes on disconnect; local playback is not restarted.
                playbackMode = CastMediaHelper.SourceType.LOCAL;
            }

            @Override
            public void onConnectionSuspended(int cause) {
                CastMediaHelper.showToast(VideoPlayerActivity.this, getString(R.string.connection_temp_lost));
            }

            @Override
            public void onConnectivityRecovered() {
                CastMediaHelper.showToast(VideoPlayerActivity.this, getString(R.string.connection_recovered));
            }

            @Override
            public void onApplicationDisconnected(int errorCode) {
                Logger.log(Log.DEBUG, logTag, "onApplicationDisconnected() is reached with errorCode: " + errorCode);
            }

            @Override
            public void onRemoteMediaPlayerMetadataUpdated() {
            }

            @Override
            public void onFailed(int resourceId, int statusCode) {
            }
        };
    }

    /**
     * Decides between starting the video locally, streaming it to a cast device or finishing the activity
     */
    private void startPlayback() {

        // An empty file URL ends the activity with an error before any player is created.
        if (videoFile.getFileUrl().isEmpty()) {
            showErrorAndFinish(getResources().getString(R.string.error_video_cant_read));
        } else if (playbackMode.equals(CastMediaHelper.SourceType.REMOTE)) {
            try {
                AnalyticsTracker.trackEvent(this, getString(R.string.key_track_cast_video));
                setDownloadProgress(0);
                finish();

            } catch (Exception e) {
                CastMediaHelper.showCastError(this, e);
                e.printStackTrace();
            }
        } else {
            initPlayer();
            // controlsVisible starts true, so this first toggle leaves it false. controlsHelper
            // only exists after initPlayer, so in remote mode toggles do nothing. A source that
            // could not be set has already ended the activity, and is not prepared.
            toggleControls();
            if (!isFinishing()) {
                mediaPlayer.prepareAsync();
            }
        }
    }

    private void toggleControls() {

        if (controlsHelper != null) {
            controlsHelper.toggleSystemUi();
            controlsVisible = !controlsVisible;
        }
    }
}
