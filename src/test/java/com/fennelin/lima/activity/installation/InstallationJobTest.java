/*
 * Drives a first sign-in through InstallationActivity, the InstallationService steps and a desktop
 * exchange held in one JSON file. Setup logs in, reports a connected Wi-Fi network and deletes
 * that file. Each test writes a desktop status, shows the found device, runs service steps and
 * reads back what the app wrote, then goes through the tutorial round trip until Home opens. The
 * static helpers are shared with AllSetJobTest. runService consumes intents from the application's
 * queue of started services, which both classes share, so steps must be run in the order the app
 * started them.
 */
package com.fennelin.lima.activity.installation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.View;

import com.fennelin.lima.DeviceTestSupport;
import com.fennelin.lima.activity.HomeActivity;
import com.fennelin.lima.models.ThemeColor;
import com.fennelin.lima.service.InstallationService;
import com.fennelin.lima.views.LimaLoaderSurfaceView;
import com.limatechnology.lima.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

/** A first sign-in goes through the installation screens, the device and the desktop's answers. */
@RunWith(RobolectricTestRunner.class)
public class InstallationJobTest {

    /**
     * The desktop's status file under the device's storage; desktopWrites puts a status in and
     * desktopReads returns the app's answer.
     */
    static final File MULTI_INSTALL = DeviceTestSupport.file("/.lima/multi_install");

    @Before
    public void logIn() throws Exception {
        DeviceTestSupport.logIn();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network, subtype 0 and available, for the installation screens to use.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Files.deleteIfExists(MULTI_INSTALL.toPath());
    }

    @After
    public void stopCore() {
        DeviceTestSupport.stopCore();
    }

    @Test
    public void firstLaunchFindsTheDeviceAnswersTheDesktopAndOpensHome() throws Exception {
        // Status 1 is written before the screen opens, so the first desktop check finds it.
        desktopWrites(1);
        ActivityController<InstallationActivity> controller = showFoundDevice();
        LimaLoaderSurfaceView loader = (LimaLoaderSurfaceView) controller.get().findViewById(R.id.loader_surface);
        // The loader is expected to be green once the device is found.
        assertEquals(ThemeColor.GREEN, loader.getLimaColor());

        runService("check_for_desktop");
        // The step overwrites the desktop's 1 with 2; after status 3, the next step writes 4.
        assertEquals("{\"status\":2}", desktopReads());
        desktopWrites(3);
        runService("check_for_desktop2");
        assertEquals("{\"status\":4}", desktopReads());

        openHomeAfterTutorial(controller);
        // A full install leaves "allset" false, the state AllSetJobTest starts from.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(controller.get()).getBoolean("allset", true));
    }

    @Test
    public void desktopAbortIsAnsweredAndSkipsTheAllSetStep() throws Exception {
        desktopWrites(7);
        ActivityController<InstallationActivity> controller = showFoundDevice();
        runService("check_for_desktop");
        // Status 7 is left as written, and "install" is set to -2.
        assertEquals("{\"status\":7}", desktopReads());
        assertEquals(-2, PreferenceManager.getDefaultSharedPreferences(controller.get()).getInt("install", 0));

        openHomeAfterTutorial(controller);
        // Here "allset" ends true, so Home skips the All set step.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(controller.get()).getBoolean("allset", false));
    }

    /** Opens the installation screen, lets the service find the device and the loader show it. */
    private static ActivityController<InstallationActivity> showFoundDevice() throws Exception {
        ActivityController<InstallationActivity> controller = Robolectric.buildActivity(InstallationActivity.class).setup();
        // The screen's start queued a "check_lima" step; running it lets the service find the
        // device.
        runService("check_lima");
        showSurface((LimaLoaderSurfaceView) controller.get().findViewById(R.id.loader_surface));
        // Polls until the found-device view shows, drawing on the surface given above.
        await(() -> controller.get().findViewById(R.id.found_lima).getVisibility() == View.VISIBLE);
        return controller;
    }

    /** Taps the device, comes back from the tutorial and waits for the import loader to open Home. */
    private static void openHomeAfterTutorial(ActivityController<InstallationActivity> controller) throws Exception {
        InstallationActivity activity = controller.get();
        activity.findViewById(R.id.button_lima).performClick();
        // Tapping the device starts GettingStartedActivity; the test captures that intent to
        // answer it.
        Intent gettingStarted = shadowOf(activity).getNextStartedActivity();
        assertEquals(GettingStartedActivity.class.getName(), gettingStarted.getComponent().getClassName());
        // Mirrors returning from another screen: pause and stop, then restart, with the result
        // delivered before resume as Android does.
        controller.pause().stop();
        controller.restart();
        shadowOf(activity).receiveResult(gettingStarted, Activity.RESULT_OK, null);
        controller.resume();
        // The loader gets a surface again after the round trip, and the test waits for the screen
        // to finish and open Home.
        showSurface((LimaLoaderSurfaceView) activity.findViewById(R.id.loader_surface));
        await(activity::isFinishing);
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    static void desktopWrites(int status) throws Exception {
        // The result of mkdirs is ignored, as the folder may already exist.
        MULTI_INSTALL.getParentFile().mkdirs();
        // For example status 3 writes {"status":3}.
        Files.write(MULTI_INSTALL.toPath(), ("{\"status\":" + status + "}").getBytes());
    }

    static String desktopReads() throws Exception {
        return new String(Files.readAllBytes(MULTI_INSTALL.toPath()));
    }

    /** Runs the next InstallationService step the app started with this action. */
    static void runService(String action) {
        Intent intent;
        do {
            // Intents of other services or actions are consumed and skipped; once the queue is
            // empty, assertNotNull fails with the wanted action as its message.
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertNotNull(action, intent);
        } while (!InstallationService.class.getName().equals(intent.getComponent().getClassName()) || !action.equals(intent.getAction()));
        // Runs the step synchronously on the test thread, then idles the main looper for anything
        // it posted.
        Robolectric.buildIntentService(InstallationService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The system hands the loader a surface to draw on, which starts its animation. */
    static void showSurface(LimaLoaderSurfaceView loader) {
        // A 480 by 800 ARGB bitmap serves as the drawing target.
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        // The proxy answers lockCanvas with that canvas and every other SurfaceHolder call with
        // null.
        loader.surfaceCreated((SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                new Class[]{SurfaceHolder.class}, (proxy, method, args) -> method.getName().equals("lockCanvas") ? canvas : null));
    }

    static void await(java.util.function.BooleanSupplier condition) throws Exception {
        // Up to 3000 tries of 10 ms each, about 30 seconds plus idling time, before the final
        // check fails the assertion.
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
