/*
 * Shows the music tracks of one folder as a title-sorted list, lets the user open tracks or
 * multi-select them to pin or unpin, and shows live pinning progress on the rows. onCreate either
 * restores the track list from saved state or calls loadTracks, whose LoadTracksByKeyTask answers
 * in onTracksLoaded; that method sorts the result and refills the same tracks list the adapter was
 * built on in setupViews. PinAnimationService reports progress through the receiver created in
 * onCreateView, and onPinProgressUpdate and onResult use it to update row sizes. StatRefreshTask
 * results for visible rows arrive in onStatsLoaded. The host activity must implement
 * OnTrackListListener, which receives opened tracks and node details.
 */
package com.fennelin.lima.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennelin.lima.LimaApplication;
import com.fennelin.lima.activity.BaseActivity;
import com.fennelin.lima.activity.MusicActivity;
import com.fennelin.lima.activity.TabMediaActivity;
import com.fennelin.lima.adapter.viewholder.NodeActionListener;
import com.fennelin.lima.adapters.music.TrackListAdapter;
import com.fennelin.lima.musicplayer.MusicActionModeCallback;
import com.fennelin.lima.models.LIFile;
import com.fennelin.lima.models.LIMusicAlbum;
import com.fennelin.lima.models.LINode;
import com.fennelin.lima.models.LITrack;
import com.fennelin.lima.parse.NodeParser;
import com.fennelin.lima.receiver.PinProgressReceiver;
import com.fennelin.lima.service.CoreActionService;
import com.fennelin.lima.service.PinAnimationService;
import com.fennelin.lima.task.StatRefreshTask;
import com.fennelin.lima.task2.LoadTracksByKeyTask;
import com.fennelin.lima.util.CastMediaHelper;
import com.fennelin.lima.util.LayoutUtils;
import com.fennelin.lima.util.Logger;
import com.fennelin.lima.util.TypefaceUtils;
import com.fennelin.lima.util.VersionUtils;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.limatechnology.lima.android.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.msgpack.type.Value;

public class TrackListFragment extends BaseListFragment implements AdapterView.OnItemClickListener,
        LoadTracksByKeyTask.TracksByKeyListener, StatRefreshTask.StatRefreshCallback, MusicActionModeCallback.SelectionListener{

    private static final String TAG = TrackListFragment.class.getSimpleName();

    /**
     * Resolved once by loadTracks from the intent's "path" extra or the default music folder
     * resource, unless setFolderPath has already set a non-empty value.
     */
    private String folderPath;

    /**
     * Holds the layout's ViewStub until the empty view is first shown, and the inflated view after
     * that.
     */
    private View emptyStub;

    /**
     * Shared with the adapter and the action mode callback; while it is selectable, row taps
     * change the selection instead of opening tracks.
     */
    private com.bignerdranch.android.multiselector.MultiSelector selection;
    private MusicActionModeCallback actionModeCallback;

    /**
     * Null until the first long click starts action mode; finished on stop, after a pin command
     * and when a new list loads.
     */
    private ActionMode actionMode;
    private TrackListAdapter adapter;

    /**
     * The host activity, cast in onAttach, so it is set before any click can reach openItem or
     * openNodeDetails.
     */
    private OnTrackListListener trackListListener;

    /**
     * This one list instance is handed to the adapter, so loads refill it in place instead of
     * replacing it. Selection positions, pin service positions and progress indexes all refer to
     * it.
     */
    private ArrayList<LITrack> tracks;
    private ArrayList<LITrack> filteredTracks;
    /**
     * Changed only through setFiltering, which also redraws the list.
     */
    private boolean filtering = false;

    public interface OnTrackListListener {

        /**
         * Receives the whole list and the tapped index, so the host can play from that track
         * onward.
         */
        void onTrackSelected(ArrayList<LITrack> tracks, int position);

        void onNodeSelected(LINode node);

    }

    /**
     * Each selected position adds its track to the nodes list, and for the "pin" command also
     * starts PinAnimationService for that file. One CoreActionService intent then carries the
     * command, nodes and positions. Action mode must be active, since it is finished at the end.
     */
    @Override
    public void onPinSelected(List<Integer> positions, String pinCmd) {
        ((AppCompatActivity)getActivity()).setSupportProgressBarIndeterminateVisibility(true);
        ArrayList<LINode> nodes = new ArrayList<LINode>();
        ArrayList<Integer> newPositions = new ArrayList<Integer>();
        boolean allPinned = true;
        for (int i = 0; i < positions.size();i++) {
            newPositions.add(positions.get(i));
            nodes.add(tracks.get(positions.get(i)));
            if (!tracks.get(positions.get(i)).isPinned()) {
                allPinned = false;
            }
            if (pinCmd.equals("pin")
                    && tracks.get(positions.get(i)) != null) {
                Intent serviceIntent = new Intent(getActivity(),
                        PinAnimationService.class);
                serviceIntent
                        .putExtra("node", (LIFile) tracks.get(positions.get(i)));
                getActivity().startService(serviceIntent);
            }
        }
        Intent i = new Intent (getActivity(), CoreActionService.class);
        i.putExtra("cmd", pinCmd);
        i.putExtra("nodes", nodes);
        i.putExtra("positions", newPositions);
        // pin_state is true when any selected track is unpinned; positions [2, 5] with only track
        // 5 unpinned give allPinned false and pin_state true.
        i.putExtra("pin_state", allPinned ? false : true);
        getActivity().startService(i);
        actionMode.finish();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        openItem(position);
    }

    /**
     * Applies three checks in order before handing the track to the host: no connection for an
     * offline-only file, a source message when needsDownload returns false, and cast format
     * support.
     */
    private void openItem(int itemPosition) {
        LINode n = tracks.get(itemPosition);
        String format;

        // Folders skip this check; a file passes it when it is offline available or the fragment
        // is not unavailable.
        if (!n.isFolder() && isUnavailable() && !((n.isOfflineAvailable()))) {
            Snackbar.make(((BaseActivity) getActivity()).getCoordinatorLayout(), R.string.no_connection, Snackbar.LENGTH_SHORT).show();
        } else {
            if (!n.needsDownload(isUnavailable())) {
                String message = getResources().getString(R.string.file_not_available);
                // With a known source the message names it; otherwise the generic not-available
                // text is kept.
                if (n.getSource() != null)
                    message = getResources().getString(R.string.x_is_not_connected, n.getSource().getHumanName());
                Snackbar.make(((BaseActivity) getActivity()).getCoordinatorLayout(), message, Snackbar.LENGTH_SHORT).show();
            } else {
                format = ((LIFile) n).getMimeType();
                // While a cast session is connected, media whose MIME type CastMediaHelper does
                // not match to its file type is refused with a snackbar.
                if (VideoCastManager.getInstance().isConnected() && ((LIFile)n).isMedia() && !CastMediaHelper.isMimeTypeOfFileType(format, ((LIFile) n).getType())) {
                    Snackbar.make(((BaseActivity) getActivity()).getCoordinatorLayout(),
                            getString(R.string.format_not_supported_by_cast, n.getExtension()), Snackbar.LENGTH_SHORT).show();
                } else {
                    trackListListener.onTrackSelected(tracks, itemPosition);
                }
            }
        }
    }

    @Override
    public void onTracksLoaded(ArrayList<LITrack> tracksList) {
        // A null result is ignored, leaving the list and loaded flag as they were.
        if (tracksList != null) {
            loaded = true;
            boolean empty = tracksList.size() == 0;
            showEmptyView(empty);
            resetActionMode();

            // Tracks with empty titles go after all titled ones and compare equal to each other;
            // titles compare case-insensitively, so "beta", "" and "Alpha" sort as "Alpha",
            // "beta", "".
            Collections.sort(tracksList, new Comparator() {
                @Override
                public int compare(Object lhs, Object rhs) {
                    return compareTracks((LITrack) lhs, (LITrack)rhs);
                }
                public int compareTracks(LITrack lhs, LITrack rhs) {
                    if (lhs.getTitle().isEmpty() && rhs.getTitle().isEmpty()) {
                        return 0;
                    } else if (lhs.getTitle().isEmpty()) {
                        return 1;
                    } else if (rhs.getTitle().isEmpty()) {
                        return -1;
                    }
                    return lhs.getTitle().compareToIgnoreCase(rhs.getTitle());
                }
            });
            // Refilling keeps the adapter's list reference valid.
            tracks.clear();
            tracks.addAll(tracksList);
            adapter.notifyDataSetChanged();

            // Passing false hides the loading view, the reverse of setupViews passing !loaded.
            setViewVisible(false);
            startPinAnimation();
            updateFastScrollVisibility();
        }
    }

    private void updateFastScrollVisibility() {
        if (getActivity() != null) {
            // The fast scroller appears only above 40 tracks: 41 shows and attaches it, 40 hides
            // it.
            if (tracks.size() > 40) {
                fastScroller.setVisibility(View.VISIBLE);
                attachFastScroller();
            } else {
                fastScroller.setVisibility(View.GONE);
            }
        }
    }

    private void showEmptyView(boolean show) {
        if (getActivity() != null && emptyStub != null) {
            // The stub is inflated only the first time the empty view is shown. emptyStub then
            // refers to the inflated view, so later calls only toggle visibility. Outside
            // TabMediaActivity the top padding is three tab heights, so 48px tabs give 144px.
            if (emptyStub instanceof ViewStub && show) {
                emptyStub = ((ViewStub) emptyStub).inflate();
                emptyStub.setPadding(0, getResources().getDimensionPixelSize(R.dimen.tabsHeight) * 3, 0, 0);
                if (getActivity() instanceof TabMediaActivity)
                    adjustEmptyPadding();
                Resources res = getResources();

                ImageView mIcon = (ImageView) emptyStub.findViewById(R.id.icon_empty);
                if (mIcon != null) {
                    mIcon.setImageDrawable(res.getDrawable(R.drawable.music_notracks));
                }

                TextView mTitle = (TextView) emptyStub.findViewById(R.id.alert_title);
                if (mTitle != null) {
                    mTitle.setText(res.getString(R.string.tracks_list_empty_title));
                }
                TextView mDescription = (TextView) emptyStub.findViewById(R.id.alert_description);
                if (mDescription != null) {
                    mDescription.setText(res.getString(R.string.tracks_list_empty_description));
                }

            }

            if (show) {
                emptyStub.setVisibility(View.VISIBLE);
            } else {
                emptyStub.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Redraws the rows even when no action mode is open, so stale selection state is cleared.
     */
    public void resetActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    public void onAlbumsLoaded(ArrayList<LIMusicAlbum> list) {
        startPinAnimation();
    }

    /**
     * Flips the pinned flag of each current track that the given list contains by equals, then
     * redraws and restarts the pin animation; it does nothing before views exist.
     */
    public void toggleNodesPin(ArrayList<LINode> playlists) {
        if (recyclerView != null) {
            for (LINode existingPlaylist : tracks) {
                if (playlists.contains(existingPlaylist)) {
                    existingPlaylist.setPinned(!existingPlaylist.isPinned());
                }
            }
            adapter.notifyDataSetChanged();
            startPinAnimation();
        }
    }

    public void setFiltering(boolean filtering) {
        // Before the adapter exists the call is dropped and the flag is not stored.
        if (adapter != null && this.filtering != filtering) {
            this.filtering = filtering;
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Receives the pinning progress of the node at the given position.
     */
    @Override
    public void onPinProgressUpdate(int totalProgress, int progress, String nodePath) {
        // totalProgress is used as an index into tracks, and the update is applied only when the
        // path at that index matches nodePath, so progress meant for a list that has since been
        // reloaded or reordered is ignored.
        if (tracks != null && tracks.size() > totalProgress && tracks.get(totalProgress) != null && ((tracks.get(totalProgress)).getPath().equals(nodePath))) {
            onResult(totalProgress, progress);
        }
    }

    /*
     * View setup.
     */
    @Override
    public void setupViews(View v) {
        super.setupViews(v);
        // The header progress view, shown while tracks are loading.
        view = v.findViewById(R.id.linlaHeaderProgress);
        selection = new com.bignerdranch.android.multiselector.MultiSelector();
        // Forwards row events to the fragment's private handlers; selection changes only refresh
        // the action mode title.
        NodeActionListener nodeActionListener = new NodeActionListener(){
            @Override
            public void onNodeLongClick(View v, LINode node, int position) {
                $onNodeLongClick(v, node, position);
            }
            @Override
            public void onNodeClick(View v, LINode node, int position) {
                $onNodeClick(v, node, position);
            }
            @Override
            public void onNodeAction(View v, LINode node, int position, boolean showStateChangeAnimation) {
                $onNodeAction(v, node, position, showStateChangeAnimation);
            }

            @Override
            public void onNodeSelectionChanged(LINode node, boolean selected) {
                updateActionModeTitle();
            }
            @Override
            public void onNodeSelected(LINode node) {
                openNodeDetails(node);
            }

        };

        // tracks may already hold the list restored in onCreate, so it is created only when
        // missing.
        if (tracks == null) {
            tracks = new ArrayList<LITrack>();
        }
        adapter = new TrackListAdapter(getActivity(), tracks, selection,
                nodeActionListener, true);
        recyclerView.setAdapter(adapter);
        emptyStub = v.findViewById(R.id.stub_empty);
        // The loading view stays visible until a load has finished or state was restored.
        setViewVisible(!loaded);
        // Inside TabMediaActivity the empty view is padded below the tabs and action bar.
        if (getActivity() != null && getActivity() instanceof TabMediaActivity) {
            adjustEmptyPadding();
        }

    }

    /*
     * Lifecycle methods
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This makes sure that the container activity has implemented the callback interface
        // If not, it throws an exception
        try {
            // Failing fast here means later listener calls need no null or type checks.
            trackListListener = (OnTrackListListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnTrackListFragmentListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // State is restored only when both "tracks_loaded" and "tracks_list" are present;
        // otherwise a fresh load starts.
        if (savedInstanceState != null && savedInstanceState.containsKey("tracks_loaded") && savedInstanceState.containsKey("tracks_list")) {
            tracks = savedInstanceState.getParcelableArrayList("tracks_list");
            if (savedInstanceState.containsKey("filtered_list"))
                filteredTracks = savedInstanceState.getParcelableArrayList("filtered_list");
            loaded = true;
        } else {
            filteredTracks = new ArrayList<>();
            // onCreate runs after onAttach, so getActivity is available for the intent and the
            // task.
            loadTracks();
        }
    }

    private void loadTracks() {
        Logger.log(Log.DEBUG, TAG, "Start Tracks Loading");
        // Creating the list here keeps it non-null for the adapter even before any result arrives.
        if (tracks == null) tracks = new ArrayList<LITrack>();
        if (getActivity() != null && getActivity().getIntent() != null) {
            Intent intent = getActivity().getIntent();

            Bundle extras = intent.getExtras();
            if (folderPath == null || folderPath.isEmpty()) {
                if (extras != null) {
                    folderPath = extras.getString("path");
                } else {
                    folderPath = getResources().getString(R.string.music_folder_path_default);
                }
            }

            LoadTracksByKeyTask task = new LoadTracksByKeyTask(getActivity(), this, folderPath);
            // On API 11 and above the task runs on the thread pool, so it does not queue behind
            // other AsyncTasks on the serial executor.
            if (Build.VERSION.SDK_INT >= 11) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                task.execute();
            }
            // Set after the task starts; onTracksLoaded sets it back to true when results arrive.
            loaded = false;
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (tracks != null) {}
        if (filteredTracks != null){}
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Ending action mode on stop means a returning user does not see a stale selection.
        if (actionMode != null) actionMode.finish();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_list_file, container, false);
        // The hashCode passed here matches the "context_id" that startPinAnimation sends, linking
        // service broadcasts to this fragment.
        progressReceiver = new PinProgressReceiver(this, hashCode());

        // Save reference to list view and set up event handling
        setupViews(v);
        // Built after setupViews because it needs the adapter and selector created there.
        actionModeCallback = new MusicActionModeCallback(this, adapter, selection,
                listener);
        // When the list was restored, no load callback will come, so the fast scroller is set up
        // here.
        if (loaded) updateFastScrollVisibility();
        return v;
    }

    @Override
    public void toggleAnimation() {
        super.toggleAnimation();
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Override
    public void onPinFinished() {
        super.onPinFinished();
        // After pinning ends, the visible rows are refreshed with fresh stats.
        loadVisibleArtwork(recyclerView);
    }

    /**
     * Stores progress as the local size of the track at index curr and redraws that row only when
     * it is on screen; while unavailable it toggles the animation instead.
     */
    @Override
    public void onResult(int curr, int progress) {
        if (!isUnavailable()) {
            LinearLayoutManager layoutManager = ((LinearLayoutManager)recyclerView.getLayoutManager());
            int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
            int lastVisiblePosition = layoutManager.findLastVisibleItemPosition();

            if (tracks.size() > curr) {
                tracks.get(curr).setLocalSize((long) progress);
                if (curr >= firstVisiblePosition && curr <= lastVisiblePosition)
                    adapter.notifyItemChanged(curr);
            }
        } else {
            toggleAnimation();
        }
    }

    @Override
    public void startPinAnimation() {
        // Runs only while the fragment is visible and resumed; callers such as onTracksLoaded rely
        // on a later call to start it otherwise.
        if (!isVisibleToUser() || !isResumed()) {
            return;
        }

        // Any running animation service is stopped before a new intent is built.
        stopPinAnimation();
        serviceIntent = new Intent(getActivity(), PinAnimationService.class);

        ArrayList<LINode> list = new ArrayList<LINode>();
        int index = 0;
        ArrayList<Integer> positions = new ArrayList<Integer>();

        // Only partially downloaded entries are sent. LIFile entries are skipped when isForeignFork()
        // is true, and other node types are always included. index advances for every entry, so
        // each stored position is the index in tracks that onPinProgressUpdate later checks.
        for (LINode entry : tracks) {
            if ((entry).isPartiallyDownloaded()) {
                if (entry instanceof LIFile) {
                    if (!((LIFile)entry).isForeignFork()) {
                        list.add(entry);
                        positions.add(index);
                    }
                } else {
                    list.add(entry);
                    positions.add(index);
                }
            }
            ++index;
        }

        // The service starts only when some entry qualifies, but the progress receiver is
        // registered in either case.
        if (list.size() > 0) {
            serviceIntent.putExtra("context_id", hashCode());
            serviceIntent.putParcelableArrayListExtra("nodes", list);
            serviceIntent.putIntegerArrayListExtra("positions", positions);
            Logger.log(Log.DEBUG, "initPinservice", "startService");
            getActivity().startService(serviceIntent);
        }
        registerProgressReceiver();
    }

    /**
     * Starts one StatRefreshTask per visible row on the application's executor; each result comes
     * back through onStatsLoaded. With no visible rows firstVisible is -1 and nothing runs.
     */
    private void loadVisibleArtwork(RecyclerView recycler) {
        if (loaded) {
            LinearLayoutManager layoutManager = ((LinearLayoutManager)recyclerView.getLayoutManager());
            int firstVisible = layoutManager.findFirstVisibleItemPosition();
            int lastVisiblePos = layoutManager.findLastVisibleItemPosition();
            if (firstVisible >= 0 && getActivity() != null) {
                for (int i = firstVisible; i <= lastVisiblePos; i++) {
                    new StatRefreshTask(this,
                            tracks.get(i).getPath()).executeOnExecutor(((LimaApplication) getActivity().getApplication()).getExecutor());
                }
            }
        }
    }

    /**
     * Counts the selection and checks whether every selected track is pinned, then sets a plural
     * "selected" title. An empty selection shows "nothing selected" instead and, below API 21,
     * ends action mode. The pin item's icon shows keep-online when all are pinned, which includes
     * an empty selection.
     */
    private void updateActionModeTitle() {
        int size = selection.getSelectedPositions().size();
        boolean allPinned = true;
        for (int i = 0; i < selection.getSelectedPositions().size();i++) {
            if (!tracks.get(selection.getSelectedPositions().get(i)).isPinned())
                allPinned = false;
        }
        actionMode.setTitle(TypefaceUtils.createBoldText(getActivity().getApplicationContext(),
                getResources()
                        .getQuantityString(R.plurals.file_selected, size, size)));
        if (size == 0) {
            actionMode.setTitle("");
            actionMode.setSubtitle("");
            actionMode.setTitle(TypefaceUtils
                    .createBoldText(getActivity().getApplicationContext(), getResources().getString(R.string.nothing_selected)));
            if (!VersionUtils.isSdkAtLeast(21)) {
                actionMode.finish();
            }
        }

        actionMode.getMenu()
                .findItem(R.id.menu_pin)
                .setIcon(allPinned ? R.drawable.icon_keep_online_white : R.drawable.icon_keep_local_white);
    }

    /**
     * Needs at least one selected position for the icon check; the title is replaced by
     * updateActionModeTitle on the next selection change.
     */
    private void startActionMode() {
        boolean allPinned = true;
        // enable contextual action mode
        actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback);
        actionMode.setTitle(String.valueOf(selection
                .getSelectedPositions().size()
                + " selected "));
        selection.setSelectable(true);

        for (int i : selection.getSelectedPositions())
            if (!tracks.get(i).isPinned()) allPinned = false;

        updateActionModeIcon(allPinned);

    }

    private void openNodeDetails(LINode node) {
        // Send the event to the host activity
        trackListListener.onNodeSelected(node);
    }

    /**
     * Pads the empty view by the tab height plus the action bar height so it sits below both.
     */
    private void adjustEmptyPadding() {
        if (getActivity() != null) {
            int paddingTop = LayoutUtils.getTabsHeight(getResources()) + LayoutUtils.getActionBarHeight(getActivity());
            emptyStub.setPadding(emptyStub.getPaddingLeft(), paddingTop, emptyStub.getPaddingRight(), emptyStub.getPaddingBottom());
        }
    }

    /**
     * Sets the icon on the first menu item, while updateActionModeTitle looks the pin item up by
     * id.
     */
    private void updateActionModeIcon(boolean allPinned) {
        if (actionMode != null) {
            if (allPinned) {
                actionMode.getMenu().getItem(0).setIcon(R.drawable.icon_keep_online_white);
            } else {
                actionMode.getMenu().getItem(0).setIcon(R.drawable.icon_keep_local_white);
            }
        }
    }

    /**
     * A long click always starts a fresh selection holding only the pressed row.
     */
    private void $onNodeLongClick(View v, LINode node, int position) {
        // clear possible previous selection
        selection.clearSelections();
        // enable selection for this item
        selection.setSelected(position, 0L, true);
        startActionMode();
    }


    private void $onNodeClick(View v, LINode node, int position) {

        // When selection.isSelectable() is true, a tap only refreshes the action mode title and does not open
        // the track.
        if (selection.isSelectable()) {
            updateActionModeTitle();
            return;
        }

        // Before openItem runs its own checks, this rejects taps while unavailable on tracks whose
        // download progress is zero.
        LINode n = (LINode) tracks.get(position);
        if (isUnavailable() && n.getDownloadProgress(false, getActivity()) == 0f) {
            Snackbar.make(((BaseActivity) getActivity()).getCoordinatorLayout(), R.string.no_connection, Snackbar.LENGTH_SHORT).show();
        } else {
            // This is the same source-message check that openItem repeats.
            if (!n.needsDownload(isUnavailable())) {
                String message = getResources().getString(R.string.file_not_available);
                if (n.getSource() != null)
                    message = getResources().getString(R.string.x_is_not_connected, n.getSource().getHumanName());
                Snackbar.make(((BaseActivity) getActivity()).getCoordinatorLayout(), message, Snackbar.LENGTH_SHORT).show();
            } else {
                openItem(position);
            }
        }
    }


    private void $onNodeAction(final View v,
                               final LINode node, final int position, boolean showStateChangeAnimation) {
        // Only a MusicActivity host handles pin actions from a row; other hosts ignore them.
        if (getActivity() instanceof MusicActivity) {
            ((MusicActivity) getActivity()).setNodePinned(node, showStateChangeAnimation);
        }
    }

    /**
     * Refreshes stats for the visible rows only, not the whole list.
     */
    public void reloadList() {
        if (recyclerView != null) {
            loadVisibleArtwork(recyclerView);
        }
    }

    @Override
    public void onStatsLoaded(String nodePath, Map<String, Value> values) {
        // Parses a node from the stats and looks up the last equal track by equals; metadata is
        // applied only when one is found.
        int position = tracks.lastIndexOf(NodeParser.parseNode(values, nodePath));
        if (position >= 0) tracks.get(position).applyMetadata(values);

        LinearLayoutManager mLayoutManager = ((LinearLayoutManager)recyclerView.getLayoutManager());

        int firstVisiblePosition = mLayoutManager.findFirstVisibleItemPosition();
        int lastVisiblePosition = mLayoutManager.findLastVisibleItemPosition();

        // The row is redrawn only when the position is inside the visible range.
        if (firstVisiblePosition <= position && lastVisiblePosition >= position)
            adapter.notifyItemChanged(position);
    }


    /**
     * Reloads at once; loadTracks only starts a task while the fragment is attached to an
     * activity.
     */
    public void setFolderPath(String path) {
        this.folderPath = path;
        loadTracks();
    }
}
