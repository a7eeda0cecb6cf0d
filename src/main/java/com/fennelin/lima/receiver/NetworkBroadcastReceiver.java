/*
 * On a connectivity change, waits briefly for a usable network and then tells
 * NetworkStateNotifier. Every received broadcast also posts a non-sticky SelectionEvent(1) on the
 * EventBus.
 */
package com.fennelin.lima.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.fennelin.lima.events.SelectionEvent;
import com.fennelin.lima.managers.NetworkStateNotifier;
import com.fennelin.lima.util.Logger;
import com.fennelin.lima.util.NetworkUtils;

public class NetworkBroadcastReceiver extends BroadcastReceiver {
    private static final String tag = "core."+NetworkBroadcastReceiver.class.getSimpleName();

    private void waitForNetwork(final Context context, final Intent intent){
        // The wait happens only when the intent carries a Wi-Fi state of enabling or enabled.
        // Without that extra the state reads as unknown and no wait happens.
        if (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN) == WifiManager.WIFI_STATE_ENABLING ||
                intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN) == WifiManager.WIFI_STATE_ENABLED) {
            // Up to five one-second sleeps block the calling thread. If the network becomes usable
            // on the third check, two seconds pass before the break. An interrupted sleep is
            // printed and the next check follows.
            for (int i=0; i<5; i++) {
                if (!NetworkUtils.isNetworkUsable(context)) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    break;
                }
            }
        }
    }
    @Override
    public void onReceive(final Context context, final Intent intent) {
        String action = intent.getAction();
        Logger.log(Log.INFO, tag, "onReceive: " + action);
        if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
            waitForNetwork(context, intent);
            NetworkStateNotifier.onNetworkChanged(context);
        }
        de.greenrobot.event.EventBus.getDefault().post(new SelectionEvent(1));
    }

}
