/*
 * Keeps a running average connect time and a sample count for each network type, WiFi or mobile
 * data, in shared preferences. It renders both averages as one line of text in whole seconds.
 */
package com.fennelin.lima.util;

import android.content.Context;

import com.fennelin.lima.preferences.SharedPrefs;

class ConnectStats {
    static String describeConnectStats(Context c) {
        long onlineAverageMobile = SharedPrefs.getLong(c, "key_stat_lima_online_avg_data", 0l);
        long onlineAverageWifi = SharedPrefs.getLong(c, "key_stat_lima_online_avg_wifi", 0l);
        long numberAverageWifi = SharedPrefs.getLong(c, "key_stat_lima_online_avg_wifi_nb", 0l);
        long numberAverageMobile = SharedPrefs.getLong(c, "key_stat_lima_online_avg_data_nb", 0l);


        org.joda.time.Duration mobile = new org.joda.time.Duration(onlineAverageMobile);
        org.joda.time.Duration wifi = new org.joda.time.Duration(onlineAverageWifi);

        // getStandardSeconds truncates the averaged milliseconds, so an average of 2500 ms shows
        // as 2.
        String averages = "Average time to connect for lima is : " + "[WIFI] " + wifi.getStandardSeconds() + " (" + numberAverageWifi + " login) - " +
                "[DATA] " + mobile.getStandardSeconds() + " (" + numberAverageMobile + " login)";
        return averages;
    }

    static void recordConnectTime(Context c, long duration, boolean isOnWifi) {
        String AVERAGE_KEY = "key_stat_lima_online_avg_wifi";
        String NUMBER_AVERAGE_KEY = "key_stat_lima_online_avg_wifi_nb";
        if (!isOnWifi) {
            AVERAGE_KEY = "key_stat_lima_online_avg_data";
            NUMBER_AVERAGE_KEY = "key_stat_lima_online_avg_data_nb";
        }

        long average = SharedPrefs.getLong(c, AVERAGE_KEY, 0l);
        long nb = SharedPrefs.getLong(c, NUMBER_AVERAGE_KEY, 0l);


        // The stored mean is turned back into a sum: an average of 2000 over 3 samples plus a new
        // 4000 gives (6000+4000)/4 = 2500. Integer division drops any remainder at each step, and
        // the first sample is stored as is.
        long newAverage = nb != 0l ? ((average * nb + duration) / (nb + 1)) : duration;
        long newNbAverage = nb + 1;
        SharedPrefs.setLong(c, AVERAGE_KEY, newAverage);
        SharedPrefs.setLong(c, NUMBER_AVERAGE_KEY, newNbAverage);

    }

}
