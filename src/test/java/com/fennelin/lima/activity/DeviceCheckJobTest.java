/*
 * Tests what each HomeActivity launch checks on the device. One test writes a music index,
 * launches, and waits for the forkid_musics.db preference to be recorded. It then rewrites the
 * index with an extra row, relaunches, and waits for that preference to change before reading
 * track titles from MusicDatabase. The other test sets the lima.device.down property and expects
 * the offline alert activity and a single notification. The property is cleared after each test,
 * and the core is stopped.
 */
package com.fennelin.lima.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.fennelin.lima.DeviceTestSupport;
import com.fennelin.lima.activity.error.AlertActivity;
import com.fennelin.lima.database.MusicDatabase;
import com.fennelin.lima.models.LITrack;
import com.fennelin.lima.musicplayer.MusicService;
import com.limatechnology.lima.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Each launch checks the device: its music index when it changed, and its state. */
@RunWith(RobolectricTestRunner.class)
public class DeviceCheckJobTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds forkid_musics.db, the fork id recorded for the last fetched music index; an empty
     * string means none has been fetched yet.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void logIn() throws Exception {
        DeviceTestSupport.logIn();
        DeviceTestSupport.createBound(MusicService.class);
    }

    @After
    public void stopCore() {
        // Cleared first so that a later test does not start with the device reported down.
        System.clearProperty("lima.device.down");
        DeviceTestSupport.stopCore();
    }

    @Test
    public void aChangedMusicIndexIsFetchedAndTheLibraryReadsItsNewRows() throws Exception {
        // The index is built from the three shared table statements plus one Music row, giving a
        // library with the single title Low.
        DeviceTestSupport.writeIndex("musics.db", DeviceTestSupport.MUSIC_TABLES[0], DeviceTestSupport.MUSIC_TABLES[1],
                DeviceTestSupport.MUSIC_TABLES[2], "INSERT INTO Music VALUES (1, 'Low', '/Music/index/low.mp3', '', 180, 1, 0, 0)");
        Robolectric.buildActivity(HomeActivity.class).setup();
        assertTrue(DeviceTestSupport.waitFor(() -> !prefs.getString("forkid_musics.db", "").isEmpty()));
        assertEquals(List.of("Low"), titles());

        // The first fork id is kept so the second launch can be detected by a change in value, not
        // just by the value being non-empty.
        String fetched = prefs.getString("forkid_musics.db", "");
        DeviceTestSupport.writeIndex("musics.db", DeviceTestSupport.MUSIC_TABLES[0], DeviceTestSupport.MUSIC_TABLES[1],
                DeviceTestSupport.MUSIC_TABLES[2], "INSERT INTO Music VALUES (1, 'Low', '/Music/index/low.mp3', '', 180, 1, 0, 0),"
                        + " (2, 'High', '/Music/index/high.mp3', '', 200, 2, 0, 0)");
        // A second launch on the rewritten index; waiting for a different fork id shows that the
        // changed index was fetched again.
        Robolectric.buildActivity(HomeActivity.class).setup();
        assertTrue(DeviceTestSupport.waitFor(() -> !prefs.getString("forkid_musics.db", "").equals(fetched)));
        assertEquals(List.of("Low", "High"), titles());
    }

    @Test
    public void aDeviceReportedDownOpensTheOfflineAlertAndNotification() throws Exception {
        System.setProperty("lima.device.down", "true");
        Robolectric.buildActivity(HomeActivity.class).setup();
        assertTrue(DeviceTestSupport.waitFor(() -> DeviceTestSupport.startedActivity(AlertActivity.class) != null));
        Intent alert = DeviceTestSupport.startedActivity(AlertActivity.class);
        // The alert intent's action names the check that failed.
        assertEquals("check_lima_not_available", alert.getAction());
        AlertActivity screen = Robolectric.buildActivity(AlertActivity.class, alert).setup().get();
        // the stand-in's device is a green one (its serial number)
        String title = app.getString(R.string.error_lima_device_offline_title, app.getString(R.string.lima_color_green));
        assertEquals(title, ((TextView) screen.findViewById(R.id.title)).getText().toString());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        // Exactly one notification should accompany the alert.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
    }

    /**
     * Titles of tracks under /Music/index in the order queryTracksByPath returns them; after the
     * second index this is [Low, High]. The database is closed before returning.
     */
    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        MusicDatabase db = new MusicDatabase(app);
        for (LITrack track : db.queryTracksByPath("/Music/index")) {
            titles.add(track.getTitle());
        }
        db.close();
        return titles;
    }
}
