/*
 * Checks the sign-in flow, starting from the app's launcher activity, under Robolectric; a core is
 * created before each test and stopped after it. launch resolves the launcher intent to its class,
 * which must be a LoginActivity, and builds it; signIn fills in the form and presses the sign-in
 * button. The tests cover the intro that hides the form until continue is pressed, a first sign-in
 * that leads to installation, a later launch with saved credentials that goes straight to home, a
 * rejected password, and local validation that starts no service.
 */
package com.fennelin.lima.activity;

import static com.fennelin.lima.DeviceTestSupport.EMAIL;
import static com.fennelin.lima.DeviceTestSupport.PASSWORD;
import static com.fennelin.lima.DeviceTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.EditText;

import com.fennelin.lima.DeviceTestSupport;
import com.fennelin.lima.activity.installation.InstallationActivity;
import com.fennelin.lima.service.CoreService;
import com.limatechnology.lima.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher's intro, the sign-in form and where a sign-in leads. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void createCore() {
        DeviceTestSupport.createCore();
    }

    @After
    public void stopCore() {
        DeviceTestSupport.stopCore();
    }

    private LoginActivity launch() throws Exception {
        // Uses the package's launch intent, so the test follows whichever activity the manifest
        // marks as the launcher.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        LoginActivity login = (LoginActivity) Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(LoginActivity.class), launcher).setup().get();
        waitFor(() -> true);
        return login;
    }

    private void signIn(LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.email_sign_in_button).performClick();
    }

    @Test
    public void launcherShowsTheIntroThenTheForm() throws Exception {
        LoginActivity login = launch();
        assertEquals(View.GONE, login.findViewById(R.id.email).getVisibility());
        // Continue reveals the email and password fields that the intro keeps hidden.
        login.findViewById(R.id.continue_button).performClick();
        assertEquals(View.VISIBLE, login.findViewById(R.id.email).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.password).getVisibility());
        assertFalse(login.isFinishing());
    }

    @Test
    public void firstSignInGoesToInstallationAndASavedOneSignsInToHome() throws Exception {
        LoginActivity login = launch();
        login.findViewById(R.id.continue_button).performClick();
        signIn(login, EMAIL, PASSWORD);
        assertTrue(waitFor(login::isFinishing));
        assertEquals(InstallationActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // The core must be idle again once the sign-in has finished.
        assertTrue(CoreService.isCoreIdle());
        // The password is saved asynchronously, so it is polled for rather than checked at once.
        assertTrue(waitFor(() -> PreferenceManager.getDefaultSharedPreferences(app).contains("password")));

        // Clearing isFirstLaunch and restarting the core makes the next launch act like a later
        // app start that signs in with the saved password.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("isFirstLaunch", false).apply();
        DeviceTestSupport.stopCore();
        DeviceTestSupport.createCore();
        LoginActivity again = launch();
        assertTrue(waitFor(again::isFinishing));
        assertEquals(HomeActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wrongPasswordShowsTheWrongEmailOrPasswordMessageOnThePassword() throws Exception {
        LoginActivity login = launch();
        login.findViewById(R.id.continue_button).performClick();
        signIn(login, EMAIL, PASSWORD + "-wrong");
        TextInputLayout passwordLayout = (TextInputLayout) login.findViewById(R.id.til_password);
        assertTrue(waitFor(() -> passwordLayout.getError() != null));
        assertEquals(app.getString(R.string.error_invalid_email_or_password), passwordLayout.getError().toString());
        assertFalse(login.isFinishing());
    }

    @Test
    public void formRefusesEmptyAndMalformedInput() throws Exception {
        LoginActivity login = launch();
        login.findViewById(R.id.continue_button).performClick();
        TextInputLayout emailLayout = (TextInputLayout) login.findViewById(R.id.til);
        signIn(login, "", "");
        // With both fields empty, the email layout shows error_field_required and the password
        // layout shows error_invalid_password.
        assertEquals(app.getString(R.string.error_field_required), emailLayout.getError().toString());
        assertEquals(app.getString(R.string.error_invalid_password), ((TextInputLayout) login.findViewById(R.id.til_password)).getError().toString());
        signIn(login, "not-an-address", PASSWORD);
        assertEquals(app.getString(R.string.error_invalid_email), emailLayout.getError().toString());
        // No started service shows that the bad input was refused on the device without asking the
        // core.
        assertTrue(shadowOf(app).getNextStartedService() == null);
    }
}
