/*
 * Shows one music album's tracks: it loads them in the background, sorts them by track number and
 * connects taps to playback and pin actions. onCreate takes the album from saved state or from the
 * launching intent, fills the header and installs a placeholder adapter. showAddMenu then starts
 * LoadTracksTask, and its onTracksLoaded callback swaps in the sorted tracks, a working adapter
 * and a scroll listener. The pinned flag is false while a load is pending and true once tracks
 * arrive. It gates stat refreshes, playing the first track and applying loaded stats. Stat and
 * size callbacks update the matching track and redraw only rows that are on screen.
 */
package com.fennelin.lima.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.bignerdranch.android.multiselector.MultiSelector;
import com.fennelin.lima.LimaApplication;
import com.fennelin.lima.adapters.music.TrackListAdapter;
import com.fennelin.lima.adapter.viewholder.NodeActionListener;
import com.fennelin.lima.models.LIArtist;
import com.fennelin.lima.models.LIFile;
import com.fennelin.lima.models.LIFolder;
import com.fennelin.lima.models.LIMusicAlbum;
import com.fennelin.lima.models.LIMusicContainer;
import com.fennelin.lima.models.LINode;
import com.fennelin.lima.models.LITrack;
import com.fennelin.lima.parse.NodeParser;
import com.fennelin.lima.service.CoreActionService;
import com.fennelin.lima.task.StatRefreshTask;
import com.fennelin.lima.task2.LoadTracksTask;
import com.fennelin.lima.util.CastMediaHelper;
import com.fennelin.lima.util.DimensionUtils;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.limatechnology.lima.android.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

import org.msgpack.type.Value;

public class AlbumActivity extends MusicContainerActivity implements LibraryCallback, LoadTracksTask.TracksLoadedListener, StatRefreshTask.StatRefreshCallback {

    /**
     * Comes from saved state or the intent extra "album". Nearly every method dereferences it
     * without a null check, so one of those sources must supply it before the rest of onCreate
     * runs.
     */
    private LIMusicAlbum album;

    /**
     * Set only when the intent carries "currentFolder"; otherwise getFolder returns null.
     */
    private LIFolder currentFolder;

    private boolean initialized = false;

    /**
     * Kept so that the next load can remove the old listener before adding a new one, which stops
     * idle scrolls from triggering several refreshes.
     */
    private RecyclerView.OnScrollListener scrollListener;

    @Override
    public void addNodes(ArrayList<LINode> nodes) {
        super.addNodes(nodes);
    }


    @Override
    @SuppressWarnings("ConstantConditions")
    protected void onCreate(Bundle savedInstanceState) {
        super.setupActivity(savedInstanceState, R.layout.activity_album_music);

        // Both keys must be present; onSaveInstanceState writes "album_saved" only when album is
        // non-null, so a save with a null album falls back to the intent extras.
        if (savedInstanceState != null && savedInstanceState.containsKey("loaded_artist") && savedInstanceState.containsKey("album_saved")) {
            album = savedInstanceState.getParcelable("album_saved");
            pinned = true;
        } else {
            restoreAlbum(getIntent().getExtras());
            showAddMenu();
        }

        collapsingToolbar.setTitle("");
        toolbar.setTitle("");

        titleView.setText(album.getTitle());

        // The artist prefix is dropped when the album has no artist, leaving just the track count
        // and the duration joined by " | ".
        String artistString = album.getArtist() != null ? album.getArtist() + " | " : "";
        String tracks = getResources().getQuantityString(R.plurals.tracks, album.getTrackCount(), album.getTrackCount());
        String duration = getResources().getQuantityString(R.plurals.duration_minutes, album.getDurationMinutes(), album.getDurationMinutes());
        subtitleView.setText(artistString + tracks + " | " + duration);

        if (getIntent().getExtras().containsKey("currentFolder")) {
            currentFolder = getIntent().getExtras().getParcelable("currentFolder");
        }

        // Placeholder adapter shown until the tracks finish loading: only onNodeSelected does
        // anything, so taps and pin actions are ignored until onTracksLoaded replaces it.
        adapter = new TrackListAdapter(this, album.getTracks(), new MultiSelector(), new NodeActionListener() {
            @Override
            public void onNodeClick(View v, LINode model, int position) {

            }

            @Override
            public void onNodeLongClick(View v, LINode model, int position) {

            }

            @Override
            public void onNodeAction(View v, LINode model, int position, boolean added) {

            }

            @Override
            public void onNodeSelectionChanged(LINode node, boolean state) {

            }

            @Override
            public void onNodeSelected(LINode node) {
                AlbumActivity.this.onNodeSelected(node);
            }
        }, false);

        nodeList.setAdapter(adapter);

        // Runs on every path, and twice on the intent path, so after onCreate a load is always
        // pending and pinned is false.
        showAddMenu();

        loadCoverImage();
    }

    @Override
    public LIFolder getFolder() {
        return currentFolder;
    }

    @Override
    public void onContentUpdated() {
        showAddMenu();
    }

    private void restoreAlbum(Bundle state) {
        if (state.containsKey("album")) {
            album = state.getParcelable("album");
        }
    }

    @Override
    public void onTracksLoaded(ArrayList<LITrack> tracks) {
        // Sorts ascending by track number; Collections.sort is stable, so tracks with equal
        // numbers keep the order in which they were loaded.
        Collections.sort(tracks, new Comparator() {
           public int compare(Object o1, Object o2) {
               return compareTracks((LITrack)o1, (LITrack)o2);
           }

           public int compareTracks(LITrack track1, LITrack track2) {
               return Integer.valueOf(track1.getTrackNumber()).compareTo(track2.getTrackNumber());
           }
        });

        // The album's own list is refilled in place, so onSaveInstanceState, collectNodes and the
        // position-based callbacks all see the sorted order.
        album.getTracks().clear();
        album.getTracks().addAll(tracks);

        // Rebuilt with working handlers; a click and a long click both go to onTrackClicked, and
        // the pin action goes to setNodePinned.
        adapter = new TrackListAdapter(this, album.getTracks(), new MultiSelector(), new NodeActionListener() {
            @Override
            public void onNodeClick(View v, LINode model, int position) {
                onTrackClicked(position);
            }

            @Override
            public void onNodeLongClick(View v, LINode model, int position) {
                onTrackClicked(position);
            }

            @Override
            public void onNodeAction(View v, LINode model, int position, boolean added) {
                setNodePinned(model, added);
            }

            @Override
            public void onNodeSelectionChanged(LINode node, boolean state) {

            }

            @Override
            public void onNodeSelected(LINode node) {
                AlbumActivity.this.onNodeSelected(node);
            }
        }, false);

        nodeList.setAdapter(adapter);
        // Each load replaces the previous listener; it refreshes the stats of the visible rows when
        // scrolling stops.
        if (scrollListener != null) {
            nodeList.removeOnScrollListener(scrollListener);
        }
        scrollListener = new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE:
                        onFileStateChanged();
                        break;
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        break;
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        break;
                }
            }
        };
        nodeList.addOnScrollListener(scrollListener);

        // Runs while pinned is still false, so the stat refresh inside it does nothing. Setting
        // pinned right after enables refreshes from scroll idle and makes onStatsLoaded apply
        // results.
        refreshViews();

        pinned = true;
        updatePinIcon(album.isChecked());

        supportInvalidateOptionsMenu();
    }

    /**
     * Validates a tapped row before playback and shows a Snackbar explaining any refusal. When a
     * cast session is connected, a pinned file or a folder may still proceed; anything else gets
     * "no connection". Next, needsDownload must be true; otherwise the message names the file's
     * source when one is known. Finally, while casting, a media file plays only if CastMediaHelper
     * accepts its mime type for its type.
     */
    private void onTrackClicked(int position) {
        // Positions past the end of the track list are ignored without any message.
        if (album.getTracks().size() > position) {
            LINode file = album.getTracks().get(position);

            if (file.isFolder() || !isCastConnected() || file.isPinned()) {
                if (file.needsDownload(isCastConnected())) {
                    String mimeType = ((LIFile) file).getMimeType();
                    if (!VideoCastManager.getInstance().isConnected() || !((LIFile) file).isMedia() || CastMediaHelper.isMimeTypeOfFileType(mimeType, ((LIFile) file).getType())) {
                        onTrackSelected(album.getTracks(), position);
                    } else {
                        Snackbar.make(getCoordinatorLayout(), getString(R.string.format_not_supported_by_cast, file.getExtension()), Snackbar.LENGTH_SHORT).show();
                    }
                } else {
                    String name = getResources().getString(R.string.file_not_available);
                    if (file.getSource() != null) {
                        name = getResources().getString(R.string.x_is_not_connected, file.getSource().getHumanName());
                    }

                    Snackbar.make(getCoordinatorLayout(), name, Snackbar.LENGTH_SHORT).show();
                }
            } else {
                Snackbar.make(getCoordinatorLayout(), R.string.no_connection, Snackbar.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onFileStateChanged() {
        super.onFileStateChanged();

        getStatusBarHeight();
    }

    /**
     * Shows the empty view when the album has no tracks and hides the progress bar.
     */
    private void refreshViews() {
        onFileStateChanged();
        setEmptyViewVisible(openMusicPlayer());
        progressBar.setVisibility(View.GONE);

        // The header animation plays only while the play button is not yet visible, so later
        // reloads skip it.
        if (playFab.getVisibility() != View.VISIBLE) {
            collapseAppBar();
        }

        supportInvalidateOptionsMenu();
    }

    // Refreshes the stats of the visible tracks
    private void getStatusBarHeight() {
        // Each visible row inside the adapter's range gets its own StatRefreshTask on the
        // application executor; for example, rows 2 to 5 visible start four tasks. Results come
        // back through onStatsLoaded.
        if (pinned) {
            int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
            int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();

            for (int i = firstVisibleItemPosition; i <= lastVisibleItemPosition; i++) {
                // Skips negative positions, which the layout manager reports when no row is
                // visible.
                if (i >= 0 && adapter.getItemCount() > i) {
                    LITrack track = (LITrack)album.getTracks().get(i);

                    StatRefreshTask statRefreshTask = new StatRefreshTask(this, track.getPath());
                    statRefreshTask.executeOnExecutor(((LimaApplication) getApplication()).getExecutor());
                }
            }
        }
    }

    /**
     * On the first visible request the ViewStub is inflated and the field is replaced by the
     * inflated view. Later calls skip inflation and only toggle visibility.
     */
    private void setEmptyViewVisible(boolean visible) {
        if (emptyStub != null) {
            if (emptyStub instanceof ViewStub && visible) {
                emptyStub = ((ViewStub) emptyStub).inflate();
                Resources res = getResources();
                ImageView image = (ImageView) emptyStub.findViewById(R.id.icon_empty);
                if (image != null) {
                    image.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.music_notracks));
                }
                TextView title = (TextView) emptyStub.findViewById(R.id.alert_title);
                if (title != null) {
                    title.setText(res.getString(R.string.music_album_list_empty_title));
                }
                TextView desc = (TextView) emptyStub.findViewById(R.id.alert_description);
                if (desc != null) {
                    desc.setText(res.getString(R.string.music_album_list_empty_description));
                }
            }
            if (visible) {
                emptyStub.setVisibility(View.VISIBLE);
            } else {
                emptyStub.setVisibility(View.GONE);
            }
        }
    }

    private void collapseAppBar() {
        if (playFab != null) {
            // When the button's top is 0, it is placed at the right edge of the album info
            // container, aligned with its top, before it animates.
            if (playFab.getTop() == 0) {
                View animBase = findViewById(R.id.album_info_container);
                playFab.setX(animBase.getX() + animBase.getWidth());
                playFab.setY(animBase.getY());
            }

            playFab.invalidate();

            playFab.setVisibility(View.VISIBLE);
            playFab.setAlpha(0f);
            playFab.setScaleX(.1f);
            playFab.setScaleY(.1f);
            // The play button fades and grows from 10% to full size over 600 ms after a 500 ms
            // delay.
            playFab.animate().alpha(1).scaleX(1).scaleY(1).setInterpolator(new OvershootInterpolator()).setDuration(600).setStartDelay(500).start();
        }

        if (shouldShowPlaceholder() && placeholderImage != null) {
            placeholderImage.setVisibility(View.VISIBLE);
            placeholderImage.setAlpha(0f);
            placeholderImage.setTranslationX(DimensionUtils.getFortyDpPx(this));
            placeholderImage.setScaleX(.5f);
            placeholderImage.setScaleY(.5f);
            // The delay of 600 + 500 = 1100 ms starts the placeholder just as the play button's
            // animation ends; it slides in from a 40 dp offset.
            placeholderImage.animate().alpha(1).translationX(0).scaleX(1).scaleY(1).setInterpolator(new DecelerateInterpolator()).setDuration(300).setStartDelay(600 + 500).start();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (album != null) {
            outState.putParcelable("album_saved", album);
        }

        // The restore path in onCreate requires this key as well as "album_saved".
        outState.putBoolean("loaded_artist", pinned);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected boolean unbindCoreService() {
        return album.isPlayable();
    }

    @Override
    protected void unbindMusicService() {
        // Plays the first track only after the tracks have loaded, through the same checks as a
        // tap.
        if (pinned) {
            onTrackClicked(0);
        }
    }

    @Override
    protected void initCastConsumer() {
        Intent intent = new Intent(this, CoreActionService.class);
        intent.putExtra("cmd", "pin");
        intent.putExtra("nodes", album.getTracks());
        intent.putExtra("pin_state", !album.isChecked());
        startService(intent);

        album.setChecked(!album.isChecked());
        adapter.notifyDataSetChanged();
        supportInvalidateOptionsMenu();

        startPinAnimation();
    }

    @Override
    protected void collectNodes(ArrayList<LINode> files, ArrayList<Integer> positions, int startPosition) {
        for(LINode file : album.getTracks()) {
            if (file.isPinned()) {

                if (file instanceof LIFile) {
                    if (!file.isFullyDownloaded()) {
                        files.add(file);
                        positions.add(startPosition);
                    }
                } else {
                    files.add(file);
                    positions.add(startPosition);
                }
            }

            startPosition++;
        }
    }

    @Override
    protected boolean initMiniPlayer() {
        // Requires both a non-null cover URL and hasCoverUrl to be true.
        return album.getCoverUrl() != null && album.hasCoverUrl();
    }

    @Override
    protected void onPinStateChanged(boolean isChecked) {
        setAlbumPinned(album, isChecked);
    }

    @Override
    protected LIMusicContainer updateMiniPlayerFromService() {
        return album;
    }

    @Override
    protected boolean openMusicPlayer() {
        // True when the album has no tracks; refreshViews uses it to show the empty view.
        return album.getTracks().isEmpty();
    }

    /**
     * Clears pinned before starting the load, so refreshes stay off until onTracksLoaded. If album
     * is null, no task starts but pinned is still cleared.
     */
    public void showAddMenu() {
        LoadTracksTask loadTracksTask = new LoadTracksTask(this, this);

        pinned = false;

        if (album != null) {
            // From SDK 11 on, the task runs on the thread pool rather than the serial default
            // executor, so it does not queue behind other AsyncTasks.
            if (Build.VERSION.SDK_INT >= 11) {
                loadTracksTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, album.getId());
            } else {
                loadTracksTask.execute(album.getId());
            }
        }
    }

    @Override
    public void onResult(int requestId, int size) {
        int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
        int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();

        if (album.getTracks().size() > requestId) {
            ((LITrack) album.getTracks().get(requestId)).setLocalSize(size);

            if (requestId >= firstVisibleItemPosition && requestId <= lastVisibleItemPosition) {
                // Converts the adapter position to a child index, e.g. first visible 3 and
                // requestId 5 gives child 2.
                int childPosition = requestId - firstVisibleItemPosition;
                View v = nodeList.getChildAt(childPosition);

                // The progress fraction is scaled to a whole percent and truncated, so 0.456
                // becomes 45.
                int downloadProgress = (int) (((LITrack) album.getTracks().get(requestId)).getDownloadProgress(false, null) * 100);
                updatePinProgress(downloadProgress, v);
            }
        }
    }

    @Override
    public void updatePinStatus(int requestId, int size, String localLocation) {
        onResult(requestId, size);
    }

    @Override
    public void showAlbums(ArrayList<LIMusicAlbum> nodes) {
        for (LIMusicAlbum node : nodes) {
            if (node.equals(album)) {
                album.setChecked(!album.isChecked());
            }
        }

        updatePinIcon(album.isChecked());
        adapter.notifyDataSetChanged();
        startPinAnimation();
    }

    @Override
    public void showArtists(ArrayList<LIArtist> nodes) {

    }

    @Override
    public void onItemCountChanged(int newCount) {
        if (newCount == 102) {
            showNoSpaceDialog();
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onStatsLoaded(String url, Map<String, Value> nodeMetaData) {
        if (pinned) {
            LINode file = NodeParser.parseNode(nodeMetaData, url);

            int index = album.getTracks().lastIndexOf(file);
            if (index >= 0) {
                ((LITrack)album.getTracks().get(index)).applyMetadata(nodeMetaData);
            }

            int firstVisibleItemIndex = layoutManager.findFirstVisibleItemPosition();
            int lastVisibleItemIndex = layoutManager.findLastVisibleItemPosition();
            // Redraws only when the updated track is on screen.
            if (firstVisibleItemIndex <= index && lastVisibleItemIndex >= index) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
