/*
 * Keeps a music screen's folder in step with outside changes. A FolderWatcher built on the
 * subclass's folder runs only while the screen is resumed. Its callbacks write the new
 * modification times onto that folder and then call onContentUpdated. Subclasses supply the folder
 * and the reaction to a change, and may override the busy, loading and refresh hooks.
 */
package com.fennelin.lima.activity;

import android.os.Bundle;
import android.view.MenuItem;

import com.fennelin.lima.managers.FolderWatcher;
import com.fennelin.lima.models.LIFolder;
import com.fennelin.lima.models.LIMediaAlbum;
import com.fennelin.lima.models.LINode;
import com.limatechnology.lima.android.R;

public abstract class MetaRefreshActivity extends MusicActivity implements FolderWatcher.FolderWatcherListener {

    private FolderWatcher refresher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getFolder is called right after super.onCreate, so subclasses must be able to return
        // their folder this early.
        refresher = new FolderWatcher(this, getFolder());
    }

    @Override
    protected void onResume() {
        super.onResume();
        refresher.start();
    }

    @Override
    protected void onPause() {
        // The watcher is stopped before super.onPause, so no callback arrives while the screen is
        // no longer in the foreground.
        refresher.stop();
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                supportFinishAfterTransition();
                // The exit animation is set after supportFinishAfterTransition, and only when
                // allowsExitAnimation allows it.
                if (allowsExitAnimation()) {
                    overridePendingTransition(
                            R.anim.transition_out_to_left,
                            R.anim.transition_out_to_right);
                }
                return true;

            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    protected void setupActivity(Bundle savedInstanceState, int resId) {
        super.setupActivity(savedInstanceState, resId);
        // A fresh watcher is built over whatever getFolder returns once setup is done, replacing
        // the one made in onCreate.
        refresher = new FolderWatcher(this, getFolder());
    }

    /***********
     * Abstract Methods
     */

    protected abstract LIFolder getFolder();

    protected abstract void onContentUpdated();

    /***********
     * FolderWatcher
     */

    @Override
    public void onModified(String folderId, Long mTime) {
        // The folderId argument is not used; the time is always written to the folder this screen
        // shows.
        LIFolder folder = getFolder();
        folder.setModificationTime(mTime);
        onContentUpdated();
    }

    @Override
    public boolean isBusy() {
        /* Override if needed */
        return false;
    }

    @Override
    public void setLoading(boolean value) {
        /* Override if needed */
    }

    @Override
    public boolean canRefresh() {
        /* Override if needed */
        return true;
    }

    @Override
    public void onAlbumChanged(LIMediaAlbum album, Long mTime, Long recursiveMTime) {
        // Both the folder's own time and its recursive time are written to the screen's folder,
        // not to the album passed in.
        LINode music = getFolder();
        music.setModificationTime(mTime);
        music.setModificationRecursiveTime(recursiveMTime);
        onContentUpdated();
    }
}
