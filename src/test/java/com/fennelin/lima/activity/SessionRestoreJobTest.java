/*
 * One test of signing back in without the login form. It signs in, stores the login, the encrypted
 * password and a false isFirstLaunch in the default preferences, then stops the core and asserts
 * it is cold. It then creates the core again, binds MusicService and builds HomeActivity. Once the
 * core is idle, the username must be restored, the home screen must not be finishing, and no start
 * of LoginActivity may appear among the application's started activities.
 */
package com.fennelin.lima.activity;

import static com.fennelin.lima.DeviceTestSupport.EMAIL;
import static com.fennelin.lima.DeviceTestSupport.PASSWORD;
import static com.fennelin.lima.DeviceTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.fennelin.lima.DeviceTestSupport;
import com.fennelin.lima.managers.DataManager;
import com.fennelin.lima.musicplayer.MusicService;
import com.fennelin.lima.service.CoreService;
import com.fennelin.lima.service.CoreService.CoreState;
import com.valrotor.core.AESHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A signed-in user comes back without the form after the core was stopped. */
@RunWith(RobolectricTestRunner.class)
public class SessionRestoreJobTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void stopCore() {
        DeviceTestSupport.stopCore();
    }

    @Test
    public void signedInUserIsBackAfterTheCoreStopped() throws Exception {
        DeviceTestSupport.logIn();
        // The password is stored encrypted through AESHelper, under the "login" and "password"
        // keys. apply updates the in-memory preferences at once even though its disk write is
        // asynchronous.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("login", EMAIL)
                .putString("password", AESHelper.encrypt(PASSWORD)).putBoolean("isFirstLaunch", false).apply();
        DeviceTestSupport.stopCore();
        // A cold state confirms the restart below begins from a stopped core.
        assertEquals(CoreState.ECORE_STATE_COLD, CoreService.getCoreState());

        DeviceTestSupport.createCore();
        DeviceTestSupport.createBound(MusicService.class);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertTrue(waitFor(CoreService::isCoreIdle));
        // The username comes from the restored session, since the test never signs in again after
        // the restart.
        assertEquals(EMAIL, DataManager.getInstance(app).getStatus().getUsername());
        assertFalse(home.isFinishing());
        // This loop consumes every activity the application started. Any LoginActivity among them
        // means the form was shown.
        for (Intent started = shadowOf(app).getNextStartedActivity(); started != null; started = shadowOf(app).getNextStartedActivity()) {
            assertNotEquals(new ComponentName(app, LoginActivity.class), started.getComponent());
        }
    }
}
