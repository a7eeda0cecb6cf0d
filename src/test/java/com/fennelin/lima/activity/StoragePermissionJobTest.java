/*
 * One test of how auto-upload's storage permission is asked for and refused. It creates the core,
 * turns autoupload on, opens the preferences screen and posts a PermissionInfo on the default
 * EventBus. It then checks that READ_EXTERNAL_STORAGE was requested. It feeds the screen a denied
 * result while a rationale is due, and expects autoupload off, the screen finishing, and
 * PermissionActivity started with its allow button shown.
 */
package com.fennelin.lima.activity;

import static com.fennelin.lima.DeviceTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.fennelin.lima.DeviceTestSupport;
import com.fennelin.lima.activity.error.PermissionActivity;
import com.fennelin.lima.activity.settings.PreferencesActivity;
import com.fennelin.lima.events.PermissionInfo;
import com.fennelin.lima.preferences.SharedPrefs;
import com.limatechnology.lima.android.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.greenrobot.event.EventBus;

/** The storage permission that auto-upload asks for, and what a refusal does. */
@RunWith(RobolectricTestRunner.class)
public class StoragePermissionJobTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void stopCore() {
        DeviceTestSupport.stopCore();
    }

    @Test
    public void refusedPermissionTurnsAutoUploadOffAndExplains() throws Exception {
        DeviceTestSupport.createCore();
        SharedPrefs.setBoolean(app, "autoupload", true);
        PreferencesActivity screen = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        // what PhotoUploadService posts when auto-upload lacks the permission
        EventBus.getDefault().post(new PermissionInfo());
        waitFor(() -> true);
        String[] asked = {Manifest.permission.READ_EXTERNAL_STORAGE};
        // Exactly one permission must have been requested, and it must be READ_EXTERNAL_STORAGE.
        assertArrayEquals(asked, shadowOf(screen).getLastRequestedPermission().requestedPermissions);

        // With a rationale flagged, shouldShowRequestPermissionRationale returns true for this
        // permission.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        // The result callback is called directly, with one denied grant matching the one asked
        // permission.
        screen.onRequestPermissionsResult(10, asked, new int[]{PackageManager.PERMISSION_DENIED});
        // The default passed is true, so false can only come from a stored false.
        assertFalse(SharedPrefs.getBoolean(app, "autoupload", true));
        assertTrue(screen.isFinishing());
        Intent explain = shadowOf(screen).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), explain.getComponent().getClassName());
        // The explanation screen is built from the intent the preferences screen started, so it
        // sees its extras.
        PermissionActivity permission = Robolectric.buildActivity(PermissionActivity.class, explain).setup().get();
        assertTrue(permission.findViewById(R.id.allow).isShown());
    }
}
