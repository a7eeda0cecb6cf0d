/*
 * Runs file-tree actions on the IntentService worker thread, one queued Intent at a time. Static
 * start helpers pack an action string and extras into an Intent. onHandleIntent dispatches on that
 * action to the add-folder, cache-clear, rename, move or remove handlers, which call DataManager
 * and post CoreEvent or TransferEvent results on the EventBus. An Intent with no action but a
 * "cmd" extra takes a second path: "pin" or "rmdir" is applied to the carried nodes, and the
 * outcome is kept in the action, nodes, positions, pinFolder and errorCode fields. onDestroy reads
 * those fields after the queue drains and broadcasts a result code for the last cmd handled.
 */
package com.fennelin.lima.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.fennelin.lima.events.CoreEvent;
import com.fennelin.lima.events.TransferEvent;
import com.fennelin.lima.managers.DataManager;
import com.fennelin.lima.managers.MediaUploader;
import com.fennelin.lima.models.LINode;
import com.fennelin.lima.preferences.SharedPrefs;
import com.fennelin.lima.util.FileUtils;
import com.fennelin.lima.util.Logger;
import com.valrotor.core.CoreUtils;
import com.valrotor.core.exception.LimaErrorException;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import org.msgpack.type.Value;

public class CoreActionService extends IntentService {
    static {System.loadLibrary("core");}

    private DataManager nodeManager;
    /**
     * A value of -1 means no error. The cmd branch resets it for each cmd Intent and replaces it
     * with the LimaErrorException code, which onDestroy maps to a result code.
     */
    private int errorCode = -1;
    /**
     * Set from the "nodes" extra of a cmd Intent and kept if a later cmd Intent lacks it. The pin
     * loop changes these objects' pinned flags, and onDestroy sends them back.
     */
    private ArrayList<LINode> nodes;
    /**
     * Not read here. It is only echoed back unchanged in the onDestroy broadcast.
     */
    private ArrayList<Integer> positions = new ArrayList<Integer>();
    private String action;
    /**
     * Depends only on whether the "pin_folder" extra is present. Its value is never read.
     */
    private boolean pinFolder = false;
    /**
     * Assigned only when "pin_state" is present. The pin loop reads it only under that same check,
     * so a stale value is never used.
     */
    private boolean pinState;
    private boolean folderOnly = false;

    public CoreActionService() {
        super("CoreService");
    }

    public static void startClearCache(Context context) {
        Intent intent = new Intent(context, CoreActionService.class);
        intent.setAction("com.fennelin.CoreActionService.CLEAR_CACHE");
        context.startService(intent);
    }

    public static void startAddFolder(Context context, String folder) {
        Intent intent = new Intent(context, CoreActionService.class);
        intent.setAction("com.fennelin.CoreActionService.ADD_FOLDER");
        intent.putExtra("add_folder_extra_path", folder);
        context.startService(intent);
    }

    /**
     * Equal paths start nothing, so a no-op rename posts no TransferEvent at all. The action
     * string must match the one compared in onHandleIntent character for character.
     */
    public static void startRename(Context context, String oldPath, String newPath) {
        if (!oldPath.equals(newPath)) {
            Intent intent = new Intent(context, CoreActionService.class);
            intent.setAction("com.fennelin.CoreActionService .RENAME");
            intent.putExtra("rename_old_path", oldPath);
            intent.putExtra("rename_new_path", newPath);
            context.startService(intent);
        }
    }

    public static void startMove(Context context, ArrayList<String> oldPaths, String newFolderPath) {
        Intent intent = new Intent(context, CoreActionService.class);
        intent.setAction("com.fennelin.CoreActionService.MOVE");
        intent.putExtra("com.fennelin.CoreActionService.MOVE_EXTRA_OLD_PATHS", oldPaths);
        intent.putExtra("com.fennelin.CoreActionService.MOVE_EXTRA_NEW_FOLDER_PATH", newFolderPath);
        context.startService(intent);
    }

    /**
     * LINode goes in as a Parcelable list, and handleRemove reads it back under the same key.
     */
    public static void startRemove(Context context, ArrayList<LINode> nodeArrayList) {
        Intent intent = new Intent(context, CoreActionService.class);
        intent.setAction("com.fennelin.CoreActionService.REMOVE");
        intent.putParcelableArrayListExtra("com.fennelin.CoreActionService.REMOVE_EXTRA_PATHS", nodeArrayList);
        context.startService(intent);
    }

    /**
     * IntentService destroys the service after its queue is empty, so this reports only the last
     * cmd Intent's outcome. Pin codes are 100 for success, 101 for other errors, 102 for the
     * no-space error or an "unpinnable" name, and 110 for a folder pin. For example, a
     * LimaErrorException whose code equals getNoSpaceError() gives 102. For rmdir, 200 means
     * success and 201 means failure.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.log(Log.DEBUG, "CoreService", "onDestroy");
        if (nodes != null && !nodes.isEmpty()) {

            Intent message = new Intent();
            message.putExtra("positions", positions);
            message.putExtra("nodes", nodes);

            switch (action) {
                case "pin": {
                    // This check comes before pinFolder and errorCode, so a first node whose name
                    // contains "unpinnable" always reports 102.
                    if (nodes.get(0).getName().contains("unpinnable")) {
                        message.setAction("com.fennelin.CoreActionService.PIN");
                        message.putExtra("resultCode", 102);
                        break;
                    }
                    if (pinFolder) {
                        message.setAction("com.fennelin.CoreActionService.PIN_FOLDER");
                        // The first node's flag was already updated in onHandleIntent, so this
                        // sends the negation of its new state.
                        boolean isPinned = !nodes.isEmpty() && !nodes.get(0).isPinned();
                        message.putExtra("isPinnedFolder", isPinned);
                        message.putExtra("resultCode", 110);
                    } else if (errorCode == -1) {
                        message.setAction("com.fennelin.CoreActionService.PIN");
                        message.putExtra("resultCode", 100);
                    } else {
                        message.setAction("com.fennelin.CoreActionService.PIN");
                        if (errorCode == CoreUtils.getNoSpaceError()) {
                            message.putExtra("resultCode", 102);
                        } else {
                            message.putExtra("resultCode", 101);
                        }
                    }

                    break;
                }
                case "rmdir": {
                    message.setAction("com.fennelin.CoreActionService.REMOVE");
                    message.putExtra("nodes", nodes);
                    if (errorCode == -1) {
                        message.putExtra("resultCode", 200);
                        message.putExtra("isFolderOnly", folderOnly);
                    } else {
                        message.putExtra("resultCode", 201);
                    }
                    break;
                }

            }
            sendBroadcast(message);

        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Logger.log(Log.DEBUG, "CoreService", "onHandleIntent");
        // Only handleAddFolder and the cmd branch use this field. The other handlers call
        // DataManager.requireInstance() directly.
        nodeManager = DataManager.obtainInstance();
        if (intent.getAction() != null) {
            if (intent.getAction().equals("com.fennelin.CoreActionService.ADD_FOLDER")) {
                handleAddFolder(intent);
            } else if (intent.getAction().equals("com.fennelin.CoreActionService.CLEAR_CACHE")) {
                // Glide's disk cache is cleared on this worker thread before the core cache.
                Glide.get(this).clearDiskCache();
                clearCacheCore();
            } else if (intent.getAction().equals("com.fennelin.CoreActionService .RENAME")) {
                handleRename(intent);
            } else if (intent.getAction().equals("com.fennelin.CoreActionService.REMOVE")) {
                handleRemove(intent);
            } else if (intent.getAction().equals("com.fennelin.CoreActionService.MOVE")) {
                handleMove(intent);
            }
        } else if (intent.hasExtra("cmd")) {
            action = intent.getStringExtra("cmd");
            // Reset so that an error from an earlier cmd Intent does not colour this one's result.
            errorCode = -1;

            if (intent.hasExtra("positions")) {
                positions = intent.getIntegerArrayListExtra("positions");
            }
            if (intent.hasExtra("nodes")) {
                nodes = intent.getParcelableArrayListExtra("nodes");
            }
            pinFolder = intent.hasExtra("pin_folder");
            if (intent.hasExtra("pin_state")) {
                pinState = intent.getBooleanExtra("pin_state", true);
            }

            folderOnly = intent.getBooleanExtra("isFolderOnly", false);

            switch (action) {
                case "pin": {
                    try {
                        if (nodes != null) {
                            // With "pin_state", every node gets the same state. Without it, each
                            // node flips on its own, so a pinned node becomes unpinned and vice
                            // versa. DataManager is updated before the local object. A throw stops
                            // the loop, and the nodes already changed stay changed.
                            for (LINode node : nodes) {
                                if (intent.hasExtra("pin_state")) {
                                    nodeManager.setPinned(node, pinState);
                                    node.setPinned(pinState);
                                } else {
                                    nodeManager.setPinned(node, !node.isPinned());
                                    node.setPinned(!node.isPinned());
                                }
                            }
                        }
                    } catch (LimaErrorException ex) {
                        Log.e("CoreService", ex.getMessage());
                        errorCode = ex.getCode();
                    }
                    break;
                }
                case "rmdir": {
                    try {
                        if (nodes != null) {
                            // The first LimaErrorException ends the loop, so the remaining nodes
                            // are not deleted.
                            for (LINode node : nodes) {
                                nodeManager.deleteNode(node);
                            }
                        }
                    } catch (LimaErrorException e) {
                        Log.e("CoreService", String.format("%s : %s", e.getCode(), e.getMessage()));
                        errorCode = e.getCode();
                    }
                    break;
                }
            }

        } else
            Log.e("CoreService", "cmd is required");
    }

    /**
     * Enables cleaning, then polls the cache attributes every 500 ms. The first loop waits until
     * state_int differs from 1, meaning cleaning has started. The second loop waits until it reads
     * 1 again, meaning cleaning is done. Neither loop has a limit, so the worker thread stays here
     * until the state changes. Success posts CoreEvent 44, and a LimaErrorException posts -44.
     */
    private void clearCacheCore() {

        try {
            Logger.log(Log.DEBUG, "CoreService", "clearCacheCore");
            DataManager.requireInstance().enableCacheCleaning();
            boolean running = false, finished = false;
            do {
                Map<String, Value> attr = DataManager.requireInstance().getCacheAttributes();

                if (attr != null && attr.containsKey("state_int"))
                    if (attr.containsKey("state_int") && attr.get("state_int").asIntegerValue().getInt() != 1) {
                        Logger.log(Log.INFO, "CoreService", "has started");
                        running = true;
                    }

                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } while (!running);
            do {
                Map<String, Value> attr = DataManager.requireInstance().getCacheAttributes();

                if (attr != null && attr.containsKey("state_int"))
                    if (attr.containsKey("state_int") && attr.get("state_int").asIntegerValue().getInt() == 1) {
                        Logger.log(Log.INFO, "CoreService", "cache cleared");
                        finished = true;
                    }

                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } while (!finished);
            EventBus.getDefault().post(new CoreEvent(44));
        } catch (LimaErrorException ex) {
            EventBus.getDefault().post(new CoreEvent(-44));
            ex.printStackTrace();
        }
        // Reset whether the clear succeeded or failed.
        SharedPrefs.setBoolean(CoreActionService.this, "last_manual_cache_clean", false);

    }

    private void handleAddFolder(Intent intent) {
        String path = intent.getStringExtra("add_folder_extra_path");
        // Success posts TransferEvent 2 with the path. Failure posts -1 with no paths.
        if (MediaUploader.setFilePermissions(nodeManager, path)) {
            EventBus.getDefault().post(new TransferEvent((short) 2, null, path));
        } else
            EventBus.getDefault().post(new TransferEvent((short) -1, null, null));
    }

    /**
     * Each item keeps its file name under the new folder. "_2" is appended while the target
     * exists, so "/a/x.jpg" becomes "/a/x.jpg_2", then "/a/x.jpg_2_2". A failed item does not stop
     * the others. isSuccess is the AND of all results.
     */
    private void handleMove(Intent intent) {
        ArrayList<String> oldPaths = intent.getStringArrayListExtra("com.fennelin.CoreActionService.MOVE_EXTRA_OLD_PATHS");
        String newFolderPath = intent.getStringExtra("com.fennelin.CoreActionService.MOVE_EXTRA_NEW_FOLDER_PATH");
        boolean isSuccess = true;
        // An empty list posts no event.
        if (!oldPaths.isEmpty()) {
            for (String oldPath : oldPaths) {
                String path = newFolderPath + File.separator + FileUtils.getFileName(oldPath);
                try {
                    while (DataManager.requireInstance().pathExists(path)) {
                        path += "_2";
                    }
                    isSuccess &= DataManager.requireInstance().renameFile(oldPath, path);
                } catch (IOException e) {
                    e.printStackTrace();
                    isSuccess = false;
                }
            }

            // One item gives code 5 or -5, and several give 50 or -50. Either way only the first
            // old path goes into the event.
            if (oldPaths.size() == 1) {
                if (isSuccess) {
                    EventBus.getDefault().post(new TransferEvent((short) 5, oldPaths.get(0), newFolderPath));
                } else {
                    EventBus.getDefault().post(new TransferEvent((short) -5, oldPaths.get(0), newFolderPath));
                }
            } else {
                if (isSuccess) {
                    EventBus.getDefault().post(new TransferEvent((short) 50, oldPaths.get(0), newFolderPath));
                } else {
                    EventBus.getDefault().post(new TransferEvent((short) -50, oldPaths.get(0), newFolderPath));
                }
            }
        }
    }

    private void handleRemove(Intent intent) {
        boolean success = true;
        ArrayList<LINode> paths
                = intent.getParcelableArrayListExtra("com.fennelin.CoreActionService.REMOVE_EXTRA_PATHS");
        ArrayList<String> toSend = new ArrayList<>();
        // A path is added to toSend whenever deleteNode returns, even if it returns false. A path
        // is skipped only when deleteNode throws. The event carries this list with code 40, or -40
        // if any item failed.
        for (LINode path : paths) {
            try {
                success &= DataManager.requireInstance().deleteNode(path);
                toSend.add(path.getPath());
            } catch (LimaErrorException e) {
                e.printStackTrace();
                success = false;
            }
        }
        if (success) {
            EventBus.getDefault().post(new TransferEvent((short) 40, toSend));
        } else {
            EventBus.getDefault().post(new TransferEvent((short) -40, toSend));
        }
    }

    private void handleRename(Intent intent) {
        boolean result = true;
        String oldPath = intent.getStringExtra("rename_old_path");
        String newPath = intent.getStringExtra("rename_new_path");
        try {
            // A rename onto an existing path is refused. That case, a failed rename or an
            // IOException yields -3.
            if (!DataManager.requireInstance().pathExists(newPath)) {
                result = DataManager.requireInstance().renameFile(oldPath, newPath);
            } else
                result = false;
        } catch (IOException e) {
            e.printStackTrace();
            result = false;
        }

        // Code 3 means the rename happened, and the event carries both paths either way.
        if (result)
            EventBus.getDefault().post(new TransferEvent((short) 3, oldPath, newPath));
        else
            EventBus.getDefault().post(new TransferEvent((short) -3, oldPath, newPath));
    }
}
