/*
 * Turns an Android network change into one of three states for the core. It decides only while the
 * core is running. Low battery wins over everything, then Wi-Fi, then the auto-upload and
 * data-usage preferences. The offline state suspends the core; any other state resumes it and
 * starts the initial photo upload. In every case the chosen state is then handed to DataManager
 * and the current interface name to CoreStateManager.
 */
package com.fennelin.lima.managers;

import android.content.Context;
import android.util.Log;

import com.fennelin.lima.preferences.SharedPrefs;
import com.fennelin.lima.service.CoreService;
import com.fennelin.lima.service.PhotoUploadService;
import com.fennelin.lima.util.BatteryUtils;
import com.fennelin.lima.util.CrashReporter;
import com.fennelin.lima.util.Logger;
import com.fennelin.lima.util.NetworkUtils;
import com.valrotor.core.CoreStateManager;

/**
*   Abstraction class to manage core interactions with network change events
 *
 **/
public class NetworkStateNotifier {
    private final static String logTag = "core." + NetworkStateNotifier.class.getSimpleName();

    /**
     * The chosen value is passed to DataManager.setNetworkState and decides whether the core is
     * suspended.
     */
    enum NetworkState {
        NETWORK_STATE_ONLINE,
        NETWORK_STATE_OFFLINE,
        NETWORK_STATE_MOBILE
    }

    public static void onNetworkChanged(Context context) {
        if (CoreService.getCoreState() != CoreService.CoreState.ECORE_STATE_RUNNING) {
            // Nothing to notify from Core, as Core is not running.
            Logger.log(Log.INFO, logTag, "Core is not running we don't notify network change");
        } else {
            boolean isWifiConnected = NetworkUtils.isWifiConnected(context);
            // Unset preferences default to data usage allowed and auto-upload over data not
            // allowed, which leads to MOBILE without Wi-Fi.
            boolean isDataUsageAllowed = SharedPrefs.getBoolean(context, "data_usage", true);
            boolean isAutoUploadDataUsageAllowed = SharedPrefs.getBoolean(context, "autoupload_data_usage", false);

            // The battery counts as low when the helper returns false for the 0.3 threshold passed
            // here.
            boolean isBatteryLow = BatteryUtils.isBatteryAboveOrCharging(context, 0.3F) == false;

            NetworkState networkState;
            // Low battery forces MOBILE even on Wi-Fi. Because MOBILE is not OFFLINE, the core is
            // still resumed rather than suspended.
            if (isBatteryLow) {
                networkState = NetworkState.NETWORK_STATE_MOBILE;
            }
            else {
                if (isWifiConnected) {

                    Logger.log(Log.INFO, logTag, "Wifi connected, all green");
                    networkState = NetworkState.NETWORK_STATE_ONLINE;
                }
                else {
                    //Check if we need to go online or not
                    if(isAutoUploadDataUsageAllowed){
                        Logger.log(Log.INFO, logTag, "Wifi not connected, data usage enabled, communication enabled.");
                        //Go online / Resume app
                        networkState = NetworkState.NETWORK_STATE_ONLINE;
                    }
                    else{
                        if(isDataUsageAllowed) {
                            Logger.log(Log.INFO, logTag, "Wifi not connected, data usage disabled, communication enabled.");
                            //Go near online
                            networkState = NetworkState.NETWORK_STATE_MOBILE;

                        } else {
                            Logger.log(Log.INFO, logTag, "Wifi not connected, data usage disabled, communication disabled");
                            //Go offline / Suspend app
                            networkState = NetworkState.NETWORK_STATE_OFFLINE;
                        }
                    }
                }
            }

            // suspend or restart the core subsystems
            if (NetworkState.NETWORK_STATE_OFFLINE == networkState) {
                CoreService.suspendCore("zvpn");
            } else {
                // Runs for both ONLINE and MOBILE, so the initial upload is started on every such
                // network change.
                CoreService.resumeCoreIfSuspended(context);
                // always start initial upload
                PhotoUploadService.startInitialUpload(context);
            }

            // Runs after the suspend or resume, so DataManager learns the state even when offline.
            // Any failure here is reported to CrashReporter and not rethrown to the caller.
            try {
                DataManager.requireInstance().setNetworkState(networkState);
                CoreStateManager.setDefaultInterface(NetworkUtils.getNetworkInterfaceName(context));
            } catch (Exception ex) {
                CrashReporter.logException(context, ex);
            }
        }
    }
}
