/*
 * Shows a movie detail fragment and connects the screen to the shared Cast manager. On resume it
 * fetches the manager, registers a consumer that logs events and shows toasts, and raises the UI
 * counter. On pause it removes the consumer and lowers the counter, so the two calls always come
 * in pairs. While a cast device is connected, the volume keys change the remote volume in steps of
 * 0.05, and the menu gets a media route button when a manager is present.
 */
package com.fennelin.lima.activity;

import android.os.Bundle;
import android.support.v7.media.MediaRouter;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.fennelin.lima.LimaApplication;
import com.fennelin.lima.movie.ui.MovieDetailFragment;
import com.fennelin.lima.util.CastMediaHelper;
import com.fennelin.lima.util.Logger;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumer;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.limatechnology.lima.android.R;

public class MovieActivity extends BaseActivity {
    private final static String TAG = MovieActivity.class.getSimpleName();

    private VideoCastManager castManager;
    private VideoCastConsumer castConsumer;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_movie);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (null != toolbar) {
            setSupportActionBar(toolbar);
        }

        if (null != getSupportActionBar()) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The fragment is added only on first creation; after recreation the fragment manager
        // restores it, and adding it again would give a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new MovieDetailFragment())
                    .commit();
        }
        // This must run before onResume, which passes castConsumer to addVideoCastConsumer.
        initCastConsumer();
    }

    @Override
    protected void onResume() {
        // The manager is fetched again on each resume and may be null; in that case every cast
        // call in this class is skipped.
        castManager = LimaApplication.getCastManager(this);
        if (null != castManager) {
            castManager.addVideoCastConsumer(castConsumer);
            // This raise is matched by decrementUiCounter in onPause, along with removal of the
            // same consumer.
            castManager.incrementUiCounter();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (null != castManager) {
            castManager.removeVideoCastConsumer(castConsumer);
            castManager.decrementUiCounter();
        }

    }

    @Override
    public View getCoordinatorLayout() {
        return findViewById(R.id.container);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater mediaRouteMenuItem;

        mediaRouteMenuItem = getMenuInflater();
        mediaRouteMenuItem.inflate(R.menu.movie, menu);
        if (null != castManager) {
            // The route button is added only if a manager existed when the menu was built.
            castManager.addMediaRouterButton(menu, R.id.media_route_menu_item);
        }

        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The key is consumed by default, so a handled volume key is kept from the rest of the
        // system unless the player is playing.
        boolean consume = true;

        if (null == castManager || !castManager.isConnected()) {
            consume = super.onKeyDown(keyCode, event);
        } else {
            // Example: volume down while connected and paused calls changeVolume(-0.05) and
            // returns true without calling super; any key other than the volume keys goes straight
            // to the default handling.
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_UP:
                    changeVolume(.05);
                    break;
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    changeVolume(-.05);
                    break;
                default:
                    return super.onKeyDown(keyCode, event);
            }
            // Only while the remote player is playing does the key also reach the default
            // handling, and its result is returned.
            if (castManager.getPlaybackStatus() == MediaStatus.PLAYER_STATE_PLAYING) {
                consume = super.onKeyDown(keyCode, event);
            }
        }

        return consume;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }


    private void changeVolume(double volume) {
        if (null != castManager) {
            try {
                // A failure here is logged and shown to the user through CastMediaHelper rather
                // than thrown out of the key handler.
                castManager.adjustVolume(volume);
            } catch (Exception e) {
                Log.e(TAG, "onVolumeChange() Failed to change volume", e);
                CastMediaHelper.showCastError(this, e);
            }
        }
    }

    private void initCastConsumer() {

        castManager = LimaApplication.getCastManager(this);

        // Each callback calls super first, then only logs or shows a toast; none of them changes
        // the activity's state.
        castConsumer = new VideoCastConsumerImpl() {
            @Override
            public void onCastAvailabilityChanged(boolean castPresent) {
                super.onCastAvailabilityChanged(castPresent);
                Logger.log(Log.DEBUG, TAG, "onCastAvailabilityChanged - castPresent = " + castPresent);
            }

            @Override
            public void onCastDeviceDetected(final MediaRouter.RouteInfo device) {
                super.onCastDeviceDetected(device);
                Logger.log(Log.DEBUG, TAG, "onCastDeviceDetected");
            }

            @Override
            public void onConnected() {
                super.onConnected();
                Logger.log(Log.DEBUG, TAG, "onConnected");
            }

            @Override
            public void onConnectionSuspended(int cause) {
                super.onConnectionSuspended(cause);
                Logger.log(Log.DEBUG, TAG, "onConnectionSuspended() was called with cause: " +
                        cause);
                CastMediaHelper.showToast(MovieActivity.this, getString(R.string.connection_temp_lost));
            }

            @Override
            public void onConnectivityRecovered() {
                super.onConnectivityRecovered();
                CastMediaHelper.showToast(MovieActivity.this, getString(R.string.connection_recovered));
            }

            @Override
            public void onDisconnected() {
                super.onDisconnected();
                Logger.log(Log.DEBUG, TAG, "onDisconnected");
            }

            @Override
            public void onRemoteMediaPlayerStatusUpdated() {
                super.onRemoteMediaPlayerStatusUpdated();
                // This reads the castManager field at callback time, which onResume may have
                // replaced since the consumer was created.
                Logger.log(Log.INFO, TAG, "media status=" + castManager.getMediaStatus());
            }
        };
    }
}
