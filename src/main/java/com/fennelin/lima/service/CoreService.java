/*
 * Runs an Android service around a native engine driven through CoreStateManager: it copies asset
 * files, starts or restarts the engine, and then suspends and resumes it as screen, battery, cast
 * playback, sync and foreground state change. Engine callbacks arrive through static setters such
 * as setCoreState and setSyncState, which update static flags and post CoreEvent codes on the
 * EventBus, and onEvent dispatches each code to the scheduling methods. Suspend and resume each
 * run on their own thread, guarded by the class lock and the suspending/resuming flags; a request
 * that arrives while the other operation is in flight is replayed by posting code 30 or 31 when
 * that operation finishes. Going to the background leads through stopCoreProcess to a delayed
 * suspendAll plus an alarm that stops the service, while a 15-second timer triggers device checks
 * when the engine is running and idle. Most state is static, so it outlives a service instance,
 * and onDestroy resets it.
 */
package com.fennelin.lima.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v7.media.MediaRouter;
import android.util.Log;

import com.fennelin.lima.LimaApplication;
import com.fennelin.lima.events.BatteryEvent;
import com.fennelin.lima.events.CoreEvent;
import com.fennelin.lima.events.DeviceEvent;
import com.fennelin.lima.events.DevicesEvent;
import com.fennelin.lima.events.SelectionEvent;
import com.fennelin.lima.managers.DataManager;
import com.fennelin.lima.managers.NetworkStateNotifier;
import com.fennelin.lima.models.CoreStatus;
import com.fennelin.lima.models.LIDevice;
import com.fennelin.lima.notification.SyncNotification;
import com.fennelin.lima.preferences.SharedPrefs;
import com.fennelin.lima.receiver.CoreBroadcastReceiver;
import com.fennelin.lima.receiver.NetworkBroadcastReceiver;
import com.fennelin.lima.reset.DataCleaner;
import com.fennelin.lima.util.AnalyticsTracker;
import com.fennelin.lima.util.CrashReporter;
import com.fennelin.lima.util.DeviceInfo;
import com.fennelin.lima.util.FileUtils;
import com.fennelin.lima.util.Logger;
import com.fennelin.lima.util.NetworkUtils;
import com.fennelin.lima.util.VersionUtils;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.limatechnology.lima.android.R;
import com.valrotor.core.AESHelper;
import com.valrotor.core.CoreStateManager;
import com.valrotor.core.exception.LimaCoreException;
import com.valrotor.core.exception.LimaErrorException;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import de.greenrobot.event.EventBus;
import rx.Observable;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func2;
import rx.schedulers.Schedulers;

public class CoreService extends Service {

    /**
     * Static so the static state handlers and the instance methods share one lock; stopCoreProcess
     * creates it with a 15 s timeout and without reference counting, so a single release frees it.
     */
    private static PowerManager.WakeLock wakeLock;
    /**
     * Set 10 s into a sync by scheduleSyncRun; while true, a pending stop does not suspend the
     * core and a foreground notification shows progress.
     */
    public static boolean uploadingFaster = false;
    /**
     * Last value from setSyncProgress, reused for notifications; handleSyncFinished resets it to
     * -1.
     */
    public static int syncProgress = 0;
    /**
     * True while a suspend thread is in flight; suspendCore and resumeCore read and write it under
     * the class lock.
     */
    public static boolean suspending = false;
    /**
     * Marks that ecoreStop was already called, so onDestroy and event -2 do not call it a second
     * time; moving to INIT or COLD clears it.
     */
    public static boolean stopRequested = false;
    private BroadcastReceiver networkReceiver;
    private BroadcastReceiver screenReceiver;
    private static final String TAG = "CoreService";
    private final IBinder binder = new LocalBinder();
    /**
     * Delay of the stop alarm set by scheduleStopAlarm, and the base of the grace period in
     * shouldStopService.
     */
    private static int stopDelaySeconds = 120;
    /**
     * Mirrors the engine's sync state as last reported through setSyncState.
     */
    private static boolean syncing = false;
    /**
     * Data and zvpn suspension are tracked apart because the engine can suspend "fcfs" and "zvpn"
     * independently; isSuspended needs both.
     */
    private static boolean isDataSuspended = false;
    private static boolean isZvpnSuspended = false;
    /**
     * Turned false by an "all" or "fcfs" suspend and back to true by a completed resume or by a
     * READY event (code 3); isCoreIdle and rescheduleCore depend on it.
     */
    private static boolean canResume = true;
    /**
     * Set while a resume thread runs; a suspend requested meanwhile is recorded in resumeTask
     * instead of running.
     */
    private static boolean resuming = false;
    /**
     * Set when a resume is requested during a suspend; the suspend thread posts code 31 when it
     * finds it set.
     */
    private static boolean resumeAction = false;
    /**
     * Wall-clock milliseconds stamped when a suspend is sent to the engine; 0 until the first
     * suspend.
     */
    private static long suspendTime = 0L;
    private static CoreState coreState = CoreState.ECORE_STATE_COLD;
    private static boolean isScreenOn = true;
    private static boolean isPlugged = false;
    /**
     * False only after code 15 or a start with action start_log_background; most stop paths
     * require it to be false.
     */
    private static boolean isForeground = true;
    private static boolean stopScheduled = false;
    /**
     * Set when a suspend is requested during a resume; the resume thread then posts code 30.
     */
    private static boolean resumeTask = false;
    /**
     * Guards startCoreEngine so the engine is started once per cold cycle; INIT and onDestroy
     * clear it.
     */
    private static boolean isCoreStarted = false;

    private Timer refreshTimer;
    private Intent stopAlarmIntent;
    private VideoCastManager castManager;
    private VideoCastConsumerImpl castConsumer = null;
    /**
     * Volatile because restoreSession polls it from a worker thread to stop waiting once onDestroy
     * has run.
     */
    private volatile boolean destroyed = false;
    private Handler stopHandler = null;
    private Runnable stopRunnable = null;
    private Runnable syncRunnable = null;
    /**
     * Static hold flag, set while cast media plays or by events 7 and -7; while it is set the core
     * is resumed and not stopped.
     */
    private static boolean isHold = false;
    private Handler syncHandler = null;
    /**
     * Latest device map delivered by a DevicesEvent; null until the first such event.
     */
    private Map<String, LIDevice> devices;
    /**
     * Records that this instance did the full setup in onStartCommand; distinct from the
     * isRunning() method, which reads coreState.
     */
    private boolean isRunning = false;

    /**
     * Maps the engine's int to the enum by ordinal, so the value must lie in 0..6 or values()
     * throws ArrayIndexOutOfBoundsException. The same int becomes the CoreEvent code, so codes 0,
     * 3 and 4 mean COLD, READY and RUNNING; the event is posted sticky, so EventBus keeps it as
     * the latest CoreEvent.
     */
    public static void setCoreState(int state) {
        coreState = CoreState.values()[state];
        applyCoreState(coreState);
        EventBus.getDefault().postSticky(new CoreEvent(state));
    }

    public static CoreState getCoreState() {
        return coreState;
    }

    /**
     * Touches only static flags: INIT clears isCoreStarted and stopRequested so startCoreEngine
     * may start again, and COLD clears both suspension flags and drops the wake lock, nulling it
     * so later isHeld checks find nothing.
     */
    public static void applyCoreState(CoreState state) {
        Logger.log(Log.INFO, TAG, "Set Core State to " + state);
        coreState = state;
        if (coreState == CoreState.ECORE_STATE_INIT) {
            isCoreStarted = false;
            stopRequested = false;
        }
        if (coreState == CoreState.ECORE_STATE_COLD) {
            isDataSuspended = false;
            isZvpnSuspended = false;
            stopRequested = false;
            if (wakeLock != null && wakeLock.isHeld()) {
                Logger.log(Log.INFO, TAG, "Release wake lock");
                wakeLock.release();
                wakeLock = null;
            }
        }
    }

    /**
     * Posts code 17 when a sync starts; code 18 is posted only if a sync was in progress, carrying
     * 1 for success and 0 otherwise, so a repeated false is ignored. syncing is assigned last so
     * the test above still sees the previous value.
     */
    public static void setSyncState(boolean syncState, boolean success) {
        Logger.log(Log.INFO, TAG, "setSyncState " + syncState + " success=" + success);
        if (syncState) {
            EventBus.getDefault().postSticky(new CoreEvent(17));
        } else {
            if (syncing) {
                EventBus.getDefault().postSticky(new CoreEvent(18, success ? 1 : 0));
                uploadingFaster = false;
            }
        }
        syncing = syncState;
    }

    /**
     * Only logs the count; nothing is stored.
     */
    public static void setSyncCount(int count) {
        Logger.log(Log.INFO, TAG, "setSyncCount " + count);
    }

    /**
     * Stores the progress for later notifications and posts code 19, which onEvent turns into a
     * notification update.
     */
    public static void setSyncProgress(int progress) {
        Logger.log(Log.INFO, TAG, "setSyncProgress " + progress);
        syncProgress = progress;
        EventBus.getDefault().postSticky(new CoreEvent(19, progress));
    }

    /**
     * Posts sticky code 21 when recovery starts and 22 when it ends.
     */
    public static void setSyncRecovery(boolean recovery) {
        if (recovery) {
            EventBus.getDefault().postSticky(new CoreEvent(21));
        } else {
            EventBus.getDefault().postSticky(new CoreEvent(22));
        }
    }

    /**
     * Lets the service stop only when data and zvpn are both suspended, no suspend is in flight,
     * the app is in the background and the grace period since the last suspend has passed.
     */
    public static boolean shouldStopService() {
        // Worked example: with stopDelaySeconds 120, now minus 110 s must be after suspendTime, so
        // the check passes 110 s after the last suspend; the 10 s margin lets the alarm that
        // scheduleStopAlarm sets 120 s out pass even if suspendTime was stamped a moment after it.
        // A suspendTime of 0 always passes.
        boolean isAfterSuspend = new org.joda.time.DateTime().minusSeconds(stopDelaySeconds - 10).isAfter(suspendTime);

        boolean shouldStop = isSuspended() && isAfterSuspend && !suspending && !isForeground;
        if (shouldStop) {
            Logger.log(Log.INFO, TAG, "Suspend since more than 2 min. Stop service - Core State is "
                    + coreState);
        } else {
            Logger.log(Log.INFO, TAG, "Don't stop service - Core State is " + coreState
                    + "isSuspended" + isSuspended() + " isAfterSuspend=" + isAfterSuspend + " isSuspending=" + suspending + " isForeground=" + isForeground);
        }

        return shouldStop;
    }

    public static boolean isSuspended() {
        // data and zvpn need to be suspended
        return isDataSuspended && isZvpnSuspended;
    }

    // get core state from ecore directly
    public static CoreState refreshCoreState() {
        // While COLD the engine is not queried and COLD is returned; otherwise the live int is
        // mapped by ordinal and cached in coreState.
        if (coreState.ordinal() == CoreState.ECORE_STATE_COLD.ordinal()) {
            return CoreState.ECORE_STATE_COLD;
        }
        Logger.log(Log.INFO, TAG, "Previous Core State was " + coreState);
        coreState = CoreState.values()[CoreStateManager.getEcoreState()];
        Logger.log(Log.INFO, TAG, "Current Core State is " + coreState);
        return coreState;
    }

    /**
     * True only when the cached state is none of COLD, STOPPING and STOPPED, the engine itself
     * reports RUNNING, data is not suspended, a resume is possible and no stop was requested;
     * RefreshTask checks it before device checks.
     */
    public static boolean isCoreIdle() {
        return coreState.ordinal() != CoreState.ECORE_STATE_COLD.ordinal() && coreState.ordinal() != CoreState.ECORE_STATE_STOPPING.ordinal() && coreState.ordinal() != CoreState.ECORE_STATE_STOPPED.ordinal() &&
                CoreStateManager.getEcoreState() == CoreState.ECORE_STATE_RUNNING.ordinal() && !isDataSuspended && canResume && !stopRequested;
    }

    /**
     * With the data_usage preference off (it defaults to on), a suspended core is resumed only on
     * Wi-Fi; otherwise any suspension, data or zvpn, triggers resumeCore.
     */
    public static void resumeCoreIfSuspended(Context context) {
        if (!SharedPrefs.getBoolean(context, "data_usage", true)) {
            if (NetworkUtils.isWifiConnected(context) && (isDataSuspended || isZvpnSuspended)) {
                resumeCore();
            }
        } else if (isDataSuspended || isZvpnSuspended) {
            resumeCore();
        }
    }

    /**
     * Synchronized on the class together with suspendCore, so testing and setting suspending and
     * resuming is atomic. During a suspend, resumeAction is set and the suspend thread replays the
     * resume as code 31; during another resume the request is dropped and a pending resumeTask
     * cleared; otherwise a resume thread starts.
     */
    private static synchronized void resumeCore() {
        if (!CoreService.suspending) {
            if (!resuming) {
                resuming = true;
                Logger.log(Log.INFO, TAG, "Resume Core");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        resumeAction = false;
                        // The engine is resumed only in READY or RUNNING, and the scope sent
                        // matches the flags set, "all" when both are, so only what was suspended
                        // is resumed.
                        if (CoreState.ECORE_STATE_READY == coreState ||
                                coreState == CoreState.ECORE_STATE_RUNNING) {
                            resuming = true;
                            Logger.log(Log.INFO, TAG, "ecore resume");
                            if (isDataSuspended && isZvpnSuspended) {
                                CoreStateManager.ecoreResume("all");
                            } else if (isDataSuspended) {
                                CoreStateManager.ecoreResume("fcfs");
                            } else if (isZvpnSuspended) {
                                CoreStateManager.ecoreResume("zvpn");
                            }
                            // Flags are cleared after the engine call returns, and SelectionEvent
                            // 4 tells listeners the core is active again.
                            canResume = true;
                            isDataSuspended = false;
                            isZvpnSuspended = false;
                            Logger.log(Log.INFO, TAG, "ecore resume end");
                            EventBus.getDefault().postSticky(new SelectionEvent(4));
                        }
                        boolean replay;
                        // resuming is cleared and resumeTask read under the same lock suspendCore
                        // takes, so a suspend asked for during this resume is replayed here as
                        // code 30, which onEvent handles with suspendAll.
                        synchronized (CoreService.class) {
                            resuming = false;
                            replay = resumeTask;
                        }
                        if (replay)
                            EventBus.getDefault().postSticky(new CoreEvent(30));
                    }
                }, "resume thread").start();
            } else {
                Logger.log(Log.INFO, TAG, "Resume action already send");
                if (resumeTask) {
                    resumeTask = false;
                }
            }
        } else {
            resumeAction = true;
            Logger.log(Log.INFO, TAG, "Resume Action Delayed. Waiting for suspend to finish");
        }
    }

    /**
     * Suspends both data and zvpn; every stop route in stopCoreProcess goes through here.
     */
    private static void suspendAll() {
        suspendCore("all");
    }

    /**
     * Mirror of resumeCore: during a resume the request is parked in resumeTask and replayed
     * later; during another suspend it is dropped and a pending resumeAction cleared; otherwise
     * the suspend runs on its own thread.
     */
    public static synchronized void suspendCore(final String type) {
        if (!resuming) {
            if (!suspending) {
                suspending = true;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Only a ready or running core with nothing suspended and canResume true
                        // is suspended, so a second suspend while suspended does nothing. Worked
                        // cases: "zvpn" sets only isZvpnSuspended and leaves canResume true, while
                        // "fcfs" and "all" set canResume false until a resume; an unknown type
                        // sets no flag but is still passed to the engine.
                        if ((CoreState.ECORE_STATE_READY == coreState ||
                                coreState == CoreState.ECORE_STATE_RUNNING) &&
                                !isDataSuspended && !isZvpnSuspended && canResume) {
                            Logger.log(Log.INFO, TAG, "ecore suspend");
                            switch (type) {
                                case "all":
                                    isDataSuspended = true;
                                    isZvpnSuspended = true;
                                    canResume = false;
                                    break;
                                case "zvpn":
                                    isZvpnSuspended = true;
                                    break;
                                case "fcfs":
                                    isDataSuspended = true;
                                    canResume = false;
                                    break;
                                default:
                                    break;
                            }
                            resumeTask = false;
                            suspending = true;
                            // Stamped before the engine call; shouldStopService measures its grace
                            // period from this value.
                            suspendTime = System.currentTimeMillis();
                            CoreStateManager.ecoreSuspend(type);
                            Logger.log(Log.INFO, TAG, "finish suspend");
                        }
                        boolean replay;
                        // Clearing suspending and reading resumeAction under the class lock pairs
                        // with resumeCore, so a resume asked for during this suspend is replayed
                        // as code 31, which onEvent handles with rescheduleCore.
                        synchronized (CoreService.class) {
                            suspending = false;
                            replay = resumeAction;
                        }
                        if (replay) {
                            EventBus.getDefault().postSticky(new CoreEvent(31));
                        }
                    }
                }, "suspend thread").start();
            } else {
                Logger.log(Log.INFO, TAG, "Suspend Action already sended");
                if (resumeAction) {
                    resumeAction = false;
                }
            }
        } else {
            resumeTask = true;
            Logger.log(Log.INFO, TAG, "Resume Action Delayed. Waiting for suspend to finish");
        }
    }

    // return true only if file is correctly deleted.
    public static boolean deleteRecursive(File path) {
        boolean success = true;
        // Walks depth first, deleting files and recursing into subdirectories before the directory
        // itself is deleted, since File.delete only removes an empty directory; a file that fails
        // to delete is logged and makes the result false.
        if (path.isDirectory()) {
            for (String filename : path.list()) {
                File f = new File(path, filename);
                if (f.isDirectory()) {
                    success = deleteRecursive(f);
                } else if (!f.delete()) {
                    Logger.log(Log.ERROR, TAG, f.getAbsolutePath()
                            + " not deleted by recursive file");
                    success = false;
                }
            }
        }
        // Deletes the plain file or the emptied directory; if this fails the result is false
        // whatever happened to the children.
        if (!path.delete()) {
            Logger.log(Log.ERROR, TAG, path.getAbsolutePath()
                    + " not deleted by recursive file");
            return false;
        } else {
            return success;
        }
    }

    /**
     * Each new instance starts the static state from COLD and registers only the screen receiver
     * here; the network receiver waits for event code 4.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Logger.log(Log.INFO, TAG, "onCreate");
        coreState = CoreState.ECORE_STATE_COLD;
        registerScreenReceiver();
    }

    /**
     * Registers at most once; the field doubles as the registered flag, which event code 0 resets
     * after unregistering.
     */
    private void registerNetworkReceiver() {
        if (networkReceiver == null) {
            IntentFilter netFilter = new IntentFilter();
            netFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            networkReceiver = new NetworkBroadcastReceiver();
            registerReceiver(networkReceiver, netFilter);
        }
    }

    /**
     * Listens for screen off, screen on and user present for the whole service lifetime; onDestroy
     * unregisters it.
     */
    private void registerScreenReceiver() {
        // register screen receiver
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);
        screenReceiver = new ScreenReceiver();
        registerReceiver(screenReceiver, intentFilter);
    }

    /**
     * Runs the full setup only when this instance has not done it or the engine is not READY or
     * RUNNING: start the engine, reset suspension flags, read the plug state, register on the
     * EventBus and attach a fresh cast listener. Then the two log actions restore the session on a
     * background thread and isForeground is set from the action; START_NOT_STICKY keeps the system
     * from recreating the service after it kills it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.log(Log.INFO, TAG, "Start Core Service");
        // Reads the live engine state first so the isReady test below reflects the engine rather
        // than a stale cache.
        coreState = refreshCoreState();

        if (!isRunning || !isReady()) {
            // start as normal service.
            Logger.log(Log.DEBUG, TAG, "isStarted");
            super.onStartCommand(intent, flags, startId);

            startCoreEngine();

            // service is on. wait for ecore event to resume
            isRunning = true;
            isDataSuspended = false;
            isZvpnSuspended = false;

            // log device if plugged or not
            Intent batteryStatus = registerReceiver(null, new IntentFilter(
                    Intent.ACTION_BATTERY_CHANGED));

            // registerReceiver with a null receiver only returns the sticky ACTION_BATTERY_CHANGED
            // intent, so nothing needs unregistering; with no intent chargePlug is 0, and a
            // missing extra gives -1, both counting as unplugged.
            int chargePlug = 0;
            try {
                chargePlug = batteryStatus != null ? batteryStatus.getIntExtra(
                        BatteryManager.EXTRA_PLUGGED, -1) : 0;
                isPlugged = chargePlug == BatteryManager.BATTERY_PLUGGED_USB
                        || chargePlug == BatteryManager.BATTERY_PLUGGED_AC;
                // On API 17 and later the plug value 4 also counts as plugged.
                if (VersionUtils.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN_MR1)) {
                    isPlugged |= chargePlug == 4;
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
                isPlugged = false;
            }

            Logger.log(Log.INFO, TAG, "Device is plugged = " + isPlugged);

            if (!EventBus.getDefault().isRegistered(this)) {
                // invoke once
                EventBus.getDefault().register(this);
            }

            castManager = LimaApplication.getCastManager(this);
            // The cast listener is replaced on every full setup. A disconnect, a failure or an
            // ended playback clears the hold.
            if (castConsumer != null) {
                castManager.removeVideoCastConsumer(castConsumer);
            }
            castConsumer = new VideoCastConsumerImpl() {

                @Override
                public void onConnected() {
                    Logger.log(Log.DEBUG, TAG, "onConnected");
                }

                @Override
                public void onConnectionSuspended(int cause) {
                    Logger.log(Log.DEBUG, TAG, "onConnectionSuspended() was called with cause: " + cause);
                }

                @Override
                public void onDisconnected() {
                    Logger.log(Log.DEBUG, TAG, "onDisconnected");
                    setHold(false);
                }

                @Override
                public void onConnectivityRecovered() {
                }

                @Override
                public void onCastDeviceDetected(MediaRouter.RouteInfo info) {
                    Logger.log(Log.DEBUG, TAG, "onCastDeviceDetected");
                }

                @Override
                public void onFailed(int resourceId, int statusCode) {
                    setHold(false);
                }

                @Override
                public void onCastAvailabilityChanged(boolean castPresent) {
                    Logger.log(Log.DEBUG, TAG, "onCastAvailabilityChanged - castPresent = " + castPresent);
                }

                @Override
                public void onRemoteMediaPlayerStatusUpdated() {
                    // isPlaying stays false if the query throws, so a failed query never sets the
                    // hold.
                    boolean isPlaying = false;
                    try {
                        isPlaying = castManager.isRemoteMediaPlaying();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    Logger.log(Log.DEBUG, TAG, "onRemoteMediaPlayerStatusUpdated");
                    // The idle reason is checked before isPlaying, so a finished, failed,
                    // interrupted or cancelled item clears the hold; otherwise the hold is set
                    // only while media plays, and any other status leaves it unchanged.
                    if (castManager.getMediaStatus().getIdleReason() == MediaStatus.IDLE_REASON_FINISHED
                            || castManager.getMediaStatus().getIdleReason() == MediaStatus.IDLE_REASON_ERROR
                            || castManager.getMediaStatus().getIdleReason() == MediaStatus.IDLE_REASON_INTERRUPTED
                            || castManager.getMediaStatus().getIdleReason() == MediaStatus.IDLE_REASON_CANCELED) {
                        setHold(false);
                    } else if (isPlaying) {
                        setHold(true);
                    }
                }
            };
            castManager.addVideoCastConsumer(castConsumer);
        }

        // Both log actions restore the session, but only start_log_background marks the service as
        // background below.
        if (intent != null && intent.getAction() != null) {
            if (intent.getAction().equals("start_log") ||
                    intent.getAction().equals("start_log_background")) {
                restoreSessionInBackground();
            }
        }

        // A null intent or one without an action counts as foreground; worked:
        // start_log_background gives false, start_log gives true.
        isForeground = intent == null || intent.getAction() == null || !intent.getAction().equals("start_log_background");

        return START_NOT_STICKY;
    }

    /**
     * Tears down receivers, timers and listeners, stops a READY or RUNNING engine unless a stop
     * was already requested, and then resets the static flags, because they outlive this instance
     * and a later onCreate would otherwise inherit a suspended or started state.
     */
    @Override
    public void onDestroy() {
        Logger.log(Log.INFO, TAG, "onDestroy Core Service - coreState=" + coreState + " isRunning=" + isRunning);
        // Set first so a restoreSession loop on another thread stops waiting.
        destroyed = true;

        stopRefreshTimer();

        unregisterReceiver(screenReceiver);
        if (networkReceiver != null) {
            unregisterReceiver(networkReceiver);
        }
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }

        if (castManager != null && castConsumer != null) {
            castManager.removeVideoCastConsumer(castConsumer);
        }
        EventBus.getDefault().unregister(this);
        if (CoreState.ECORE_STATE_RUNNING == coreState || CoreState.ECORE_STATE_READY == coreState) {
            if (!stopRequested) {
                stopRequested = true;
                CoreStateManager.ecoreStop();
            }
        }

        // release wakelock if pending
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }

        coreState = CoreState.ECORE_STATE_COLD;
        isRunning = false;
        isCoreStarted = false;
        isDataSuspended = false;
        isZvpnSuspended = false;
        canResume = true;
        super.onDestroy();
    }

    private void stopRefreshTimer() {
        if (refreshTimer != null) {
            Logger.log(Log.INFO, TAG, "stop refresh core infos");
            refreshTimer.cancel();
        }
    }

    /**
     * && binds tighter than ||, so TRIM_MEMORY_COMPLETE always stops the service, while BACKGROUND
     * or MODERATE stop it only when data and zvpn are both suspended.
     */
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Logger.log(Log.DEBUG, TAG, "onTrimMemory level =" + level);
        if (level == TRIM_MEMORY_COMPLETE ||
                (level == TRIM_MEMORY_BACKGROUND || level == TRIM_MEMORY_MODERATE) && isSuspended()) {
            Logger.log(Log.INFO, TAG, "No Ram Left Stopping Core Service");
            stopSelf();
        }
    }

    /**
     * Returns the same LocalBinder each time, so clients in this process can call the service
     * object directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Logger.log(Log.DEBUG, TAG, "onBind");
        return binder;
    }

    // Return the Service object associated with the binder
    public class LocalBinder extends Binder {
        public CoreService getService() {
            return CoreService.this;
        }
    }

    /**
     * Tests the cached state for READY or RUNNING; used to skip engine startup and to end
     * restoreSession's wait.
     */
    public boolean isReady() {
        return coreState == CoreState.ECORE_STATE_READY || coreState == CoreState.ECORE_STATE_RUNNING;
    }

    private void startCoreEngine() {
        // Skips everything when the engine is READY or RUNNING. Each asset copy is tried up to 10
        // times, and startup continues after the loops whatever their result.
        if (!isReady()) {
            // copy master key
            boolean result = false;
            int i = 0;
            while (!result && i < 10) { // try 10 times
                result = copyKeyFile(getApplicationContext(), "master.idrsa.pub");
                i++;
            }

            // copy host file.
            result = false;
            i = 0;
            while (!result && i < 10) { // try 10 times
                result = copyKeyFile(getApplicationContext(), "hosts");
                i++;
            }

            result = false;
            i = 0;
            // remove any previous lem file, then copy it
            while (!result && i < 10) {
                // Because copyKeyFile skips files that already exist, pkg.lem is deleted first so
                // each start takes a fresh copy from the assets, unlike the key and hosts files.
                String pkg_lem = getFilesDir().getAbsolutePath()
                        + File.separator
                        + "pkg.lem";

                File pkg_lem_file = new File(pkg_lem);

                if (pkg_lem_file.exists()) {
                    if (!pkg_lem_file.delete()) {
                        Logger.log(Log.ERROR, TAG, "Can't delete lem file");
                    }
                }

                result = copyKeyFile(getApplicationContext(), "pkg.lem");
                i++;
            }

            try {
                // An empty device name is replaced so the engine receives a readable name rather
                // than an empty string.
                String devName = com.jaredrummler.android.device.DeviceName.getDeviceName();
                if (devName.isEmpty()) {
                    devName = "unknown android";
                }
                Logger.log(Log.DEBUG, TAG, "model = " + Build.MODEL);
                Logger.log(Log.DEBUG, TAG, "deviceName = " + devName);

                String deviceTag = DeviceInfo.getDeviceInfo();
                // The dev_debug_ip preference, when set, overrides the Wi-Fi server address passed
                // to the engine.
                String ipAddress = SharedPrefs.getString(this,
                        "dev_debug_ip",
                        NetworkUtils.getWifiServerAddress(getApplicationContext()));
                // Three start paths, all skipped once isCoreStarted is set: COLD starts fresh with
                // the flag true, INIT starts with the flag false and leaves isCoreStarted cleared,
                // and a READY engine that is not starting is stopped, awaited and started again.
                if (!isCoreStarted) {
                    if (coreState == CoreState.ECORE_STATE_COLD) {
                        File logFile = new File(FileUtils.getFilesDirPath(this) + "/core.log");
                        // Worked: a core.log over 200000 bytes is deleted before a cold start,
                        // while a smaller one is kept.
                        if (logFile.exists() && logFile.length() > 200000) {
                            if (logFile.delete()) {
                                Logger.log(Log.DEBUG, TAG, "remove log file");
                            }
                        }

                        isCoreStarted = true;
                        CoreStateManager.ecoreStart(getFilesDir().getAbsolutePath(),
                                FileUtils.getFilesDirPath(this),
                                getCacheDir().getAbsolutePath(),
                                devName, deviceTag, true, ipAddress);
                    } else {
                        if (coreState == CoreState.ECORE_STATE_INIT) {
                            isCoreStarted = false;
                            CoreStateManager.ecoreStart(getFilesDir().getAbsolutePath(),
                                    FileUtils.getFilesDirPath(this),
                                    getCacheDir().getAbsolutePath(),
                                    devName, deviceTag, false, ipAddress);
                        } else {
                            // Core already running and ready. Stop and restart it
                            if (!isStarting() && coreState == CoreState.ECORE_STATE_READY) {
                                stopRequested = true;
                                CoreStateManager.ecoreStop();
                                int stateCheck = 0;
                                // Polls at most 10 times at 500 ms, about 5 s, for another thread
                                // to move coreState to COLD; if that has not happened, the restart
                                // is skipped.
                                while (coreState != CoreState.ECORE_STATE_COLD && stateCheck < 10) {
                                    try {
                                        //Wait 0.5 to be sure that ecoreStop finished
                                        Thread.sleep(500);
                                        stateCheck++;
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (coreState == CoreState.ECORE_STATE_COLD) {
                                    isCoreStarted = true;
                                    CoreStateManager.ecoreStart(getFilesDir().getAbsolutePath(),
                                            FileUtils.getFilesDirPath(this),
                                            getCacheDir().getAbsolutePath(),
                                            devName, deviceTag, true, ipAddress);
                                }
                            }
                        }
                    }
                }
            } catch (NullPointerException e) {
                // On a null pointer during setup the error goes to the crash reporter, DeviceEvent
                // 9 carries the message to listeners, and the exception is rethrown so
                // onStartCommand fails.
                String errorMessage = getString(R.string.error_create_main_folder);
                CrashReporter.logException(getApplicationContext(), new LimaCoreException(
                        -1, errorMessage));
                EventBus.getDefault().post(new DeviceEvent(
                        9, errorMessage));
                throw e;
            }
        }
    }

    /**
     * Replaces any earlier timer, then runs RefreshTask on the timer's own thread first after 15 s
     * and every 15 s after that.
     */
    private void startRefreshTimer() {
        Logger.log(Log.INFO, TAG, "start refresh core infos");

        if (refreshTimer != null) {
            refreshTimer.cancel();
        }

        refreshTimer = new Timer();
        RefreshTask refreshTask = new RefreshTask(this);
        refreshTimer.scheduleAtFixedRate(refreshTask, 15000, 15000);
    }

    /** Runs restoreSession on a thread of its own, off the caller's thread. */
    private void restoreSessionInBackground() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                restoreSession();
            }
        }, "restore session thread").start();
    }

    /**
     * This blocks the calling thread, polling every 500 ms, until coreState is READY or RUNNING or
     * the service is destroyed. The engine is started here only when the state is not COLD.
     */
    public void restoreSession() {

        // Starts the engine only when it is not COLD; from COLD this method just waits for another
        // path, such as checkCore, to bring it up.
        if (coreState != CoreState.ECORE_STATE_COLD) {
            startCoreEngine();
        }

        // The wait has no time limit and ends only on READY or RUNNING or after onDestroy, which
        // is why restoreSessionInBackground runs it on its own thread.
        while (!isReady() && !destroyed) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (destroyed) {
            return;
        }

        // make sure to resume if suspended
        if (isDataSuspended()) {
            // Besides resuming, the refresh timer starts here, since a session with no stored
            // login would not reach the start below.
            resumeCoreIfSuspended(this);
            startRefreshTimer();
        }

        // Credentials come from the default preferences with empty defaults; the stored password
        // is AES-decrypted before login, and nothing happens if either value is missing.
        String login = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("login", "");
        String password = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("password", "");
        if (!login.isEmpty() && !password.isEmpty()) {
            try {
                String pass = AESHelper.decrypt(password);
                try {
                    DataManager dataManager = DataManager.obtainInstance();
                    dataManager.login(login, pass);
                    CoreStatus coreStatus = dataManager.getStatus();
                    // Polls the status every 500 ms until it reports fcfs and pairing; a null
                    // status ends the loop early.
                    while (coreStatus != null && (!coreStatus.hasFcfs() || !coreStatus.isPaired())) {
                        coreStatus = dataManager.getStatus();
                        Thread.sleep(500);
                    }
                    startRefreshTimer();
                    AnalyticsTracker.trackIdentity(getApplicationContext(), coreStatus);
                } catch (LimaErrorException e) {
                    e.printStackTrace();
                }

            } catch (Exception e) {
                CrashReporter.logException(getApplicationContext(), e);
            }
        }
    }

    /**
     * copy public key and lem file to /data/data/files directory
     *
     * @param context application context
     * @param name    name of the asset file to copy
     * @return true if the copy is successful
     */
    private boolean copyKeyFile(Context context, String name) {
        boolean result = true;
        String key = context.getFilesDir().getAbsolutePath() + File.separator + name;
        File keyFile = new File(key);

        // copy key only if not exist
        if (!keyFile.exists()) {
            Logger.log(Log.INFO, "LimaApplication", "copyKeyToStorage =" + key);
            try {
                FileUtils.copyAsset(context, name, key);
            } catch (IOException e) {
                // A partly written file is removed after a failed copy, because the exists check
                // above would otherwise accept it on the next attempt and never copy again.
                if (keyFile.exists()) {
                    if (!keyFile.delete()) {
                        Logger.log(Log.WARN, TAG, name + " not deleted");
                    }
                }
                result = false;
                CrashReporter.logException(getApplicationContext(), e);
            }
        }
        return result;
    }

    /**
     * Instance view of the static data flag, used by restoreSession.
     */
    public boolean isDataSuspended() {
        return isDataSuspended;
    }

    /**
     * Schedules a stop only when power is unplugged, nothing holds the core, no sync runs and the
     * app is in the background; isPlugged is updated after the check, so it plays no part in it.
     */
    public void onEvent(BatteryEvent event) {
        Logger.log(Log.DEBUG, TAG, event.toString());
        if (!event.isCharging() && !isHold && !syncing) {
            if (!isForeground) {
                scheduleStop();
            }
        }
        isPlugged = event.isCharging();
    }

    /**
     * Delayed, non-forced stop: stopCoreProcess suspends after 5 s, or after a 5-minute recheck if
     * a hold or sync blocks it.
     */
    private void scheduleStop() {
        stopCoreProcess(true, false);
    }

    /**
     * delayTask chooses between suspending now and after 5 s, and forceStop ignores a running sync
     * and acts at once. Every path that suspends takes the same steps: stop the refresh timer,
     * drop the foreground notification, suspendAll, arm the stop alarm and release the wake lock.
     * Worked: scheduleStop with no hold or sync takes the wake lock if RUNNING and posts the task
     * 5000 ms ahead, while handleSyncFinished passes (false, true) and suspends at once when in
     * the background.
     */
    private void stopCoreProcess(boolean delayTask, boolean forceStop) {
        Logger.log(Log.INFO, TAG, "stopCoreProcess -> " +
                " isHold=" + isHold +
                " isSyncing=" + syncing +
                " isPlugged=" + isPlugged);

        // A hold always blocks the stop; a sync blocks it only when not forced.
        if (isHold || (syncing && !forceStop)) {
            Logger.log(Log.INFO, TAG, "ecore don't stop -> " +
                    " isScreenOn=" + isScreenOn +
                    " isHold=" + isHold +
                    " isSyncing=" + syncing +
                    "  isPlugged=" + isPlugged +
                    " coreState=" + coreState +
                    " isForeground=" + isForeground);
            // When not forced, any pending stop is replaced by a recheck 5 minutes later that
            // suspends only if the core is still ready or running, nothing holds it, no fast
            // upload runs and the app is in the background.
            if (!forceStop) {
                if (stopHandler != null) {
                    stopHandler.removeCallbacks(stopRunnable);
                }
                stopRunnable = new Runnable() {
                    @Override
                    public void run() {
                        Logger.log(Log.INFO, TAG, "stopCoreProcess -> " +
                                " isScreenOn=" + isScreenOn +
                                " isHold=" + isHold +
                                " isSyncing=" + syncing +
                                "  isPlugged=" + isPlugged +
                                " coreState=" + coreState +
                                " isForeground=" + isForeground);
                        if ((CoreState.ECORE_STATE_RUNNING == coreState
                                || CoreState.ECORE_STATE_READY == coreState)
                                && !isHold && !uploadingFaster && !isForeground) {
                            Logger.log(Log.INFO, TAG, "ecore suspend because not uploading faster");
                            stopRefreshTimer();
                            stopForeground(true);
                            CoreService.suspendAll();
                            scheduleStopAlarm();
                            stopScheduled = false;
                            // release wakelock
                            if (wakeLock != null && wakeLock.isHeld()) {
                                wakeLock.release();
                            }
                        }
                    }
                };
                stopHandler = new Handler();
                stopHandler.postDelayed(stopRunnable, 5 * 60 * 1000); // 5 minutes
            }

            // During a fast upload the service goes foreground with notification 898, the id
            // updateSyncNotification also uses, so both update one notification.
            if (syncing && uploadingFaster) {
                // show permanent notification
                startForeground(898, SyncNotification.buildSyncingNotification(this, syncProgress > 0, syncProgress).build());
            }
        } else {
            if (CoreState.ECORE_STATE_RUNNING == coreState) {
                // keep the cpu awake while the core is being suspended
                stopScheduled = false;
                // The partial wake lock with its 15 s timeout keeps the CPU awake through the 5 s
                // delay before the suspend; since it is not reference counted, any single release
                // elsewhere frees it.
                wakeLock = ((PowerManager) getSystemService(POWER_SERVICE))
                        .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "core_wake_lock_key");
                wakeLock.setReferenceCounted(false);
                wakeLock.acquire(15000);
            }
            // Removes the previously queued stop so it does not fire alongside the one posted
            // below.
            if (stopHandler != null) {
                stopHandler.removeCallbacks(stopRunnable);
            }
            // An existing runnable is reused, so this version is built only when none exists yet.
            if (stopRunnable == null) {
                stopRunnable = new Runnable() {
                    @Override
                    public void run() {
                        Logger.log(Log.INFO, TAG, "stopCoreProcess -> " +
                                " isScreenOn=" + isScreenOn +
                                " isHold=" + isHold +
                                " isSyncing=" + syncing +
                                "  isPlugged=" + isPlugged +
                                " coreState=" + coreState +
                                " isForeground=" + isForeground);
                        if ((CoreState.ECORE_STATE_RUNNING == coreState
                                || CoreState.ECORE_STATE_READY == coreState)
                                && !isHold && !syncing && !isForeground) {
                            stopRefreshTimer();
                            stopForeground(true);
                            CoreService.suspendAll();
                            scheduleStopAlarm();
                            stopScheduled = false;
                            // release wakelock
                            if (wakeLock != null && wakeLock.isHeld()) {
                                wakeLock.release();
                            }
                        }
                    }
                };
            }
            // stop ecore
            if (forceStop) {
                // Forced stops skip the sync check; only a ready or running core in the background
                // is suspended.
                if ((CoreState.ECORE_STATE_RUNNING == coreState
                        || CoreState.ECORE_STATE_READY == coreState)
                        && !isForeground) {
                    stopRefreshTimer();
                    stopForeground(true);
                    CoreService.suspendAll();
                    scheduleStopAlarm();
                    stopScheduled = false;
                    // release wakelock
                    if (wakeLock != null && wakeLock.isHeld()) {
                        wakeLock.release();
                    }
                }
            } else if (!delayTask) {
                Logger.log(Log.INFO, TAG, "stopCoreProcess -> " +
                        " isScreenOn=" + isScreenOn +
                        " isHold=" + isHold +
                        " isSyncing=" + syncing +
                        "  isPlugged=" + isPlugged +
                        " coreState=" + coreState +
                        " isForeground=" + isForeground);
                // run task immediately
                if ((CoreState.ECORE_STATE_RUNNING == coreState
                        || CoreState.ECORE_STATE_READY == coreState)
                        && !isHold && !uploadingFaster && !isForeground) {
                    stopForeground(true);
                    stopRefreshTimer();
                    suspendAll();
                    scheduleStopAlarm();
                    stopScheduled = false;
                    // release wakelock
                    if (wakeLock != null && wakeLock.isHeld()) {
                        wakeLock.release();
                    }
                }
            } else {
                // after settle time
                stopHandler = new Handler();
                stopHandler.postDelayed(stopRunnable, 5000);
            }
        }
    }

    /**
     * Rebuilds a PendingIntent from the stored intent with the same request code 0, which matches
     * the scheduled alarm, so AlarmManager cancels it; before the first alarm is set nothing
     * happens.
     */
    private void cancelStopAlarm() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        if (stopAlarmIntent != null) {
            Logger.log(Log.INFO, TAG, "Cancel previous intent");
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    getApplicationContext(), 0, stopAlarmIntent, 0);
            alarmManager.cancel(pendingIntent);
        }
    }

    /**
     * Arms a one-shot RTC_WAKEUP alarm that broadcasts stop_service_alarm_manager_action to
     * CoreBroadcastReceiver; an earlier alarm is cancelled first so only the newest remains.
     */
    private void scheduleStopAlarm() {
        cancelStopAlarm();
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // wake up the device to fire the stop Core alarm
        stopAlarmIntent = new Intent(this, CoreBroadcastReceiver.class);
        stopAlarmIntent.setAction("stop_service_alarm_manager_action");
        PendingIntent pendingAlarmIntent = PendingIntent.getBroadcast(
                getApplicationContext(), 0, stopAlarmIntent, 0);
        // Worked: with stopDelaySeconds 120 the alarm fires 120000 ms after now.
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
                + (stopDelaySeconds * 1000), pendingAlarmIntent);
    }

    /**
     * Lets startCoreEngine avoid stopping an engine that is still starting.
     */
    public boolean isStarting() {
        return coreState == CoreState.ECORE_STATE_STARTING;
    }

    /**
     * EventBus delivers this on the main thread; a null device map is ignored and the last map
     * kept.
     */
    public void onEventMainThread(DevicesEvent event) {
        if (event.getDevices() != null) {
            setDevices(event.getDevices());
        }
    }

    /**
     * Turning the hold on resumes any suspension; turning it off with no sync and the screen off
     * stops the refresh timer and schedules a stop. Otherwise only the flag changes.
     */
    public void setHold(boolean isHold) {
        Logger.log(Log.DEBUG, TAG, "setHold(" + isHold + ")");
        CoreService.isHold = isHold;
        if (CoreService.isHold && (isDataSuspended || isZvpnSuspended)) {
            resumeCoreIfSuspended(this);
        }
        if (!CoreService.isHold && !syncing && !isScreenOn) {
            stopRefreshTimer();
            scheduleStop();
        }
    }

    /**
     * Returns the stored map itself, not a copy; null until a DevicesEvent arrives.
     */
    public Map<String, LIDevice> getDevices() {
        return devices;
    }

    private void setDevices(Map<String, LIDevice> devices) {
        this.devices = devices;
    }

    /**
     * EventBus calls this on the posting thread, so engine and worker threads run these branches
     * directly. Codes are tested one after another, not exclusively, so codes 3 and 4 each run two
     * blocks; setCoreState posts the state index as the code, the sync setters post 17 to 19, and
     * the suspend and resume threads post 31 and 30.
     */
    public void onEvent(CoreEvent event) {
        Log.d("CoreService", "Core Event " + event.getCode());
        // Code 20 in the background forces an immediate suspend even while a sync runs.
        if (event.getCode() == 20 && !isForeground) {
            stopForeground(true);
            stopCoreProcess(false, true);
        }
        if (event.getCode() == -1) {
            runInitialSync();
        }
        if (event.getCode() == -3) {
            checkCloudAccess();
        }
        // When the engine turns READY in the foreground, a core check runs 2 s later on the main
        // thread.
        if (event.getCode() == 3 && isForeground) {
            Log.d("CoreService", "ecore is ready and foreground");
            scheduleCoreCheck(2000);
        } else {
            Log.d("CoreService", "ecore is foreground=" + isForeground);
        }

        // Code 15 switches to background mode; only a running core without a hold gets a delayed
        // stop.
        if (event.getCode() == 15) {
            isForeground = false;
            Log.d("CoreService", "app go background isHold=" + isHold);
            if (CoreState.ECORE_STATE_RUNNING == coreState && !isHold) {
                scheduleStop();
            }
        }
        // 31 is a resume replayed after a suspend finished, and 30 below is a suspend replayed
        // after a resume finished.
        if (event.getCode() == 31) {
            rescheduleCore();
        }
        if (event.getCode() == 30) {
            suspendAll();
        }
        // Code 16 returns to the foreground: the sync notification is removed and, unless held or
        // syncing, the core is resumed and the stop alarm cancelled.
        if (event.getCode() == 16) {
            isForeground = true;
            stopForeground(true);
            rescheduleCore();
        }
        if (event.getCode() == 17) {
            scheduleSyncRun();
        }

        if (event.getCode() == 18) {
            handleSyncFinished(event);
        }

        if (event.getCode() == 19) {
            updateSyncNotification(event.getValue());
        }

        // -8 stops the service; onDestroy then stops the engine.
        if (event.getCode() == -8) {
            Logger.log(Log.INFO, TAG, "Stopping service");
            stopSelf();
        }

        // -2 stops the engine only if this instance set it up and it is not COLD, and marks setup
        // as not done so the next onStartCommand repeats it.
        if (event.getCode() == -2) {
            if (isRunning && coreState != CoreState.ECORE_STATE_COLD) {
                stopRequested = true;
                CoreStateManager.ecoreStop();
            }
            isRunning = false;
        }

        // 7 and -7 set and clear the hold.
        if (event.getCode() == 7) {
            setHold(true);
        }

        if (event.getCode() == -7) {
            setHold(false);
        }

        // On READY, a core left with canResume false gets suspendAll requested and canResume set
        // back to true; the engine's default interface is then set from the current network.
        if (event.getCode() == 3) {
            if (!canResume) {
                suspendAll();
                canResume = true;
            }
            CoreStateManager.setDefaultInterface(NetworkUtils.getNetworkInterfaceName(this));
        }

        // On RUNNING the network receiver is registered the first time, and later RUNNING events
        // report the current network directly; the refresh timer starts only in the foreground.
        if (event.getCode() == 4) {
            // always active listening network receiver
            if (networkReceiver == null) {
                registerNetworkReceiver();
            } else {
                NetworkStateNotifier.onNetworkChanged(this);
            }
            // start refresh timer
            if (isForeground) {
                startRefreshTimer();
            }
        }

        // RUNNING releases a wake lock taken for a pending stop, unless a hold is active.
        if (event.getCode() == 4 && !isHold && wakeLock != null && wakeLock.isHeld()) {
            // Release the wake lock if previously held
            wakeLock.release();
        }

        // On COLD the wake lock goes and the network receiver is unregistered and nulled, so the
        // next RUNNING event registers it again.
        if (event.getCode() == 0) {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
            if (networkReceiver != null) {
                unregisterReceiver(networkReceiver);
                networkReceiver = null;
            }
        }
    }

    /**
     * Replaces any pending run; 10 s after a sync starts, if it is still going, uploadingFaster is
     * set and the notification shown, so shorter syncs never count as a fast upload.
     */
    private void scheduleSyncRun() {
        if (syncHandler != null) {
            syncHandler.removeCallbacks(syncRunnable);
        }
        syncRunnable = new Runnable() {
            @Override
            public void run() {
                Logger.log(Log.DEBUG, TAG, "Run Sync isSyncing=" + syncing);
                if (syncing) {
                    uploadingFaster = true;
                    updateSyncNotification(syncProgress);
                }
            }
        };
        syncHandler = new Handler(Looper.getMainLooper());
        syncHandler.postDelayed(syncRunnable, 1000 * 10);
    }

    /**
     * Resets the upload state and forces the suspend path, which still proceeds only in the
     * background without a hold; value 1, the success flag from setSyncState, records first_sync
     * in the preferences.
     */
    private void handleSyncFinished(CoreEvent event) {
        uploadingFaster = false;
        syncProgress = -1;
        stopCoreProcess(false, true);
        if (event.getValue() == 1) {
            // save preference that we finished the first sync
            SharedPrefs.setBoolean(this, "first_sync", true);
        }
    }

    /**
     * Shows progress only for a fast upload in the background; startForeground with id 898
     * replaces the earlier notification, passing whether progress is above 0.
     */
    private void updateSyncNotification(int progress) {
        // keep notification in front. it is like permanent
        if (uploadingFaster && !isForeground) {
            // show permanent notification
            startForeground(898, SyncNotification.buildSyncingNotification(this, progress > 0, progress).build());
        }
    }

    /**
     * Stops the refresh timer, then on an IO thread resets the sync state and clears the login
     * preferences; zip pairs their results and posts code 51 on the main thread for each pair,
     * whatever the combined value, while an error is only logged.
     */
    private void checkCloudAccess() {
        stopRefreshTimer();
        Observable.zip(DataCleaner.resetSyncState(),
                DataCleaner.clearLoginPreferences(this),
                new Func2<Boolean, Boolean, Boolean>() {
                    @Override
                    public Boolean call(Boolean a, Boolean b) {
                        return a && b;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Object>() {
                    @Override
                    public void onCompleted() {
                        Logger.log(Log.DEBUG, TAG, "onCompleted");
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.log(Log.ERROR, TAG, e.getMessage());
                    }

                    @Override
                    public void onNext(Object o) {
                        EventBus.getDefault().post(new CoreEvent(51));
                    }
                });
    }

    /**
     * concat runs the three clean-ups on an IO thread in order, each after the previous completes;
     * code 50 is posted only when all complete, and an error in any ends the chain with just a log
     * entry.
     */
    private void runInitialSync() {
        Observable<?> deleteObservable = DataCleaner.clearLocalData();
        Observable<Boolean> databaseObservable = DataCleaner.deleteDatabaseFile(this);
        Observable<Boolean> preferencesObservable = DataCleaner.clearPreferences(this);
        Observable.concat(deleteObservable, databaseObservable, preferencesObservable)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Object>() {
                    @Override
                    public void onCompleted() {
                        Logger.log(Log.DEBUG, TAG, "onCompleted");
                        EventBus.getDefault().post(new CoreEvent(50));
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.log(Log.ERROR, TAG, e.getMessage());
                    }

                    @Override
                    public void onNext(Object o) {
                    }
                });
    }

    /**
     * Reads the cached engine state, unlike the isRunning field, which records this instance's
     * setup.
     */
    public boolean isRunning() {
        return coreState == CoreState.ECORE_STATE_RUNNING;
    }

    /**
     * Does nothing while held or syncing. COLD starts the engine; READY or RUNNING drops the wake
     * lock, and a RUNNING core with nothing suspended also starts the initial photo upload and the
     * refresh timer.
     */
    public void checkCore() {
        if (!isHold && !syncing) {
            if (coreState == CoreState.ECORE_STATE_COLD) {
                // start core engine only if cold state
                startCoreEngine();
            } else if (coreState == CoreState.ECORE_STATE_RUNNING || coreState == CoreState.ECORE_STATE_READY) {
                if (wakeLock != null && wakeLock.isHeld()) {
                    wakeLock.release();
                }

                if (coreState == CoreState.ECORE_STATE_RUNNING && !isDataSuspended && !isZvpnSuspended) {
                    // start photo upload service only if
                    // the core is not suspended.
                    PhotoUploadService.startInitialUpload(this);
                    startRefreshTimer();
                }
            }
        }
    }

    /**
     * The state is read when the delay ends, not when scheduled: COLD checks the core, READY
     * resumes and restores the session on a worker thread, and RUNNING only resumes.
     */
    private void scheduleCoreCheck(long delay) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isHold && !syncing) {
                    if (coreState == CoreState.ECORE_STATE_COLD) {
                        checkCore();
                    } else {
                        if (coreState == CoreState.ECORE_STATE_READY) {
                            resumeCoreIfSuspended(CoreService.this);
                            restoreSessionInBackground();
                        } else {
                            if (coreState == CoreState.ECORE_STATE_RUNNING) {
                                resumeCoreIfSuspended(CoreService.this);
                            }
                        }
                    }
                }
            }
        }, delay);
    }

    /**
     * Runs on return to the foreground and on a replayed resume; a READY core with canResume true
     * also gets a core check 500 ms later, and the stop alarm is cancelled, all skipped while held
     * or syncing.
     */
    private void rescheduleCore() {
        if (!isHold && !syncing) {
            if (coreState == CoreState.ECORE_STATE_COLD) {
                checkCore();
            } else if (coreState == CoreState.ECORE_STATE_READY) {
                resumeCoreIfSuspended(this);
                if (canResume) {
                    scheduleCoreCheck(500);
                }
            } else if (coreState == CoreState.ECORE_STATE_RUNNING) {
                resumeCoreIfSuspended(this);
            }
            // cancel stop alarm
            cancelStopAlarm();
        }
    }

    /**
     * Inner class so it can reach the service's scheduleStop; a receiver registered without a
     * handler runs on the main thread.
     */
    public class ScreenReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.log(Log.INFO, "ScreenReceiver", intent.getAction());
            Logger.log(Log.INFO, TAG, "coreState=" + coreState);
            // Screen off releases the wake lock, then scheduleStop takes a new one if the core is
            // RUNNING and queues the 5 s stop, or the 5-minute recheck while held or syncing.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                if (wakeLock != null && wakeLock.isHeld()) {
                    wakeLock.release();
                }
                isScreenOn = false;
                scheduleStop();

            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                isScreenOn = true;
            } else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
                // After unlock, waits 10 s and then, if the core is up and the app is still in the
                // background with no hold, sync or scheduled stop, stops the timer and schedules a
                // stop.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if ((CoreState.ECORE_STATE_READY == coreState || CoreState.ECORE_STATE_RUNNING == coreState) && !isHold && !syncing && !isForeground && !stopScheduled) {
                            stopRefreshTimer();
                            scheduleStop();
                        }
                    }
                }, 10000);
            }
        }
    }

    /**
     * Runs every 15 s on the Timer's thread via startRefreshTimer, holding the context weakly so
     * the timer does not keep the service reachable.
     */
    private class RefreshTask extends TimerTask {

        private final WeakReference<Context> contextRef;

        private RefreshTask(Context context) {
            this.contextRef = new WeakReference<Context>(context);
        }

        @Override
        public void run() {
            Context context = contextRef.get();
            // isFirstLaunch defaults to false, so only an explicit true preference blocks the
            // check.
            boolean isFirstLaunch = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("isFirstLaunch", false);
            Logger.log(Log.DEBUG, TAG, "run check devices task start");
            // Device checks start only when the cached state is RUNNING with nothing suspended and
            // isCoreIdle confirms the engine itself runs and no stop is pending.
            if (contextRef.get() != null && coreState == CoreState.ECORE_STATE_RUNNING && !isFirstLaunch && !isDataSuspended && !isZvpnSuspended && isCoreIdle()) {
                Logger.log(Log.DEBUG, TAG, "run check devices");
                CheckLimaService.startDeviceCheck(contextRef.get());
            }
        }

    }

    /**
     * Declaration order is the engine's numbering: setCoreState and refreshCoreState index
     * values() with its ints, and CoreEvent codes 0, 3 and 4 stand for COLD, READY and RUNNING, so
     * entries must not be reordered.
     */
    public enum CoreState {
        ECORE_STATE_COLD,
        ECORE_STATE_INIT,
        ECORE_STATE_STARTING,
        ECORE_STATE_READY,
        ECORE_STATE_RUNNING,
        ECORE_STATE_STOPPING,
        ECORE_STATE_STOPPED
    }
}
