/*
 * Runs the phone side of a pairing handshake as queued background work. Static starters send an
 * intent whose action picks one check, and onHandleIntent runs that check under a partial wake
 * lock. Each check polls once a second until it finds what it waits for or a 45-second Timer sets
 * the shared timedOut flag. The Lima check scans DataManager's device map. The three desktop steps
 * read a JSON multi-install record, may write back the next InstallStatus code, store an "install"
 * preference and post a DiscoveryEvent. Each step only reacts to the code that follows the
 * previous step's reply, so they fit the order checkDesktop, checkDesktopPing, checkInstallClosed.
 */
package com.fennelin.lima.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.fennelin.lima.events.DiscoveryEvent;
import com.fennelin.lima.managers.DataManager;
import com.fennelin.lima.models.LIDevice;
import com.fennelin.lima.models.LIDeviceLima;
import com.fennelin.lima.util.Logger;
import com.valrotor.core.exception.LimaErrorException;

import java.io.File;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class InstallationService extends IntentService {

    /**
     * Written by the Timer thread and read by the polling loop on the service's worker thread, so
     * it is volatile to make the write visible to the loop. It is a field, not a local, so the
     * field outlives a single check while the service keeps running. For that reason each check
     * sets it back to false, because a check that timed out earlier leaves it true.
     */
    private volatile boolean timedOut = false;

    /**
     * Codes carried in the "status" field of the multi-install JSON. The desktop steps wait for 1,
     * 3 or 6 and write back 2 or 4. Code 7 ends any step early and is also written back by
     * abortInstall.
     */
    public enum InstallStatus {
        UNKNOWN(0),
        DESKTOP_READY(1),
        MOBILE_HERE(2),
        DESKTOP_PING(3),
        MOBILE_PONG(4),
        FINISHED(5),
        INSTALL_CLOSED(6),
        ABORT(7);

        int code;

        InstallStatus(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Constructor the system uses to create the service; the name given to IntentService labels
     * its worker thread.
     */
    public InstallationService() {
        super("install");
    }

    public InstallationService(String name) {
        super(name);
    }

    /**
     * Each starter only queues an intent. Its action string must match one compared in
     * onHandleIntent, or nothing runs.
     */
    public static void startCheckLima(Context context) {
        Intent intent = new Intent(context, InstallationService.class);
        intent.setAction("check_lima");
        context.startService(intent);
    }

    /**
     * Sets the flag that makes searchForLima read the device list twice in every polling round.
     */
    public static void startCheckLimaAgain(Context context) {
        Intent intent = new Intent(context, InstallationService.class);
        intent.setAction("check_lima_again");
        context.startService(intent);
    }

    public static void startCheckForDesktop(Context context) {
        Intent intent = new Intent(context, InstallationService.class);
        intent.setAction("check_for_desktop");
        context.startService(intent);
    }

    /**
     * The action string for step 2 is "check_for_desktop2", which onHandleIntent maps to
     * checkDesktopPing.
     */
    public static void startCheckDesktopPing(Context context) {
        Intent intent = new Intent(context, InstallationService.class);
        intent.setAction("check_for_desktop2");
        context.startService(intent);
    }

    public static void startCheckForDesktopForFinished(Context context) {
        Intent intent = new Intent(context, InstallationService.class);
        intent.setAction("check_for_desktop_for_finished");
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "InstallationWaveLock");

        // The lock is capped at 95 seconds, so it expires on its own even if the release below is
        // never reached. Each check's loop is bounded by a 45-second timer, which leaves room for
        // a final read and sleep inside that cap.
        wakeLock.acquire(95 * 1000);
        // An action that matches none of these strings runs no check, and the lock is still
        // released below.
        if (intent.getAction().equals("check_lima")){
            searchForLima(false);
        }
        else if (intent.getAction().equals("check_lima_again")){
            searchForLima(true);
        }
        else if(intent.getAction().equals("check_for_desktop")){
            checkDesktop();
        }
        else if(intent.getAction().equals("check_for_desktop2")){
            checkDesktopPing();
        }
        else if(intent.getAction().equals("check_for_desktop_for_finished")){
            checkInstallClosed();
        }

        // The isHeld check avoids releasing a lock whose 95-second timeout has already expired,
        // since releasing an unheld wake lock throws.
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /**
     * Polls for an entry whose type is LIMA and which is an LIDeviceLima, and posts a
     * DiscoveryEvent with its serial number for each match. If the 45 seconds run out with no
     * match, it posts a DiscoveryEvent with a fixed serial string instead. The boolean argument
     * only adds the second scan in each round.
     */
    private void searchForLima(boolean again){
        timedOut = false;

        // A Timer runs its task on its own thread. The task only sets timedOut, so the loop ends
        // at its next condition check, never in the middle of a scan.
        Timer timerObj = new Timer();
        TimerTask timerTaskObj = new TimerTask() {
            public void run() {
                timedOut = true;
            }
        };
        timerObj.schedule(timerTaskObj, 45000); // 45 seconds

        DataManager dataManager =  DataManager.obtainInstance();
        boolean found = false;
        while(!timedOut && !found) {
            try {
                // Every matching entry in a round posts its own event, so two Lima devices give
                // two events. The loop then stops because found is set.
                for (Map.Entry<String, LIDevice> entry : dataManager.getDevices().entrySet()) {
                    LIDevice device = entry.getValue();
                    if ((device.getType() == LIDevice.DeviceType.LIMA) && (device instanceof LIDeviceLima) ) {
                        found = true;
                        Log.i("InstallationService", "Lima Found");
                        de.greenrobot.event.EventBus.getDefault().post(new DiscoveryEvent(((LIDeviceLima)device).getSerialNumber()));
                        found = true;
                    }
                }
            } catch (LimaErrorException e) {
                // retry right away without waiting
                continue;
            }

            // on a retry, scan the device list a second time
            if(again) {
                try {
                    for (Map.Entry<String, LIDevice> entry : dataManager.getDevices().entrySet()) {
                        LIDevice device = entry.getValue();
                        if ((device.getType() == LIDevice.DeviceType.LIMA) && (device instanceof LIDeviceLima)) {
                            Log.i("InstallationService", "Lima Found");
                            de.greenrobot.event.EventBus.getDefault().post(new DiscoveryEvent(((LIDeviceLima)device).getSerialNumber()));
                            found = true;
                        }
                    }
                } catch (LimaErrorException e) {
                    e.printStackTrace();
                }
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException i) {
                i.printStackTrace();
            }
        }
        // Cancelling stops the timer thread when the loop ended on a match before the 45 seconds
        // were up.
        timerObj.cancel();
        if (!found) {
            Log.e("InstallationService", "Lima Found but without color");
            Crashlytics.log("Lima file Not found");
            Logger.log(4, "InstallationService", "Lima Found");
            de.greenrobot.event.EventBus.getDefault().post(new DiscoveryEvent("P1BK14710XXXXX"));
        }
    }

    /*
     step 1: look for if desktop is ready for pairing and inform lima
     */
    private void checkDesktop(){
        // Step 1 waits for status 1 (DESKTOP_READY) and answers with 2 (MOBILE_HERE). It then
        // stores 3 under "install" and posts DiscoveryEvent code 3. A timeout posts code -2.
        timedOut = false;

        Timer timerObj = new Timer();
        TimerTask timerTaskObj = new TimerTask() {
            public void run() {
                timedOut = true;
            }
        };
        timerObj.schedule(timerTaskObj, 45000); // 45 seconds

        DataManager dataManager = new DataManager(getApplicationContext());
        boolean found = false;

        while(!timedOut && !found) {

            String multiInstall = null;
            try {
                // A read failure leaves multiInstall null. Parsing is then skipped and the loop
                // waits for the next round.
                multiInstall = dataManager.getMultiInstallInfo();
            } catch (LimaErrorException e) {
                e.printStackTrace();
            }
            if(multiInstall != null && !multiInstall.isEmpty()){
                try {
                    // Malformed JSON, or a status that is not an integer, raises a JSONException
                    // that is caught below, so that round is simply retried. A record with no
                    // "status" key is ignored in the same way.
                    JSONObject multiInstallJson = new JSONObject(multiInstall);
                    if(multiInstallJson.has("status")){
                        int status = multiInstallJson.getInt("status");
                        // The timer is cancelled here because this return skips the cancel after
                        // the loop.
                        if(isAbort(status)){
                            timerObj.cancel();
                            abortInstall(dataManager);
                            return;
                        }
                        // Any other status keeps the loop polling until it times out.
                        if(status == InstallStatus.DESKTOP_READY.getCode()){
                            JSONObject response = new JSONObject();
                            response.put("status", InstallStatus.MOBILE_HERE.getCode());

                            try {
                                // If saving the reply fails, found stays false. The next round
                                // then reads DESKTOP_READY again and retries the write.
                                dataManager.saveMultiInstall(response.toString());
                                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                SharedPreferences.Editor editor = preferences.edit();
                                // The "install" preference records how far the handshake got: 3
                                // after this step, 2 after the pong, 4 when closed and -2 after an
                                // abort.
                                editor.putInt("install", 3).apply();
                                found = true;
                                Logger.log(4, "InstallationService", "Desktop 1 Found");
                                de.greenrobot.event.EventBus.getDefault().post(new DiscoveryEvent((short)3));

                            } catch (LimaErrorException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            try {
                Thread.sleep(1000);
            } catch (InterruptedException i) {
                i.printStackTrace();
            }
        }
        timerObj.cancel();
        if (!found) {
                Logger.log(3, "InstallationService", "key not found");
                Crashlytics.log("Desktop not found - Step 1");
                de.greenrobot.event.EventBus.getDefault().post(new DiscoveryEvent((short)-2));
        }
    }

    /*
     step 2: look for a ping from desktop and answer with a pong
     */
    private void checkDesktopPing(){
        // Step 2 waits for status 3 (DESKTOP_PING) and replies with 4 (MOBILE_PONG). It then
        // stores 2 under "install" and posts code 2. Polling, abort handling and the -2 timeout
        // work as in step 1.
        Timer timerObj = new Timer();
        TimerTask timerTaskObj = new TimerTask() {
            public void run() {
                timedOut = true;
            }
        };
        timerObj.schedule(timerTaskObj, 45000); // 45 seconds

        DataManager dataManager =  DataManager.obtainInstance();
        // Cleared here because an earlier check may have left it true. The task cannot fire before
        // 45 seconds, so clearing it after scheduling still works.
        timedOut = false;
        boolean found = false;

        while(!timedOut && !found) {
            String multiInstall = null;
            try {
                multiInstall = dataManager.getMultiInstallInfo();
            } catch (LimaErrorException e) {
                e.printStackTrace();
            }
            if(multiInstall != null && !multiInstall.isEmpty()){
                try {
                    JSONObject multiInstallJson = new JSONObject(multiInstall);
                    if(multiInstallJson.has("status")){
                        int status = multiInstallJson.getInt("status");
                        Logger.log(Log.DEBUG, "InstallationService phase 2", "status="+status);
                        if(isAbort(status)){
                            timerObj.cancel();
                            abortInstall(dataManager);
                            return;
                        }

                        if(status == InstallStatus.DESKTOP_PING.getCode()){
                            JSONObject response = new JSONObject();
                            response.put("status", InstallStatus.MOBILE_PONG.getCode());

                            try {
                                // A failed write leaves found false, so the pong is attempted
                                // again next round while the ping status remains.
                                dataManager.saveMultiInstall(response.toString());
                                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putInt("install", 2).apply();

                                found = true;
                                de.greenrobot.event.EventBus.getDefault().post(new DiscoveryEvent((short) 2));
                                Logger.log(4, "InstallationService", "Desktop 2 Ok");

                            } catch (LimaErrorException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            try {
                Thread.sleep(1000);
            } catch (InterruptedException i) {
                i.printStackTrace();
            }


        }
        // After a timeout, listeners get the same -2 code that an abort posts.
        if (!found) {
                Logger.log(3, "InstallationService", "key not end found");
                Crashlytics.log("Desktop not found - Step 2");
                de.greenrobot.event.EventBus.getDefault().post(new DiscoveryEvent((short)-2));
        }
        timerObj.cancel();
    }

    /*
         step 3: look for a finished desktop
         */
    private void checkInstallClosed(){
        // Step 3 waits for status 6 (INSTALL_CLOSED), then stores 4 under "install" and posts code
        // 4. A timeout posts -2.
        Timer timerObj = new Timer();
        TimerTask timerTaskObj = new TimerTask() {
            public void run() {
                timedOut = true;
            }
        };
        timerObj.schedule(timerTaskObj, 45000); // 45 seconds

        DataManager dataManager =  new DataManager(getApplicationContext());
        timedOut = false;
        boolean found = false;

        while(!timedOut && !found) {
            String multiInstall = null;
            try {
                multiInstall = dataManager.getMultiInstallInfo();
            } catch (LimaErrorException e) {
                e.printStackTrace();
            }
            if(multiInstall != null && !multiInstall.isEmpty()){
                try {
                    JSONObject multiInstallJson = new JSONObject(multiInstall);
                    if(multiInstallJson.has("status")){

                        int status = multiInstallJson.getInt("status");
                        Logger.log(Log.DEBUG, "InstallationService phase 2", "status="+status);
                        if(isAbort(status)){
                            timerObj.cancel();
                            abortInstall(dataManager);
                            return;
                        }
                        // Unlike steps 1 and 2, this step writes nothing back to the record; it
                        // only reads it.
                        if(status == InstallStatus.INSTALL_CLOSED.getCode()){
                            found = true;
                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putInt("install", 4).apply();
                            de.greenrobot.event.EventBus.getDefault().post(new DiscoveryEvent((short) 4));
                            Logger.log(4, "InstallationService", "Install finished");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            try {
                Thread.sleep(1000);
            } catch (InterruptedException i) {
                i.printStackTrace();
            }


        }
        if (!found) {
            Log.e("InstallationService", "key not end found");
            Logger.log(Log.ERROR, "InstallationService", "Desktop not found - Step 3");
            de.greenrobot.event.EventBus.getDefault().post(new DiscoveryEvent((short)-2));
        }
        timerObj.cancel();
    }

    /**
     * Compares with code 7, the only status that ends a step before it finds its target or times
     * out.
     */
    private boolean isAbort(int status) {
        return (status == InstallStatus.ABORT.getCode());
    }

    /**
     * Posts DiscoveryEvent code -2 first, so listeners hear of the abort even if the write below
     * fails. Then, only when the multi-install path exists in DataManager, it writes status 7 back
     * and stores -2 under "install".
     */
    private void abortInstall(DataManager dataManager) {
        de.greenrobot.event.EventBus.getDefault().post(new DiscoveryEvent((short)-2));
        JSONObject multiInstallJson = new JSONObject();
        try {

            // File.separator is "/" on Android, which gives "/.lima/multi_install".
            String limaFolderPath = "/.lima" + File.separator + "multi_install";
            if(dataManager.pathExists(limaFolderPath)) {
                multiInstallJson.put("status", InstallStatus.ABORT.getCode());
                dataManager.saveMultiInstall(multiInstallJson.toString());
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("install", -2).apply();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
