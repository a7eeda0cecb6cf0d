/*
 * Adds a second level of change detection to NodeWatcher's polling. After the base class handles
 * st_mtime, onStatsReceived also compares st_mrtime with the folder's cached recursive time. On a
 * change it starts a ListDirTask with this object as callback. onFolderSelected then compares each
 * child album's recursive time with the cached children and reports the ones that changed. The
 * inherited fetching flag stays true from the start of the listing until one of the callbacks
 * clears it, so polling starts no new check meanwhile.
 */
package com.fennelin.lima.managers;

import com.fennelin.lima.models.LIFolder;
import com.fennelin.lima.models.LIMediaAlbum;
import com.fennelin.lima.models.LINode;
import com.fennelin.lima.service.FolderCallback;
import com.fennelin.lima.task.ListDirTask;

import java.util.List;
import java.util.Map;

public class FolderWatcher extends NodeWatcher implements FolderCallback {

    public interface FolderWatcherListener extends NodeWatcherListener {
        void onAlbumChanged(LIMediaAlbum album, Long modificationTime, Long recursiveModificationTime);
    }

    public FolderWatcher(FolderWatcherListener listener, LINode node) {
        super(listener, node);
    }

    @Override
    public void onStatsReceived(String path, Map<String, Long> stats) {
        // The base call clears fetching and may already call onModified or setLoading before the
        // recursive time is checked here.
        super.onStatsReceived(path, stats);

        if (node == null || stats == null || stats.isEmpty()) {
            NodeWatcherListener listener = listenerRef.get();
            if (listener != null) {
                listener.setLoading(false);
            }
            return;
        }

        // Stats without st_mrtime leave the loading state as the base class left it.
        if (stats.containsKey("st_mrtime")) {
            Long modificationRecursiveTime = stats.get("st_mrtime");

            if (!modificationRecursiveTime.equals(node.getModificationRecursiveTime())) {
                // The cached value is updated before listing, so the next poll with the same
                // st_mrtime takes the else branch instead of listing again.
                node.setModificationRecursiveTime(modificationRecursiveTime);

                NodeWatcherListener listener = listenerRef.get();
                if (listener != null) {
                    // Set after the base call cleared it, so the poller in NodeWatcher waits until
                    // the listing callback runs.
                    fetching = true;
                    ListDirTask t = new ListDirTask(this);
                    t.executeOnExecutor(ListDirTask.THREAD_POOL_EXECUTOR, node.getPath());
                }
            } else {
                NodeWatcherListener listener = listenerRef.get();
                if (listener != null) {
                    listener.setLoading(false);
                }
            }
        }
    }

    @Override
    public void onFolderSelected(LIFolder folder) {
        NodeWatcherListener listener = listenerRef.get();
        if (listener != null) {
            // Only a watched LIFolder has a cached child list to compare. For any other node the
            // listing result is ignored.
            if (node instanceof LIFolder) {
                List<LINode> childList = ((LIFolder)node).getNodes();
                List<LINode> changedList = folder.getNodes();
                for(LINode changedNode : changedList){
                    if(changedNode instanceof LIMediaAlbum){
                        // Children are matched with equals. The last equal entry in the cached
                        // list is the one updated.
                        if(childList.contains(changedNode)){
                            LIFolder nodeItem = (LIFolder)childList.get(childList.lastIndexOf(changedNode));
                            Long oldRecursiveMT = nodeItem.getModificationRecursiveTime();
                            Long recursiveMT = changedNode.getModificationRecursiveTime();
                            // Example: cached album recursive time 100 and listed 120. The cached
                            // child is set to 120 and onAlbumChanged is called with the album and
                            // the parent folder's times. A later listing that still shows 120
                            // reports nothing.
                            if (!oldRecursiveMT.equals(recursiveMT)) {
                                if (listener != null) {
                                    nodeItem.setModificationRecursiveTime(recursiveMT);
                                    ((FolderWatcherListener)listener).onAlbumChanged((LIMediaAlbum)changedNode, node.getModificationTime(), node.getModificationRecursiveTime());
                                }
                            }
                        }
                    }
                }
            }
        }

        // Cleared whether or not a listener remains, so polling can resume.
        fetching = false;
    }

    @Override
    public void onPathSelected(String src) {
        // A path-only result carries nothing to compare; it just ends the fetch so polling
        // resumes.
        fetching = false;
    }
}
