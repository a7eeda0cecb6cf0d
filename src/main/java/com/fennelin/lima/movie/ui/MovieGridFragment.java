/*
 * Shows the movies under a folder path as a grid, with an empty state kept in a ViewStub, and lets
 * the user pin selected movies. The path comes from the activity's intent, and MovieLoadTask fills
 * the list through onMoviesLoaded. MovieGridAdapter is given the same list object, so the list is
 * changed in place, never replaced. Once loaded, the list and path are saved in the instance
 * state, and a restored fragment skips the reload. Pin progress flows from PinAnimationService
 * back through onPinProgressUpdate and onResult into the visible grid cells.
 */
package com.fennelin.lima.movie.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennelin.lima.activity.MovieActivity;
import com.fennelin.lima.adapters.movies.MovieGridAdapter;
import com.fennelin.lima.fragments.PinAnimationFragment;
import com.fennelin.lima.models.LIMovie;
import com.fennelin.lima.models.LINode;
import com.fennelin.lima.service.CoreActionService;
import com.fennelin.lima.service.PinAnimationService;
import com.fennelin.lima.task.MovieLoadTask;
import com.fennelin.lima.util.LayoutUtils;
import com.limatechnology.lima.android.R;

import java.util.ArrayList;

public class MovieGridFragment extends PinAnimationFragment implements
        MovieLoadTask.MoviesCallback {
    /**
     * True once movies holds a list, from the task or from saved state; it also decides whether
     * the progress view is shown.
     */
    private boolean moviesLoaded;
    private boolean inSelectionMode = false;
    /**
     * Starts as the ViewStub and becomes the inflated view the first time the list turns out
     * empty.
     */
    private View emptyStub;
    private GridView gridView;
    private MovieGridAdapter movieAdapter;
    private ArrayList<LIMovie> movies;
    private String currentPath;

    @Override
    public void onMoviesLoaded(ArrayList<LIMovie> movies) {

        moviesLoaded = true;
        updateEmptyState(movies.size() == 0);
        // Cleared and refilled, not reassigned, because initGrid gave the adapter this same list.
        this.movies.clear();
        this.movies.addAll(movies);
        movieAdapter.notifyDataSetChanged();

        // Hides the progress view that initGrid stored in the inherited view field.
        setViewVisible(false);
    }

    private void updateEmptyState(boolean isEmpty) {

        // This check also ends the call that initGrid makes, because emptyStub is assigned only
        // after it.
        if (getActivity() == null || emptyStub == null) {
            return;
        }

        // Inflates once: afterwards emptyStub is no longer a ViewStub, so later calls only toggle
        // visibility.
        if (emptyStub instanceof ViewStub && isEmpty) {

            emptyStub = ((ViewStub) emptyStub).inflate();

            // The top padding grows by the tab height so the message sits below the tabs.
            emptyStub.setPadding(emptyStub.getPaddingLeft(),
                    emptyStub.getPaddingTop() + LayoutUtils.getTabsHeight(getResources()),
                    emptyStub.getPaddingRight(), emptyStub.getPaddingBottom());

            final Resources resources = getResources();

            final ImageView icon = ((ImageView) emptyStub.findViewById(R.id.icon_empty));

            if (icon != null) {
                icon.setImageDrawable(ContextCompat.getDrawable(getActivity(),R.drawable.movies_empty));
            }

            final TextView title = ((TextView) emptyStub.findViewById(R.id.alert_title));

            if (title != null) {
                title.setText(resources.getString(R.string.movies_list_empty_title));
            }

            final TextView message = (TextView) emptyStub.findViewById(R.id.alert_description);
            if (message != null) {
                message.setText(resources.getString(R.string.movies_list_empty_description));
            }
        }

        if (isEmpty) {
            gridView.setVisibility(View.GONE);
            emptyStub.setVisibility(View.VISIBLE);
        } else {
            gridView.setVisibility(View.VISIBLE);
            emptyStub.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A saved list means an earlier load finished, so it is reused with its path; without one
        // the load starts again, including when state was saved mid-load.
        if (savedInstanceState == null ||
                !savedInstanceState.containsKey("movies-list")) {
            loadMovies();
        } else {
            if (savedInstanceState.containsKey("movies-list")) {
                movies = savedInstanceState
                        .getParcelableArrayList("movies-list");
                moviesLoaded = true;
                currentPath = savedInstanceState
                        .getString("path-current");
            }
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // On a new view, initGrid's own empty-state call ends early because emptyStub is not yet
        // set, so this call, made after onCreateView, applies it.
        if (moviesLoaded) {
            updateEmptyState(movies.isEmpty());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Nothing is saved until a load has finished, so a fragment recreated mid-load loads
        // again.
        if (moviesLoaded) {
            if (movies != null) {
                outState.putParcelableArrayList("movies-list", movies);
            }
            outState.putBoolean("movies-loaded", moviesLoaded);
            outState.putString("path-current", currentPath);
        }

        super.onSaveInstanceState(outState);
    }

    public void loadMovies() {
        moviesLoaded = false;

        // Created before any early return because initGrid hands this list to the adapter.
        if (movies == null) {
            movies = new ArrayList<LIMovie>();
        }

        if (getActivity() == null || getActivity().getIntent() == null) {
            return;
        }

        Bundle extras = getActivity().getIntent().getExtras();

        if (extras != null){
            // Without extras, currentPath keeps its previous value, which is null on a first load.
            currentPath = extras.getString("path");
        }

        // Runs on the shared thread pool; the result comes back through onMoviesLoaded.
        new MovieLoadTask(this, getActivity(), currentPath).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(R.layout.fragment_movies_grid, container, false);

        initGrid(root);

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the grid each time the fragment resumes.
        if (movieAdapter != null) {
            movieAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResult(int position, int pin) {
        int start = gridView.getFirstVisiblePosition();
        int end = gridView.getLastVisiblePosition();

        // Only on-screen cells are updated: with positions 12 to 20 visible, position 15 maps to
        // child 3 and position 25 is skipped.
        if (movies.size() <= position || position < start || position > end) {
            return;
        }

        View view = gridView.getChildAt(position - start);

        updatePinProgress(pin, view);
    }

    @Override
    public void onPinProgressUpdate(int position, int pin, String path) {
        if (movies != null && movies.size() > position) {
            LINode node = movies.get(position);

            // The path check drops an update whose position now belongs to a different movie.
            if (node != null && node.getPath().equals(path)) {
                onResult(position, pin);
            }
        }
    }

    @Override
    public void startPinAnimation() {
        // Any earlier run is stopped before a new queue is built.
        stopPinAnimation();

        if (getActivity() == null || movies == null) {
            return;
        }

        // Let's check first if we need to service anything.
        serviceIntent = new Intent(getActivity(), PinAnimationService.class);
        ArrayList<LIMovie> pending = new ArrayList<>();
        ArrayList<Integer> positions = new ArrayList<>();
        int position = 0;

        // check for all the pending items and put them in the queue.
        for (LIMovie node : movies) {
            // Queues pinned movies whose download progress is below 1, with their indices in
            // movies kept in the same order.
            if (node.isPinned() && (node.getDownloadProgress(false, getActivity()) < 1)) {
                pending.add(node);
                positions.add(position);
            }
            position++;
        }

        if (pending.size() > 0) {
            // The fragment's hash code goes with the queue; the service starts only when something
            // is pending, but the progress receiver is registered either way.
            serviceIntent.putExtra("context_id", hashCode());
            serviceIntent.putParcelableArrayListExtra("nodes", pending);
            serviceIntent.putIntegerArrayListExtra("positions", positions);
            getActivity().startService(serviceIntent);
        }

        registerProgressReceiver();
    }

    private void initGrid(View root) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int movieItemWidth = getResources().getDimensionPixelSize(R.dimen.movie_grid_item_width);
        // Integer division truncates: a 1080-pixel screen and 300-pixel items give 3 columns.
        int numColumns = dm.widthPixels / movieItemWidth;

        gridView = (GridView) root.findViewById(R.id.grid_view);

        view = root.findViewById(R.id.progress_bar);

        movieAdapter = new MovieGridAdapter(getActivity(), movies, numColumns);

        gridView.setAdapter(movieAdapter);

        // The progress view stays visible until the list is loaded.
        setViewVisible(!moviesLoaded);

        if (moviesLoaded) {
            updateEmptyState(movies.isEmpty());
        }

        gridView.setNumColumns(numColumns);

        // A long press enters multi-select, with the action bar handled by
        // MovieChoiceModeListener.
        gridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);

        gridView.setMultiChoiceModeListener(new MovieChoiceModeListener());
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openMovie(movies.get(position));
            }
        });

        emptyStub = root.findViewById(R.id.stub_empty);
    }

    private void openMovie(LIMovie  movie) {
        Intent intent = new Intent(getActivity(), MovieActivity.class);
        intent.putExtra("movie", movie);

        getActivity().startActivity(intent);
    }

    /**
     * Collects checked indices and their movies in step and asks CoreActionService to pin them;
     * the activity's progress spinner is turned on here.
     */
    private void pinCheckedMovies(SparseBooleanArray checked) {
        ((ActionBarActivity) getActivity())
                .setSupportProgressBarIndeterminateVisibility(true);

        ArrayList<LINode> selectedNodes = new ArrayList<>();
        ArrayList<Integer> positions = new ArrayList<>();

        // Only indices inside the list are read, so checked entries beyond its end are ignored.
        for (int i = 0; i < movies.size(); i++) {
            if (checked.get(i)) {
                positions.add(i);
                selectedNodes.add(movies.get(i));
            }
        }

        Intent pinIntent = new Intent(getActivity(), CoreActionService.class);
        pinIntent.putExtra("cmd", "pin");
        pinIntent.putExtra("nodes", selectedNodes);
        pinIntent.putExtra("positions", positions);
        getActivity().startService(pinIntent);

    }

    private void clearSelection() {
        if (gridView != null) {
            gridView.clearChoices();
            for (int i = 0; i < gridView.getChildCount(); i++) {
                gridView.setItemChecked(i, false);
            }
        }
    }

    /**
     * Switches the first action item's icon between the keep-online and keep-local drawables.
     */
    private void updateActionIcon(ActionMode mode, boolean isInPinnedOnline) {
        if (mode == null) {
            return;
        }
        if (isInPinnedOnline) {
            mode.getMenu().getItem(0).setIcon(R.drawable.icon_keep_online_white);
        }
        else {
            mode.getMenu().getItem(0).setIcon(R.drawable.icon_keep_local_white);
        }
    }

    private class MovieChoiceModeListener implements AbsListView.MultiChoiceModeListener {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.menu_choice_item, menu);

            // A fixed title until the first check change replaces it with the plural count.
            mode.setTitle("One item selected");
            movieAdapter.setSelectionMode(true);
            inSelectionMode = true;

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false signals that the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean success = false;
            switch (item.getItemId()) {
                case R.id.menu_pin:
                    pinCheckedMovies(gridView.getCheckedItemPositions());
                    clearSelection();
                    success = true;
                    break;
            }

            return success;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            movieAdapter.notifyDataSetChanged();
            movieAdapter.setSelectionMode(false);
            inSelectionMode = false;
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position,
                long id, boolean checked) {
            final int checkedCount = gridView.getCheckedItemCount();
            movieAdapter.notifyDataSetChanged();
            // Each change writes the cell's checked state into that movie's watched flag.
            movies.get(position).setWatched(gridView.isItemChecked(position));
            mode.setTitle(getResources().getQuantityString(
                    R.plurals.photos_folder_selected,
                            checkedCount, checkedCount));
            // Once the check of any unpinned movie changes, this stays false until a new action
            // mode starts: check pinned A and the icon is keep-online, check unpinned B and it
            // turns keep-local, then uncheck B and it stays keep-local.
            inSelectionMode = inSelectionMode && movies.get(position).isPinned();
            updateActionIcon(mode,inSelectionMode);
        }

    }

}
