/*
 * Shows the artists found under a folder path in a recycler list. The flow is the same as for
 * albums: a saved list is restored or a background LoadArtistsTask is started, and onArtistsLoaded
 * sorts the result and puts it in the list. It adds togglePinned, which flips the checked state of
 * given artists and restarts pinning. A PinProgressReceiver tied to this fragment's hash code
 * carries service progress back into onResult. onResult writes the percentage straight into the
 * visible row instead of rebinding it.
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
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennelin.lima.activity.ArtistActivity;
import com.fennelin.lima.activity.MusicActivity;
import com.fennelin.lima.activity.MusicTabMediaActivity;
import com.fennelin.lima.activity.TabMediaActivity;
import com.fennelin.lima.adapter.viewholder.MusicItemListener;
import com.fennelin.lima.adapters.music.ArtistAdapter;
import com.fennelin.lima.models.LIArtist;
import com.fennelin.lima.models.LIFolder;
import com.fennelin.lima.models.LIMusicContainer;
import com.fennelin.lima.receiver.PinProgressReceiver;
import com.fennelin.lima.service.PinAnimationService;
import com.fennelin.lima.task2.LoadArtistsTask;
import com.fennelin.lima.util.LayoutUtils;
import com.fennelin.lima.util.VersionUtils;
import com.limatechnology.lima.android.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ArtistListFragment extends BaseListFragment implements LoadArtistsTask.ArtistsLoadedListener {
    /**
     * Restored or created in onCreate and refilled in place; an artist's index here is the
     * position sent to the pin service and reported back in onResult.
     */
    private ArrayList<LIArtist> artists;
    private ArtistAdapter adapter;
    private String path;
    private View emptyView;
    private boolean selectionMode = false;

    @Override
    public void onArtistsLoaded(ArrayList<LIArtist> loadedArtists) {
        // Unlike the album list, there is no check for a detached activity here, so the update and
        // the adapter calls below run even without a host.
        loaded = true;
        updateEmptyView(loadedArtists.size() == 0);
        notifyAdapterChanged();
        Collections.sort(loadedArtists, new Comparator<LIArtist>() {
            @Override
            public int compare(LIArtist artist1, LIArtist artist2) {
                // Plain String.compareTo is case-sensitive, so every upper-case initial sorts
                // before lower-case ones: "Zed" comes before "abba".
                return artist1.getName().compareTo(artist2.getName());
            }
        });
        artists.clear();
        artists.addAll(loadedArtists);
        adapter.notifyDataSetChanged();
        setViewVisible(false);
        updateFastScroller();
    }

    private void updateFastScroller() {
        // The fast scroller is shown for 41 or more artists and hidden for 40 or fewer.
        if (artists.size() > 40) {
            fastScroller.setVisibility(View.VISIBLE);
            attachFastScroller();
        } else {
            fastScroller.setVisibility(View.GONE);
        }
    }

    private void updateEmptyView(boolean visible) {
        if (getActivity() == null || emptyView == null) return;
        // The first time the empty state is needed, the ViewStub is replaced by its inflated
        // layout; after that, only visibility changes.
        if (emptyView instanceof ViewStub && visible) {
            emptyView = ((ViewStub) emptyView).inflate();
            // Top padding of three tab heights, which applyEmptyPadding overrides for tabbed
            // hosts.
            emptyView.setPadding(0, getResources().getDimensionPixelSize(R.dimen.tabsHeight) * 3, 0, 0);
            if (getActivity() instanceof TabMediaActivity) {
                applyEmptyPadding();
            }
            Resources resources = getResources();
            ImageView icon = (ImageView) emptyView.findViewById(R.id.icon_empty);
            if (icon != null) {
                icon.setImageDrawable(resources.getDrawable(R.drawable.artist_empty));
            }
            TextView title = (TextView) emptyView.findViewById(R.id.alert_title);
            if (title != null) {
                title.setText(resources.getString(R.string.artist_list_empty_title));
            }
            TextView description = (TextView) emptyView.findViewById(R.id.alert_description);
            if (description != null) {
                description.setText(resources.getString(R.string.artist_list_empty_description));
            }
        }
        if (visible) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    public void notifyAdapterChanged() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Flips, rather than clears, the checked flag of each listed artist, matched through contains
     * and so through LIArtist equality; an artist that was unchecked becomes checked.
     */
    public void togglePinned(ArrayList<LIArtist> removedArtists) {
        // With no views yet, only the pin restart below happens.
        if (recyclerView != null) {
            for (LIArtist artist : artists) {
                if (removedArtists.contains(artist)) {
                    artist.setChecked(!artist.isChecked());
                }
            }
            adapter.notifyDataSetChanged();
        }
        // Runs whether or not the list was touched, so pinning follows the new checked states.
        startPinAnimation();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_list_file, container, false);
        // Built before setupViews with the same hash code that startPinAnimation sends as
        // "context_id", so the service's progress reaches this fragment.
        progressReceiver = new PinProgressReceiver(this, this.hashCode());
        setupViews(view);
        if (loaded) {
            updateFastScroller();
        }
        return view;
    }

    @Override
    public void setupViews(View view) {
        super.setupViews(view);
        this.view = view.findViewById(R.id.linlaHeaderProgress);
        MusicItemListener listener = new MusicItemListener() {
            @Override
            public void onItemClick(View sharedView, LIMusicContainer container, int position) {
                // The position indexes the sorted artists list, the same order the adapter was
                // built from.
                LIArtist artist = artists.get(position);
                openArtist(artist, sharedView);
            }

            @Override
            public void onItemAction(View sharedView, LIMusicContainer container, int position, boolean value) {
                if (getActivity() instanceof MusicActivity) {
                    ((MusicActivity) getActivity()).setArtistPinned((LIArtist) container, value);
                }
            }
        };
        adapter = new ArtistAdapter(getActivity(), artists, listener);
        recyclerView.setAdapter(adapter);
        emptyView = view.findViewById(R.id.stub_empty);
        setViewVisible(!loaded);
        if (getActivity() != null && getActivity() instanceof TabMediaActivity) {
            applyEmptyPadding();
        }
    }

    private void openArtist(LIArtist artist, View sharedView) {
        Intent intent = new Intent(getActivity(), ArtistActivity.class);
        intent.putExtra("artist", artist);
        // The folder extra and the shared cover transition both apply only in a
        // MusicTabMediaActivity; any other host gets a plain start without a folder.
        if (getActivity() instanceof MusicTabMediaActivity) {
            LIFolder folder = ((MusicTabMediaActivity) getActivity()).getFolder();
            if (folder != null) {
                intent.putExtra("currentFolder", folder);
            }
            ImageView imageView = (ImageView) sharedView.findViewById(R.id.image);
            // The transition requires a bitmap cover and API 22 or later; otherwise a plain start
            // is used.
            if (imageView != null && imageView.getDrawable() instanceof BitmapDrawable && VersionUtils.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP_MR1)) {
                intent.putExtra("image", ((BitmapDrawable) imageView.getDrawable()).getBitmap());
                ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), imageView, "cover");
                ActivityCompat.startActivity(getActivity(), intent, options.toBundle());
            } else {
                getActivity().startActivity(intent);
            }
        } else {
            getActivity().startActivity(intent);
        }
    }


    private void applyEmptyPadding() {
        if (getActivity() != null) {
            // Top padding is the tab height plus the action bar height; the other sides keep their
            // current padding.
            int topPadding = LayoutUtils.getTabsHeight(getResources()) +
                    LayoutUtils.getActionBarHeight(getActivity());
            emptyView.setPadding(emptyView.getPaddingLeft(), topPadding, emptyView.getPaddingRight(), emptyView.getPaddingBottom());
        }
    }

    @Override
    public void toggleAnimation() {
        super.toggleAnimation();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResult(int node, int percent) {
        if (!isUnavailable()) {
            int firstIndex = layoutManager.findFirstVisibleItemPosition();
            int lastIndex = layoutManager.findLastVisibleItemPosition();
            if (artists.size() > node) {
                artists.get(node).setProgress((float) percent / 100);
                if (node >= firstIndex && node <= lastIndex) {
                    // The row view is located by its offset from the first visible item: with row
                    // 10 first on screen, node 12 is child 2.
                    updatePinProgress(percent, recyclerView.getChildAt(node - firstIndex));
                }
            }
        } else {
            toggleAnimation();
        }
    }

    @Override
    public void startPinAnimation() {
        stopPinAnimation();
        // Without an activity, no service can be started, so the list is only refreshed.
        if (getActivity() != null) {
            serviceIntent = new Intent(getActivity(), PinAnimationService.class);
            ArrayList<LIArtist> artistsToPin = new ArrayList<LIArtist>();
            ArrayList<Integer> indices = new ArrayList<Integer>();
            int index = 0;
            for (LIArtist artist : artists) {
                // Only checked artists whose progress is below 1 are sent, each together with its
                // index in artists.
                if (artist.isChecked() && artist.getProgress() < 1) {
                    artistsToPin.add(artist);
                    indices.add(index);
                }
                index++;
            }

            if (artistsToPin.size() > 0) {
                serviceIntent.putExtra("context_id", hashCode());
                serviceIntent.putParcelableArrayListExtra("artists", artistsToPin);
                serviceIntent.putIntegerArrayListExtra("positions", indices);
                getActivity().startService(serviceIntent);
            }
            // Registered even if nothing was sent to the service.
            registerProgressReceiver();
        } else {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The keys "loaded" and "list" must stay in step with onSaveInstanceState.
        if (savedInstanceState != null && savedInstanceState.getBoolean("loaded", false) && savedInstanceState.containsKey("list")) {
            artists = savedInstanceState.getParcelableArrayList("list");
            loaded = true;
        } else {
            initArtists();
        }
    }

    private void initArtists() {
        // Cleared before loading, so a new load always shows the progress header until results
        // arrive.
        loaded = false;
        if (artists == null) {
            artists = new ArrayList<>();
        }
        if (getActivity() != null && getActivity().getIntent() != null) {
            Bundle bundle = getActivity().getIntent().getExtras();
            if (bundle != null) {
                path = bundle.getString("path");
            } else {
                // Used only when the intent has no extras; extras without "path" leave path null.
                path = "/Music";
            }
        }
        loadArtists();
    }

    private void loadArtists() {
        LoadArtistsTask task = new LoadArtistsTask(getActivity(), this, path);
        // The thread pool lets this load run in parallel with other AsyncTasks from API 11, where
        // plain execute() would run them one at a time.
        if (Build.VERSION.SDK_INT >= 11) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (artists != null) {
            outState.putParcelableArrayList("list", artists);
        }
        outState.putBoolean("loaded", loaded);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is inflated before the superclass adds its own items.
        inflater.inflate(R.menu.empty, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    public void setSelectionMode(boolean selectionMode) {
        // If the adapter does not exist yet, the call is ignored and the flag keeps its old value.
        if (adapter != null && this.selectionMode != selectionMode) {
            this.selectionMode = selectionMode;
            adapter.notifyDataSetChanged();
        }
    }
}
