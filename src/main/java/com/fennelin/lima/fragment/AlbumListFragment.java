/*
 * Shows the albums found under a folder path in a recycler list. onCreate either restores a saved
 * list or starts a background load, and onAlbumsLoaded sorts the result and puts it in the list.
 * The shared loaded flag decides whether the progress header and the fast scroller are shown.
 * Pinning works as a loop: startPinAnimation hands the checked, unfinished albums and their list
 * positions to a service, and onResult takes the progress for each position and refreshes the
 * matching visible row. Taps open the album screen, and pin toggles are passed to the host when it
 * is a MusicActivity.
 */
package com.fennelin.lima.fragment;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennelin.lima.activity.AlbumActivity;
import com.fennelin.lima.activity.MusicActivity;
import com.fennelin.lima.activity.MusicTabMediaActivity;
import com.fennelin.lima.activity.TabMediaActivity;
import com.fennelin.lima.adapter.viewholder.MusicItemListener;
import com.fennelin.lima.adapters.music.AlbumAdapter;
import com.fennelin.lima.models.LIFolder;
import com.fennelin.lima.models.LIMusicAlbum;
import com.fennelin.lima.models.LIMusicContainer;
import com.fennelin.lima.service.PinAnimationService;
import com.fennelin.lima.task2.LoadAlbumsTask;
import com.fennelin.lima.util.LayoutUtils;
import com.fennelin.lima.util.VersionUtils;
import com.limatechnology.lima.android.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class AlbumListFragment extends BaseListFragment implements LoadAlbumsTask.AlbumsLoadedListener {
    /**
     * Created in onCreate, either restored from state or empty, and afterwards cleared and
     * refilled in place rather than reassigned; positions in this list are the node indices used
     * by the pin service and by onResult.
     */
    private ArrayList<LIMusicAlbum> albums;
    /**
     * Source folder for LoadAlbumsTask, taken from the host intent's "path" extra.
     */
    private String path;
    private AlbumAdapter adapter;
    private View emptyView;
    private boolean selectionMode = false;

    @Override
    public void onAlbumsLoaded(ArrayList<LIMusicAlbum> loadedAlbums) {
        // Results can arrive after the fragment has been detached; without a host activity,
        // getResources and the views cannot be used, so the result is dropped.
        if (getActivity() == null) return;
        loaded = true;
        updateEmptyView(loadedAlbums.size() == 0);
        // Sorts on lower-cased titles, so "abbey" and "Abbey" compare as equal and "beta" comes
        // before "Gamma".
        Collections.sort(loadedAlbums, new Comparator<LIMusicAlbum>() {
            @Override
            public int compare(LIMusicAlbum album1, LIMusicAlbum album2) {
                return album1.getTitle().toLowerCase().compareTo(album2.getTitle().toLowerCase());
            }
        });
        albums.clear();
        albums.addAll(loadedAlbums);
        adapter.notifyDataSetChanged();
        setViewVisible(false);
        updateFastScroller();
    }

    private void updateFastScroller() {
        // The fast scroller only appears for lists longer than 40: 41 albums show it, 40 hide it.
        if (albums.size() > 40) {
            fastScroller.setVisibility(View.VISIBLE);
            attachFastScroller();
        } else {
            fastScroller.setVisibility(View.GONE);
        }
    }

    private void updateEmptyView(boolean visible) {
        if (getActivity() == null || emptyView == null) return;
        // The empty view starts as a ViewStub and is inflated the first time it has to be shown;
        // inflating replaces the field with the inflated view, so later calls skip this block and
        // only toggle visibility.
        if (emptyView instanceof ViewStub && visible) {
            emptyView = ((ViewStub) emptyView).inflate();
            // This padding is three tab heights at the top; for tabbed hosts, applyEmptyPadding
            // then replaces the top value with tabs plus action bar height and keeps the zero
            // sides.
            emptyView.setPadding(0, getResources().getDimensionPixelSize(R.dimen.tabsHeight) * 3, 0, 0);
            if (getActivity() instanceof TabMediaActivity)
                applyEmptyPadding();
            Resources resources = getResources();
            ImageView icon = (ImageView) emptyView.findViewById(R.id.icon_empty);
            if (icon != null) {
                icon.setImageDrawable(resources.getDrawable(R.drawable.musicalbum_empty));
            }
            TextView title = (TextView) emptyView.findViewById(R.id.alert_title);
            if (title != null) {
                title.setText(resources.getString(R.string.music_album_list_empty_title));
            }
            TextView description = (TextView) emptyView.findViewById(R.id.alert_description);
            if (description != null) {
                description.setText(resources.getString(R.string.music_album_list_empty_description));
            }

        }
        if (visible) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restored list skips loading. Both keys must be present and the saved flag must be set.
        if (savedInstanceState != null && savedInstanceState.getBoolean("album_loaded", false) && savedInstanceState.containsKey("album_list")) {
            albums = savedInstanceState.getParcelableArrayList("album_list");
            loaded = true;
        } else {
            initAlbums();
        }
    }

    private void initAlbums() {
        if (albums == null) {
            albums = new ArrayList<>();
        }
        // With no activity, path and loaded keep their earlier values, but the load below still
        // runs.
        if (getActivity() != null && getActivity().getIntent() != null) {
            Bundle bundle = getActivity().getIntent().getExtras();
            if (bundle != null) {
                // getString yields null when the extras exist but have no "path" key; the "/Music"
                // default is only used when there are no extras at all.
                path = bundle.getString("path");
            } else {
                path = "/Music";
            }
            loaded = false;
        }
        loadAlbums();
    }

    private void loadAlbums() {
        LoadAlbumsTask task = new LoadAlbumsTask(getActivity(), this, path);
        // From API 11, a plain execute() runs tasks one after another on a single background
        // thread; the thread pool lets this load run alongside other tasks.
        if (Build.VERSION.SDK_INT >= 11) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (albums != null) {
            outState.putParcelableArrayList("album_list", albums);
        }
        outState.putBoolean("album_loaded", loaded);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_list_file, container, false);
        setupViews(view);
        // A restored list never goes through onAlbumsLoaded, so the fast scroller decision is made
        // here instead.
        if (loaded) {
            updateFastScroller();
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void toggleAnimation() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResult(int node, int percent) {
        if (!isUnavailable()) {
            // Only rows inside the visible range are rebound; rows off screen pick up the stored
            // progress when they are next bound.
            int firstIndex = layoutManager.findFirstVisibleItemPosition();
            int lastIndex = layoutManager.findLastVisibleItemPosition();
            if (albums.size() > node) {
                // Progress is kept as a fraction: 45 percent is stored as 0.45, and anything below
                // 1 counts as unfinished in startPinAnimation.
                albums.get(node).setProgress((float) percent / 100);
                if (node >= firstIndex && node <= lastIndex) {
                    adapter.notifyItemChanged(node);
                }
            }
        } else {
            toggleAnimation();
        }
    }

    @Override
    public void startPinAnimation() {
        // Stops any previous run first, so the new service intent describes the current selection.
        stopPinAnimation();
        serviceIntent = new Intent(getActivity(), PinAnimationService.class);
        ArrayList<LIMusicAlbum> albumsToPin = new ArrayList<LIMusicAlbum>();
        ArrayList<Integer> indices = new ArrayList<Integer>();
        int index = 0;
        for (LIMusicAlbum album : albums) {
            // Albums that are checked but already fully pinned are skipped; with albums 0 and 3
            // checked and album 0 at progress 1, only album 3 and position 3 are sent.
            if (album.isChecked() && album.getProgress() < 1) {
                albumsToPin.add(album);
                indices.add(index);
            }
            index++;
        }
        if (albumsToPin.size() > 0) {
            // The hash code tells the progress broadcasts meant for this fragment apart from those
            // of other fragments.
            serviceIntent.putExtra("context_id", hashCode());
            serviceIntent.putParcelableArrayListExtra("albums", albumsToPin);
            serviceIntent.putIntegerArrayListExtra("positions", indices);
            getActivity().startService(serviceIntent);
        }
        // The receiver is registered even when no service was started.
        registerProgressReceiver();
    }

    @Override
    public void setupViews(View view) {
        super.setupViews(view);
        // The header progress view stays visible while loaded is false and is hidden by
        // onAlbumsLoaded.
        this.view = view.findViewById(R.id.linlaHeaderProgress);
        MusicItemListener listener = new MusicItemListener() {
            @Override
            public void onItemClick(View sharedView, LIMusicContainer container, int position) {
                // The position indexes the sorted albums list directly, so it must match the
                // adapter's ordering.
                LIMusicAlbum album = albums.get(position);
                openAlbum(album, sharedView);
            }

            @Override
            public void onItemAction(View sharedView, LIMusicContainer container, int position, boolean value) {
                if (getActivity() instanceof MusicActivity) {
                    ((MusicActivity) getActivity()).setAlbumPinned((LIMusicAlbum) container, value);
                }
            }
        };
        adapter = new AlbumAdapter(getActivity(), albums, listener);
        recyclerView.setAdapter(adapter);
        emptyView = view.findViewById(R.id.stub_empty);
        setViewVisible(!loaded);
        if (getActivity() != null && getActivity() instanceof TabMediaActivity) {
            applyEmptyPadding();
        }
    }

    private void openAlbum(LIMusicAlbum album, View sharedView) {
        Intent intent = new Intent(getActivity(), AlbumActivity.class);
        intent.putExtra("album", album);
        if (getActivity() instanceof MusicTabMediaActivity) {
            LIFolder folder = ((MusicTabMediaActivity) getActivity()).getFolder();
            if (folder != null) {
                intent.putExtra("currentFolder", folder);
            }
        }
        ImageView imageView = (ImageView) sharedView.findViewById(R.id.image);
        // The shared cover transition needs a bitmap cover and API 22 or later; the bitmap also
        // travels in the intent as the "image" extra. In all other cases a plain start is used.
        if (imageView != null && imageView.getDrawable() instanceof BitmapDrawable && VersionUtils.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP_MR1)) {
            intent.putExtra("image", ((BitmapDrawable) imageView.getDrawable()).getBitmap());
            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), imageView, "cover");
            ActivityCompat.startActivity(getActivity(), intent, options.toBundle());
        } else {
            getActivity().startActivity(intent);
        }
    }

    private void applyEmptyPadding() {
        if (getActivity() != null) {
            // Pushes the empty message below both the tab strip and the action bar that overlay
            // the list in tabbed hosts.
            int topPadding = LayoutUtils.getTabsHeight(getResources()) +
                    LayoutUtils.getActionBarHeight(getActivity());
            // Keeps the existing left, right and bottom padding and changes only the top.
            emptyView.setPadding(emptyView.getPaddingLeft(), topPadding, emptyView.getPaddingRight(), emptyView.getPaddingBottom());
        }
    }

    public void setSelectionMode(boolean selectionMode) {
        // Refreshes only on a real change; while the adapter is null, the request is ignored and
        // the flag stays as it was.
        if (adapter != null && this.selectionMode != selectionMode) {
            this.selectionMode = selectionMode;
            adapter.notifyDataSetChanged();
        }
    }
}
