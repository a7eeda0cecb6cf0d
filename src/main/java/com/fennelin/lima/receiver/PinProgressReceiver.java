/*
 * Forwards progress broadcasts for one pin to a PermissionCallback, accepting only the action made
 * of PinAnimationService.progressAction followed by the pin id. The callback is held weakly, so
 * once it is collected every broadcast is ignored.
 */
package com.fennelin.lima.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fennelin.lima.service.PinAnimationService;
import com.fennelin.lima.views.PermissionCallback;

import java.lang.ref.WeakReference;

public class PinProgressReceiver extends BroadcastReceiver {
    private WeakReference<PermissionCallback> progressView;
    private int pinId;
    public PinProgressReceiver(PermissionCallback callback, int pinId) {
        progressView = new WeakReference<>(callback);
        this.pinId = pinId;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String progressActionTag = PinAnimationService.progressAction +pinId;
        if (progressView.get() != null && action.equals(progressActionTag)) {
            // A oneshot broadcast carries arrays of progress and positions, plus optional paths,
            // and is dropped if it has a "nodes" extra.
            if(intent.getBooleanExtra("oneshot", false)){
                if(!intent.hasExtra("nodes")){
                    int bytes[]=intent.getIntArrayExtra("progress");
                    int[] pos=intent.getIntArrayExtra("position");
                    if(intent.hasExtra("paths")) {
                        String path[] = intent.getStringArrayExtra("paths");
                        progressView.get().onResult(pos,bytes,path);
                    } else {
                        progressView.get().onResult(pos,bytes);
                    }
                }

            }else
            {
                int bytes=intent.getIntExtra("progress",-1);
                int pos=intent.getIntExtra("position",-1);
                // A missing "position" extra reads as -1 and skips the callback; a missing
                // "progress" extra passes -1.
                if(pos!=-1)
                    progressView.get().onResult(pos,bytes);
            }
        }
    }

}
