/*
 * Base class for tabbed media screens. It holds the pager and tab strip that subclasses assign,
 * and it keeps a sync progress bar in step with CoreService. The bar starts from the static
 * CoreService fields and follows CoreEvent codes 19, which updates progress, and 18, which resets
 * it. On finishing, the current page and the presenter's list mode go back in the result intent. A
 * result for request code 4 can move the pager to a returned "pager_position". Selection mode
 * hides the tab strip, and leaving selection mode shows it again.
 */
package com.fennelin.lima.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import com.fennelin.lima.events.CoreEvent;
import com.fennelin.lima.models.LIFolder;
import com.fennelin.lima.service.CoreService;
import com.fennelin.lima.views.CustomViewPager;
import com.limatechnology.lima.android.R;

public abstract class TabMediaActivity extends MetaRefreshActivity {

    private ProgressBar progressBar;
    CustomViewPager pager;
    TabLayout tabLayout;

    @Override
    public void onSelectionModeChanged(boolean enabled) {
        // The field is set before the calls below because initMiniPlayer shows the tabs only when
        // selectionMode is false.
        selectionMode = enabled;
        if(selectionMode){
            initCastConsumer();
        } else {
            initMiniPlayer();
        }
    }

    @Override
    public void onFolderOpened(LIFolder folder) {
        super.onFolderOpened(folder);
        invalidateOptionsMenu();
    }

    @Override
    protected void onContentUpdated() {
    }

    @Override
    protected LIFolder getFolder() {
        return null;
    }

    @Override
    public void finishWithTransition() {
        // The result must be set before finish so the caller receives the page index and list
        // mode.
        setResultIntent();
        finish();
        overridePendingTransition(R.anim.transition_out_to_left, R.anim.transition_out_to_right);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 4 with RESULT_OK is handled. A missing extra or pager leaves the page
        // unchanged.
        if (requestCode == 4 && resultCode == RESULT_OK) {
            if (data != null) {
                // Go to the notifying fragment
                if (data.hasExtra("pager_position") && pager != null) {
                    int fragmentId = data.getIntExtra("pager_position", 0);
                    pager.setCurrentItem(fragmentId);
                }
            }
        }
    }

    @Override
    protected void setResultIntent() {
        Intent result = new Intent();

        // Update the pager position page
        result.putExtra("pager_position", getCurrentPageIndex());

        // presenter must be set before finishing, because it is read without a null check.
        result.putExtra("activity_list_mode", presenter.isListMode());
        setResult(RESULT_OK, result);
    }

    public int getCurrentPageIndex() {
        // Returns -1 when no pager has been assigned yet.
        int fragmentId = -1;

        if (pager != null) {
            fragmentId = pager.getCurrentItem();
        }
        return fragmentId;
    }

    public void initCastConsumer() {
        tabLayout.setVisibility(View.GONE);
    }

    public void initMiniPlayer() {
        if(!selectionMode) {
            tabLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                Intent intent = new Intent(this, HomeActivity.class);
                // CLEAR_TOP with SINGLE_TOP reuses an existing HomeActivity and closes the
                // activities above it instead of stacking a new one.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                overridePendingTransition(R.anim.transition_out_to_left, R.anim.transition_out_to_right);
                break;
            case R.id.switch_list_grid:
                // Without a presenter or a folder this case falls through to default, and the
                // superclass handles the item.
                if (presenter != null && presenter.getFolder() != null) {
                    presenter.toggleListMode();
                    invalidateOptionsMenu();
                    break;
                }

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    protected void setupActivity(Bundle savedInstanceState, int layoutResId) {
        super.setupActivity(savedInstanceState, layoutResId);
        // The progress bar is looked up only after the superclass setup, so the layout passed in
        // must contain sync_progress_bar.
        initSyncProgressBar();
    }

    private void initSyncProgressBar() {
        progressBar = (ProgressBar) findViewById(R.id.sync_progress_bar);
        progressBar.setProgress(0);

        // The stored sync progress is shown only while uploadingFaster is set. Otherwise the bar
        // stays at 0.
        if(CoreService.uploadingFaster){
            progressBar.setProgress(CoreService.syncProgress);
        } else {
            progressBar.setProgress(0);
        }
    }

    @Override
    public void onEventMainThread(CoreEvent event) {
        super.onEventMainThread(event);
        if (event.getCode() == 19) {
            // Code 19 refreshes the bar from syncProgress only while uploadingFaster is true.
            if(CoreService.uploadingFaster){
                progressBar.setProgress(CoreService.syncProgress);}
        }
        if (event.getCode() == 18) {
            progressBar.setProgress(0);
        }
    }

}
