/*
 * Checks that Home's "All set" dialog closes once the desktop reports a finished install. It
 * reuses InstallationJobTest's MULTI_INSTALL file and its desktopWrites and runService helpers.
 * The test logs in, binds MusicService, removes any old desktop file and sets "allset" to false,
 * then builds Home and sees the dialog. Status 6 is then written for the desktop, and the service
 * step Home started is run. After that the test expects the dialog gone, the upload dialog shown,
 * "install" set to 4 and a CheckLimaService start with "check_launch".
 */
package com.fennelin.lima.activity.installation;

import static com.fennelin.lima.activity.installation.InstallationJobTest.desktopWrites;
import static com.fennelin.lima.activity.installation.InstallationJobTest.runService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;

import com.fennelin.lima.DeviceTestSupport;
import com.fennelin.lima.activity.HomeActivity;
import com.fennelin.lima.musicplayer.MusicService;
import com.fennelin.lima.service.CheckLimaService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;

/** Home after a normal install shows "All set" until the desktop reports the install closed. */
@RunWith(RobolectricTestRunner.class)
public class AllSetJobTest {

    @After
    public void stopCore() {
        DeviceTestSupport.stopCore();
    }

    @Test
    public void allSetDialogClosesWhenTheDesktopClosesTheInstall() throws Exception {
        DeviceTestSupport.logIn();
        DeviceTestSupport.createBound(MusicService.class);
        // No status left by an earlier test may be read before this test writes its own.
        Files.deleteIfExists(InstallationJobTest.MULTI_INSTALL.toPath());
        // With "allset" false Home is expected to show the dialog at once; apply updates the
        // in-memory preferences before Home reads them.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("allset", false).apply();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        DialogFragment allSet = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("fragment_allset");
        assertTrue(allSet.getDialog().isShowing());

        desktopWrites(6);
        // Fails unless Home started an InstallationService intent with this action; the step runs
        // synchronously here.
        runService("check_for_desktop_for_finished");
        assertFalse(allSet.isAdded());
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag("dialog_upload"));
        // Default 0 is never the expected value, so 4 means the step stored it.
        assertEquals(4, PreferenceManager.getDefaultSharedPreferences(home).getInt("install", 0));
        Intent check;
        // Services of other classes are skipped and consumed; assertNotNull fails if the queue
        // runs out before a CheckLimaService start appears.
        do {
            check = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertNotNull(check);
        } while (!CheckLimaService.class.getName().equals(check.getComponent().getClassName()));
        assertEquals("check_launch", check.getAction());
    }
}
