/*
 * Shows a music library as four swipeable tabs: files, artists, songs and albums. The files tab is
 * the presenter list inherited from the base class. onCreate takes each fragment from the fragment
 * manager by tag when restoring, or creates a new one. TabPagerAdapter serves those fields and
 * rebinds them in instantiateItem to whatever fragment the pager actually attaches. Library and
 * pin callbacks from LibraryCallback, the node selection listener and broadcasts then fan out to
 * the matching fragments. A second receiver for album and artist pin actions is registered in
 * registerActionReceiver and removed in onDestroy.
 */
package com.fennelin.lima.activity;

import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import com.fennelin.lima.fragments.ListFileFragment;
import com.fennelin.lima.fragment.AlbumListFragment;
import com.fennelin.lima.fragment.ArtistListFragment;
import com.fennelin.lima.fragment.BaseListFragment;
import com.fennelin.lima.fragment.TrackListFragment;
import com.fennelin.lima.models.LIArtist;
import com.fennelin.lima.models.LIFolder;
import com.fennelin.lima.models.LIMusicAlbum;
import com.fennelin.lima.models.LINode;
import com.fennelin.lima.receiver.ActionMusicBroadcastReceiver;
import com.fennelin.lima.views.CustomViewPager;
import com.fennelin.lima.views.FontView.TextViewFont;
import com.limatechnology.lima.android.R;

import java.util.ArrayList;
import java.util.Locale;

public class MusicTabMediaActivity extends TabMediaActivity implements LibraryCallback, BaseListFragment.NodeSelectionListener, TrackListFragment.OnTrackListListener {

    private AlbumListFragment albumFragment;
    private TrackListFragment trackFragment;
    private ArtistListFragment artistFragment;

    private boolean listLoaded;
    private ActionMusicBroadcastReceiver libraryReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setupActivity(savedInstanceState, R.layout.activity_file_list);

        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
        // Stays false here. isCastConnected returns this flag.
        listLoaded = false;

        // Restore the fragments from the saved state if present
        if (savedInstanceState != null && getSupportFragmentManager().findFragmentByTag("list_fragment") != null) {
            presenter = (ListFileFragment) getSupportFragmentManager().findFragmentByTag("list_fragment");
        } else {
            presenter = new ListFileFragment();
        }
        if (savedInstanceState != null && getSupportFragmentManager().findFragmentByTag("albums_list") != null) {
            albumFragment = (AlbumListFragment) getSupportFragmentManager().findFragmentByTag("albums_list");
        } else {
            albumFragment = new AlbumListFragment();
        }
        if (savedInstanceState != null && getSupportFragmentManager().findFragmentByTag("tracks_list") != null) {
            trackFragment = (TrackListFragment) getSupportFragmentManager().findFragmentByTag("tracks_list");
        } else {
            trackFragment = new TrackListFragment();
        }
        if (savedInstanceState != null && getSupportFragmentManager().findFragmentByTag("artist_list") != null) {
            artistFragment = (ArtistListFragment) getSupportFragmentManager().findFragmentByTag("artist_list");
        } else {
            artistFragment = new ArtistListFragment();
        }

        // Set up the ViewPager with the sections adapter.
        pager = (CustomViewPager) findViewById(R.id.pager);
        pager.setAdapter(adapter);
        // A limit of 4 is more than the three neighbouring pages, so all four fragments stay
        // alive. The fan-out calls below can then reach every fragment, not just the visible one.
        pager.setOffscreenPageLimit(4);
        pager.setPagingEnabled(true);

        // Give the TabLayout the ViewPager
        for (int i = 0; i < adapter.getCount(); i++) {
            TextViewFont tab = (TextViewFont) View.inflate(this, R.layout.tab, null);
            tab.setText(adapter.getPageTitle(i).toString());
        }
        tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
        tabLayout.setupWithViewPager(pager);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Switching tabs first ends any action mode in the songs and files lists.
                unbindCoreService();
                pager.setCurrentItem(tab.getPosition());
                switch (tab.getPosition()) {
                    // The songs tab, at position 2, reloads its list each time it is selected.
                    case 2:
                        trackFragment.reloadList();
                        break;
                }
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
    public LIFolder getFolder() {
        if (presenter != null) {
            return presenter.getFolder();
        } else {
            return null;
        }
    }

    @Override
    public void showAlbums(ArrayList<LIMusicAlbum> albumFiles) {
        presenter.onAlbumsLoaded(albumFiles);
        trackFragment.onAlbumsLoaded(albumFiles);
    }

    @Override
    public void showArtists(ArrayList<LIArtist> artists) {
        artistFragment.togglePinned(artists);
    }

    @Override
    public void onItemCountChanged(int key) {
        // Key 102 also triggers onContentUpdated, which is empty here. All four fragments toggle
        // their animation whatever the key is.
        if (key == 102) {
            onContentUpdated();
        }

        presenter.toggleAnimation();
        artistFragment.toggleAnimation();
        trackFragment.toggleAnimation();
        albumFragment.toggleAnimation();
    }

    @Override
    public void onContentUpdated() {
    }

    @Override
    public void onFolderPathChanged(String folderPath) {
        trackFragment.setFolderPath(folderPath);
    }

    @Override
    public boolean isCastConnected() {
        return listLoaded;
    }

    @Override
    public void onFileStateChanged() {
        // Songs reload their whole list, while the other three fragments only finish their pin
        // state.
        super.onFileStateChanged();

        if (presenter != null) {
            presenter.onPinFinished();
        }

        if (artistFragment != null) {
            artistFragment.onPinFinished();
        }

        if (trackFragment != null) {
            trackFragment.reloadList();
        }

        if (albumFragment != null) {
            albumFragment.onPinFinished();
        }
    }

    @Override
    protected void onDestroy() {
        // libraryReceiver is assigned in registerActionReceiver, which must have run before
        // destruction for this call to have a receiver to remove.
        unregisterReceiver(libraryReceiver);

        super.onDestroy();
    }

    @Override
    public void addNodes(ArrayList<LINode> files) {
        super.addNodes(files);
        // Pinned nodes go to the files list and to the songs list. removeNodes only updates the
        // files list.
        presenter.onPinsUpdated(files);
        trackFragment.toggleNodesPin(files);
    }

    @Override
    public void removeNodes(ArrayList<LINode> files) {
        presenter.toggleAllPinned(files);
    }

    @Override
    public void sharePaths(ArrayList<String> paths) {
        shareItems(paths);
    }

    @Override
    protected void registerActionReceiver() {
        super.registerActionReceiver();

        libraryReceiver = new ActionMusicBroadcastReceiver(this);
        IntentFilter intentFilter = new IntentFilter();
        // Pin actions
        intentFilter.addAction("com.fennelin.CoreActionService.PIN_SELECT_ALBUM");
        intentFilter.addAction("com.fennelin.CoreActionService.PIN_SELECT_ARTIST");
        registerReceiver(libraryReceiver, intentFilter);
    }

    @Override
    public void setPlaying(boolean playing) {
        super.setPlaying(playing);
        // The same flag switches selection or filtering on all four fragments.
        artistFragment.setSelectionMode(playing);
        presenter.setSelectionEnabled(playing);
        trackFragment.setFiltering(playing);
        albumFragment.setSelectionMode(playing);
    }

    @Override
    public void onFolderOpened(LIFolder folder) {
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        // This assumes the superclass menu contains switch_list_grid. The list/grid switch is
        // always hidden on this screen.
        menu.findItem(R.id.switch_list_grid).setVisible(false);

        return result;
    }

    //--------------------------------------------------------------------------------
    // INNER CLASSES
    //--------------------------------------------------------------------------------

    public class TabPagerAdapter extends FragmentPagerAdapter {

        TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // The four positions map to files, artists, songs and albums in the same order in
            // getPageTitle, getItem and instantiateItem.
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are uppercased in the default locale. Any position outside 0 to 3 gives an
            // empty title.
            Locale l = Locale.getDefault();
            String result = "";

            switch (position) {
                case 0:
                    result = getString(R.string.title_section_files).toUpperCase(l);
                    break;
                case 1:
                    result = getString(R.string.title_section_artists).toUpperCase(l);
                    break;
                case 2:
                    result = getString(R.string.title_section_songs).toUpperCase(l);
                    break;
                case 3:
                    result = getString(R.string.title_section_albums).toUpperCase(l);
                    break;
            }

            return result;
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the fragment held in the activity field rather than building one. Positions
            // outside 0 to 3 return null.
            Fragment result = null;

            if (position == 1) {
                result = artistFragment;
            } else if (position == 0) {
                result = presenter;
            } else if (position == 2) {
                result = trackFragment;
            } else if (position == 3) {
                result = albumFragment;
            }

            return result;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The pager may hand back a fragment restored under its own tag, so keep the fields on it.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            if (position == 0) {
                presenter = (ListFileFragment) fragment;
            } else if (position == 1) {
                artistFragment = (ArtistListFragment) fragment;
            } else if (position == 2) {
                trackFragment = (TrackListFragment) fragment;
            } else if (position == 3) {
                albumFragment = (AlbumListFragment) fragment;
            }
            return fragment;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            // The floating action button is shown only while the files tab, at position 0, is the
            // primary page.
            if (position == 0) {
                setFabVisible(true);
            } else {
                setFabVisible(false);
            }
        }
    }

    /**
     * Ends the action modes of the songs and files fragments, and assumes both fields are set.
     */
    public void unbindCoreService() {
        trackFragment.resetActionMode();
        presenter.finishActionMode();
    }
}
