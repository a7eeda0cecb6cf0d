/*
 * On any broadcast, posts a sticky CoreEvent with code -8 if CoreService.shouldStopService()
 * returns true, so that subscribers registering later still receive it. Otherwise the broadcast is
 * only logged.
 */
package com.fennelin.lima.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.fennelin.lima.events.CoreEvent;
import com.fennelin.lima.service.CoreService;
import com.fennelin.lima.util.Logger;

import de.greenrobot.event.EventBus;

public class CoreBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.log(Log.INFO, "CoreBroadcastReceiver", "onReceive");
        if (CoreService.shouldStopService()) {
            Logger.log(Log.INFO, "CoreBroadcastReceiver", "stop_service core");
            EventBus.getDefault().postSticky(new CoreEvent(-8));
        }
    }



}
