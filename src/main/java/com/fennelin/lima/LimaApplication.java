/*
 * Application subclass that loads the native core library, keeps a static reference to itself and
 * sets up process-wide services at startup. onCreate builds a four-thread executor, registers for
 * foreground changes, prepares the cast manager, configures bug reporting and analytics, and
 * starts the core service when it isn't already running. Foreground changes become CoreEvent posts
 * on the default EventBus. The static getters create the DataManager and the cast manager on first
 * use and return the same object afterwards.
 */
package com.fennelin.lima;

import android.app.Application;
import android.content.Context;
import android.support.v7.app.AppCompatDelegate;

import com.core.loader.Core;
import com.fennelin.lima.events.CoreEvent;
import com.fennelin.lima.managers.DataManager;
import com.fennelin.lima.mdl.UploadHelper;
import com.fennelin.lima.util.AnalyticsTracker;
import com.fennelin.lima.util.ConnectionMonitor;
import com.fennelin.lima.util.Keys;
import com.fennelin.lima.util.NetworkUtils;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.instabug.library.Feature;
import com.instabug.library.Instabug;
import com.instabug.library.invocation.InstabugInvocationEvent;
import com.limatechnology.lima.android.R;
import com.valrotor.core.CoreStateManager;
import com.segment.analytics.Analytics;

import net.danlew.android.joda.JodaTimeAndroid;

import de.greenrobot.event.EventBus;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LimaApplication extends Application implements ConnectionMonitor.ForegroundListener {

	static {
		// Runs when the class loads, before the constructor, so the native library is loaded
		// before onCreate starts the core.
		System.loadLibrary("core");
	}

	private ExecutorService executor;
	private static LimaApplication instance;
	private static VideoCastManager castManager;
	private static String castAppId;
	private static DataManager sharedManager;

	public LimaApplication() {
		super();
		// Assigned in the constructor rather than in onCreate, so getInstance already returns this
		// object when UploadHelper.initialize runs on the next line.
		instance = this;
		UploadHelper.initialize(this);
	}

	public static LimaApplication getInstance() {
		return instance;
	}

	public static DataManager getSharedManager() {
		// Lazy creation without locking: the first caller creates the manager and later calls get
		// the same one.
		if (sharedManager == null) {
			sharedManager = DataManager.obtainInstance();
		}
		return sharedManager;
	}

	public static VideoCastManager getCastManager(Context context) {
		// The app id is read from resources only while it is still null; onCreate also sets it
		// before its first getCastManager call.
		if (castAppId == null) {
			castAppId = context.getResources().getString(R.string.cast_app_id);
		}
		if (castManager == null) {
			castManager = VideoCastManager.initialize(context, castAppId, null, null);
			castManager.enableFeatures(15);
		}
		// Applied on every call, not only when the manager is first created.
		castManager.setStopOnDisconnect(true);
		return castManager;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		executor = Executors.newFixedThreadPool(4);

		ConnectionMonitor.getInstance().addListener(this);

		castAppId = getResources().getString(R.string.cast_app_id);
		getCastManager(this);

		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

		new Instabug.Builder(this, Keys.getKey())
				.setInvocationEvent(InstabugInvocationEvent.NONE)
				.setIntroMessageEnabled(false)
				.setCommentFieldRequired(true)
				.setWillSkipScreenshotAnnotation(true)
				.setEmailFieldRequired(true)
				.setInAppMessagingState(Feature.State.DISABLED)
				.setTrackingUserStepsState(Feature.State.ENABLED)
				.setUserDataState(Feature.State.ENABLED)
				.setCrashReportingState(Feature.State.DISABLED)
				.setShouldPlayConversationSounds(false)
				.build();

		JodaTimeAndroid.init(this);
		Analytics.setSingletonInstance(new Analytics.Builder(this, "YOUR_SEGMENT_WRITE_KEY").build());
		AnalyticsTracker.trackEvent(this, "App Launched");

		// The guard keeps an already running core from being started twice, and the default
		// network interface is set only after a fresh start.
		if (!Core.isRunning(this)) {
			Core.start(this);
			CoreStateManager.setDefaultInterface(NetworkUtils.getNetworkInterfaceName(this));
		}
	}

	@Override
	protected void attachBaseContext(Context context) {
		super.attachBaseContext(context);
	}

	@Override
	public void onForegroundChanged(ConnectionMonitor.ForegroundState state) {
		if (ConnectionMonitor.ForegroundState.IN_FOREGROUND == state) {
			EventBus.getDefault().post(new CoreEvent(16));
		} else {
			EventBus.getDefault().post(new CoreEvent(15));
		}
	}

	public ExecutorService getExecutor() {
		return executor;
	}

}
