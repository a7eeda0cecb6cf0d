/*
 * Hosts a ListFileFragment in the fragment container and relays list and player events to it. The
 * fragment is reached through the inherited presenter field and through a weak reference, both
 * pointing to the same instance whether it was just created or found again by the list_fragment
 * tag. A sync progress bar follows CoreService's static progress fields and core events. When
 * finishing, the activity returns the fragment's list mode, and a result for request code 4
 * applies a returned list mode to pictures or movies folders.
 */
package com.fennelin.lima.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ProgressBar;

import com.fennelin.lima.activity.debug.DebugActivity;
import com.fennelin.lima.activity.settings.PreferencesActivity;
import com.fennelin.lima.events.CoreEvent;
import com.fennelin.lima.fragments.ListFileFragment;
import com.fennelin.lima.models.LIFolder;
import com.fennelin.lima.models.LINode;
import com.fennelin.lima.service.CoreService;
import com.fennelin.lima.util.AnalyticsTracker;
import com.limatechnology.lima.android.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * A {@link android.app.Activity} class showing a list of {@link com.fennelin.lima.models.LINode}s.
 */
public class ListFileFragmentActivity extends MusicActivity implements ListFileFragment.Callbacks {

    /**
     * Weak reference to the same fragment as presenter; addNodes and removeNodes check it for null
     * before use.
     */
    private WeakReference<ListFileFragment> fileListRef;
    private ProgressBar syncProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The parent's setupActivity is given the layout, and the progress bar looked up below
        // comes from that layout.
        super.setupActivity(savedInstanceState, R.layout.activity_fragment);

        if (savedInstanceState == null) {
            presenter = new ListFileFragment();
            fileListRef = new WeakReference<>(presenter);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, fileListRef.get(), "list_fragment");
            transaction.commit();
        } else {
            // Load and assign the fragments to references
            fileListRef = new WeakReference<>((ListFileFragment) getSupportFragmentManager().findFragmentByTag("list_fragment"));
            presenter = (ListFileFragment) getSupportFragmentManager().findFragmentByTag("list_fragment");

        }

        updateSyncProgress();

        selectionMode = false;

        AnalyticsTracker.trackScreen(this, "File Screen", "File Screen");
    }

    /**
     * Shows CoreService's current progress only while uploadingFaster is set; otherwise the bar
     * stays at 0.
     */
    private void updateSyncProgress() {
        syncProgressBar = (ProgressBar) findViewById(R.id.sync_progress_bar);
        syncProgressBar.setProgress(0);
        if (CoreService.uploadingFaster) {
            syncProgressBar.setProgress(CoreService.syncProgress);
        } else {
            syncProgressBar.setProgress(0);
        }
    }

    @Override
    public void onFileStateChanged() {
        super.onFileStateChanged();
        if (fileListRef != null) {
            fileListRef.get().onPinFinished();
        }
    }

    @Override
    public void onFolderPathChanged(String path) {}

    @Override
    public void onFolderOpened(LIFolder folder) {
        super.onFolderOpened(folder);
        // Invalidating the menu makes onPrepareOptionsMenu re-check whether the new folder gets
        // the list/grid toggle; selection is enabled only while music is playing.
        supportInvalidateOptionsMenu();
        if (presenter != null && musicService != null) {
            presenter.setSelectionEnabled(musicService.isPlaying());
        }
    }

    @Override
    public void addNodes(ArrayList<LINode> nodes) {
        super.addNodes(nodes);
        ListFileFragment fileList = fileListRef != null ? fileListRef.get() : null;
        if (fileList != null) {
            fileList.onPinsUpdated(nodes);
        }
    }

    @Override
    public void removeNodes(ArrayList<LINode> nodes) {
        // Unlike addNodes, the inherited removeNodes is not called; the nodes go only to the
        // fragment's toggleAllPinned.
        ListFileFragment fileList = fileListRef != null ? fileListRef.get() : null;
        if (fileList != null) {
            fileList.toggleAllPinned(nodes);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                Intent intent = new Intent(this, HomeActivity.class);
                // CLEAR_TOP with SINGLE_TOP returns to an existing HomeActivity in the task,
                // closing activities above it and reusing that instance instead of creating
                // another.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                break;
            case R.id.settings:
                startActivity(new Intent(this, PreferencesActivity.class));
                break;
            case R.id.switch_list_grid:
                presenter.toggleListMode();
                // The menu is rebuilt so the toggle icon matches the new mode.
                supportInvalidateOptionsMenu();
                break;
            case R.id.debug:
                startActivity(new Intent(this, DebugActivity.class));
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onFilesChanged() {
        fileListRef.get().reloadData();
    }

    @Override
    public void finishWithTransition() {
        // In choose-folder mode back moves the list up a folder. Otherwise the list mode is set as
        // the result before the activity finishes with the outward animations.
        if (presenter != null && presenter.isChooseFolderMode()) {
            presenter.navigateUp();
        } else {
            setResultIntent();
            finish();
            overridePendingTransition(R.anim.transition_out_to_left, R.anim.transition_out_to_right);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 4 is handled. The returned list mode is applied when the current
        // folder is a pictures or movies folder; otherwise the value is read and dropped.
        if (requestCode == 4) {
            if (data != null && data.getExtras() != null) {
                boolean listMode = data.getExtras().getBoolean("activity_list_mode", false);
                if (presenter != null && presenter.getFolder() != null && (presenter.getFolder().isPicturesFolder() || presenter.getFolder().isMoviesFolder())) {
                    presenter.setListMode(listMode);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (isBottomSheetVisible()) {
            super.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void setResultIntent() {
        // The result carries the fragment's list mode under activity_list_mode, the same key
        // onActivityResult reads for request code 4; with no presenter, no result is set.
        if (presenter != null) {
            //send result to activity
            Intent returnIntent = new Intent();
            returnIntent.putExtra("activity_list_mode", presenter.isListMode());
            setResult(RESULT_OK, returnIntent);
        }
    }

    @Override
    public void animateMiniPlayer(boolean showPlayer, boolean animate) {
        super.animateMiniPlayer(showPlayer, animate);
        if (presenter != null) {
            // Selection follows the mini player: enabled when it is shown, disabled when it is
            // hidden.
            presenter.setSelectionEnabled(showPlayer);
        }
    }

    public boolean isInteractionDisabled() {
        // Interaction counts as disabled exactly while selection mode is on, and onCreate starts
        // with it off.
        return isSelectionMode();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);

        MenuItem menuItem = menu.findItem(R.id.switch_list_grid);
        // The toggle appears only for folders under the default pictures path. Its icon is the
        // list icon in list mode and the module icon otherwise.
        if (presenter != null && presenter.getFolder() != null && presenter.getFolder().startsWithDirectoryPath(getString(R.string.pictures_folder_path_default))) {
            menuItem.setVisible(true);
            if (presenter.isListMode()) {
                menuItem.setIcon(R.drawable.ic_view_list);
            } else {
                menuItem.setIcon(R.drawable.ic_view_module);
            }
        } else {
            menuItem.setVisible(false);
        }

        return result;
    }

    @Override
    public void onEventMainThread(CoreEvent event) {
        super.onEventMainThread(event);
        // Code 19 copies CoreService's progress only while uploadingFaster is set, and code 18
        // resets the bar to 0; other codes leave it unchanged.
        if (event.getCode() == 19 && CoreService.uploadingFaster) {
            syncProgressBar.setProgress(CoreService.syncProgress);
        }
        if (event.getCode() == 18) {
            syncProgressBar.setProgress(0);
        }
    }
}
