/*
 * Hosts the full-screen music player: one MusicPlayerFragment shows the queue and playback state,
 * and the activity passes service and download updates to it. Updates arrive from three places:
 * the bound MusicService (through the connection built in createServiceConnection), broadcasts
 * caught by MusicServiceReceiver, and MusicPlayerEvent codes. Each update is turned into a
 * fragment call. hideMiniPlayer is overridden to finish the activity, so a closed service or an
 * empty playlist closes the screen. The toolbar list button toggles the fragment's track list, and
 * updateMenuIcon then restyles the action bar for the device type and orientation.
 */
package com.fennelin.lima.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.fennelin.lima.events.MusicPlayerEvent;
import com.fennelin.lima.fragments.MusicPlayerFragment;
import com.fennelin.lima.models.LIFile;
import com.fennelin.lima.models.LINode;
import com.fennelin.lima.models.LITrack;
import com.fennelin.lima.musicplayer.MusicService;
import com.fennelin.lima.preferences.SharedPrefs;
import com.fennelin.lima.util.AnalyticsTracker;
import com.fennelin.lima.util.CastMediaHelper;
import com.fennelin.lima.util.Logger;
import com.limatechnology.lima.android.R;

import java.util.ArrayList;

public class MusicPlayerActivity extends MusicActivity {

    private static final String TAG = MusicPlayerActivity.class.getSimpleName();

    private MusicPlayerFragment musicFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The superclass setup runs first so the layout and toolbar exist before setupViews looks
        // them up.
        super.setupActivity(savedInstanceState, R.layout.activity_music_player);
        setupViews(savedInstanceState);

        AnalyticsTracker.trackScreen(this,
                getString(R.string.screen_activity_music_player),
                getString(R.string.screen_activity_music_player)
        );
    }

    private void setupViews(Bundle savedInstanceState) {
        // Clears the container padding so the player fragment fills the whole area.
        findViewById(R.id.fragment_container).setPadding(0, 0, 0, 0);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            // The title is blanked because the player shows only the close icon and menu actions
            // in the toolbar.
            toolbar.setTitle("");

            if (getSupportActionBar() != null) {
                getSupportActionBar().setHomeButtonEnabled(true);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
            toolbar.setNavigationIcon(R.drawable.ic_close_dark);
        }

        // On a fresh start the fragment is added under the tag "music_fragment". After recreation
        // the fragment manager has already re-added it, so it is looked up by that tag instead of
        // being added a second time.
        if (savedInstanceState == null) {
            musicFragment = new MusicPlayerFragment();

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.fragment_container, musicFragment, "music_fragment");
            transaction.commit();
        } else {
            musicFragment = (MusicPlayerFragment) getSupportFragmentManager().findFragmentByTag("music_fragment");
        }

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && !getResources().getBoolean(R.bool.isTablet)) {
        }
    }

    @Override
    public void onFileStateChanged() {
        if (musicFragment != null) {
            musicFragment.onPinFinished();
        }
    }

    @Override
    public void setDownloadProgress(int progress) {
        // Expects musicFragment to be set, which setupViews does on both the fresh and the
        // restored path. The progress value goes to the same handler that PLAYBACK_STATUS
        // broadcasts use.
        musicFragment.onPlaybackStateChanged(progress);

        // The play state is read back from the service on every progress update. A missing service
        // counts as not playing.
        if (musicService != null && musicService.isPlaying()) {
            setPlaying(true);
        } else {
            setPlaying(false);
        }
    }

    @Override
    public void addNodes(ArrayList<LINode> nodes) {
        musicFragment.togglePins(nodes);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A null or empty playlist means there is nothing to play, and hideMiniPlayer closes this
        // screen.
        if (musicService != null && (musicService.getPlaylist() == null || musicService.getPlaylist().size() == 0)) {
            hideMiniPlayer();
        }
        // The "music_list_open" preference reopens the track list after a resume. The isListShown
        // check keeps toggleTrackList from closing a list that is already open.
        if (SharedPrefs.getBoolean(this, "music_list_open", false) && !musicFragment.isListShown()) {
            musicFragment.toggleTrackList();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_music_player, menu);

        // The cast manager adds the media route button to the menu item with id
        // media_route_menu_item and returns it, and the activity stores it.
        mediaRouteButton = castManager.addMediaRouterButton(menu, R.id.media_route_menu_item);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                // Home closes the player with the same slide-down animation as the back button.
                overridePendingTransition(R.anim.transition_in_from_top, R.anim.transition_out_to_bottom);

                result = true;
                break;
            case R.id.menu_list:
                if (musicFragment != null) {
                    musicFragment.toggleTrackList();
                    // The icon is refreshed after the toggle so it matches the new expanded state.
                    updateMenuIcon(item);
                }

                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void registerMusicReceiver(){
        musicReceiver = new MusicServiceReceiver();
        // The filter starts with the base action "com.fennelin.lima" and adds the six MusicService
        // actions that the receiver handles.
        IntentFilter filter = new IntentFilter("com.fennelin.lima");

        filter.addAction("com.fennelin.MusicService.CLOSE_SERVICE");
        filter.addAction("com.fennelin.MusicService.SET_PLAYING");
        filter.addAction("com.fennelin.MusicService.PLAYLIST_UPDATED");
        filter.addAction("com.fennelin.MusicService.TRACK_INFO_UPDATED");
        filter.addAction("com.fennelin.MusicService.TRACK_PREPARED");
        filter.addAction("com.fennelin.MusicService.PLAYBACK_STATUS");

        registerReceiver(musicReceiver, filter);
    }

    @Override
    protected void createServiceConnection() {
        musicServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder binder) {
                Logger.log(Log.DEBUG, TAG, "service connected");

                MusicService.LocalBinder b = (MusicService.LocalBinder) binder;
                musicService = b.getService();
                // Unlike onResume, this check needs a non-null playlist. A null playlist on
                // connect does not close the screen here.
                if(musicService!=null && musicService.getPlaylist()!=null && musicService.getPlaylist().size()==0){
                    hideMiniPlayer();
                }

                // The fragment gets the service only once the service reports it has started.
                // Until then the fragment has no service to read from.
                if (musicService != null && musicService.isStarted()) {
                    musicFragment.setService(musicService);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                Logger.log(Log.DEBUG, TAG, "service disconnected");
                // Dropping the reference makes the receiver skip every service-dependent action
                // until the service reconnects.
                musicService = null;
            }
        };
    }

    @Override
    protected void initViews() {

    }

    @Override
    public void onBackPressed() {
            super.onBackPressed();

            // The animation is set after super.onBackPressed so it applies to the finish that call
            // triggers.
            overridePendingTransition(R.anim.transition_in_from_top, R.anim.transition_out_to_bottom);
    }

    @Override
    protected void hideMiniPlayer() {
        // In this activity, hiding the mini player means closing the whole player.
        finish();
    }

    /**
     * Left empty because setupViews already sets up the home button on the toolbar.
     */
    @Override
    public void setHomeUpEnabled(boolean enabled) {
    }

    private void updateMenuIcon(MenuItem item) {
        // Every branch sets the same queue icon. Only the action bar background changes:
        // transparent on tablets, blue in landscape phones, blue in portrait when the list is
        // expanded and transparent otherwise, and transparent for any other orientation.
        boolean isTablet = getResources().getBoolean(R.bool.isTablet);

        if (item != null) {
            if (isTablet) {
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setBackgroundDrawable(ContextCompat.getDrawable(this, android.R.color.transparent));
                }
                if (musicFragment.isListExpanded()) {
                    item.setIcon(R.drawable.ic_queue_music);
                } else {
                    item.setIcon(R.drawable.ic_queue_music);
                }
            } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (musicFragment.isListExpanded()) {
                    if (getSupportActionBar() != null) {
                        getSupportActionBar().setBackgroundDrawable(ContextCompat.getDrawable(this, R.color.lima_blue));
                    }
                    item.setIcon(R.drawable.ic_queue_music);
                } else {
                    if (getSupportActionBar() != null) {
                        getSupportActionBar().setBackgroundDrawable(ContextCompat.getDrawable(this, R.color.transparent));
                    }
                    item.setIcon(R.drawable.ic_queue_music);
                }
            } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setBackgroundDrawable(ContextCompat.getDrawable(this, R.color.lima_blue));
                }

                if (musicFragment.isListExpanded()) {
                    item.setIcon(R.drawable.ic_queue_music);
                } else {
                    item.setIcon(R.drawable.ic_queue_music);
                }
            } else {
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setBackgroundDrawable(ContextCompat.getDrawable(this, android.R.color.transparent));
                }

                item.setIcon(R.drawable.ic_queue_music);
            }
        }
    }

    //--------------------------------------------------------------------------------
    // INNER CLASSES
    //--------------------------------------------------------------------------------

    private class MusicServiceReceiver extends BroadcastReceiver {

        /**
         * Each action is checked on its own rather than in an else chain. All actions except
         * CLOSE_SERVICE and SET_PLAYING are ignored while musicService is null.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            Logger.log(Log.DEBUG, TAG, action);
            if (action.equals("com.fennelin.MusicService.CLOSE_SERVICE")) {
                hideMiniPlayer();
            }
            // SET_PLAYING is acted on only when it carries "isPlaying", so the false default of
            // getBooleanExtra is never shown as a pause without the extra.
            if(action.equals("com.fennelin.MusicService.SET_PLAYING") && intent.hasExtra("isPlaying")){
                musicFragment.updatePlayPauseIcon(intent.getBooleanExtra("isPlaying", false));
            }
            if(action.equals("com.fennelin.MusicService.PLAYLIST_UPDATED") && musicService != null) {
                musicFragment.refreshCurrentTrack();
            }
            if (action.equals("com.fennelin.MusicService.PLAYBACK_STATUS") && musicService != null) {
                // Update the music progress
                if (intent.getExtras().containsKey("status")) {
                    // The status arrives as a long and is narrowed to int. For example, 90000
                    // stays 90000, but values beyond the int range would wrap.
                    int progress = (int)intent.getLongExtra("status", 0);

                    musicFragment.onPlaybackStateChanged(progress);
                }
            }
            if (action.equals("com.fennelin.MusicService.TRACK_INFO_UPDATED") && musicService != null) {
                musicFragment.refreshTrack();
            }
            if(action.equals("com.fennelin.MusicService.TRACK_PREPARED") && musicService != null) {
                musicFragment.onTrackChanged();
            }
        }
    }

    public interface ActionCallback {

        void updatePlaybackTime();
    }

    /**
     * Code 1 marks a track as downloaded, and code 2 forwards a download progress value for a
     * track. Other codes, and any event that arrives before the fragment exists, are ignored.
     */
    public void onEventMainThread(MusicPlayerEvent event) {
        if (musicFragment != null) {
            if (event.getCode() == 1) {
                musicFragment.markTrackDownloaded(event.getTrack());
            } else if (event.getCode() == 2) {
                Logger.log(Log.DEBUG, TAG, "" + event.getProgress());
                musicFragment.updateTrackDownload(event.getTrack(), event.getProgress());
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem castItem = menu.findItem(R.id.media_route_menu_item);
        // The cast item keeps its current visibility unless the menu item, the fragment and the
        // service are all present.
        if (castItem != null && musicFragment != null && getMusicService() != null) {
            LITrack track = getMusicService().getCurrentTrack();

            if (track != null && (track.getMimeType().equals("*/*") ||CastMediaHelper.isMimeTypeOfFileType(track.getMimeType(), LIFile.FileType.FileTypeMusic))) {
                castItem.setVisible(true);
            } else {
                castItem.setVisible(false);
            }
        }

        // Runs on every menu preparation so the list icon and bar background follow rotation and
        // list changes.
        updateMenuIcon(menu.findItem(R.id.menu_list));

        return true;
    }

}
