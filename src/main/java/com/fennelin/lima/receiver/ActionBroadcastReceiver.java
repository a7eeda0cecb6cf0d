/*
 * Routes results from CoreActionService broadcasts to a NodeListCallback, choosing a branch by the
 * intent action and its "resultCode" extra. The constructor stores the callback weakly. onReceive
 * reads the "send_urls" and "nodes" extras, then calls removeNodes, addNodes, sharePaths or
 * addNodesAt, or logs an error.
 */
package com.fennelin.lima.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.fennelin.lima.activity.NodeListCallback;
import com.fennelin.lima.util.Logger;
import com.limatechnology.lima.android.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ActionBroadcastReceiver extends BroadcastReceiver {
    /**
     * Weak so that a registered receiver does not keep the callback alive; once the callback is
     * collected, every result is dropped.
     */
    private WeakReference<NodeListCallback> activity;
    public ActionBroadcastReceiver(NodeListCallback act) {
        activity = new WeakReference<>(act);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        int code = intent.getIntExtra("resultCode", -1);
        Logger.log(Log.DEBUG, "onReceive", action);
        ArrayList<String> paths = null;
        ArrayList nodes = null;

        Bundle extra =intent.getExtras();
        if(extra==null || action==null)
            return;
        if(extra.containsKey("send_urls")){
            paths = extra.getStringArrayList("send_urls");
        }

        if(extra.containsKey("nodes")){
            nodes = extra.getParcelableArrayList("nodes");
        }
        // Branches are tested in order, and PIN_FOLDER removes nodes whatever the code is. A PIN
        // action with code 101 skips its own branch, which needs 100, and reaches
        // addNodesAt(nodes, 101).
        if ( code != -1 && activity.get() != null){// -1: the intent carries no result code

            NodeListCallback uaActivity = activity.get();
            if(action.equals("com.fennelin.CoreActionService.PIN_FOLDER") && nodes!=null) {
                uaActivity.removeNodes(nodes);
            } else if(action.equals("com.fennelin.CoreActionService.PIN") && code==100){
                uaActivity.addNodes(nodes);
            }else if(action.equals("com.fennelin.CoreActionService.GET_SEND_URL") && code==300){
                uaActivity.sharePaths(paths);
            }else if(code==101 || code==102 ){
                uaActivity.addNodesAt(nodes,code);
            }else if(code==201 || code==301) {
                Logger.log(Log.ERROR,"onReceive", "error="+ code+" - " + context.getString(R.string.core_service_error));
            }

        }
    }
}
