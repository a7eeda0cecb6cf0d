package com.fennelin.lima.util;

import android.content.Context;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.CustomEvent;
import com.fennelin.lima.managers.DataManager;
import com.fennelin.lima.models.CoreStatus;
import com.fennelin.lima.models.LIFile;
import com.fennelin.lima.models.LIFolder;
import com.fennelin.lima.models.LINode;
import com.fennelin.lima.preferences.SharedPrefs;
import com.limatechnology.lima.android.R;
import com.segment.analytics.Analytics;
import com.segment.analytics.Options;
import com.segment.analytics.Properties;
import com.segment.analytics.Traits;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Map;

/**
 * Sends events to Segment and mirrors some of them to the crash reporter as custom events.
 */
public class AnalyticsTracker {

    /**
     * Track screen with "Android" set as the platform property
     *
     * @param context Current context
     * @param name    Screen name
     */
    public static void trackScreen(Context context, String name, String category) {
        Analytics.with(context).screen(name, category, new Properties()
                .putValue(context.getString(R.string.key_track_ping_platform), "Android"));
    }

    /**
     * Track a flat event with only Android set as a property.
     *
     * @param context   Current context
     * @param eventName Event name
     */
    public static void trackEvent(Context context, String eventName) {
        Analytics.with(context).track(eventName, new Properties()
                .putValue(context.getString(R.string.key_track_ping_platform), "Android"));

        // The crash reporter copy gets empty properties, so the platform value goes only to
        // Segment.
        logCustomEvent(context, eventName, new Properties());
    }

    /**
     * Logs the event with its String and Integer properties as a custom event
     *
     * @param context
     * @param eventName
     * @param properties
     */
    private static void logCustomEvent(Context context, String eventName, Properties properties) {
        CustomEvent customEvent = new CustomEvent(eventName);
        // Only String and Integer values are copied. Long, Double, Boolean and other values are
        // dropped from the custom event.
        for (Map.Entry<String, Object> entry : properties.entrySet()) {
            // Custom event only takes values of string or number
            if (entry.getValue() instanceof String) {
                customEvent.putCustomAttribute(entry.getKey(), (String) entry.getValue());
            } else if (entry.getValue() instanceof Integer) {
                customEvent.putCustomAttribute(entry.getKey(), (Integer) entry.getValue());
            }
        }
        CrashReporter.logCustomEvent(context, customEvent);
    }

    /**
     * Track user's device and Lima Core Version Number
     *
     * @param context       Current context
     * @param statusRecords Core status object containing coreVersion key
     */
    public static void trackIdentity(Context context, CoreStatus statusRecords) {
        // Without a username no identify call is made, but the ping is still attempted.
        if (statusRecords.getUsername() != null) {
            String username = statusRecords.getUsername();
            String unique_id = sha1Base64(username);
            try {
                // This hex digest replaces the Base64 value above. The Base64 form remains only if
                // sha1Hex throws.
                unique_id = sha1Hex(username);
                Logger.log(Log.DEBUG, "sha1", unique_id);
            } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // Set the core version
            Analytics.with(context).getAnalyticsContext().putValue(context.getString(R.string.key_track_ping_core_version), statusRecords.getCoreVersion());

            // Track
            Analytics.with(context).identify(unique_id, new Traits().putName("default"), new Options().setTimestamp(new Date()));
        }

        sendPing(context);
    }

    /**
     * Tries using SHA-1 as the username encode format
     *
     * @param stringToEncode
     * @return Base64 string of SHA-1 encoded data
     */
    private static String sha1Base64(String stringToEncode) {

        MessageDigest sha1 = null;
        try {
            sha1 = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            Log.e("myapp", "Error initializing SHA1 message digest");
        }

        try {
            // Characters outside ASCII are encoded as '?', so names that differ only in such
            // characters give the same digest.
            sha1.update(stringToEncode.getBytes("ASCII"));
        } catch (UnsupportedEncodingException | NullPointerException e) {
            e.printStackTrace();
        }
        byte[] digest = sha1.digest();

        String data;
        try {
            data = base64Encode(digest);
        } catch (IOException e) {
            e.printStackTrace();
            data = "";
        }
        return data;
    }

    /**
     * SHA hex values version
     *
     * @param text
     * @return
     * @throws NoSuchAlgorithmException
     * @throws UnsupportedEncodingException
     */
    private static String sha1Hex(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest md;
        md = MessageDigest.getInstance("SHA-1");
        byte[] sha1hash;
        // The whole encoded byte array is digested; its length can be shorter than the char count
        // when a surrogate pair is encoded as a single replacement byte.
        md.update(text.getBytes("iso-8859-1"));
        sha1hash = md.digest();
        return toHex(sha1hash);
    }

    /**
     * Sends periodic pings to Segment for monitoring stats about usage
     *
     * @param context Current context
     */
    private static void sendPing(Context context) {
        // Check if an update is due
        boolean canUpdate = AppPreferences.isUpdateAnalyticsDue(context);
        try {
            if (canUpdate) {
                // Core data
                CoreStatus coreStatus = DataManager.requireInstance().getStatus();
                // Form factor
                String formFactor;
                // The tablet flag comes from a boolean resource resolved for the current
                // configuration.
                formFactor = context.getResources().getBoolean(com.instabug.library.R.bool.isTablet) ? "tablet" : "phone";

                // Properties to track
                Properties eventProperties = new Properties();
                eventProperties.putValue(context.getString(R.string.key_track_ping_app_version), context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
                eventProperties.putValue(context.getString(R.string.key_track_ping_os_version), String.valueOf(Build.VERSION.SDK_INT));
                eventProperties.putValue(context.getString(R.string.key_track_ping_core_version), coreStatus.getCoreVersion());
                eventProperties.putValue(context.getString(R.string.key_track_ping_form_factor), formFactor);
                eventProperties.putValue(context.getString(R.string.key_track_ping_platform), "Android");
                eventProperties.putValue(context.getString(R.string.key_track_avg_lima_connect_time_data), SharedPrefs.getLong(context, "key_stat_lima_online_avg_data", 0L));
                eventProperties.putValue(context.getString(R.string.key_track_avg_lima_connect_time_wifi), SharedPrefs.getLong(context, "key_stat_lima_online_avg_wifi", 0L));

                // Track with all properties above
                trackWithProperties(context, context.getString(R.string.key_track_ping), eventProperties);

                // This is saved only after the ping was tracked, so any exception above leaves the
                // ping due on the next call.
                AppPreferences.saveTimestamp(context, "update_analytics");
            }
        } catch (Exception e) {
            CrashReporter.logException(context, e);
        }
    }

    private static String base64Encode(byte[] data) throws IOException {

        String credBuff = "";
        // Base64.DEFAULT ends the output with a newline. A 20-byte SHA-1 digest gives 28
        // characters, one '=' pad, then "\n".
        credBuff += Base64.encodeToString(data, 0, data.length, Base64.DEFAULT);

        return credBuff;
    }

    private static String toHex(byte[] buf) {
        StringBuilder result = new StringBuilder();
        for (byte aBuf : buf) {
            // Masking after >>> drops sign extension. For byte 0xA7 (-89), high is 0xA and the low
            // nibble is 7, giving "a7".
            int high = (aBuf >>> 4) & 0xf;
            int count = 0;
            // The loop body runs exactly twice, for count 0 and 1: first the high nibble, then the
            // low nibble. Output is lowercase, 40 characters for SHA-1.
            do {
                result.append((char) (high > 9 ? high - 10 + 'a' : high + '0'));
                high = aBuf & 0xf;
            } while (count++ < 1);
        }
        return result.toString();
    }

    /**
     * Track with custom properties
     *
     * @param context    Current context
     * @param eventName  Event name
     * @param properties Event properties
     */
    public static void trackWithProperties(Context context, String eventName, Properties properties) {
        // A crash-reporter failure is contained so the Segment track below still happens.
        try {
            logCustomEvent(context, eventName, properties);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        // The platform is added after the custom event is built, so only Segment receives it. This
        // also mutates the caller's Properties.
        properties.putValue(context.getString(R.string.key_track_ping_platform), "Android");
        Analytics.with(context).track(eventName, properties);
    }

    /**
     * Track for a specific event type on any Lima node
     *
     * @param context   Current context
     * @param node      Node to track
     * @param eventName Event name
     */
    public static void trackNodeAction(Context context, LINode node, String eventName) {
        // Any exception, including a ClassCastException for a node that is neither LIFile nor
        // LIFolder, is swallowed and nothing is tracked.
        try {
            Properties properties = new Properties();
            // All types entering this event's size
            properties.putValue(context.getString(R.string.key_track_node_action_size), node.getTotalSize());

            // If its a file
            if (node instanceof LIFile) {
                // Track quantity and type as standalone file
                properties.putValue(context.getString(R.string.key_track_node_action_quantity), 1);
                properties.putValue(context.getString(R.string.key_track_node_action_type), AnalyticsTracker.getFileTypeLabel(context, (LIFile) node));
                properties.putValue(context.getString(R.string.key_track_node_action_mimetype), ((LIFile) node).getMimeType());
            } else { // Its a folder
                // Add total file count in a given folder
                properties.putValue(context.getString(R.string.key_track_node_action_quantity), ((LIFolder) node).getTotalFileCount());

                // Track node type as "folder"
                properties.putValue(context.getString(R.string.key_track_node_action_type), context.getString(R.string.key_track_node_action_type_folder));
            }
            AnalyticsTracker.trackWithProperties(context, eventName, properties);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gets the string associated with the type on a given Lima file
     *
     * @param context Current context
     * @param node    File node to track type for
     * @return Type in plain text format
     */
    public static String getFileTypeLabel(Context context, LIFile node) {
        return getFileTypeLabel(context, node.getType());
    }

    /**
     * Gets the string associated with the file type
     *
     * @param context Current context
     * @param type    File type object to translate to label
     * @return Type in plain text format
     */
    public static String getFileTypeLabel(Context context, LIFile.FileType type) {
        // Types not listed here, including null, produce the literal "default" rather than a
        // resource string.
        return type == LIFile.FileType.FileTypePictures ? context.getString(R.string.key_track_node_action_type_file_pictures) :
                type == LIFile.FileType.FileTypeMovies ? context.getString(R.string.key_track_node_action_type_file_videos) :
                        type == LIFile.FileType.FileTypeMusic ? context.getString(R.string.key_track_node_action_type_file_music) :
                                type == LIFile.FileType.FileTypeText ? context.getString(R.string.key_track_node_action_type_file_text) :
                                        type == LIFile.FileType.FileTypeDocumentPdf ? context.getString(R.string.key_track_node_action_type_file_pdf) :
                                                type == LIFile.FileType.FileTypeDocumentPresentation ? context.getString(R.string.key_track_node_action_type_file_presentation) :
                                                        type == LIFile.FileType.FileTypeDocumentSpreadsheet ? context.getString(R.string.key_track_node_action_type_file_spreadsheet) :
                                                                type == LIFile.FileType.FileTypeDocumentsPhotoshop ? context.getString(R.string.key_track_node_action_type_file_photoshop) :
                                                                        type == LIFile.FileType.FileTypeDocumentText ? context.getString(R.string.key_track_node_action_type_file_document_text) :
                                                                                type == LIFile.FileType.FileTypeDocumentsIllustrator ? context.getString(R.string.key_track_node_action_type_file_illustrator) :
                                                                                        type == LIFile.FileType.FileTypeDocumentsIndesign ? context.getString(R.string.key_track_node_action_type_file_indesign) :
                                                                                                type == LIFile.FileType.FileTypeArchive ? context.getString(R.string.key_track_node_action_type_file_archive) :
                                                                                                        "default";
    }
}
