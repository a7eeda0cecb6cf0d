package com.google.android.libraries.cast.companionlibrary.cast;

import android.content.Context;
import android.content.Intent;
import android.support.v7.media.MediaRouter;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumer;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.CastException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.NoConnectionException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.TransientNetworkDisconnectionException;
import com.google.android.libraries.cast.companionlibrary.cast.player.VideoCastControllerActivity;
import com.google.android.libraries.cast.companionlibrary.widgets.MiniController;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

// Stand-in for the Cast Companion Library 2.x VideoCastManager (Google Cast is not served). There is
// one stand-in cast device, and only while the system property cast.device.name names it. It is found
// while a screen counts itself in (incrementUiCounter); its menu item (addMediaRouterButton) or
// onDeviceSelected connects to it and disconnects. Once connected, loadMedia records the MediaInfo on
// the device's RemoteMediaPlayer and reports playing to the consumers and mini controllers.
public class VideoCastManager implements MiniController.OnMiniControllerChangedListener {

    public static final String DEVICE_PROPERTY = "cast.device.name";
    private static final String TAG = "VideoCastManager";
    private static VideoCastManager instance;

    private final String applicationId;
    private final Set<VideoCastConsumer> consumers = new CopyOnWriteArraySet<>();
    private final Set<MiniController> miniControllers = new LinkedHashSet<>();
    private RemoteMediaPlayer remoteMediaPlayer;
    private int uiCounter;
    private boolean stopOnDisconnect;
    private double volume = 1;

    private VideoCastManager(String applicationId) {
        this.applicationId = applicationId;
    }

    /**
     * Only the application ID is kept; the library also uses the context, target activity and data
     * namespace it is given.
     */
    public static synchronized VideoCastManager initialize(Context context, String applicationId, Class<?> targetActivity, String dataNamespace) {
        if (instance == null) {
            instance = new VideoCastManager(applicationId);
        }
        return instance;
    }

    public static VideoCastManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("VideoCastManager is not initialized");
        }
        return instance;
    }

    /** The stand-in device, or null when none is set. */
    private static MediaRouter.RouteInfo device() {
        String name = System.getProperty(DEVICE_PROPERTY);
        return name == null ? null : new MediaRouter.RouteInfo(name);
    }

    /**
     * Empty here, so notification, lock-screen and other feature flags change nothing; the library
     * turns those features on from them.
     */
    public void enableFeatures(int capabilities) {
    }

    public void setStopOnDisconnect(boolean stopOnDisconnect) {
        this.stopOnDisconnect = stopOnDisconnect;
    }

    public void addVideoCastConsumer(VideoCastConsumer consumer) {
        consumers.add(consumer);
    }

    public void removeVideoCastConsumer(VideoCastConsumer consumer) {
        consumers.remove(consumer);
    }

    public void incrementUiCounter() {
        MediaRouter.RouteInfo device = device();
        // Consumers hear of the device only on the count's first step from 0, so a later screen
        // counting in is told nothing; the library starts device discovery there instead.
        if (uiCounter++ == 0 && device != null) {
            for (VideoCastConsumer consumer : consumers) {
                consumer.onCastAvailabilityChanged(true);
                consumer.onCastDeviceDetected(device);
            }
        }
    }

    public void decrementUiCounter() {
        // Only the count drops here; the library stops device discovery once it reaches 0.
        if (uiCounter > 0) uiCounter--;
    }

    /** Shows the menu item while a device is there; choosing it connects, or disconnects. */
    public MenuItem addMediaRouterButton(Menu menu, int menuResourceId) {
        MenuItem item = menu.findItem(menuResourceId);
        if (item != null) {
            item.setVisible(device() != null);
            // A click connects or disconnects at once; the library's button opens the route
            // chooser dialog instead.
            item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    onDeviceSelected(isConnected() ? null : device());
                    return true;
                }
            });
        }
        return item;
    }

    /** Connects to the given device, or disconnects when it is null. */
    public void onDeviceSelected(MediaRouter.RouteInfo device) {
        if (device != null && !isConnected()) {
            // Connection and launch reach consumers within this call, with a clock-based session
            // ID and wasLaunched true; the library reports them later, once the device answers.
            remoteMediaPlayer = new RemoteMediaPlayer();
            ApplicationMetadata metadata = new ApplicationMetadata(applicationId, device.getName());
            for (VideoCastConsumer consumer : consumers) {
                consumer.onConnected();
                consumer.onApplicationConnected(metadata, "session-" + System.currentTimeMillis(), true);
            }
        } else if (device == null && isConnected()) {
            if (stopOnDisconnect) remoteMediaPlayer.stop(null);
            remoteMediaPlayer = null;
            for (VideoCastConsumer consumer : consumers) {
                consumer.onDisconnected();
            }
        }
        updateMiniControllers();
    }

    public boolean isConnected() {
        return remoteMediaPlayer != null;
    }

    private void checkConnectivity() throws NoConnectionException {
        if (!isConnected()) throw new NoConnectionException("not connected to a cast device");
    }

    public void loadMedia(MediaInfo media, boolean autoPlay, int position) throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        // Consumers and mini controllers are told within this call; the library waits for the
        // receiver's status messages.
        remoteMediaPlayer.load(null, media, autoPlay, position);
        Log.i(TAG, "loaded " + media);
        for (VideoCastConsumer consumer : consumers) {
            consumer.onRemoteMediaPlayerMetadataUpdated();
        }
        statusUpdated();
    }

    public void play() throws CastException, TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        remoteMediaPlayer.play(null);
        statusUpdated();
    }

    public void pause() throws CastException, TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        remoteMediaPlayer.pause(null);
        statusUpdated();
    }

    public void stop() throws CastException, TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        remoteMediaPlayer.stop(null);
        statusUpdated();
    }

    public void seek(int position) throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        remoteMediaPlayer.seek(null, position);
        statusUpdated();
    }

    /** Stops what the receiver application plays; the device stays connected. */
    public void stopApplication() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        remoteMediaPlayer.stop(null);
        statusUpdated();
    }

    public void adjustVolume(double delta) throws CastException, TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        // Clamped to 0..1, e.g. 0.95 plus 0.1 gives 1, and kept only in this object; the library
        // sends the change to the device.
        volume = Math.max(0, Math.min(1, volume + delta));
    }

    private void statusUpdated() {
        // the receiver reports a status only for media it has loaded
        for (VideoCastConsumer consumer : consumers) {
            if (getMediaStatus() != null) consumer.onRemoteMediaPlayerStatusUpdated();
        }
        updateMiniControllers();
    }

    public MediaStatus getMediaStatus() {
        return isConnected() ? remoteMediaPlayer.getMediaStatus() : null;
    }

    public int getPlaybackStatus() {
        MediaStatus status = getMediaStatus();
        return status == null ? MediaStatus.PLAYER_STATE_IDLE : status.getPlayerState();
    }

    public int getIdleReason() {
        MediaStatus status = getMediaStatus();
        return status == null ? MediaStatus.IDLE_REASON_NONE : status.getIdleReason();
    }

    public RemoteMediaPlayer getRemoteMediaPlayer() {
        return remoteMediaPlayer;
    }

    public MediaInfo getRemoteMediaInformation() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        return remoteMediaPlayer.getMediaInfo();
    }

    public long getMediaDuration() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        return remoteMediaPlayer.getStreamDuration();
    }

    public long getCurrentMediaPosition() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        return remoteMediaPlayer.getApproximateStreamPosition();
    }

    public boolean isRemoteMediaPlaying() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        int state = getPlaybackStatus();
        return state == MediaStatus.PLAYER_STATE_PLAYING || state == MediaStatus.PLAYER_STATE_BUFFERING;
    }

    public boolean isRemoteMediaPaused() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        return getPlaybackStatus() == MediaStatus.PLAYER_STATE_PAUSED;
    }

    public boolean isRemoteStreamLive() throws TransientNetworkDisconnectionException, NoConnectionException {
        MediaInfo info = getRemoteMediaInformation();
        return info != null && info.getStreamType() == MediaInfo.STREAM_TYPE_LIVE;
    }

    /** Loads the media when asked to, then opens the full-screen controller of the cast media. */
    public void startVideoCastControllerActivity(Context context, MediaInfo mediaInfo, int position, boolean shouldStart) {
        if (shouldStart) {
            try {
                loadMedia(mediaInfo, true, position);
            } catch (Exception e) {
                Log.w(TAG, "load failed", e);
            }
        }
        // The Intent has no extras; the library's version passes the media, start position and
        // start flag to the controller screen.
        context.startActivity(new Intent(context, VideoCastControllerActivity.class));
    }

    public void addMiniController(MiniController miniController) {
        miniControllers.add(miniController);
        miniController.setOnMiniControllerChangedListener(this);
        updateMiniControllers();
    }

    public void removeMiniController(MiniController miniController) {
        miniControllers.remove(miniController);
    }

    public void updateMiniControllersVisibility(boolean visible) {
        for (MiniController miniController : miniControllers) {
            miniController.setVisibility(visible && getMediaStatus() != null ? View.VISIBLE : View.GONE);
        }
    }

    private void updateMiniControllers() {
        MediaStatus status = getMediaStatus();
        MediaInfo info = isConnected() ? remoteMediaPlayer.getMediaInfo() : null;
        for (MiniController miniController : miniControllers) {
            if (info != null && info.getMetadata() != null) {
                miniController.setTitle(info.getMetadata().getString(MediaMetadata.KEY_TITLE));
            }
            miniController.setPlaybackStatus(getPlaybackStatus(), getIdleReason());
            miniController.setVisibility(status != null && status.getPlayerState() != MediaStatus.PLAYER_STATE_IDLE ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onPlayPauseClicked(View v) throws Exception {
        if (isRemoteMediaPlaying()) {
            pause();
        } else {
            play();
        }
    }
}
