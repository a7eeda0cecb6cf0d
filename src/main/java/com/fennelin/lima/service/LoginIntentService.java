/*
 * Runs logins on a background worker thread. The static helpers queue an ACTION_LOGIN intent only
 * when CoreService's refreshed state is not running, and onHandleIntent binds to CoreService on
 * first use before calling performLogin. performLogin polls the CoreService reference, which the
 * ServiceConnection callback sets asynchronously, until it reports ready. It then logs in with
 * credentials or restores the saved session and waits for the running state. The outcome is posted
 * as a sticky LoginEvent; on success the encrypted password is stored, PhotoUploadService's
 * initial upload may be started and devices are polled, and onDestroy releases the binding.
 */
package com.fennelin.lima.service;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.fennelin.lima.events.DevicesEvent;
import com.fennelin.lima.events.LoginEvent;
import com.fennelin.lima.managers.DataManager;
import com.fennelin.lima.models.CoreStatus;
import com.fennelin.lima.models.LIDevice;
import com.fennelin.lima.models.LIDeviceLima;
import com.fennelin.lima.preferences.SharedPrefs;
import com.fennelin.lima.service.CoreService.CoreState;
import com.fennelin.lima.util.AnalyticsTracker;
import com.fennelin.lima.util.CrashReporter;
import com.fennelin.lima.util.LimaHelper;
import com.fennelin.lima.util.Logger;
import com.fennelin.lima.util.NetworkUtils;
import com.instabug.library.Instabug;
import com.limatechnology.lima.android.R;
import com.valrotor.core.AESHelper;
import com.valrotor.core.exception.LimaCoreException;
import com.valrotor.core.exception.LimaErrorException;

import java.util.Iterator;
import java.util.Map;

public class LoginIntentService extends IntentService
{
    private static final String logTag = LoginIntentService.class.getSimpleName();
    private ServiceConnection serviceConnection;
    /**
     * Written by the binder callbacks on the main thread and read by performLogin on the worker
     * thread, hence volatile; null until connected and again after a disconnect.
     */
    private volatile CoreService coreService;
    private volatile boolean bound = false;
    /**
     * Starts true and is set true again on each connection; performLogin calls checkCore itself
     * only when this is false while bound.
     */
    private volatile boolean initialized = true;

    public LoginIntentService()
    {
        super("LoginIntentService");
    }

    /**
     * Starts this service to perform action LOGIN when the core is not running. If the service is
     * already performing a task this action will be queued.
     *
     * @return <code>true</code> if the core is already running and no login was started.
     * @see IntentService
     */
    public static boolean loginAsync(Context context, String login, String passwd)
    {
        boolean result = true;
        // The state is queried synchronously on the caller's thread; a false return only means a
        // login was queued, and the real outcome arrives later as a LoginEvent.
        if (CoreService.refreshCoreState()!= CoreState.ECORE_STATE_RUNNING)
        {
            Intent intent = new Intent(context, LoginIntentService.class);
            intent.setAction(com.fennelin.lima.service.LoginIntentService.ACTION_LOGIN);
            intent.putExtra(com.fennelin.lima.service.LoginIntentService.EXTRA_PARAM_LOGIN, login);
            intent.putExtra(com.fennelin.lima.service.LoginIntentService.EXTRA_PARAM_PASWD, passwd);
            context.startService(intent);
            result = false;
        }
        return result;
    }

    /**
     * Queues a login without credential extras, so performLogin receives a null login and restores
     * the saved session. Nothing is queued and no event is posted when the core already runs.
     */
    public static void requestLogin(Context context)
    {
        if (CoreService.refreshCoreState()!= CoreState.ECORE_STATE_RUNNING)
        {
            Intent intent = new Intent(context, LoginIntentService.class);
            intent.setAction(com.fennelin.lima.service.LoginIntentService.ACTION_LOGIN);
            context.startService(intent);
        }
    }

	@Override
    public void onDestroy()
	{
		super.onDestroy();
        // Unbinding depends on a connection having been created, whether or not it connected.
        if (serviceConnection != null)
        {
            unbindCoreService();
        }
	}

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            // Binding happens once per service instance; bindService returns at once and
            // coreService stays null until onServiceConnected runs on the main thread, which is
            // why performLogin polls instead of using it directly.
            if (serviceConnection == null)
            {
                createServiceConnection();
                bindCoreService();
            }
            final String action = intent.getAction();
            // Intents with any other action still cause the binding above but are otherwise
            // ignored.
            if (ACTION_LOGIN.equals(action))
            {
                final String login = intent.getStringExtra(EXTRA_PARAM_LOGIN);
                final String password = intent.getStringExtra(EXTRA_PARAM_PASWD);
                performLogin(login, password);
            }
        }
    }

	private void createServiceConnection()
	{
		serviceConnection = new ServiceConnection()
		{
            @Override
            public void onServiceConnected(ComponentName className, IBinder service)
            {
                // Bound to CoreService: cast the IBinder and get the CoreService instance
                bound = true;
                coreService = ((CoreService.LocalBinder) service).getService();
                initialized = true;
                // Each new connection calls checkCore from the main thread, while the worker
                // thread may already be polling isReady in performLogin.
                coreService.checkCore();
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0)
            {
                // With coreService null, the waits in performLogin count the core as not ready and
                // keep polling until it reconnects or the limits run out.
                bound = false;
                coreService = null;
            }
        };
	}

    /**
     * Binds to CoreService if a connection has been created. Upon successful connection
     * (reported asynchronously through the
     * {@link ServiceConnection#onServiceConnected(android.content.ComponentName, android.os.IBinder)}
     * callback) the core is checked.
     */
    private void bindCoreService()
    {
        // The guard means bindService is attempted only after createServiceConnection, which is
        // the order onHandleIntent uses.
        if (serviceConnection!=null)
        {
            // BIND_AUTO_CREATE creates CoreService if it does not exist yet, so binding alone can
            // bring it up.
            bindService(new Intent(this, CoreService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * These keys are private; only loginAsync and requestLogin build intents with them, and
     * onHandleIntent reads them back.
     */
    private static final String ACTION_LOGIN = "com.limatechnology.lima.android.service.action.LOGIN";
    private static final String EXTRA_PARAM_LOGIN = "com.limatechnology.lima.android.service.extra.EXTRA_PARAM_LOGIN";
    private static final String EXTRA_PARAM_PASWD = "com.limatechnology.lima.android.service.extra.EXTRA_PARAM_PASWD";

    /**
     * Waits for the bound CoreService to become ready, then starts or restores the session and
     * waits for the core to run. It ends by giving a LoginEvent to EventBus.getDefault().postSticky. A null or empty login
     * means restoring the saved session. Credentials are saved and devices synced only on success.
     */
    private void performLogin(String login, String passwd)
    {
        // These three values form the final LoginEvent. errorCode stays 0 on paths that never set
        // it, such as the running-check failure after a login call.
        Boolean loginResult = false;
        String errorMessage = "";
        int errorCode = 0;
        try
        {
            DataManager data = DataManager.obtainInstance();
            // When the core is already running, no login is made. Status analytics are sent,
            // LoginEvent(1, 0, "") goes to EventBus.getDefault().postSticky, and the method returns before anything below
            // runs.
            if ((this.coreService == null) || (!this.coreService.isRunning()))
            {
                try
                {
                    // A first 300 ms pause gives the asynchronous bind a chance to deliver
                    // coreService before it is inspected.
                    Thread.sleep(300);
                }
                catch (InterruptedException e3)
                {
                    e3.printStackTrace();
                }
                if ((this.coreService != null) && (!this.coreService.isReady()))
                {
                    if ((!initialized) && bound)
                    {
                        this.coreService.checkCore();
                    }
                }
                // One counter is reused by three waits. This first wait allows up to 200 × 300 ms,
                // about 60 s, for a non-null ready coreService; an interrupted sleep does not
                // advance the counter.
                int classNotFound = 0;
                do
                {
                    if (!((this.coreService == null) || (!this.coreService.isReady())))
                    {
                        break;
                    }
                    if (classNotFound >= 200)
                    {
                        break;
                    }
                    try
                    {
                        Thread.sleep(300);
                        classNotFound++;
                    }
                    catch (InterruptedException e2)
                    {
                        e2.printStackTrace();
                    }
                }
                while (true);
                // If the core is still not ready, two slower waits follow: up to 10 × 1 s while
                // the static state is ECORE_STATE_COLD, then up to 200 × 1 s for readiness, so the
                // worst case is about 60 + 10 + 200 = 270 s.
                if ((this.coreService == null) || (!this.coreService.isReady()))
                {
                    classNotFound = 0;
                    do
                    {
                        if ((CoreService.getCoreState() != CoreState.ECORE_STATE_COLD) || (classNotFound >= 10))
                        {
                            break;
                        }
                        try
                        {
                            Thread.sleep(1000);
                        }
                        catch (InterruptedException e)
                        {
                            Crashlytics.logException(e);
                        }
                        // Here the counter advances even when the sleep was interrupted, unlike in
                        // the first wait.
                        classNotFound++;
                    }
                    while (true);
                    classNotFound = 0;
                    do
                    {
                        if ((!(this.coreService == null || (!this.coreService.isReady()))) || (classNotFound >= 200))
                        {
                            break;
                        }
                        try
                        {
                            Thread.sleep(1000);
                        }
                        catch (InterruptedException e)
                        {
                            Crashlytics.logException(e);
                        }
                        classNotFound++;
                    }
                    while (true);
                }
                // The core must be ready before any login call is made; otherwise the else branch
                // reports that the core cannot start, with errorCode -1.
                if ((this.coreService != null) && (this.coreService.isReady()))
                {
                    try
                    {
                        // the core is resumed just before login
                        CoreService.resumeCoreIfSuspended(this);

                        if ((login == null) || (login.isEmpty()))
                        {
                            this.coreService.restoreSession();
                        }
                        else
                        {
                            data.login(login, passwd);
                        }
                        // The status snapshot is taken right after the login call, before the
                        // running state is reached, and this snapshot is what trackIdentity later
                        // receives.
                        CoreStatus status = data.getStatus();
                        // The static core state is polled every 500 ms, up to 200 times (about 100
                        // s).
                        int maxNbAttempts = 200;
                        int nbAttempts = 0;

                        do
                        {
                            if (CoreService.getCoreState() == CoreState.ECORE_STATE_RUNNING) break;
                            else if (nbAttempts < maxNbAttempts) {
                                try
                                {
                                    Thread.sleep(500);
                                }
                                catch (InterruptedException e)
                                {
                                    Crashlytics.logException(e);
                                }
                                nbAttempts++;
                            }
                            else
                                break;
                        }
                        while (true);
                        // The verdict comes from the instance's isRunning, not from the static
                        // state the loop polled; a failure is reported as code -2 to both
                        // reporters but leaves errorCode at 0.
                        if (!this.coreService.isRunning())
                        {
                            errorMessage = getString(R.string.error_cant_start_core);
                            Instabug.reportException(new LimaCoreException(-2, errorMessage));
                            CrashReporter.logException(getApplicationContext(), new LimaCoreException(-2, errorMessage));
                            loginResult = false;
                        }
                        else
                        {
                            AnalyticsTracker.trackIdentity(getApplicationContext(), status);

                            loginResult = true;
                        }
                    }
                    catch (LimaErrorException e3)
                    {
                        e3.printStackTrace();
                        errorCode = e3.getCode();
                        loginResult = false;
                        switch (e3.getCode())
                        {
                            case -10002:
                                errorMessage = getString(R.string.error_invalid_unable_to_connect_server);
                                break;
                            case -10001:
                                errorMessage = getString(R.string.error_login_wrong_account);
                                break;
                            case -125:
                                errorMessage = getString(R.string.error_installation_not_finished);
                                break;
                            case -114:
                                // -114 counts as success, so credentials are saved and devices
                                // synced, yet the posted event still carries code -114 and the
                                // wrong-account message.
                                loginResult = true;
                                errorMessage = getString(R.string.error_login_wrong_account);
                                break;
                            case -22:
                                // For -22 and any unmatched code the code is appended in
                                // parentheses, for example "…(-50)", and reported; -22 is wrapped
                                // as LimaCoreException(-22) and the others as -3.
                                errorMessage = getString(R.string.error_login_unknown) + "(" + e3.getCode() + ")";
                                CrashReporter.logException(getApplicationContext(), new LimaCoreException(-22, e3.getCode() + " - " + errorMessage));
                                break;
                            case -13:
                                errorMessage = getString(R.string.error_invalid_email_or_password);
                                break;
                            case -2:
                                errorMessage = getString(R.string.error_invalid_email_or_password);
                                break;
                            default:
                            {
                                errorMessage = getString(R.string.error_login_unknown) + "(" + e3.getCode() + ")";
                                CrashReporter.logException(getApplicationContext(), new LimaCoreException(-3, e3.getCode() + " - " + errorMessage));
                                break;
                            }
                        }
                    }
                }
                else
                {
                    // Reached when no wait produced a ready coreService.
                    errorCode = -1;
                    errorMessage = getString(R.string.error_cant_start_core);
                    Instabug.reportException(new LimaCoreException(-2, errorMessage));
                    CrashReporter.logException(this, new LimaCoreException(-2, errorMessage));
                    loginResult = false;
                    errorCode = -1;
                }
            }
            else
            {
                try
                {
                    CoreStatus status = data.getStatus();
                    AnalyticsTracker.trackIdentity(getApplicationContext(), status);
                    de.greenrobot.event.EventBus.getDefault().postSticky(new LoginEvent(1, 0, ""));
                    return;
                }
                catch (Exception e)
                {
                    // Crashlytics is called only when Fabric is initialized. Flow then falls
                    // through to the final event with loginResult false and errorCode 0.
                    if (io.fabric.sdk.android.Fabric.isInitialized())
                    {
                        Crashlytics.logException(e);
                    }
                    errorCode = 0;
                }
            }
        }
        catch (Exception e2)
        {
            e2.printStackTrace();
        }

        if (!loginResult)
        {
            // A failed attempt is checked again against the freshly refreshed core state, so a
            // core that reached running late still counts as logged in, and the earlier errorCode
            // and errorMessage stay in the event.
            loginResult = CoreService.refreshCoreState() == CoreState.ECORE_STATE_RUNNING;
        }
        // postSticky keeps this last LoginEvent for subscribers that register after it was posted.
        de.greenrobot.event.EventBus.getDefault().postSticky(new LoginEvent((!loginResult) ? -1 : 1, errorCode, errorMessage));
        if (loginResult)
        {
            // Also runs for session restores, where the password is null; then nothing is stored,
            // but the data-usage check in saveCredentials still applies.
            saveCredentials(login, passwd);
            // Uses the same "autoupload" key and resource default that
            // PhotoUploadService.canUpload reads.
            if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("autoupload",
                    getResources().getBoolean(R.bool.photo_upload_default)))
            {
                PhotoUploadService.startInitialUpload(this);
            }
            // only if login was made with login, so it is not an resume core session
            if ((login != null) && (!login.isEmpty()))
            {
                try
                {
                    syncDevices();
                }
                catch (Exception e)
                {
                    CrashReporter.logException(this, e);
                }
            }
        }
        else if (!loginResult)
        {
            Logger.log(Log.ERROR, "Login", "Login timeout but core is not running");
        }
    }

    /**
     * Stores the lowercased login and the AES-encrypted password only when the password is
     * non-empty and encryption gave a non-empty string; a failed encryption leaves nothing stored,
     * though apply still runs. Afterwards, whatever the password, the core is suspended with
     * "zvpn" when the "data_usage" preference (default true) is off and Wi-Fi is not connected.
     */
    private void saveCredentials(String login, String passwd)
    {
        if (passwd != null && !passwd.isEmpty())
        {
            String encodedString = "";
            try
            {
                encodedString = AESHelper.encrypt(passwd);
            }
            catch (Exception e2)
            {
                e2.printStackTrace();
            }
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
            if (!encodedString.isEmpty())
            {
                editor.putString("login", login.toLowerCase());
                editor.putString("password", encodedString);
            }
            editor.apply();
        }
        if ((!SharedPrefs.getBoolean(this, "data_usage", true)) && (!NetworkUtils.isWifiConnected(this)))
        {
            CoreService.suspendCore("zvpn");
        }
    }

    /**
     * Polls the device list until a LIDeviceLima is online with known connectivity, the core is
     * suspended, or 200 fetches have succeeded. Only the first fetched map is given to EventBus.getDefault().post, as
     * a DevicesEvent.
     */
    private void syncDevices()
    {
        // Up to 200 counted attempts; the loop also ends as soon as a device is seen online or
        // CoreService reports that it is suspended.
        int nbAttempts = 0, maxNbAttempts = 200;
        boolean online = false;
        boolean entryNotified = false;
        // Passed to logOnlineAfterLogin as the start of the measured wait.
        org.joda.time.DateTime startTime = org.joda.time.DateTime.now();
        // The network is checked once before polling and is not checked again between attempts.
        if (NetworkUtils.isNetworkUsable(this))
        {
            do
            {
                DataManager data = DataManager.obtainInstance();
                try
                {
                    Map<String, LIDevice> devices = data.getDevices();
                    // Counted after getDevices returns; LimaErrorException failures are counted in
                    // the catch below.
                    nbAttempts++;
                    if (!entryNotified) {
                        entryNotified = true;
                        // A plain post reaches only subscribers registered at this moment, unlike
                        // the sticky LoginEvent.
                        de.greenrobot.event.EventBus.getDefault().post(new DevicesEvent(devices));
                    }
                    Iterator<Map.Entry<String, LIDevice>> iter = devices.entrySet().iterator();
                    while (iter.hasNext())
                    {
                        Map.Entry<String, LIDevice> entry = iter.next();
                        if (!(entry.getValue() instanceof LIDeviceLima))
                        {
                            continue;
                        }
                        // The scan goes on after a match, so logOnlineAfterLogin runs once for
                        // each qualifying device in that pass.
                        if (((LIDeviceLima) entry.getValue()).isOnline() && ((LIDeviceLima) entry.getValue()).isKnownConnectivity())
                        {
                            online = true;
                            LimaHelper.logOnlineAfterLogin(this, startTime);
                        }
                        else if ((!((LIDeviceLima) entry.getValue()).isOnline()) && ((LIDeviceLima) entry.getValue()).isKnownConnectivity())
                        {
                            Logger.log(Log.INFO, logTag, "Lima is offline");
                        }
                        else
                        {
                            // Each device whose connectivity is unknown adds a 500 ms pause; when
                            // every device is known to be offline, the next fetch starts without a
                            // pause.
                            try
                            {
                                Thread.sleep(500);
                            }
                            catch (InterruptedException e3)
                            {
                                e3.printStackTrace();
                            }
                        }
                    }
                }
                catch (LimaErrorException e)
                {
                    // retried on the next attempt, after a pause
                    nbAttempts++;
                    try
                    {
                        Thread.sleep(500);
                    }
                    catch (InterruptedException e3)
                    {
                        e3.printStackTrace();
                    }
                }
            }
            while ((!online) && (nbAttempts < maxNbAttempts) && (!CoreService.isSuspended()));
        }
        else
        {
            Logger.log(Log.DEBUG, logTag, "Network not connected");
        }
    }

    /**
     * Only the existence of the connection is checked, not whether onServiceConnected ever ran.
     */
    private void unbindCoreService()
    {
        if (serviceConnection != null)
        {
            unbindService(serviceConnection);
        }
    }
}
