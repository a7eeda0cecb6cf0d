/*
 * Checks that a DeviceEvent posted on the default EventBus while PreferencesActivity is open
 * closes that screen and starts AlertActivity. Only the core is created, with no login. The
 * captured intent then builds the alert, whose message, title and button are checked; the button
 * is expected to open the update page as an ACTION_VIEW intent.
 */
package com.fennelin.lima.activity.error;

import static com.fennelin.lima.DeviceTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.fennelin.lima.DeviceTestSupport;
import com.fennelin.lima.activity.settings.PreferencesActivity;
import com.fennelin.lima.events.DeviceEvent;
import com.limatechnology.lima.android.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.greenrobot.event.EventBus;

/** A device event on an open screen brings up the alert with the message it carries. */
@RunWith(RobolectricTestRunner.class)
public class AlertJobTest {

    @After
    public void stopCore() {
        DeviceTestSupport.stopCore();
    }

    @Test
    public void updateAlertShowsItsMessageAndOpensTheUpdatePage() throws Exception {
        DeviceTestSupport.createCore();
        PreferencesActivity screen = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        // Event code 10 is expected to bring up the update-needed alert, going by the title
        // asserted below; the string is the message it carries.
        EventBus.getDefault().post(new DeviceEvent(10, "Version 2 is required"));
        waitFor(() -> true);
        // The open screen finishes as it hands over to the alert.
        assertTrue(screen.isFinishing());
        Intent alert = shadowOf(screen).getNextStartedActivity();
        assertEquals(AlertActivity.class.getName(), alert.getComponent().getClassName());

        // Built from the captured intent, so the alert gets the event's message through its
        // extras.
        AlertActivity activity = Robolectric.buildActivity(AlertActivity.class, alert).setup().get();
        assertEquals("Version 2 is required", ((TextView) activity.findViewById(R.id.message)).getText().toString());
        assertEquals(activity.getString(R.string.error_update_needed_title), ((TextView) activity.findViewById(R.id.title)).getText().toString());
        activity.findViewById(R.id.button).performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The page's data is the update URL string from the app's resources.
        assertEquals(activity.getString(R.string.error_update_needed_url_update), page.getDataString());
    }
}
