/*
 * Pin task for a generic node, polled every 300 ms, reporting the node's size as its weight.
 */
package com.fennelin.lima.service.task;

import android.content.Context;
import android.util.Log;

import com.fennelin.lima.models.LINode;
import com.fennelin.lima.util.Logger;

public class NodePinTask extends PinTask {

    private final LINode node;

    public NodePinTask(Context context, PinListener listener, int position, LINode node) {
        // Passes the node path, so getPath returns it; file tasks keep an empty path.
        super(context, listener, node.getPath(), position);

        this.node = node;
    }

    @Override
    public long getWeight() {
        return node.getSize();
    }

    @Override
    public float getProgress() {
        float percentage = node.getDownloadProgress(true, getContext());
        Logger.log(Log.DEBUG, "PinTaskNode", "onProgressUpdate percentage = " + percentage + " path=" + node.getPath());
        Logger.log(Log.DEBUG, "PinTaskNode", node.toString());

        // An unpinned node counts as cancelled, so PinTask.execute stops polling it; re-pinning
        // clears the flag on the next sample.
        if(!node.isPinned()){
            setCancelled(true);
        }else{
            setCancelled(false);
        }

        return percentage;
    }

    @Override
    protected int getPollInterval() {
        return 300;
    }
}
