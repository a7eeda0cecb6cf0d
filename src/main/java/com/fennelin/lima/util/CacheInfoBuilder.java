/*
 * Assembles a plain-text diagnostic report from four sections: cache statistics, core status and
 * the device list read from the DataManager, then settings read from SharedPrefs. buildCacheReport
 * calls each describe helper in turn and wraps its text in a titled banner. The first three
 * helpers catch the exceptions their source throws, print the stack trace and return an empty
 * string, so such a failure leaves the other sections in the report.
 */
package com.fennelin.lima.util;

import android.content.Context;

import com.fennelin.lima.managers.DataManager;
import com.fennelin.lima.models.CoreStatus;
import com.fennelin.lima.models.LIDevice;
import com.fennelin.lima.preferences.SharedPrefs;
import com.fennelin.lima.service.MediaMetaDataUploadQueue;
import com.valrotor.core.exception.LimaErrorException;

import java.util.Map;

import org.msgpack.template.Templates;
import org.msgpack.type.Value;
import org.msgpack.unpacker.Converter;

public class CacheInfoBuilder {

    public static String buildCacheReport(Context context, DataManager dataManager) {
        // Sections are appended in a fixed order, and each banner pair is written even when its
        // helper returns an empty string.
        String logs = "";

        logs += "\n **** Cache Infos ***";
        logs += describeCacheStats(dataManager);
        logs += "\n *************** \n";

        logs += "\n **** Status ***";
        logs += describeStatus(dataManager);
        logs += "\n *************** \n";

        logs += "\n **** Devices List ***";
        logs += describeDevices(dataManager);
        logs += "\n *************** \n";

        logs += "\n **** Settings Infos ***";
        logs += describeSettings(context);
        logs += "\n *************** \n";

        return logs;
    }

    private static String describeCacheStats(DataManager dataManager) {
        String result = "";

        try {
            // The attributes are MessagePack values; only the "stat" entry is decoded, as a map of
            // string keys to raw values, and printed with Map.toString. A null map or a missing
            // key leaves the section empty.
            Map<String, Value> map = dataManager.getCacheAttributes();

            if (map != null && map.containsKey("stat")) {
                Converter r = new Converter(map.get("stat"));
                Map<String, Value> rMap = r.read(Templates.tMap(Templates.TString, Templates.TValue));
                // If read throws, close is skipped and the catch below prints the trace, so the
                // section stays empty.
                r.close();
                result = "\n" + rMap.toString();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    private static String describeStatus(DataManager dataManager) {
        String result = "";

        try {
            CoreStatus status = dataManager.getStatus();
            if (status != null) {
                // The text comes entirely from CoreStatus.toString; a null status leaves the
                // section empty.
                result += status.toString();
            }
        } catch (LimaErrorException e) {
            e.printStackTrace();
        }

        return result;
    }

    private static String describeDevices(DataManager dataManager) {
        String result = "";
        try {
            Map<String, LIDevice> devices = dataManager.getDevices();
            for (Map.Entry<String, LIDevice> entry : devices.entrySet()) {
                // Only the device values are printed, each after " - " and a line break; the map
                // keys are not shown.
                result += " - \n" + entry.getValue().toString();
            }

        } catch (LimaErrorException e) {
            e.printStackTrace();
        }

        return result;
    }

    private static String describeSettings(Context context) {
        String s = "";

        // Auto upload
        s += "\n Uploaded Activated : " + SharedPrefs.getBoolean(context, "autoupload", true);

        // Automatic Disk usage
        boolean isAutomatic = SharedPrefs.getBoolean(context, "automatic_cache", true);
        s += "\n Automatic cache: " + isAutomatic;

        // The manual size only matters when automatic sizing is off, so it is printed only then;
        // its default is 100 * 1024 * 1024 = 104857600 bytes, passed through
        // FormatUtils.formatBytes.
        if (!isAutomatic) {
            s += "\n Manual Cache Size:" + FormatUtils.formatBytes(SharedPrefs.getLong(context, "manual_cache_size", 100 * 1024 * 1024));
        }

        // Video Player
        s += "\n Video Improved : " + SharedPrefs.getBoolean(context, "improve_videoplayer", false);

        // First Sync
        s += "\n First Sync : " + SharedPrefs.getBoolean(context, "first_sync", false);

        // Update DB
        s += "\n DB updated : " + SharedPrefs.getInt(context, "update_db_1", 0);

        // Lima Connect average time
        s += "\n Lima Connect wifi average time : " + SharedPrefs.getLong(context, "key_stat_lima_online_avg_wifi", 0);
        // Both averages default to 0 when never stored and are printed as raw longs, with no unit
        // conversion.
        s += "\n Lima Connect data average time : " + SharedPrefs.getLong(context, "key_stat_lima_online_avg_data", 0);

        // Thumbnail waiting
        s += "\n Number of thumbnail waiting : " + MediaMetaDataUploadQueue.getWaitingMap(context).size();

        // This closing marker sits inside the settings text; buildCacheReport still appends its
        // own banner after it.
        s += "\n ***** \n";

        return s;
    }

}
