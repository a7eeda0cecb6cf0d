/*
 * Shows the contents of one folder in a RecyclerView, either as a grid built by MixedNodeAdapter
 * (when listMode is true) or as a plain list built by ListNodeAdapter. startFolderLoad runs a
 * ListDirTask for the current path, and onFolderSelected hands a loaded folder to displayFolder.
 * displayFolder sorts the nodes into the shared nodes list, rebuilds the recycler, and starts the
 * FolderWatcher and pin animation. Download and pin progress arrive through onResult and
 * onPinProgressUpdate, and per-node metadata through StatRefreshTask and onStatsLoaded. Watcher
 * changes call reloadData. A long click opens an action mode whose menu items are routed through
 * performAction to services or to the host's Callbacks.
 */
package com.fennelin.lima.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bignerdranch.android.multiselector.MultiSelector;
import com.crashlytics.android.Crashlytics;
import com.fennelin.lima.LimaApplication;
import com.fennelin.lima.adapter.viewholder.NodeActionListener;
import com.fennelin.lima.adapters.BaseNodeAdapter;
import com.fennelin.lima.adapters.ListNodeAdapter;
import com.fennelin.lima.adapters.MixedNodeAdapter;
import com.fennelin.lima.activity.BaseActivity;
import com.fennelin.lima.activity.ImageViewActivity;
import com.fennelin.lima.activity.ListFileFragmentActivity;
import com.fennelin.lima.activity.MusicActivity;
import com.fennelin.lima.activity.MusicTabMediaActivity;
import com.fennelin.lima.activity.TabMediaActivity;
import com.fennelin.lima.activity.VideoPlayerActivity;
import com.fennelin.lima.activity.VideoPlayerVLCActivity;
import com.fennelin.lima.activity.VideosActivity;
import com.fennelin.lima.managers.DataManager;
import com.fennelin.lima.managers.FolderWatcher;
import com.fennelin.lima.models.LIDevice;
import com.fennelin.lima.models.LIFile;
import com.fennelin.lima.models.LIFolder;
import com.fennelin.lima.models.LIMedia;
import com.fennelin.lima.models.LIMediaAlbum;
import com.fennelin.lima.models.LIMusicAlbum;
import com.fennelin.lima.models.LINode;
import com.fennelin.lima.models.LIPicture;
import com.fennelin.lima.models.LITrack;
import com.fennelin.lima.parse.NodeParser;
import com.fennelin.lima.player.SubtitleFinder;
import com.fennelin.lima.preferences.SharedPrefs;
import com.fennelin.lima.service.CoreActionService;
import com.fennelin.lima.service.CoreService;
import com.fennelin.lima.service.FolderCallback;
import com.fennelin.lima.service.PhotoUploadService;
import com.fennelin.lima.service.PinAnimationService;
import com.fennelin.lima.task.ListDirTask;
import com.fennelin.lima.task.StatRefreshTask;
import com.fennelin.lima.task.VideoMetadataTask;
import com.fennelin.lima.util.AnalyticsTracker;
import com.fennelin.lima.util.CastMediaHelper;
import com.fennelin.lima.util.FileUtils;
import com.fennelin.lima.util.IntentExtras;
import com.fennelin.lima.util.LayoutUtils;
import com.fennelin.lima.util.Logger;
import com.fennelin.lima.util.NetworkUtils;
import com.fennelin.lima.util.PictureListHolder;
import com.fennelin.lima.util.TypefaceUtils;
import com.fennelin.lima.util.VersionUtils;
import com.fennelin.lima.views.GridSpacingDecoration;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.limatechnology.lima.android.R;
import com.valrotor.core.exception.LimaErrorException;
import com.pluscubed.recyclerfastscroll.RecyclerFastScroller;
import com.segment.analytics.Properties;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.msgpack.type.Value;

/**
 * The instance is retained across configuration changes (setRetainInstance in onCreate), so its
 * fields outlive the host activity. The host must implement Callbacks, which onAttach enforces by
 * casting the context.
 */
public class ListFileFragment extends PinAnimationFragment implements VideoMetadataTask.AlbumCallback,
        StatRefreshTask.StatRefreshCallback,
        FolderWatcher.FolderWatcherListener,
        FolderCallback {

    /**
     * Sorted working copy of the folder's children; indexes into it are node indexes, which the
     * adapter maps with toAdapterIndex and toNodeIndex. addNode replaces the reference with the
     * result of a sort, so hold no long-lived alias to it.
     */
    private ArrayList<LINode> nodes = null;
    private DataManager metadataManager;
    /**
     * Created in onCreate before any folder is known; displayFolder and onResume call setNode
     * before each start, and startFolderLoad and onPause stop it.
     */
    private FolderWatcher folderWatcher;
    private BaseNodeAdapter adapter;
    private RecyclerView recyclerView;
    private NodeActionListener nodeClickListener;
    private GridLayoutManager layoutManager;
    private View emptyView;
    /**
     * Defaults to "/"; startFolderLoad overwrites it from folder or from the activity intent's
     * "path" extra before each load.
     */
    private String path = "/";
    /**
     * Created in initViews and handed to every adapter; it holds adapter positions, not node
     * indexes.
     */
    private MultiSelector selection;
    /**
     * The most recent ListDirTask; setFolder cancels it before starting a new load, and onDestroy
     * cancels it.
     */
    private ListDirTask loadTask = null;
    private GridSpacingDecoration itemDecoration;
    private LinearLayout progressLayout;
    private LIFolder folder;
    private Callbacks callbacks;
    private ActionMode actionMode;
    private RecyclerFastScroller fastScroller;
    /**
     * Read from the "choose_folder_mode" intent extra. When true, folders open in place, long
     * clicks do not start selection, and listMode is forced to false.
     */
    private boolean chooseFolderMode = false;
    private boolean selectionEnabled = false;
    /**
     * True selects the grid MixedNodeAdapter with variable span sizes; false selects
     * ListNodeAdapter with full-width rows.
     */
    private boolean listMode = true;
    private String previousFolderTitle;
    private String parentPath;
    private boolean touchingHandle = false;
    /**
     * Set while the action mode is shown and also by setLoading. While it is true, onStatsLoaded
     * and prefetchVisibleStats do nothing, and isBusy reports it.
     */
    private boolean actionModeActive = false;
    /**
     * Drives the selection toolbar: creating it flags selection mode to the host, and destroying
     * it clears every selection so rows redraw unselected.
     */
    private final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            actionModeActive = true;
            callbacks.onSelectionModeChanged(true);
            mode.getMenuInflater().inflate(R.menu.menu_choice_item, menu);
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            callbacks.onSelectionModeChanged(false);
            selection.setSelectable(false);
            selection.clearSelections();
            adapter.notifyDataSetChanged();
            actionModeActive = false;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed here; pin icon and item
            // visibility are updated directly in updateActionModeTitle.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Each item maps to a command string. performAction runs before finish because finish
            // triggers onDestroyActionMode, which clears the selection the action needs.
            boolean result = true;
            switch (item.getItemId()) {
                case R.id.menu_pin:
                    performAction(selection.getSelectedPositions(), "pin");
                    actionMode.finish();
                    break;
                case R.id.menu_remove:
                    performAction(selection.getSelectedPositions(), "unlink");
                    actionMode.finish();
                    break;
                case R.id.menu_move:
                    performAction(selection.getSelectedPositions(), "rename");
                    actionMode.finish();
                    break;
                case R.id.menu_stat:
                    performAction(selection.getSelectedPositions(), "stat");
                    actionMode.finish();
                    break;
                default:
                    result = false;
                    break;
            }
            return result;
        }
    };
    /**
     * Set when nodes are changed locally (addNode, removeNode, renameNode) or through
     * setSkipReload; onCreate skips its extra ListDirTask run while it is true.
     */
    private boolean nodesModified = false;
    private boolean loaded = false;
    /**
     * Accumulates vertical scroll deltas from the scroll listener.
     */
    private int scrollOffset = 0;
    /**
     * Set in onPause so that onResume restarts the watcher only after a pause.
     */
    private boolean watcherPaused = false;

    /**
     * Packs the path into the fragment arguments under "path".
     */
    public static ListFileFragment newInstance(String path) {
        ListFileFragment fragment = new ListFileFragment();
        Bundle args = new Bundle();
        args.putString("path", path);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement Callbacks fails here rather than at the first
            // callback.
            callbacks = (Callbacks) context;
        } catch (ClassCastException exception) {
            throw new ClassCastException(context.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        nodes = new ArrayList<>();
        folderWatcher = new FolderWatcher(this, folder);
        setRetainInstance(true);
        // The "folder" entry is only consulted once "loaded" is present in the bundle.
        if (savedInstanceState != null && savedInstanceState.containsKey("loaded")) {
            loaded = savedInstanceState.getBoolean("loaded");
            if (savedInstanceState.containsKey("folder")) {
                folder = savedInstanceState.getParcelable("folder");
            }
        }
        setHasOptionsMenu(true);
        metadataManager = DataManager.obtainInstance();
        if (savedInstanceState != null && loaded && savedInstanceState.containsKey("folder")) {
            folder = savedInstanceState.getParcelable("folder");
            if (folder != null) {
                path = folder.getPath();
            }
            // Without a saved "list_mode", the mode is recomputed from the path and the stored
            // preference.
            if (savedInstanceState.containsKey("list_mode")) {
                listMode = savedInstanceState.getBoolean("list_mode");
            } else {
                updateListMode();
            }
            // Only folders under "/Documents" report the documents screen to analytics.
            if (path.startsWith("/Documents")) {
                AnalyticsTracker.trackScreen(getActivity(), getString(R.string.screen_activity_documents), getString(R.string.screen_activity_documents));
            }
        } else {
            loaded = false;
            startFolderLoad();
        }
        if (isLoaded() && !nodesModified) {
            loadTask = new ListDirTask(this);
            loadTask.executeOnExecutor(ListDirTask.THREAD_POOL_EXECUTOR, path);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_list_file, container, false);
        setHasOptionsMenu(true);
        if (savedInstanceState != null && loaded && savedInstanceState.containsKey("folder")) {
            parentPath = FileUtils.getParentPath(folder.getPath());
            previousFolderTitle = FileUtils.getFileName(parentPath);
            initViews(view);
            displayFolder(folder, true);
            callbacks.setHomeUpEnabled(!folder.isRoot());
            notifyPathChanged(previousFolderTitle, folder.getName());
        } else {
            updateListMode();
            initViews(view);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (watcherPaused && loaded && folder != null) {
            folderWatcher.setNode(folder);
            folderWatcher.start();
        }
        watcherPaused = false;
        startPinAnimation();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The watcher stops while paused and is started again in onResume.
        folderWatcher.stop();
        watcherPaused = true;
        stopPinAnimation();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Finishing the mode runs onDestroyActionMode, which clears the selection before the
        // fragment stops.
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    @Override
    public void onDestroy() {
        // Cancels an in-flight load so it does not deliver to a destroyed fragment.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public boolean isVisibleToUser() {
        return !(getActivity() instanceof TabMediaActivity) || ((TabMediaActivity) getActivity()).getCurrentPageIndex() == 0;
    }

    @Override
    public void startPinAnimation() {
        Logger.log(Log.INFO, "ListFileFragment", "initPinService");
        if (nodes == null || (!isVisibleToUser()) || getActivity() == null) {
            return;
        }
        stopPinAnimation();
        if (!isReceiverRegistered()) {
            registerProgressReceiver();
        }
        int position = 0;
        ArrayList<LINode> pinnedNodes = new ArrayList<>();
        ArrayList<Integer> pinnedPositions = new ArrayList<>();
        for (LINode node : nodes) {
            // A node qualifies when it is partly downloaded or is a file still downloading. Files
            // for which isForeignFork() is true are left out, while folders are always sent.
            if (node.isPartiallyDownloaded() || (node.isFile() && node.isDownloading())) {
                if (node instanceof LIFile) {
                    if (!((LIFile) node).isForeignFork()) {
                        pinnedNodes.add(node);
                        pinnedPositions.add(position);
                    }
                } else {
                    pinnedNodes.add(node);
                    pinnedPositions.add(position);
                }
            }
            position++;
            if (position > 100) {
                break;
            }
        }
        if (pinnedNodes.size() > 0) {
            serviceIntent = new Intent(getActivity(), PinAnimationService.class);
            Logger.log(Log.DEBUG, "ListFileFragment", "pinnedNodes.size() > 0");
            serviceIntent.putExtra("context_id", hashCode());
            serviceIntent.putParcelableArrayListExtra("nodes", pinnedNodes);
            serviceIntent.putIntegerArrayListExtra("positions", pinnedPositions);
            getActivity().startService(serviceIntent);
        }
    }

    @Override
    public boolean isBusy() {
        return actionModeActive;
    }

    @Override
    public void setLoading(boolean isLoading) {
        actionModeActive = isLoading;
        if (!isLoading) {
            onPinFinished();
        }
    }

    @SuppressWarnings("RedundantIfStatement")
    @Override
    public boolean isUnavailable() {
        if (!NetworkUtils.isNetworkUsable(getActivity())) {
            return true;
        }
        return false;
    }

    @Override
    public boolean canRefresh() {
        return isVisibleToUser();
    }

    @Override
    public void toggleAnimation() {
        adapter.notifyDataSetChanged();
        startPinAnimation();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.switch_list_grid:
                toggleListMode();
                getActivity().invalidateOptionsMenu();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (isAdded()) {
            MenuItem menuItem = menu.findItem(R.id.switch_list_grid);
            if (menuItem != null) {
                if (isVisibleToUser() && folder != null && (
                        getFolder().startsWithDirectoryPath(getString(R.string.pictures_folder_path_default))
                                || getFolder().startsWithRootPath(getString(R.string.movies_folder_path_default)))) {
                    menuItem.setVisible(true);
                    if (isListMode()) {
                        menuItem.setIcon(R.drawable.ic_view_list);
                    } else {
                        menuItem.setIcon(R.drawable.ic_view_module);
                    }
                } else {
                    menuItem.setVisible(false);
                }
            }
        }
    }

    @Override
    public void onResult(final int pos, final int size) {
        int adapterPos = toAdapterPosition(pos);
        int first = layoutManager.findFirstVisibleItemPosition();
        int last = layoutManager.findLastVisibleItemPosition();

        // Guards against progress for an index beyond the current list, for example after the
        // folder changed.
        if (nodes.size() > pos) {
            LINode node = nodes.get(pos);
            if (node.isFile() && node.isDownloading()) {
                ((LIFile) node).setDownloadProgress(size / 100.0f);
                if (adapterPos >= first && adapterPos <= last) {
                    adapter.notifyItemChanged(adapterPos);
                }
            } else if (node.getSize() < size) {
                node.setLocalSize(size);
                if (adapterPos >= first && adapterPos <= last) {
                    adapter.notifyItemChanged(adapterPos);
                }
            }
        }
    }

    @Override
    public void onPinProgressUpdate(int pos, int size, String path) {
        if (nodes != null && nodes.size() > pos && nodes.get(pos) != null && nodes.get(pos).getPath().equals(path)) {
            int adapterPos = toAdapterPosition(pos);
            int first = layoutManager.findFirstVisibleItemPosition();
            int last = layoutManager.findLastVisibleItemPosition();
            Logger.log(Log.DEBUG, "ListFileFragment", "onProgressUpdate position = " + pos + " first=" + first + " last=" + last + " progress=" + size + " path=" + path);
            if (nodes.size() > pos) {
                LINode node = nodes.get(pos);
                if (node.isFile() && node.isDownloading()) {
                    ((LIFile) node).setDownloadProgress(size / 100.0f);
                    if (adapterPos >= first && adapterPos <= last) {
                        adapter.notifyItemChanged(adapterPos);
                    }
                } else if (node.getSize() < size) {
                    node.setLocalSize(size);
                    if (adapterPos >= first && adapterPos <= last) {
                        adapter.notifyItemChanged(adapterPos);
                    }
                }
            }
        }
    }

    @Override
    public void onFolderSelected(LIFolder folder) {
        displayFolder(folder, false);
    }

    @Override
    public void onModified(String path, Long modificationTime) {
        folder.setModificationTime(modificationTime);
        reloadData();
    }

    @Override
    public void onAlbumChanged(LIMediaAlbum album, Long modificationTime, Long recursiveModificationTime) {
        folder.setModificationTime(modificationTime);
        folder.setModificationRecursiveTime(recursiveModificationTime);
        reloadData();
    }

    @Override
    public void onPinFinished() {
        super.onPinFinished();
        if (adapter != null) {
            if (isVisible()) {
                prefetchVisibleStats(recyclerView);
            }
        }
    }

    public void notifyPathChanged(String parentFolder, String currentFolder) {
        callbacks.setToolbarTitle(parentFolder, currentFolder);
    }

    @Override
    public void onAlbumFailed() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPathSelected(String path) {
        if (CoreService.getCoreState() == CoreService.CoreState.ECORE_STATE_RUNNING) {
            setProgressLayoutVisible(true);
            showEmptyState(false, path);
            finishActionMode();
        }
        if (getActivity() != null) {
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    @Override
    public void onAlbumLoaded(LIFolder folder) {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void onAlbumsLoaded(ArrayList<LIMusicAlbum> albums) {

    }

    @Override
    public void onStatsLoaded(String path, Map<String, Value> data) {
        boolean hasChanged = false;

        if (!actionModeActive) {
            int index = nodes.lastIndexOf(NodeParser.parseNode(data, path));
            if (index >= 0) {
                LINode node2 = NodeParser.parseNode(data, path);
                LINode node = nodes.get(index);
                if (node.isAvailableSource() != node2.isAvailableSource() ||
                        node.isPinned() != node2.isPinned() ||
                        node.getBytes() != node2.getBytes()) {
                    hasChanged = true;
                }
                nodes.get(index).applyMetadata(data);
            } else {
                Logger.log(Log.DEBUG, "ListFileFragment", "Index is negative");
            }

            int first = layoutManager.findFirstVisibleItemPosition();
            int last = layoutManager.findLastVisibleItemPosition();

            if (first <= index && last >= index) {
                if (hasChanged) {
                    Logger.log(Log.DEBUG, "ListFileFragment", "updateView");
                    adapter.notifyItemChanged(adapter.toAdapterIndex(index));
                }
            }
        }
    }

    /**
     * The node goes into both folder and nodes. The list is then re-sorted (descending by name
     * inside the upload folder) and copied back into folder, so both keep the same order. Only
     * LIMedia nodes are inserted into the adapter and mark the list as modified.
     */
    public void addNode(LINode node) {
        folder.addNode(node);
        nodes.add(node);
        if (!(PhotoUploadService.isInUploadFolder(getActivity(), folder.getPath()))) {
            nodes = LINode.sortByName(nodes);
        } else {
            nodes = LINode.sortByNameDescending(nodes);
        }
        folder.setNodes(new ArrayList<>(nodes));
        int index = nodes.lastIndexOf(node);
        if (index >= 0 && node instanceof LIMedia) {
            nodesModified = true;
            adapter.insertNode(adapter.toAdapterIndex(index), node);
        }
    }

    public LIFolder getFolder() {
        return folder;
    }

    /**
     * Linear scan comparing full paths, so it costs one comparison per node.
     */
    public boolean containsNode(String path) {
        for (LINode node : nodes) {
            if (node.getPath().equals(path)) {
                return true;
            }
        }
        return false;
    }

    public boolean isChooseFolderMode() {
        return chooseFolderMode;
    }

    public boolean isListMode() {
        return listMode;
    }

    /**
     * Choose-folder mode overrides the request to false. The recycler is always rebuilt with a new
     * adapter.
     */
    public void setListMode(boolean listMode) {
        this.listMode = listMode;
        if (chooseFolderMode) {
            this.listMode = false;
        }
        setupRecycler();
    }

    /**
     * Nothing happens unless views exist and the list is non-empty. Nodes under the folder's path
     * that appear in pinnedNodes (matched by equals) take the reported pin state. The folder's own
     * pin state ends as the AND over all nodes, which overrides the earlier flip. With nodes
     * pinned, pinned, unpinned, the folder becomes unpinned; with no nodes it becomes pinned.
     */
    public void onPinsUpdated(ArrayList<LINode> pinnedNodes) {
        Logger.log(Log.DEBUG, "ListFileFragment", "pin");
        if (recyclerView != null) {
            if (pinnedNodes != null && !pinnedNodes.isEmpty()) {
                if (pinnedNodes.contains(folder)) {
                    folder.setPinned(!folder.isPinned());
                }
                boolean allPinned = true;
                for (int i = 0; i < nodes.size(); i++) {
                    if (nodes.get(i).getPath().startsWith(folder.getPath())) {
                        if (pinnedNodes.contains(nodes.get(i))) {
                            boolean isPinned = pinnedNodes.get(pinnedNodes.indexOf(nodes.get(i))).isPinned();
                            nodes.get(i).setPinned(isPinned);
                        }
                    }
                    if (!nodes.get(i).isPinned()) {
                        allPinned = false;
                    }
                }
                if (folder != null) {
                    folder.setPinned(allPinned);
                }
                startPinAnimation();
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Every node receives the inverse of the folder's current state before the folder itself
     * flips. A pinned folder with three nodes leaves all four unpinned.
     */
    public void toggleAllPinned(ArrayList<LINode> selectedNodes) {
        for (int i = 0; i < nodes.size(); i++) {
            nodes.get(i).setPinned(!folder.isPinned());
        }
        folder.setPinned(!folder.isPinned());
        adapter.notifyDataSetChanged();
        startPinAnimation();
    }

    /**
     * Loads the parent in place, without starting an activity; at root or with no folder it does
     * nothing.
     */
    public void navigateUp() {
        if (folder != null && !folder.isRoot()) {
            String parentPath = FileUtils.getParentPath(folder.getPath());
            loadFolder(new LIFolder(parentPath));
        }
    }

    /**
     * Lists the current path again without clearing the displayed nodes first.
     */
    public void reloadData() {
        Logger.log(Log.DEBUG, "ListFileFragment", "reloadData");
        startFolderLoad();
    }

    /**
     * Removes the same index from folder.getNodes() and nodes. This relies on both lists sharing
     * one order, which displayFolder and addNode maintain by copying the sorted list into folder.
     * An emptied list shows the empty state.
     */
    public void removeNode(LINode node) {
        if (nodes != null) {
            int index = nodes.lastIndexOf(node);
            if (index >= 0) {
                nodesModified = true;
                folder.getNodes().remove(index);
                nodes.remove(index);
                int pos = adapter.toAdapterIndex(index);
                adapter.removeAt(pos);
                toggleEmptyView(nodes.size() == 0);
            }
        }
    }

    /**
     * newName is compared with, and stored as, a full path. If any node already has that path, the
     * row is redrawn and false is returned without renaming. A null node or list returns true with
     * no change.
     */
    public boolean renameNode(LINode node, String newName) {
        if (node == null || nodes == null) {
            return true;
        }
        int index = nodes.lastIndexOf(node);
        for (LINode node2 : nodes) {
            if (node2.getPath().equals(newName)) {
                adapter.notifyItemChanged(adapter.toAdapterIndex(index));
                return false;
            }
        }
        if (index >= 0) {
            nodesModified = true;
            nodes.get(index).setPath(newName);
            adapter.notifyItemChanged(adapter.toAdapterIndex(index));
        }
        return true;
    }

    public void setSkipReload(boolean skipReload) {
        // Skipping a reload means nodesModified is true.
        this.nodesModified = skipReload;
    }

    /**
     * Redraws only when an adapter exists and the value actually changes.
     */
    public void setSelectionEnabled(boolean enabled) {
        if (adapter != null && selectionEnabled != enabled) {
            selectionEnabled = enabled;
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Every row is redrawn after finishing, on top of the redraw done by onDestroyActionMode.
     */
    public void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The mode is stored under "default_list_mode", which updateListMode reads back for later
     * folders. The recycler is rebuilt only while attached.
     */
    public void toggleListMode() {
        listMode = !listMode;
        if (getActivity() != null) {
            SharedPrefs.setBoolean(getActivity(), "default_list_mode", listMode);
            setupRecycler();
        }
    }

    /**
     * selection holds adapter positions, and toNodeIndex converts each one; positions past the end
     * of nodes are skipped. "unlink" and "rename" are passed to the host only when it is a
     * MusicActivity. "stat" shows the first selected node's metadata. Any other command, "pin"
     * here, goes to CoreActionService with pin_state set to !allPinned. Selecting one pinned and
     * one unpinned node sends pin_state true.
     */
    private void performAction(List<Integer> selection, final String actionType) {
        ((AppCompatActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(true);
        ArrayList<LINode> selectedNodes = new ArrayList<>();
        ArrayList<Integer> selectedPositions = new ArrayList<>();
        boolean allPinned = true;
        for (int i = 0; i < selection.size(); i++) {
            selectedPositions.add(selection.get(i));
            int position = adapter.toNodeIndex(selection.get(i));
            if (nodes.size() > position) {
                selectedNodes.add(nodes.get(position));
                if (!nodes.get(position).isPinned()) {
                    allPinned = false;
                }
                // For "pin", each selected file is also sent on its own to PinAnimationService, in
                // addition to the batch command sent after the loop.
                if (actionType.equals("pin")) {
                    if (nodes.get(position) instanceof LIFile) {
                        Intent serviceIntent = new Intent(getActivity(), PinAnimationService.class);
                        serviceIntent.putExtra("node", (LIFile) nodes.get(position));
                        getActivity().startService(serviceIntent);
                    }
                }
            }
        }
        switch (actionType) {
            case "unlink":
                if (getActivity() instanceof MusicActivity) {
                    callbacks.onUnlinkNodes(selectedNodes);
                }
                break;
            case "stat":
                Map<String, Value> data = null;
                try {
                    // Only the first selected node is stat'ed. A failure leaves data null, and
                    // then no dialog appears.
                    data = DataManager.requireInstance().statPath(selectedNodes.get(0).getPath());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (data != null) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(selectedNodes.get(0).getName())
                            .setMessage(data.toString())
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // do nothing
                                }
                            })
                            .setIcon(R.drawable.ic_stat_action_democast)
                            .show();
                }
                break;
            case "rename":
                if (getActivity() instanceof MusicActivity) {
                    callbacks.onRenameNodes(selectedNodes);
                }
                break;
            default:
                // positions carries the adapter positions unchanged, while nodes carries the
                // resolved nodes.
                Intent intent = new Intent(getActivity(), CoreActionService.class);
                intent.putExtra("cmd", actionType);
                intent.putExtra("nodes", selectedNodes);
                intent.putExtra("positions", selectedPositions);
                intent.putExtra("pin_state", !allPinned);
                getActivity().startService(intent);
                break;
        }
    }

    /**
     * Opens a folder in place and derives the back title from its parent path.
     */
    private void loadFolder(LIFolder folder) {
        setFolder(folder, false);
    }

    /**
     * A pinned selection shows the keep-online icon and any other selection shows the keep-local
     * icon; nothing changes without an action mode.
     */
    private void updatePinIcon(boolean isPinned) {
        if (actionMode != null) {
            MenuItem item = actionMode.getMenu().findItem(R.id.menu_pin);
            if (item != null) {
                if (isPinned) {
                    item.setIcon(R.drawable.icon_keep_online_white);
                } else {
                    item.setIcon(R.drawable.icon_keep_local_white);
                }
            }
        }
    }

    private void toggleEmptyView(boolean show) {
        showEmptyState(show, "");
    }

    /**
     * Hiding needs only emptyView. Showing also needs an attached activity. A ViewStub is inflated
     * on first show and the field is replaced by the inflated view, so later calls reuse it. The
     * specific icon and texts apply only when the folder path equals one of the four media roots
     * exactly. Subfolders inside a media path keep the generic "no data" resources.
     */
    private void showEmptyState(boolean show, String path) {
        if (getActivity() == null || emptyView == null || (!show)) {
            if (emptyView != null) {
                emptyView.setVisibility(View.GONE);
            }
            return;
        }
        if (emptyView instanceof ViewStub) {
            emptyView = ((ViewStub) emptyView).inflate();
        }

        Resources res = getResources();
        ImageView iconEmpty = ((ImageView) emptyView.findViewById(R.id.icon_empty));
        TextView title = (TextView) emptyView.findViewById(R.id.alert_title);
        TextView description = (TextView) emptyView.findViewById(R.id.alert_description);

        int emptyDrawableResource = R.drawable.icon_folder_empty;
        int titleStringResource = R.string.no_data;
        int descriptionStringResource = R.string.no_data_description;
        if (folder != null && folder.isInMediaPaths(
                res.getString(R.string.music_folder_path_default),
                res.getString(R.string.pictures_folder_path_default),
                res.getString(R.string.movies_folder_path_default),
                res.getString(R.string.documents_folder_path_default))) {
            if (folder.getPath().equals(res.getString(R.string.music_folder_path_default))) {
                emptyDrawableResource = R.drawable.music_notracks;
                titleStringResource = R.string.music_directory_empty_title;
                descriptionStringResource = R.string.music_directory_empty_description;
            } else if (folder.getPath().equals(res.getString(R.string.movies_folder_path_default))) {
                emptyDrawableResource = R.drawable.movies_empty;
                titleStringResource = R.string.video_directory_empty_title;
                descriptionStringResource = R.string.video_directory_empty_description;
            } else if (folder.getPath().equals(res.getString(R.string.pictures_folder_path_default))) {
                emptyDrawableResource = R.drawable.pictures_empty;
                titleStringResource = R.string.pictures_directory_empty_title;
                descriptionStringResource = R.string.pictures_directory_empty_description;
            } else if (folder.getPath().equals(res.getString(R.string.documents_folder_path_default))) {
                emptyDrawableResource = R.drawable.icon_no_documents;
                titleStringResource = R.string.documents_directory_empty_title;
                descriptionStringResource = R.string.documents_directory_empty_description;
            }
        }

        if (iconEmpty != null) {
            iconEmpty.setImageDrawable(res.getDrawable(emptyDrawableResource));
        }
        if (title != null) {
            title.setText(res.getString(titleStringResource));
        }
        if (description != null) {
            description.setText(res.getString(descriptionStringResource));
        }

        if(getActivity() instanceof TabMediaActivity){
            ((TabMediaActivity) getActivity()).initCastConsumer();
        }

        emptyView.setVisibility(View.VISIBLE);
    }

    /**
     * Node indexes and adapter positions are treated as identical here.
     */
    private int toAdapterPosition(int listPos) {
        return listPos;
    }

    /**
     * Adapter positions are converted to node indexes only while the adapter shows headers;
     * otherwise they are returned unchanged.
     */
    private int toListPosition(int adapterPos) {
        if (adapter.isHeaderShown()) {
            return adapter.toNodeIndex(adapterPos);
        } else {
            return adapterPos;
        }
    }

    /**
     * Builds a new adapter on every call, and the layout must already hold a GridLayoutManager
     * because it is cast, not created. In grid mode, with 3 spans, headers and folders take all 3
     * and other items take 2; in list mode every item takes the full width. The spacing decoration
     * is replaced rather than stacked, so repeated calls keep one.
     */
    private void setupRecycler() {
        Logger.log(Log.DEBUG, "ListFileFragment", listMode ? "in grid mode" : "not in grid mode");
        if (listMode) {
            // True when there is no folder or the folder lies under the pictures directory path.
            boolean isDirectory = !(folder != null && !folder.startsWithDirectoryPath(getString(R.string.pictures_folder_path_default)));
            adapter = new MixedNodeAdapter(getActivity(), LayoutUtils.getGridColumnCount(getActivity()), nodeClickListener, selection, isDirectory, this);
            adapter.setHasStableIds(true);
            adapter.setNodes(nodes, true);
        } else {
            // The flag passed is true only when the path equals the default root path.
            adapter = new ListNodeAdapter(getActivity(), nodes, nodeClickListener, selection, this.path.equals(getString(R.string.default_root_path)), this);
        }

        fastScroller.attachRecyclerView(recyclerView);
        if (path != null && PhotoUploadService.isInUploadFolder(getActivity(), path)) {
        }
        recyclerView.setHasFixedSize(true);
        layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
        layoutManager.setSpanCount(3);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (listMode) {
                    if (adapter.getItems().size() > position) {
                        BaseNodeAdapter.Item nodeAtPosition = adapter.getItem(position);
                        if (nodeAtPosition.isHeader()) {
                            return layoutManager.getSpanCount();
                        }
                        Object item = nodeAtPosition.getValue();
                        if (item instanceof LIFolder) {
                            return 3;
                        }
                    }
                    return 2;
                } else {
                    return layoutManager.getSpanCount();
                }
            }
        });
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        recyclerView.invalidateItemDecorations();

        if (listMode) {
            recyclerView.removeItemDecoration(itemDecoration);
            itemDecoration = new GridSpacingDecoration(adapter, getResources().getDimensionPixelSize(R.dimen.picture_grid_space), LayoutUtils.getGridColumnCount(getActivity()));
            recyclerView.addItemDecoration(itemDecoration);
        }

        layoutManager.requestLayout();

        if (listMode) {
            // isPicture is true for a known folder outside the pictures directory. Pictures are
            // therefore shown when the folder is null or lies under the pictures path.
            boolean isPicture = !(folder == null || folder.startsWithDirectoryPath(getString(R.string.pictures_folder_path_default)));
            ((MixedNodeAdapter) adapter).setShowPictures(!isPicture);
        }
    }

    /**
     * Runs only while attached. It sets a 48 dp touch target and hides the handle after 1000 ms
     * idle.
     */
    private void setupFastScroll() {
        if (!isAdded()) return;
        fastScroller.attachRecyclerView(recyclerView);
        fastScroller.setTouchTargetWidth(com.pluscubed.recyclerfastscroll.RecyclerFastScrollerUtils.convertDpToPx(getActivity(), 48.0F));
        fastScroller.setHideDelay(1000);
        fastScroller.setHidingEnabled(true);
        // Returning false leaves the event to the scroller; the listener only tracks whether the
        // handle is held.
        fastScroller.setOnHandleTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    touchingHandle = true;
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    touchingHandle = false;
                }
                return false;
            }
        });

    }

    private boolean isLoaded() {
        return loaded;
    }

    /**
     * Opens a folder in place and uses the current folder's name as the back title.
     */
    private void openFolderKeepState(LIFolder folder) {
        setFolder(folder, true);
    }

    /**
     * With keepState, this.folder must already be set, because its path and name become the back
     * navigation. At root both are empty. The old load is cancelled and nodes cleared before the
     * new folder is set and the recycler rebuilt empty. After 250 ms a still-unfinished load
     * rebuilds the recycler and shows the spinner. Without keepState the title update is also
     * deferred to that moment. The method ends by clearing loaded and starting the listing.
     */
    private void setFolder(LIFolder folder, boolean keepState) {
        if (getActivity() != null && getActivity() instanceof TabMediaActivity) {
            ((TabMediaActivity) getActivity()).initMiniPlayer();
        }
        unregisterProgressReceiver();
        if (!folder.isRoot()) {
            if (keepState) {
                parentPath = this.folder.getPath();
                previousFolderTitle = this.folder.getName();
            } else {
                parentPath = FileUtils.getParentPath(folder.getPath());
                previousFolderTitle = FileUtils.getFileName(parentPath);
            }
        } else {
            parentPath = "";
            previousFolderTitle = "";
        }
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        nodes.clear();
        this.folder = folder;
        updateListMode();
        callbacks.onFolderPathChanged(this.folder.getPath());
        setupRecycler();
        if (keepState) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!loaded) {
                        setupRecycler();
                        setProgressLayoutVisible(true);
                    }
                }
            }, 250);
            if (this.folder != null && this.folder.getName() != null) {
                callbacks.setHomeUpEnabled(!this.folder.isRoot());
                notifyPathChanged(previousFolderTitle, this.folder.getName());
            }
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!loaded) {
                        setupRecycler();
                        setProgressLayoutVisible(true);
                    }
                    if (ListFileFragment.this.folder != null && ListFileFragment.this.folder.getName() != null) {
                        callbacks.setHomeUpEnabled(!ListFileFragment.this.folder.isRoot());
                        notifyPathChanged(previousFolderTitle, ListFileFragment.this.folder.getName());
                    }
                }
            }, 250);
        }
        loaded = false;
        startFolderLoad();
    }

    /**
     * Only LIMediaAlbum folders get metadata; results come back through this fragment's album
     * callbacks. SDK 11 and above run on the thread pool executor.
     */
    private void loadAlbumInfo() {
        if (folder instanceof LIMediaAlbum) {
            VideoMetadataTask action = new VideoMetadataTask(this, (LIMediaAlbum) folder);
            if (Build.VERSION.SDK_INT >= 11) {
                action.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
            } else {
                action.execute(new String[0]);
            }
        }
    }

    /**
     * The watcher stops before every load, and displayFolder restarts it. The path comes from
     * folder when known; otherwise it comes from the activity intent's "path" and "node" extras,
     * not the fragment arguments. When the fragment is detached the task is created but never
     * executed.
     */
    private void startFolderLoad() {
        folderWatcher.stop();
        loadTask = new ListDirTask(this);
        if (getActivity() != null) {
            Bundle arg = getActivity().getIntent().getExtras();
            if (folder != null) {
                path = folder.getPath();
            } else if (arg != null) {
                path = arg.getString("path");
                folder = arg.getParcelable("node");
                folder = arg.getParcelable("node");
                updateListMode();
            }
            if (arg != null && arg.containsKey("choose_folder_mode")) {
                chooseFolderMode = arg.getBoolean("choose_folder_mode", false);
            }
            if (arg != null && arg.containsKey("extra_list_mode")) {
                // Choose-folder mode forces the plain list, whatever the extra says.
                listMode = !chooseFolderMode && arg.getBoolean("extra_list_mode");
            }
            if (Build.VERSION.SDK_INT >= 11) {
                loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path);
            } else {
                loadTask.execute(path);
            }
        }
    }

    private void onNodeSettings(LINode node) {
        callbacks.onNodeSelected(node);
    }

    /**
     * Folders open in place in choose-folder mode. Otherwise a new activity is picked by path
     * prefix: pictures, music, movies, or the generic list for everything else. Media folders are
     * started for result with request code 4. "extra_list_mode" is passed on only from a pictures
     * or movies folder, so the child keeps the current mode. Files are ignored when offline with
     * zero download progress and in choose-folder mode.
     */
    private void openNode(LINode node, int pos) {
        if (node.isFolder()) {
            Resources res = getResources();
            if (chooseFolderMode) {
                openFolderKeepState((LIFolder) node);
            } else {
                Intent intent;
                if (((LIFolder) node).startsWithDirectoryPath(res.getString(R.string.pictures_folder_path_default))) {
                    intent = new Intent(getActivity(), ListFileFragmentActivity.class);
                    AnalyticsTracker.trackScreen(getActivity(), getString(R.string.screen_activity_pictures), getString(R.string.screen_activity_pictures));
                } else if (((LIFolder) node).startsWithPath(res.getString(R.string.music_folder_path_default))) {
                    intent = new Intent(getActivity(), MusicTabMediaActivity.class);
                } else if (((LIFolder) node).startsWithRootPath(res.getString(R.string.movies_folder_path_default))) {
                    intent = new Intent(getActivity(), VideosActivity.class);
                } else {
                    intent = new Intent(getActivity(), ListFileFragmentActivity.class);
                }
                String newPath = node.getPath();
                intent.putExtra("path", newPath);
                intent.putExtra("previous_folder_title", folder.getName());
                intent.putExtra("title", node.getName());
                IntentExtras.putPathExtras(intent, newPath);
                if (folder.isPicturesFolder() || folder.isMoviesFolder()) {
                    intent.putExtra("extra_list_mode", listMode);
                }
                if (((LIFolder) node).startsWithDirectoryPath(res.getString(R.string.pictures_folder_path_default))
                        || ((LIFolder) node).startsWithRootPath(res.getString(R.string.movies_folder_path_default))
                        || ((LIFolder) node).startsWithPath(res.getString(R.string.music_folder_path_default))) {
                    getActivity().startActivityForResult(intent, 4);
                } else {
                    getActivity().startActivity(intent);
                }
                getActivity().overridePendingTransition(R.anim.transition_to_right, R.anim.transition_to_left);
            }
        } else  {
            if (!(isUnavailable() && node.getDownloadProgress(false, null) == 0)) {
                if (!chooseFolderMode) {
                    String path = node.getPath();
                    String mimeType = ((LIFile) node).getMimeType();

                    // While casting, a media file whose MIME type does not match its file type is
                    // refused with a snackbar instead of being opened.
                    if(VideoCastManager.getInstance().isConnected() && ((LIFile) node).isMedia() && !CastMediaHelper.isMimeTypeOfFileType(mimeType, ((LIFile) node).getType())) {
                        Snackbar.make(((BaseActivity) getActivity()).getCoordinatorLayout(),
                                getString(R.string.format_not_supported_by_cast, node.getExtension()), Snackbar.LENGTH_SHORT).show();
                    } else{
                        if (((LIFile) node).getType().equals(LIFile.FileType.FileTypeMusic)) {
                            ArrayList<LITrack> trackNodes = new ArrayList<>();
                            // offset stays 0, so pos is compared directly with each node index.
                            // For nodes [folder, trackA, trackB] and pos 2, trackNodes is [trackA,
                            // trackB] and trackPosition is 1. If pos is not a track, trackPosition
                            // stays -1.
                            int offset = 0;
                            int trackPosition = -1;
                            int index = 0;
                            for (LINode trackNode : nodes) {
                                if (trackNode instanceof LITrack) {
                                    trackNodes.add((LITrack) trackNode);
                                    if (index + offset == pos) {
                                        trackPosition = trackNodes.size() - 1;
                                    }
                                }
                                index++;
                            }
                            callbacks.onTrackSelected(trackNodes, trackPosition);
                        } else if (((LIFile) node).getType().equals(LIFile.FileType.FileTypePictures) && CastMediaHelper.isMimeTypeOfFileType(mimeType, ((LIFile) node).getType())) {
                            Intent intent = new Intent(getActivity(), ImageViewActivity.class);
                            // The viewer receives the whole folder's picture list through the
                            // PictureListHolder singleton and the tapped picture's index in it,
                            // not in nodes.
                            ArrayList<LIPicture> pictures = folder.getPictures();
                            PictureListHolder.getInstance().setPictures(pictures);
                            int index = pictures.lastIndexOf(node);
                            intent.putExtra("position", index);
                            AnalyticsTracker.trackWithProperties(getActivity(), getString(R.string.key_track_play_picture), new Properties()
                                    .putValue("from", "list")
                                    .putValue("mimetype", ((LIFile) node).getMimeType()));
                            startActivity(intent);
                        } else if (((LIFile) node).getType().equals(LIFile.FileType.FileTypeMovies)) {
                            try {
                                LIFile file = new LIFile(path);
                                // The stream URL is fetched through DataManager for a file at the
                                // node's path and stored on the node before the intent is built.
                                String url = metadataManager.getOpenUrl(file);
                                ((LIFile) node).setFileUrl(url);
                                Intent intent;
                                // The "improve_videoplayer" preference, default false, selects the
                                // VLC-based player.
                                if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("improve_videoplayer", false)) {
                                    intent = new Intent(getActivity(), VideoPlayerVLCActivity.class);
                                } else {
                                    intent = new Intent(getActivity(), VideoPlayerActivity.class);
                                }
                                intent.putExtra("video_file", node);
                                // Local subtitles are searched among the folder's sibling nodes by
                                // the video's name; the extra is added only when some are found.
                                ArrayList<?> subtitlesPaths = new ArrayList<>(SubtitleFinder.findLocalSubtitles(folder.getNodes(), node.getName()));
                                if (!subtitlesPaths.isEmpty()) {
                                    intent.putExtra("subtitles_paths", subtitlesPaths);
                                }
                                startActivity(intent);
                                AnalyticsTracker.trackWithProperties(getActivity(), getString(R.string.key_track_play_video), new Properties()
                                        .putValue("from", "list")
                                        .putValue("mimetype", ((LIFile) node).getMimeType()));
                                // Pauses playback in a MusicActivity host, so music does not keep
                                // running over the video.
                                if (getActivity() instanceof MusicActivity) {
                                    ((MusicActivity) getActivity()).sendPauseBroadcast();
                                }
                            } catch (LimaErrorException e) {
                                e.printStackTrace();
                                Snackbar.make(((BaseActivity) getActivity()).getCoordinatorLayout(), R.string.error_cant_open_file, Snackbar.LENGTH_SHORT).show();
                            } catch (NegativeArraySizeException e) {
                                Snackbar.make(((BaseActivity) getActivity()).getCoordinatorLayout(), R.string.error_cant_open_file, Snackbar.LENGTH_SHORT).show();
                            }
                        } else {
                            try {
                                callbacks.onOpenDocument(node);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Logger.log(Log.ERROR, "OpenNode", "Impossible to open a document, because openUrl return negative array size e = " + e.getMessage());
                                Snackbar.make(((BaseActivity) getActivity()).getCoordinatorLayout(), R.string.error_cant_open_file, Snackbar.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * When a folder is already loaded in a TabMediaActivity, the incoming folder does not replace
     * this.folder. If it is an LIMediaAlbum with an unchanged modification time, re-sorting is
     * skipped unless forceReload is set; otherwise its nodes are copied into the current folder.
     * In every case the recycler is rebuilt and the watcher restarted. The fast scroller appears
     * only above 40 nodes, so 41 shows it and 40 hides it.
     */
    private void displayFolder(LIFolder folder, boolean forceReload) {
        setProgressLayoutVisible(false);
        finishActionMode();
        boolean isReloadedNecessary = true;
        if (this.folder != null && loaded && getActivity() instanceof TabMediaActivity) {
            if (folder instanceof LIMediaAlbum &&
                    Long.valueOf(this.folder.getModificationTime()).equals(Long.valueOf(folder.getModificationTime()))) {
                isReloadedNecessary = false;
            }
        } else {
            this.folder = folder;
        }
        if (!listMode) {
            // In list mode emptiness is judged from the incoming folder's node count; in grid mode
            // it is judged further down from the adapter's item count.
            this.toggleEmptyView(folder.getNodes().size() == 0);
        }
        if (isReloadedNecessary || forceReload) {
            // Device sources are attached before sorting, so the sorted copies carry them.
            folder = refreshDevices(folder);
            ArrayList<LINode> nodes = new ArrayList<>(folder.getNodes());
            ArrayList<LINode> loadedNodes;

            boolean newFolder = !(PhotoUploadService.isInUploadFolder(getActivity(), this.folder.getPath()));
            if (newFolder) {
                loadedNodes = LINode.sortByName(nodes);
            } else {
                loadedNodes = LINode.sortByNameDescending(nodes);
            }
            this.nodes.clear();
            this.nodes.addAll(loadedNodes);
            this.folder.setNodes(loadedNodes);
            callbacks.onFolderOpened(this.folder);
            loadAlbumInfo();
        }
        setupRecycler();
        // Headers are requested in grid mode and at the root folder.
        adapter.setNodes(this.folder.getNodes(), listMode || this.folder.isRoot());
        if (listMode && adapter.getItems().size() == 0) {
            this.toggleEmptyView(true);
        }
        // Clears the shared busy flag so stats refreshes and prefetching resume.
        actionModeActive = false;
        loaded = true;
        callbacks.onDataChanged();
        if (this.folder.getNodes().size() > 40) {
            fastScroller.setVisibility(View.VISIBLE);
            setupFastScroll();
        } else {
            fastScroller.setVisibility(View.GONE);
        }
        if (getActivity() != null) {
            getActivity().supportInvalidateOptionsMenu();
        }
        startPinAnimation();
        folderWatcher.setNode(this.folder);
        folderWatcher.start();
    }

    /**
     * progressLayout is found in initViews, so this may only run after the views exist.
     */
    private void setProgressLayoutVisible(boolean visible) {
        if (!visible) {
            progressLayout.setVisibility(View.GONE);
        } else {
            progressLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Skipped during an action mode or while anything is selected. Otherwise one StatRefreshTask
     * per visible node row runs on the application's executor, and the results return through
     * onStatsLoaded. Header items are skipped because their value is not an LINode. A -1 first
     * position from an empty list is filtered by the i >= 0 check.
     */
    private void prefetchVisibleStats(RecyclerView recyclerView) {
        if (actionModeActive) {
            return;
        }

        if (selection.getSelectedPositions().size() != 0) {
            return;
        }
        if (getActivity() != null) {
            int start = layoutManager.findFirstVisibleItemPosition();
            int finish = layoutManager.findLastVisibleItemPosition();
            for (int i = start; i <= finish; i++) {
                if ((i >= 0) && adapter.getItemCount() > i) {
                    Object item = adapter.getItem(i).getValue();
                    if (item instanceof LINode) {
                        StatRefreshTask action = new StatRefreshTask(this, ((LINode) item).getPath());
                        action.executeOnExecutor(((LimaApplication) getActivity().getApplication()).getExecutor(), new String[0]);
                    }
                }
            }
        }
    }

    /**
     * Starts the action mode if none exists. If any selected position falls outside nodes, the
     * failure is logged and the method returns before touching the title. With 2 folders and 3
     * files selected, the folder count is the title and the file count the subtitle; files alone
     * become the title. With nothing selected the title reads "nothing selected", and below
     * Lollipop the mode is finished. An empty selection keeps allPinned true, so the keep-online
     * icon shows.
     */
    private void updateActionModeTitle() {
        if (actionMode == null) {
            actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback);
        }
        int selectedFolders = 0;
        int selectedFiles = 0;
        boolean isDefaultFolderSelected = false;
        int selectedCount = selection.getSelectedPositions().size();
        boolean allPinned = true;
        for (int i = 0; i < selection.getSelectedPositions().size(); i++) {
            LINode selectedNode;
            try {
                // Each entry of selection.getSelectedPositions() is treated as an adapter position. An entry outside
                // nodes is logged and leaves the title unchanged.
                int position = toListPosition(selection.getSelectedPositions().get(i));
                selectedNode = nodes.get(position);
            } catch (IndexOutOfBoundsException e) {
                Crashlytics.logException(e);
                return;
            }
            if (!selectedNode.isPinned()) {
                allPinned = false;
            }
            if (selectedNode.isFile()) {
                selectedFiles++;
            }
            if (selectedNode instanceof LIFolder) {
                selectedFolders++;

                // One default folder in the selection is enough to hide both remove and move.
                isDefaultFolderSelected |= ((LIFolder) selectedNode).isDefaultFolder(getActivity());
            }
        }
        if (selectedFolders > 0) {
            actionMode.setTitle(TypefaceUtils.createBoldText(getActivity().getApplicationContext(), getResources().getQuantityString(R.plurals.folder_selected, selectedFolders, String.valueOf(selectedFolders))));
        }
        if (selectedFiles > 0) {
            if (selectedFolders == 0) {
                actionMode.setTitle(TypefaceUtils.createBoldText(getActivity().getApplicationContext(), getResources().getQuantityString(R.plurals.file_selected, selectedFiles, String.valueOf(selectedFiles))));
                actionMode.setSubtitle("");
            } else {
                actionMode.setSubtitle(TypefaceUtils.createBoldText(getActivity().getApplicationContext(), getResources().getQuantityString(R.plurals.file_selected, selectedFiles, String.valueOf(selectedFiles))));
            }
        } else {
            actionMode.setSubtitle("");
        }
        if (selectedCount == 0) {
            actionMode.setSubtitle("");
            actionMode.setTitle(TypefaceUtils.createBoldText(getActivity().getApplicationContext(), getResources().getString(R.string.nothing_selected)));
            if (!VersionUtils.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
                actionMode.finish();
            }
        }
        MenuItem item = actionMode.getMenu().findItem(R.id.menu_pin);
        if (allPinned) {
            item.setIcon(R.drawable.icon_keep_online_white);
        } else {
            item.setIcon(R.drawable.icon_keep_local_white);
        }
        if (selectedCount != 0) {
            MenuItem removeMenu = actionMode.getMenu().findItem(R.id.menu_remove);
            MenuItem moveMenu = actionMode.getMenu().findItem(R.id.menu_move);
            if (isDefaultFolderSelected) {
                removeMenu.setVisible(false);
                moveMenu.setVisible(false);
            } else {
                removeMenu.setVisible(true);
                moveMenu.setVisible(true);
            }
        }
    }

    /**
     * Receives the activity intent extras from initViews, not a saved instance bundle. Without a
     * back title it shows the app name and no up button. Otherwise the up button is enabled for
     * any path other than "/".
     */
    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState == null || !savedInstanceState.containsKey("previous_folder_title")) {
            callbacks.setHomeUpEnabled(false);
            notifyPathChanged("", getString(R.string.lima));
        } else {
            if (savedInstanceState.containsKey("previous_folder_title") && savedInstanceState.containsKey("title")) {
                previousFolderTitle = savedInstanceState.getString("previous_folder_title");
                notifyPathChanged(previousFolderTitle, savedInstanceState.getString("title"));
            }
            if (!path.equals("/")) {
                callbacks.setHomeUpEnabled(true);
            }
        }
    }

    /**
     * Grid mode applies only to paths under the movies or pictures folders and only while the
     * stored "default_list_mode" preference, default true, allows it. A path under pictures with
     * no stored preference gives true. Choose-folder mode always gives false.
     */
    private void updateListMode() {
        boolean isPictureOrMovies = !(!FileUtils.startsWithPath(path, getString(R.string.movies_folder_path_default))
                && !FileUtils.startsWithPath(path, getString(R.string.pictures_folder_path_default)));
        if (chooseFolderMode) {
            isPictureOrMovies = false;
        }
        boolean defaultListMode = SharedPrefs.getBoolean(getActivity(), "default_list_mode", true);
        listMode = isPictureOrMovies && defaultListMode;
    }

    /**
     * Mutates the folder's nodes in place and returns the same object. Each node whose name does
     * not start with "." gets the device keyed by its zvpn source, or null when it has none or the
     * key is unknown. Hidden nodes keep their current source. Without a core service or device
     * map, nothing changes.
     */
    private LIFolder refreshDevices(LIFolder folder) {
        if (getActivity() == null || ((BaseActivity) getActivity()).getCoreService() == null) {
            return folder;
        }
        Map<String, LIDevice> devices = ((BaseActivity) getActivity()).getCoreService().getDevices();
        if (devices == null) {
            return folder;
        }
        LIDevice device = null;
        for (LINode node : folder.getNodes()) {
            if (node != null && !node.getNameWithExtension().startsWith(".")) {
                if (node.getZvpnSource() != null && !node.getZvpnSource().isEmpty() && devices.containsKey(node.getZvpnSource())) {
                    device = devices.get(node.getZvpnSource());
                    node.setSource(device);
                } else {
                    node.setSource((LIDevice) null);
                }
            }
        }
        return folder;
    }

    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void initScrollListener() {
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (getActivity() != null && isResumed()) {
                    if (newState == 0) {
                        prefetchVisibleStats(recyclerView);
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                scrollOffset += dy;
                if (dy < 0) {
                    callbacks.setNavVisible(true);
                } else if (dy > 1) {
                    callbacks.setNavVisible(false);
                }
            }
        });
    }

    /**
     * The order matters: setupRecycler needs the recycler view, fast scroller, selection and click
     * listener, so all four are created first. The activity intent extras play the role of
     * restored state for the toolbar titles. The spinner shows until a folder has loaded.
     */
    private void initViews(View view) {
        Bundle savedInstanceState = getActivity().getIntent().getExtras();
        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        } else {
            callbacks.setHomeUpEnabled(false);
            notifyPathChanged("", getString(R.string.lima));
        }
        recyclerView = (RecyclerView) view.findViewById(R.id.node_list);
        fastScroller = (RecyclerFastScroller) view.findViewById(R.id.fast_scroller);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        selection = new MultiSelector();
        nodeClickListener = new NodeActionListener() {
            @Override
            public void onNodeAction(View view, LINode node, int position, boolean pinned) {
                if (getActivity() instanceof MusicActivity) {
                    ((MusicActivity) getActivity()).setNodePinned(node, pinned);
                }
            }

            @Override
            public void onNodeClick(View view, LINode node, int position) {
                if (selection.isSelectable()) {
                    updateActionModeTitle();
                } else if (!node.isFolder() && isUnavailable() && ((node instanceof LIFolder && node.getDownloadProgress(false, getActivity()) == 0.0f) ||
                        (node instanceof LIFile && !node.isOfflineAvailable()))) {
                    Snackbar.make(((BaseActivity) getActivity()).getCoordinatorLayout(), R.string.no_connection, Snackbar.LENGTH_SHORT).show();
                } else if (!node.needsDownload(isUnavailable())) {
                    Resources res = getResources();
                    String message = res.getString(R.string.file_not_available);
                    String name = !(node.getSource() == null || node.getSource().getHumanName() == null || node.getSource().getHumanName().isEmpty()) ?
                            node.getSource().getHumanName() : res.getString(R.string.source_device);
                    if (node.getSource() != null) {
                        message = res.getString(R.string.x_is_not_connected, name);
                    }
                    Snackbar.make(((BaseActivity) getActivity()).getCoordinatorLayout(), message, Snackbar.LENGTH_SHORT).show();
                } else {
                    openNode(node, position);
                }
            }

            @Override
            public void onNodeLongClick(View view, LINode node, int position) {
                if (!chooseFolderMode) {
                    boolean selectionWasEnabled = selection.isSelectable();
                    selection.setSelected(position, 0L, true);
                    if (!selectionWasEnabled) {
                        startActionMode();
                    }
                }
            }

            @Override
            public void onNodeSelected(LINode node) {
                onNodeSettings(node);
            }

            @Override
            public void onNodeSelectionChanged(LINode node, boolean selected) {
                updateActionModeTitle();
            }
        };
        setupRecycler();

        emptyView = view.findViewById(R.id.stub_empty);
        if (emptyView == null) {
            emptyView = view.findViewById(R.id.empty);
        }
        if (folder != null && folder.getName() != null) {
            notifyPathChanged(previousFolderTitle, folder.getName());
        }
        progressLayout = (LinearLayout) view.findViewById(R.id.linlaHeaderProgress);
        setProgressLayoutVisible(!loaded);

        initScrollListener();
    }

    /**
     * Makes the selector selectable and sets a provisional title that updateActionModeTitle
     * replaces at the end. The pin icon is computed from folder.getNodes() at the converted
     * positions; positions beyond that list are skipped rather than counted.
     */
    private void startActionMode() {
        boolean allPinned = true;
        actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback);
        actionMode.setTitle(String.valueOf(selection.getSelectedPositions().size() + " selected "));
        selection.setSelectable(true);
        for (Integer integer : selection.getSelectedPositions()) {
            int position = toListPosition(integer);
            if (folder.getNodes().size() > position) {
                if (!folder.getNodes().get(position).isPinned()) {
                    allPinned = false;
                }
            }
        }
        updatePinIcon(allPinned);
        updateActionModeTitle();
    }

    /**
     * Contract the host activity must implement; onAttach fails with ClassCastException when it
     * does not.
     */
    public interface Callbacks {
        void setToolbarTitle(String previousPath, String currentPath);

        void onOpenDocument(LINode node);

        void onFolderPathChanged(String path);

        void onFolderOpened(LIFolder folder);

        void setHomeUpEnabled(boolean enabled);

        void onSelectionModeChanged(boolean on);

        void onTrackSelected(ArrayList<LITrack> trackNodes, int trackPosition);

        void onNodeSelected(LINode node);

        void onUnlinkNodes(ArrayList<LINode> selectedNodes2);

        void onDataChanged();

        void setNavVisible(boolean visible);

        void onRenameNodes(ArrayList<LINode> selectedNodes2);
    }

}
