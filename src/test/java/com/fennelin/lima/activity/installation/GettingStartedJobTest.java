/*
 * Walks GettingStartedActivity's three pages and checks the auto-upload choice stored on Finish.
 * Setup creates the core, builds the screen and keeps its ViewPager. next taps the next-slide
 * button and idles the main looper so page changes and posted work run before each check. The
 * first test grants storage reading, goes through the pinning demo on page 1, turns the upload
 * switch off and finishes. The second jumps to the last page without that permission, and answers
 * the request with a refusal.
 */
package com.fennelin.lima.activity.installation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.fennelin.lima.DeviceTestSupport;
import com.fennelin.lima.views.NodeActionsSheet;
import com.limatechnology.lima.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The three onboarding pages, and the auto-upload choice stored on Finish. */
@RunWith(RobolectricTestRunner.class)
public class GettingStartedJobTest {

    private GettingStartedActivity activity;
    private ViewPager pager;

    @Before
    public void openTutorial() {
        DeviceTestSupport.createCore();
        activity = Robolectric.buildActivity(GettingStartedActivity.class).setup().get();
        pager = (ViewPager) activity.findViewById(R.id.pager);
    }

    @After
    public void stopCore() {
        DeviceTestSupport.stopCore();
    }

    @Test
    public void finishStoresTheChoiceAfterThePinningDemo() {
        // With read storage granted, Finish goes through without the permission request the second
        // test sees.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        next();
        assertEquals(1, pager.getCurrentItem());
        // Page 1 takes several taps: this one shows the pinning title, the next opens the demo
        // sheet, and only the fourth tap moves the pager to page 2.
        next();
        assertEquals(activity.getString(R.string.gs_page2_title_pinning), ((TextView) activity.findViewById(R.id.gs2_title)).getText().toString());
        next();
        NodeActionsSheet sheet = (NodeActionsSheet) activity.getSupportFragmentManager().findFragmentByTag("bottom_file");
        assertTrue(sheet.getDialog().isShowing());
        sheet.dismiss();
        // The sheet's dismissal runs its callbacks only after the looper idles; the subtitle then
        // shows the pinned state.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.available_when_offline), ((TextView) activity.findViewById(R.id.subtitle_pin)).getText().toString());
        next();
        assertEquals(2, pager.getCurrentItem());

        // The switch starts on, as the second test's stored true shows; one click turns it off.
        activity.findViewById(R.id.switch_option_upload).performClick();
        next();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // The defaults passed are true, so false means Finish stored the value.
        assertFalse(prefs.getBoolean("autoupload", true));
        assertFalse(prefs.getBoolean("showdialogmedia", true));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusedStoragePermissionTurnsAutoUploadOff() {
        // Jumps straight to the last page; idling lets the pager settle before Finish.
        pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        next();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // The default passed is false, so true means Finish stored it on before asking for the
        // permission.
        assertTrue(prefs.getBoolean("autoupload", false));
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The permission result is delivered by hand with request code 10 and a refusal.
        activity.onRequestPermissionsResult(10, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        // Refusal turns the stored choice off and the screen still finishes.
        assertFalse(prefs.getBoolean("autoupload", true));
        assertTrue(activity.isFinishing());
    }

    private void next() {
        activity.findViewById(R.id.next_slide).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
