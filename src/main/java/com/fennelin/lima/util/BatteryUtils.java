/*
 * Reads the sticky battery-changed broadcast to decide whether the charge is above a given
 * percentage or the device is plugged into AC or USB.
 */
package com.fennelin.lima.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

public class BatteryUtils {
    public static boolean isBatteryAboveOrCharging(Context context, float percent) {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // A null receiver only returns the current sticky intent without registering anything;
        // when none exists the method returns false.
        Intent batteryStatus = context.registerReceiver(null, ifilter);
        boolean aboveOrCharging = false;
        if (batteryStatus != null) {
            try {
                int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

                int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                boolean charging = status == BatteryManager.BATTERY_PLUGGED_AC || status == BatteryManager.BATTERY_PLUGGED_USB;
                // Level 45 on scale 100 gives 45.0; when both extras are missing they default to
                // -1, and -1/-1 gives 100.
                float batteryPct = 100 * (level / (float) scale);

                aboveOrCharging = batteryPct > percent || charging;
            } catch (NullPointerException ne) {
                ne.printStackTrace();
                CrashReporter.logException(context, ne);
                // A NullPointerException is reported and counted as above or charging.
                aboveOrCharging = true;
            }
        }
        return aboveOrCharging;
    }
}
