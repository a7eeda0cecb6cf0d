/*
 * Checks that the core suspends after the app is backgrounded and resumes when it returns. Setup
 * zeroes ConnectionMonitor's private started counter, logs in and binds MusicService.
 * statPath("/") is the probe: it is non-null while the core answers and null while it is
 * suspended.
 */
package com.fennelin.lima.activity;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.fennelin.lima.DeviceTestSupport;
import com.fennelin.lima.musicplayer.MusicService;
import com.fennelin.lima.managers.DataManager;
import com.fennelin.lima.service.CoreService;
import com.fennelin.lima.util.ConnectionMonitor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;

/** The core is suspended a while after the app goes to the background, and resumed when it comes back. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionJobTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void logIn() throws Exception {
        // the monitor lives as long as the test run: screens of other tests may still count as started
        Field started = ConnectionMonitor.class.getDeclaredField("started");
        started.setAccessible(true);
        // The field is private, so reflection is used to reset it on the singleton before any
        // HomeActivity of this test is built.
        started.setInt(ConnectionMonitor.getInstance(), 0);
        DeviceTestSupport.logIn();
        DeviceTestSupport.createBound(MusicService.class);
    }

    @After
    public void stopCore() {
        DeviceTestSupport.stopCore();
    }

    @Test
    public void goingToTheBackgroundSuspendsTheCoreAndComingBackResumesIt() throws Exception {
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        assertTrue(DeviceTestSupport.waitFor(() -> DataManager.getInstance(app).statPath("/") != null));

        home.pause().stop();
        // This moves the main looper's clock forward five seconds, which lets delayed work
        // scheduled at stop run without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(DeviceTestSupport.waitFor(CoreService::isSuspended));
        assertNull(DataManager.getInstance(app).statPath("/"));

        // Restarting and resuming the same controller brings the app back to the foreground, and
        // the test waits for root to stat again.
        home.start().resume();
        assertTrue(DeviceTestSupport.waitFor(() -> DataManager.getInstance(app).statPath("/") != null));
    }
}
