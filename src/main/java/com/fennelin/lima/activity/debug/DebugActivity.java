/*
 * Builds a preference screen of diagnostics: version, device and IP details, core status, a logcat
 * snapshot, cache GC statistics, storage sizes, known devices and an editable debug IP. onCreate
 * binds to CoreService, and onStart binds again after each onStop unbind; while bound, the service
 * is held through setHold(true). The preferences are filled in onPostCreate. Devices and core
 * status are fetched on short-lived worker threads and written back on the UI thread. Core status
 * is fetched again once the service connects.
 */
package com.fennelin.lima.activity.debug;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import com.fennelin.lima.LimaApplication;
import com.fennelin.lima.managers.DataManager;
import com.fennelin.lima.models.CoreStatus;
import com.fennelin.lima.models.LIDevice;
import com.fennelin.lima.preferences.SharedPrefs;
import com.fennelin.lima.service.CoreService;
import com.fennelin.lima.util.DeviceInfo;
import com.fennelin.lima.util.FormatUtils;
import com.fennelin.lima.util.LogcatReader;
import com.fennelin.lima.util.Logger;
import com.fennelin.lima.util.NetworkUtils;
import com.limatechnology.lima.android.R;
import com.valrotor.core.exception.LimaErrorException;

import java.io.File;
import java.util.Map;

import org.msgpack.template.Templates;
import org.msgpack.type.Value;
import org.msgpack.unpacker.Converter;

public class DebugActivity extends PreferenceActivity {

    /**
     * Shared by every preference passed to bindSummary: it shows the new value's string form as
     * the summary and returns true so the value is saved.
     */
    private static Preference.OnPreferenceChangeListener summaryListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            preference.setSummary(value.toString());
            return true;
        }
    };
    private CoreService coreService;
    private ServiceConnection serviceConnection;
    private Runnable updateRunnable;
    private DialogPreference getDevicesPref;
    private String devicesText;
    private DialogPreference coreInfoPref;

    /**
     * Feeds the stored value to the listener once by hand, because attaching a listener does not
     * fire it. keep_alive and isFirstLaunch are stored as booleans (default false) and must be
     * read with getBoolean; other keys are read as strings (default "").
     */
    private static void bindSummary(Preference preference) {
        preference.setOnPreferenceChangeListener(summaryListener);
        if (preference.getKey().equals("isFirstLaunch")) {
            summaryListener.onPreferenceChange(preference, PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getBoolean(preference.getKey(), false));
        } else if (preference.getKey().equals("keep_alive")) {
            summaryListener.onPreferenceChange(preference, PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getBoolean(preference.getKey(), false));

        } else {
            summaryListener.onPreferenceChange(preference, PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), ""));
        }
    }

    /**
     * Sums file lengths recursively through subdirectories, logging each file's path and size
     * except paths containing "/db". A folder with a 3-byte file and a subfolder holding a 5-byte
     * file gives 8.
     */
    private static long directorySize(File dir) {

        long length = 0;
        for (File file : dir.listFiles()) {
            if (file.isFile()) {
                if (!file.getAbsolutePath().contains("/db"))
                    Logger.log(Log.DEBUG, "DEBUG", "" + file.getPath() + " -- " + file.length());
                length += file.length();
            } else
                length += directorySize(file);
        }

        return length;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        setupPreferences();
    }

    private void setupPreferences() {
        addPreferencesFromResource(R.xml.pref_debug);
        bindSummary(findPreference("keep_alive"));
        bindSummary(findPreference("isFirstLaunch"));
        bindSummary(findPreference("dev_debug_ip"));

        showVersion();
        showDeviceInfo();
        loadCoreInfo();
        setupLogcat();
        showGcStats();
        updateDbSizeSummary();
        loadDevices();
        showIpAddress();
        setupDebugIp();
    }

    private void updateDbSizeSummary() {
        Preference dbSize = getPreferenceScreen().findPreference("db_size");
        String result = "";
        long metaFolderSize = 0;
        try {
            // The metadata size comes from the core's stat of "/.lima". Any failure, such as a
            // missing st_total_size entry, leaves it at 0.
            DataManager manager = DataManager.requireInstance();
            Map<String, Value> stat = manager.statPath("/.lima");
            Value sizeVal = stat.get("st_total_size");
            metaFolderSize = sizeVal.asIntegerValue().getLong();

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The db folder figure excludes data.mdb, which gets its own line: a 10 MB db folder
        // holding an 8 MB data.mdb is reported as 8 MB and 2 MB.
        long dbFolderSize = directorySize(new File(getFilesDir().getAbsolutePath() + File.separator + "db"));
        long dataMdbSize = 0;
        if (new File(getFilesDir().getAbsolutePath() + File.separator + "db/data.mdb").exists()) {
            dataMdbSize = new File(getFilesDir().getAbsolutePath() + File.separator + "db/data.mdb").length();
            result += "\n data.mdb size : " + FormatUtils.formatBytes(dataMdbSize);
        }


        result += "\n db folder size : " + FormatUtils.formatBytes(dbFolderSize - dataMdbSize - 0);
        result += "\n meta folder size : " + FormatUtils.formatBytes(metaFolderSize);
        long appFileSize = directorySize(getFilesDir());
        result += "\n Lima Application File size  : " + FormatUtils.formatBytes(appFileSize);
        long appCacheSize = directorySize(getCacheDir());
        result += "\n Lima Application Cache size : " + FormatUtils.formatBytes(appCacheSize);
        // The total covers the whole app data directory, which normally contains the files and
        // cache folders measured above.
        result += "\n Total App size: " + FormatUtils.formatBytes(directorySize(ContextCompat.getDataDir(this)));
        dbSize.setSummary(result);
    }

    private void showVersion() {
        Preference version = getPreferenceScreen().findPreference("version");
        try {
            // Shown as versionName followed by versionCode in parentheses, e.g. "1.2 (34)".
            version.setSummary(getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionName
                    + " (" + getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionCode + ")");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void showIpAddress() {
        Preference version = getPreferenceScreen().findPreference("ip_address");
        try {
            // If the IP lookup throws, the summary keeps its layout default.
            String ipAddress = NetworkUtils.getWifiIpAddress(getApplicationContext());
            version.setSummary(ipAddress);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showDeviceInfo() {
        DialogPreference devicePref = ((DialogPreference) getPreferenceScreen().findPreference("device_info"));
        // The same device text fills both the summary and the dialog body.
        devicePref.setSummary(DeviceInfo.getDeviceInfo(this));
        devicePref.setDialogMessage(DeviceInfo.getDeviceInfo(this));
    }

    private void setupLogcat() {
        DialogPreference logcatPref = ((DialogPreference) getPreferenceScreen().findPreference("logcat"));
        // The logcat text is read once at setup and not refreshed while the screen stays open.
        String s = LogcatReader.readLogcat();
        logcatPref.setSummary(s);
        logcatPref.setDialogMessage(s);
        logcatPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Clicking calls the native nativeCrash. Returning false lets the preference go on
                // to its own click handling, which for a dialog preference opens the dialog.
                nativeCrash();
                return false;
            }
        });
    }

    public static native void nativeCrash();


    private void showGcStats() {
        Preference gcStatPref = getPreferenceScreen().findPreference("gc_stats");
        try {
            // The "stat" cache attribute holds a msgpack value, which is unpacked into a
            // string-to-Value map for display. If the attribute is missing, the summary is left
            // alone.
            Map<String, Value> cacheRaw = LimaApplication.getSharedManager().getCacheAttributes();
            if (cacheRaw != null && cacheRaw.containsKey("stat")) {
                Converter unpacker = new Converter(cacheRaw.get("stat"));
                Map<String, Value> cacheStat = unpacker.read(Templates.tMap(Templates.TString, Templates.TValue));

                unpacker.close();
                gcStatPref.setSummary(cacheStat.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadDevices() {
        // The device list is built on a new thread, started from a task posted to the main thread,
        // and the text is applied through runOnUiThread.
        getDevicesPref = ((DialogPreference) getPreferenceScreen().findPreference("get_devices"));
        Handler handler = new Handler();
        final Runnable devicesUpdate = new Runnable() {
            @Override
            public void run() {
                devicesText = "";
                try {
                    Map<String, LIDevice> devices1 = LimaApplication.getSharedManager().getDevices();
                    for (Map.Entry<String, LIDevice> entry : devices1.entrySet()) {
                        LIDevice device = entry.getValue();
                        // Each device is prefixed by " - " and a line break. With no devices, the
                        // summary becomes empty.
                        devicesText += " - \n" + device.toString();
                    }
                    DebugActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getDevicesPref.setSummary(devicesText);
                            getDevicesPref.setDialogMessage(devicesText);

                        }
                    });
                } catch (LimaErrorException e) {
                    // A LimaErrorException skips the UI update, leaving the previous summary.
                    e.printStackTrace();
                }
            }
        };

        handler.post(new Runnable() {
            @Override
            public void run() {
                new Thread(devicesUpdate).start();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createServiceConnection();
        bindCoreService();
    }

    @Override
    public boolean onIsMultiPane() {
        // Forces the single-pane layout on any screen size.
        return false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onCreate has already bound, so only starts that follow an onStop unbind need to bind
        // again.
        if (!bound) {
            bindCoreService();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unbinding in onStop releases the service hold while the screen is hidden.
        unbindCoreService();
    }

    /**
     * Tracks whether bindService has been called without a matching unbindService, so each happens
     * once per cycle. unbindService on a connection that is not bound throws
     * IllegalArgumentException.
     */
    private boolean bound = false;

    private void unbindCoreService() {
        Logger.log(Log.DEBUG, "BaseActivity", getClass() + "=unbindCoreService");
        if (bound) {
            // coreService is still null if onServiceConnected has not run before the stop.
            if (coreService != null) {
                // Releases the hold taken in onServiceConnected before unbinding.
                coreService.setHold(false);
            }
            unbindService(serviceConnection);
            bound = false;
        }
    }

    private void createServiceConnection() {
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder is cast to CoreService.LocalBinder, so the service must run in this
                // process.
                coreService = ((CoreService.LocalBinder) binder).getService();
                coreService.setHold(true);
                // Status is loaded again here because the earlier load from setupPreferences skips
                // its fetch when the service has not connected yet.
                loadCoreInfo();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                coreService = null;
            }
        };
    }

    private void bindCoreService() {
        Logger.log(Log.DEBUG, "BaseActivity", "bindCoreService");
        // Does nothing until createServiceConnection has run.
        if (serviceConnection != null) {
            Intent intent = new Intent(this, CoreService.class);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            bound = true;
        }
    }

    private void loadCoreInfo() {
        coreInfoPref = ((DialogPreference) getPreferenceScreen().findPreference("core_info"));
        Handler handler = new Handler();
        updateRunnable = new Runnable() {
            @Override
            public void run() {
                // Without a connected, ready service, nothing is fetched and the summary stays as
                // it was.
                if (coreService != null && coreService.isReady()) {
                    try {
                        final CoreStatus status = LimaApplication.getSharedManager().getStatus();

                        DebugActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A null status leaves the previous summary and dialog text.
                                if (status != null) {
                                    coreInfoPref.setSummary(status.toString());
                                    coreInfoPref.setDialogMessage(status.toString());
                                }
                            }
                        });
                    } catch (LimaErrorException e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        handler.post(new Runnable() {
            @Override
            public void run() {
                new Thread(updateRunnable).start();
            }
        });
    }


    private void setupDebugIp() {
        EditTextPreference debugIpPref = (EditTextPreference) getPreferenceScreen().findPreference("dev_debug_ip");
        // The summary starts from the stored value.
        debugIpPref.setSummary(SharedPrefs.getString(this, "dev_debug_ip", ""));
        // This listener replaces summaryListener, which bindSummary attached earlier in
        // setupPreferences. It warns that a restart is needed and returns true so the new IP is
        // saved.
        debugIpPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Toast.makeText(DebugActivity.this, "Set To: " + newValue + "You need to restart the app", Toast.LENGTH_SHORT).show();
                preference.setSummary((String) newValue);
                return true;
            }
        });
    }


}
