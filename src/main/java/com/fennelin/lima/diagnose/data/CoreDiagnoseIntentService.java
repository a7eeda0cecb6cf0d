/*
 * Gathers a diagnostic snapshot on a background worker, packs it into a zip, uploads it and
 * reports the result. start queues an intent carrying the diagnose action, and onHandleIntent runs
 * runDiagnose only for that action. runDiagnose writes three files into the cache directory and
 * has createArchive zip them, adding core.log when it exists. It hands the zip to
 * ReportUploader.upload and posts a sticky StatusEvent: 1 with the report id, -2 on a failed
 * upload, or -3 on any exception. It then deletes the temporary files and records the outcome with
 * analytics.
 */
package com.fennelin.lima.diagnose.data;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.fennelin.lima.events.StatusEvent;
import com.fennelin.lima.managers.DataManager;
import com.fennelin.lima.models.CoreStatus;
import com.fennelin.lima.preferences.SharedPrefs;
import com.fennelin.lima.util.AnalyticsTracker;
import com.fennelin.lima.util.DeviceInfo;
import com.fennelin.lima.util.FileUtils;
import com.fennelin.lima.util.Logger;
import com.fennelin.lima.util.ZipArchiver;
import com.limatechnology.lima.android.R;
import com.segment.analytics.Properties;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class CoreDiagnoseIntentService extends IntentService {

    private static final String TAG = CoreDiagnoseIntentService.class.getSimpleName();

    public CoreDiagnoseIntentService() {
        super(CoreDiagnoseIntentService.class.getSimpleName());
    }

    /**
     * Callers must go through here, or otherwise set the action, because onHandleIntent ignores
     * intents with any other action.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, CoreDiagnoseIntentService.class);
        intent.setAction(ACTION_DIAGNOSE);
        context.startService(intent);
    }

    /**
     * PrintWriter(String) truncates an existing file, so each run replaces the previous contents.
     * If the path cannot be opened, only a stack trace is printed and the caller carries on
     * without being told.
     */
    private static void writeFile(final String path, final String content) {

        PrintWriter out = null;
        try {

            out = new PrintWriter(path);
            out.write(content);

        } catch (FileNotFoundException e) {
            e.printStackTrace();

        } finally {

            // close flushes the buffered text to disk, so the file is complete before
            // createArchive reads it.
            if (out != null) {
                out.close();
            }
        }
    }

    private static String createArchive(Context context, String reportId) {

        // The archive name comes from a string resource formatted with reportId, and the file is
        // placed beside the other temporary files in the cache directory.
        String filePath = context.getCacheDir() + "/" + context.getString(R.string.diagnostic_archive, reportId);

        Logger.log(Log.VERBOSE, TAG, "Generate diagnose zip file at " + filePath);

        ZipArchiver zip = new ZipArchiver(filePath);
        // These three cache paths must match the ones runDiagnose writes, so renaming a file on
        // one side means renaming it on the other.
        zip.addFile(context.getCacheDir() + "/diagnose.json", "diagnose.json");
        zip.addFile(context.getCacheDir() + "/device.log", "device.log");
        zip.addFile(context.getCacheDir() + "/report.json", "report.json");

        // core.log lives in the files directory, not the cache, and may be absent, so it is added
        // only when it exists.
        File coreLog = new File(FileUtils.getFilesDirPath(context) + "/core.log");
        if (coreLog.exists()) {
            zip.addFile(FileUtils.getFilesDirPath(context) + "/core.log", "core.log");
        }

        // close must come after every addFile call. The returned path is what runDiagnose uploads
        // and later deletes.
        zip.close();

        return filePath;
    }

    /**
     * org.json's put with a null value removes the key, so a null login, core version or commit
     * leaves that key out of the report. created_at is epoch milliseconds.
     */
    private static String buildReportJson(String reportId, String login, String osVersion, String core, String coreCommit) throws JSONException {

        JSONObject object = new JSONObject();
        object.put("report_id", reportId);
        object.put("created_at", System.currentTimeMillis());
        object.put("device_name", Build.DEVICE);
        object.put("username", login);
        object.put("client", "1.4.1");
        object.put("os_version", osVersion);
        object.put("core", core);
        object.put("core_commit", coreCommit);

        return object.toString();
    }

    /**
     * Keeps only the first dash-separated group of a random UUID, which is 8 hex characters: for
     * example, "3f2a9c1e" out of "3f2a9c1e-7b4d-...".
     */
    private static String generateReportId() {
        return UUID.randomUUID().toString().split("-")[0];
    }

    private static final String ACTION_DIAGNOSE = "com.fennelin.lima.service.action.DIAGNOSE";

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService runs this on its own worker thread, one intent at a time, so repeated send
        // taps produce diagnoses that run one after another.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_DIAGNOSE.equals(action)) {
                runDiagnose();
            }
        }
    }

    private void runDiagnose() {

        // Read by the analytics call after the try/catch, so every path has to leave it set.
        boolean success = false;

        try {
            String reportId = generateReportId();

            Logger.log(Log.VERBOSE, TAG, "Diagnose Report id " + reportId);

            String login = SharedPrefs.getString(this, "login", "default@mail.example");

            String diagnoseFile = this.getCacheDir() + "/diagnose.json";
            String deviceFile = this.getCacheDir() + "/device.log";
            String jsonFile = this.getCacheDir() + "/report.json";

            // Any exception from here on, including a JSONException from buildReportJson, skips
            // the upload and the cleanup and goes to the catch, which posts -3.
            CoreStatus coreStatus = DataManager.requireInstance().getStatus();

            writeFile(diagnoseFile, DataManager.requireInstance().diagnose());
            writeFile(deviceFile, DeviceInfo.getDeviceLog(this));
            // The OS version is sent as the SDK level turned into a string, for example "23".
            writeFile(jsonFile, buildReportJson(reportId, login, String.valueOf(Build.VERSION.SDK_INT), coreStatus.getCoreVersion(), coreStatus.getCoreCommit()));

            String filePath = createArchive(this, reportId);
            // Blocks this worker thread until the HTTP call finishes.
            boolean sent = ReportUploader.upload(filePath);

            if (sent) {
                success = true;
                // The event is posted sticky, so it is kept after posting. DiagnoseActivity shows
                // the message, which is the report id for code 1, and puts it in the support mail.
                de.greenrobot.event.EventBus.getDefault().postSticky(new StatusEvent(1, reportId));

            } else {
                success = false;
                de.greenrobot.event.EventBus.getDefault().postSticky(new StatusEvent(-2, "error when sending diagnose to server"));

            }

            // Cleanup runs whether or not the upload succeeded. Each delete is tried only if the
            // file exists, and a failed delete is only logged.
            File file = new File(filePath);
            if (file.exists()) {

                if (file.delete()) {
                    Logger.log(Log.VERBOSE, TAG, "Remove diagnose zip file");

                } else {
                    Logger.log(Log.WARN, TAG, "Remove diagnose zip file failed");
                }
            }

            file = new File(diagnoseFile);
            if (file.exists()) {

                if (file.delete()) {
                    Logger.log(Log.VERBOSE, TAG, "Remove diagnose file");
                } else {
                    Logger.log(Log.WARN, TAG, "Remove diagnose file failed");
                }
            }

            file = new File(jsonFile);
            if (file.exists()) {
                if (file.delete()) {
                    Logger.log(Log.VERBOSE, TAG, "Remove report file");

                } else {
                    Logger.log(Log.WARN, TAG, "Remove report file failed");
                }
            }

            file = new File(deviceFile);
            if (file.exists()) {
                if (file.delete()) {
                    Logger.log(Log.VERBOSE, TAG, "Remove deviceFile");
                } else {
                    Logger.log(Log.WARN, TAG, "Remove deviceFile failed");
                }
            }

        } catch (Exception e) {
            // Catches every exception type, so a failure never escapes onHandleIntent. The error
            // goes to Crashlytics, and the UI learns of it through code -3.
            Crashlytics.logException(e);
            de.greenrobot.event.EventBus.getDefault().postSticky(new StatusEvent(-3, "error when generating core diagnose"));
            success = false;
        }

        // Runs after both the normal path and the catch, so each diagnose attempt is tracked once
        // with its success flag.
        Properties properties = new Properties();
        properties.putValue(getString(R.string.key_track_send_report_success), success);
        AnalyticsTracker.trackWithProperties(this, getString(R.string.screen_activity_upload), properties);

    }
}
