/*
 * Runs a two-tab video screen: a file list fragment, held in the inherited presenter field, and a
 * movie grid fragment, paged by a CustomViewPager linked to a TabLayout. onCreate reads the
 * starting page from the extras before calling setupActivity, and initViews later uses that page.
 * Node and file-state callbacks are forwarded to whichever fragments exist. The options menu and
 * the action button's visibility follow the current page.
 */
package com.fennelin.lima.activity;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.fennelin.lima.fragments.ListFileFragment;
import com.fennelin.lima.movie.ui.MovieGridFragment;
import com.fennelin.lima.models.LIFolder;
import com.fennelin.lima.models.LINode;
import com.fennelin.lima.util.AnalyticsTracker;
import com.fennelin.lima.views.CustomViewPager;
import com.fennelin.lima.views.FontView.TextViewFont;
import com.limatechnology.lima.android.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Two-page screen: page 0 shows presenter and page 1 shows movieFragment. The starting page
 * comes from the "fromView" extra.
 */
public class VideosActivity extends TabMediaActivity {

    /**
     * Both fragment fields are replaced in instantiateItem by the instances the pager actually
     * attaches.
     */
    private MovieGridFragment movieFragment;
    private CustomViewPager viewPager;
    /**
     * Page to open first: 0 unless the "fromView" extra gives another value.
     */
    private int initialTab;

    /**
     * Maps a page index to its fragment field. Any index other than 0 or 1 gives null, in line
     * with getCount returning 2.
     */
    private Fragment getFragment(int fragmentNum) {
        switch (fragmentNum) {
            case 0:
                return getFilesFragment();
            case 1:
                return getMovieFragment();
            default:
                return null;
        }
    }

    private ListFileFragment getFilesFragment() {
        return presenter;
    }

    private MovieGridFragment getMovieFragment() {
        return movieFragment;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void initViews() {
        super.initViews();

        setToolbarTitle(
                getResources().getString(R.string.lima),
                getResources().getString(R.string.movies_activity_title));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Fresh fragments are created here, but instantiateItem may swap these references for
        // fragments the FragmentManager already holds, for example after the activity is
        // recreated.
        presenter = new ListFileFragment();
        movieFragment = new MovieGridFragment();
        VideosPagerAdapter pagerAdapter = new VideosPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        viewPager = (CustomViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            View v = View.inflate(this, R.layout.tab, null);
            TextViewFont tab = (TextViewFont) v;
            tab.setText(pagerAdapter.getPageTitle(i).toString());
        }

        // initialTab is set by readExtras before this runs. ViewPager clamps out-of-range values,
        // so a "fromView" of 5 opens page 1.
        viewPager.setCurrentItem(initialTab);
        viewPager.setPagingEnabled(true);

        tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Invalidating the menu makes onPrepareOptionsMenu check again whether the
                // list/grid toggle belongs on the newly selected page. unbindCoreService here only
                // ends the file list's action mode.
                supportInvalidateOptionsMenu();
                viewPager.setCurrentItem(tab.getPosition());
                unbindCoreService();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

    }

    @Override
    public int getCurrentPageIndex() {
        // Returns -1 until initViews has created the pager.
        return viewPager == null ? -1 : viewPager.getCurrentItem();
    }

    public void unbindCoreService() {
        // Expects initViews to have run, because presenter is not null-checked here.
        presenter.finishActionMode();
    }

    @Override
    public LIFolder getFolder() {
        return presenter != null ? presenter.getFolder() : null;
    }

    @Override
    public void onFilesChanged() {
        presenter.reloadData();
    }

    @Override
    public void onContentChanged() {
    }

    @Override
    public void onFileStateChanged() {
        // Refreshes both pages after a file state change. Each one is null-checked because either
        // may not exist yet.
        super.onFileStateChanged();
        if (presenter != null) {
            presenter.onPinFinished();
        }
        if (movieFragment != null) {
            movieFragment.loadMovies();
        }
    }

    @Override
    public void addNodes(ArrayList<LINode> nodes) {
        super.addNodes(nodes);
        // The base class handles the new nodes first, and then the file list receives them as pin
        // updates.
        presenter.onPinsUpdated(nodes);
    }

    @Override
    public void addNodesAt(ArrayList<LINode> nodes, int index) {
    }

    @Override
    public void removeNodes(ArrayList<LINode> nodes) {
        // Removal reaches the file list as a pin toggle on the given nodes.
        presenter.toggleAllPinned(nodes);
    }


    @Override
    public void sharePaths(ArrayList<String> paths) {
        shareItems(paths);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        final Bundle extras = getIntent().getExtras();

        // Runs first so that initialTab is set before any view setup; initViews reads it later.
        readExtras(extras);

        super.setupActivity(savedInstanceState, R.layout.activity_file_list);
        AnalyticsTracker.trackScreen(this, getString(R.string.screen_activity_videos), getString(R.string.screen_activity_videos));
    }

    /**
     * A missing bundle and a missing "fromView" key both give page 0.
     */
    private void readExtras(final Bundle extras) {

        if (extras != null) {
            initialTab = extras.getInt("fromView", 0);
        } else {
            initialTab = 0;
        }
    }

    public class VideosPagerAdapter extends FragmentPagerAdapter {

        VideosPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment result;

            switch (position) {
                case 0:
                case 1:
                    result = getFragment(position);
                    break;

                default:
                    result = null;
                    break;
            }
            return result;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super.instantiateItem reuses a fragment the FragmentManager already has for this
            // position instead of calling getItem, so the fields are reassigned to keep pointing
            // at the live fragments.
            Object item = super.instantiateItem(container, position);
            if (position == 0) {
                presenter = (ListFileFragment) item;
            } else if (position == 1) {
                movieFragment = (MovieGridFragment) item;
            }
            return item;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object arg2) {
            super.setPrimaryItem(container, position, arg2);
            if (position != 0) {
                supportInvalidateOptionsMenu();
            }
            setFabVisible(position == 0);

        }

        @Override
        public int getCount() {
            // Must stay in step with the cases in getItem, getFragment, instantiateItem and
            // getPageTitle.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are upper-cased with the default locale; positions past 1 get null.
            Locale l = Locale.getDefault();
            switch (position) {
                case 0:
                    return getString(R.string.title_video_files).toUpperCase(l);
                case 1:
                    return getString(R.string.title_video_movies).toUpperCase(l);
            }
            return null;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean superVal = super.onPrepareOptionsMenu(menu);
        // The list/grid switch is shown only on page 0 once the file list exists, and its icon
        // reflects the current list mode; on the other page it is hidden.
        MenuItem listGridMenItem = menu.findItem(R.id.switch_list_grid);
        if (viewPager.getCurrentItem() == 0 && presenter != null) {
            listGridMenItem.setVisible(true);
            if (presenter.isListMode()) {
                listGridMenItem.setIcon(R.drawable.ic_view_list);
            } else {
                listGridMenItem.setIcon(R.drawable.ic_view_module);
            }
        } else {
            listGridMenItem.setVisible(false);
        }

        return superVal;
    }
}
