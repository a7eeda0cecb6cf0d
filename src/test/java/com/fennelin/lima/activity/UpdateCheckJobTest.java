/*
 * Checks how HomeActivity's launch reacts to each answer of a local UpdateServer. The server's
 * answer is set per test through two JVM-wide system properties, a level and a message. Each test
 * sets them, builds Home, and polls for one of three outcomes: an AlertActivity started with
 * action "update_needed", an AlertDialog, or neither. Setup gives each test a logged-in session, a
 * bound MusicService and mounted storage with free space before the server starts, and teardown
 * clears both properties before stopping the core.
 */
package com.fennelin.lima.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.fennelin.lima.DeviceTestSupport;
import com.fennelin.lima.musicplayer.MusicService;
import com.fennelin.lima.activity.error.AlertActivity;
import com.limatechnology.lima.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import example.UpdateServer;

/** The launch check asks the update server; a required update takes over the screen, a critical one advises it, a low one does neither. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckJobTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void logIn() throws Exception {
        DeviceTestSupport.logIn();
        // The session and the bound MusicService are in place before any Home screen is built.
        DeviceTestSupport.createBound(MusicService.class);
        // a phone with room: the launch check's space alerts stay away
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 1000000 blocks in all, with 500000 of them free and available, so half the storage is
        // free.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 500000, 500000);
        // Started per test; what it answers is read from the properties each test sets before
        // building Home.
        UpdateServer.start();
    }

    @After
    public void stopCore() {
        // System properties outlive a test, so both are cleared here or one test's level and
        // message would reach the next.
        System.clearProperty("update.api.example.level");
        System.clearProperty("update.api.example.message");
        DeviceTestSupport.stopCore();
    }

    @Test
    public void aForceUpdateAnswerOpensTheUpdateAlertWithItsMessageAndALowAnswerDoesNot() throws Exception {
        // Level "0" is the low answer: the test expects it to start no alert.
        System.setProperty("update.api.example.level", "0");
        Robolectric.buildActivity(HomeActivity.class).setup();
        // the launch check asks for the update before it refreshes the indexes
        assertTrue(DeviceTestSupport.waitFor(() -> PreferenceManager.getDefaultSharedPreferences(app).contains("forkid_musics.db")));
        // The update answer is handled before the index preference appears, so by this point a
        // missing AlertActivity means none was started, not that it is still on its way.
        assertNull(DeviceTestSupport.startedActivity(AlertActivity.class));

        // The same test then builds a second Home, this time with level "3" and a message.
        System.setProperty("update.api.example.level", "3");
        System.setProperty("update.api.example.message", "Version 2 is required");
        Robolectric.buildActivity(HomeActivity.class).setup();
        assertTrue(DeviceTestSupport.waitFor(() -> DeviceTestSupport.startedActivity(AlertActivity.class) != null));
        Intent alert = DeviceTestSupport.startedActivity(AlertActivity.class);
        assertEquals("update_needed", alert.getAction());
        // The alert is built from the captured intent so the screen reads the message the launch
        // check put into it.
        AlertActivity screen = Robolectric.buildActivity(AlertActivity.class, alert).setup().get();
        assertEquals("Version 2 is required", ((TextView) screen.findViewById(R.id.message)).getText().toString());
    }

    @Test
    public void aCriticalAnswerAdvisesTheUpdateWithTheServersMessage() throws Exception {
        // Level "2" is expected to advise through a dialog rather than start AlertActivity.
        System.setProperty("update.api.example.level", "2");
        System.setProperty("update.api.example.message", "Version 2 plays music faster");
        Robolectric.buildActivity(HomeActivity.class).setup();
        assertTrue(DeviceTestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        // The dialog's message is the server's text, unchanged.
        assertEquals("Version 2 plays music faster", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
