/*
 * Reacts to power broadcasts. When power connects and the core is not running, it may start
 * CoreService in the background. It then refreshes network state if the core is running and posts
 * a sticky BatteryEvent. Nothing runs until the "isFirstLaunch" flag has been stored as false, and
 * any exception is printed and swallowed, so the broadcast never throws.
 */
package com.fennelin.lima.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.fennelin.lima.events.BatteryEvent;
import com.fennelin.lima.managers.NetworkStateNotifier;
import com.fennelin.lima.preferences.SharedPrefs;
import com.fennelin.lima.service.CoreService;
import com.fennelin.lima.util.AppPreferences;
import com.fennelin.lima.util.BatteryUtils;
import com.fennelin.lima.util.Logger;
import com.fennelin.lima.util.NetworkUtils;

import de.greenrobot.event.EventBus;

public class BatteryBroadcastReceiver extends BroadcastReceiver {
    private static final String tag = BatteryBroadcastReceiver.class.getSimpleName();
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if(!SharedPrefs.getBoolean(context, "isFirstLaunch", true)){
                boolean charging=false;
                int state = -1;
                // Only ACTION_POWER_CONNECTED counts as charging, with state 1; every other action
                // posts charging false with state -1.
                if(intent.getAction().equals(Intent.ACTION_POWER_CONNECTED)){
                    charging=true;
                    state=1;
                }

                //charging
                if(charging  && CoreService.getCoreState() != CoreService.CoreState.ECORE_STATE_RUNNING) {
                    boolean hasOfflineRequests = AppPreferences.getOfflineCount(context) > 0;
                    boolean isBatteryLow = !BatteryUtils.isBatteryAboveOrCharging(context, 0.3F);
                    boolean isNotOnWifi = !NetworkUtils.isWifiConnected(context);
                    boolean isFirstLaunch = !AppPreferences.hasSeenLima(context);
                    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
                    boolean autoUpload = sharedPrefs.getBoolean("autoupload", false);
                    // Starting needs all five checks to pass: no offline requests, the battery
                    // check at 0.3, Wi-Fi connected, the app marked as seen, and "autoupload" on
                    // in the default shared preferences.
                    if (!hasOfflineRequests && !isBatteryLow && !isNotOnWifi && !isFirstLaunch && autoUpload) {
                        Logger.log(Log.INFO, tag, "starting core...");
                        Intent intentForStartingService = new Intent();
                        intentForStartingService.setAction("start_log_background");
                        intentForStartingService.setClass(context.getApplicationContext(), CoreService.class);
                        context.startService(intentForStartingService);
                    }
                }
                if( CoreService.getCoreState() == CoreService.CoreState.ECORE_STATE_RUNNING && !CoreService.isSuspended() && !CoreService.suspending)
                    NetworkStateNotifier.onNetworkChanged(context);
                // Sticky, so a subscriber that registers later still receives the last battery
                // state.
                EventBus.getDefault().postSticky(new BatteryEvent(charging, state));
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
