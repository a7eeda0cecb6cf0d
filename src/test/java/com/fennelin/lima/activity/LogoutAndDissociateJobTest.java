/*
 * Checks that both destructive settings actions send the user back to the login screen and clear
 * what they should. Setup logs the core in and writes the saved sign-in preferences, with the
 * password encrypted through AESHelper, as a signed-in app would hold them. chooseAndConfirm opens
 * the settings list, clicks the row showing the given title, accepts the dialog it raises and
 * waits for the next started activity. Logout keeps the login email but drops the password and the
 * signed-in flag; dissociation drops all of those keys, deletes the files directory and unpairs
 * the device.
 */
package com.fennelin.lima.activity;

import static com.fennelin.lima.DeviceTestSupport.EMAIL;
import static com.fennelin.lima.DeviceTestSupport.PASSWORD;
import static com.fennelin.lima.DeviceTestSupport.texts;
import static com.fennelin.lima.DeviceTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;

import com.fennelin.lima.DeviceTestSupport;
import com.fennelin.lima.activity.settings.PreferencesActivity;
import com.fennelin.lima.managers.DataManager;
import com.limatechnology.lima.android.R;
import com.valrotor.core.AESHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/** Settings → Logout and Settings → Dissociate lead back to the login screen. */
@RunWith(RobolectricTestRunner.class)
public class LogoutAndDissociateJobTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void signIn() throws Exception {
        DeviceTestSupport.logIn();
        prefs.edit().putString("login", EMAIL).putString("password", AESHelper.encrypt(PASSWORD))
                .putBoolean("isLogged", true).putBoolean("isFirstLaunch", false).putBoolean("first_sync", true).apply();
    }

    @After
    public void stopCore() {
        DeviceTestSupport.stopCore();
    }

    /** Taps the settings item with this title and confirms its dialog; returns the intent that opens login. */
    private Intent chooseAndConfirm(int title) throws Exception {
        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        RecyclerView list = (RecyclerView) settings.findViewById(R.id.recyclerView);
        // Every laid-out child whose texts include the title is clicked.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(app.getString(title))) {
                list.getChildAt(i).performClick();
            }
        }
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A one-element array lets the lambda keep the intent it saw, because locals used inside a
        // lambda must be effectively final.
        Intent[] started = new Intent[1];
        assertTrue(waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null));
        return started[0];
    }

    @Test
    public void logoutReturnsToLoginAndForgetsThePassword() throws Exception {
        Intent login = chooseAndConfirm(R.string.pref_title_logout);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertFalse(prefs.contains("password"));
        assertFalse(prefs.contains("isLogged"));
        assertEquals(EMAIL, prefs.getString("login", ""));
        // The core's status must no longer carry a user name after logout.
        assertEquals(null, DataManager.getInstance(app).getStatus().getUsername());
    }

    @Test
    public void dissociateReturnsToLoginAndWipesThePhone() throws Exception {
        File files = app.getFilesDir();
        // The hosts file is checked first, so the later absence of the files directory shows that
        // existing data was removed.
        assertTrue(new File(files, "hosts").exists());
        Intent login = chooseAndConfirm(R.string.pref_title_dissociate_your_device);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        for (String key : new String[]{"login", "password", "isLogged", "isFirstLaunch", "first_sync"}) {
            // The key is passed as the message so a failure names the preference that was left
            // behind.
            assertFalse(key, prefs.contains(key));
        }
        assertFalse(files.exists());
        assertFalse(DataManager.getInstance(app).getStatus().isPaired());
    }
}
