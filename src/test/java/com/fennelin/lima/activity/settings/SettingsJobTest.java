/*
 * Checks the settings screen's network, upload and cache items against the stored preferences and
 * the device's own view. Setup logs in and sends a sticky battery broadcast at 80 of 100. open
 * builds PreferencesActivity and lets waitFor run once. row finds a list row by its title,
 * cacheLimit reads the cache limit the device holds, and networkMode reads the network mode from
 * the device's diagnose JSON. The network test toggles rows in order, and each click changes the
 * next step's starting state.
 */
package com.fennelin.lima.activity.settings;

import static com.fennelin.lima.DeviceTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fennelin.lima.DeviceTestSupport;
import com.fennelin.lima.managers.DataManager;
import com.fennelin.lima.managers.TempFileManager;
import com.fennelin.lima.preferences.SharedPrefs;
import com.fennelin.lima.service.CheckLimaService;
import com.fennelin.lima.service.CoreService;
import com.fennelin.lima.util.FormatUtils;
import com.fennelin.lima.util.NetworkUtils;
import com.limatechnology.lima.android.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.msgpack.type.ValueFactory;

import java.nio.file.Files;

/** The settings screen's network, upload and cache items as the device sees them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private PreferencesActivity activity;

    @Before
    public void logIn() throws Exception {
        DeviceTestSupport.logIn();
        // a charged battery: with none reported the app treats it as low and keeps to mobile mode
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    /**
     * Each test calls open itself, so a test can set up storage or files before the screen is
     * built.
     */
    private void open() throws Exception {
        activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        waitFor(() -> true);
    }

    @After
    public void stopCore() {
        DeviceTestSupport.stopCore();
    }

    /** The row of the list with this title, scrolled into view. */
    private View row(int title) {
        // Rows off screen have no view, so the loop scrolls to each position and idles the looper
        // before looking for the row.
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerView);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            View row = ((LinearLayoutManager) list.getLayoutManager()).findViewByPosition(i);
            TextView text = row == null ? null : (TextView) row.findViewById(android.R.id.text1);
            // Rows are matched on their text1 title against the resource string.
            if (text != null && text.getText().toString().equals(activity.getString(title))) {
                return row;
            }
        }
        // Reaching the end of the adapter without a match fails the test with the missing title.
        throw new AssertionError("no row " + activity.getString(title));
    }

    /** The limit the device was given, max_cache_size in cc_attributes' stat. */
    private static long cacheLimit() {
        // Any failure in the lookup, such as a missing attribute, gives -1, so a waitFor on this
        // value keeps polling.
        try {
            return DataManager.requireInstance().getCacheAttributes().get("stat").asMapValue()
                    .get(ValueFactory.createRawValue("max_cache_size")).asIntegerValue().getLong();
        } catch (Exception e) {
            return -1;
        }
    }

    private String networkMode() throws Exception {
        return new JSONObject(DataManager.requireInstance().diagnose()).getString("network_mode");
    }

    @Test
    public void networkAndUploadTogglesReachThePreferencesAndTheDevice() throws Exception {
        open();
        // The test runs without Wi-Fi, so the mode depends on the mobile data settings.
        assertFalse(NetworkUtils.isWifiConnected(app));
        // The first click turns data use for auto-upload on and the device goes "online"; the
        // second turns it off and the device returns to "mobile".
        row(R.string.pref_autoupload_network_options).performClick();
        assertTrue(SharedPrefs.getBoolean(app, "autoupload_data_usage", false));
        assertEquals("online", networkMode());
        row(R.string.pref_autoupload_network_options).performClick();
        assertFalse(SharedPrefs.getBoolean(app, "autoupload_data_usage", false));
        assertEquals("mobile", networkMode());

        // Turning auto-upload off leaves the device in "mobile".
        row(R.string.pref_autoupload_files_title).performClick();
        assertFalse(SharedPrefs.getBoolean(app, "autoupload", true));
        assertEquals("mobile", networkMode());

        // Turning mobile data off is stored at once as false.
        row(R.string.pref_title_mobile_data).performClick();
        assertFalse(SharedPrefs.getBoolean(app, "data_usage", true));
        // the core leaves mobile mode at once, with no network change
        assertEquals("offline", networkMode());

        row(R.string.pref_title_mobile_data).performClick();
        // Turning mobile data back on waits until the core is idle before the mode is read.
        assertTrue(waitFor(CoreService::isCoreIdle));
        assertEquals("mobile", networkMode());
    }

    @Test
    public void manualCacheSizeReachesTheDevice() throws Exception {
        // a phone with 16 GiB of storage
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 4194304 blocks of 4096 bytes, half of them free and available.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 4194304, 2097152, 2097152);
        open();
        // Automatic cache off, so the manual size set on the seek bar is the one stored.
        row(R.string.pref_title_automatic_cache).performClick();
        assertFalse(SharedPrefs.getBoolean(app, "automatic_cache", true));
        SeekBar bar = (SeekBar) row(R.string.pref_title_set_cache_size).findViewById(R.id.seekbar);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        // A drag is simulated as start, progress, stop; the size is stored on stop.
        listener.onStartTrackingTouch(bar);
        bar.setProgress(bar.getMax() / 2);
        listener.onStopTrackingTouch(bar);
        long size = SharedPrefs.getLong(app, "manual_cache_size", 0L);
        // easedSquareValue counts mebibytes, and 1048576 turns them into bytes; at half the bar
        // the expected size is easedSquareValue(max, max / 2) MiB.
        assertEquals(FormatUtils.easedSquareValue(bar.getMax(), bar.getMax() / 2) * 1048576L, size);

        // the periodic device check (CoreService's refresh timer) applies the limit
        CheckLimaService.startDeviceCheck(app);
        // Polls until the device reports exactly the stored size.
        assertTrue(waitFor(() -> cacheLimit() == size));

        // a size below the floor stores the floor
        SeekBar lowBar = (SeekBar) row(R.string.pref_title_set_cache_size).findViewById(R.id.seekbar);
        shadowOf(lowBar).getOnSeekBarChangeListener().onStartTrackingTouch(lowBar);
        // A twentieth of the bar is expected to fall below the floor, so the stored size is
        // TempFileManager.getMaxCacheSize().
        lowBar.setProgress(lowBar.getMax() / 20);
        shadowOf(lowBar).getOnSeekBarChangeListener().onStopTrackingTouch(lowBar);
        assertEquals(TempFileManager.getMaxCacheSize(), SharedPrefs.getLong(app, "manual_cache_size", 0L));
    }

    @Test
    public void clearCacheEndsInItsEventAndTheSummary() throws Exception {
        // 4096 zero bytes in the device's storage, so the cache is not empty when the screen
        // opens.
        Files.write(DeviceTestSupport.file("/cached-" + System.nanoTime() + ".bin").toPath(), new byte[4096]);
        open();
        TextView summary = (TextView) row(R.string.clear_cache_title).findViewById(android.R.id.text2);
        // The summary ends with the cache_size string formatted with an empty argument.
        assertTrue(summary.getText().toString().endsWith(activity.getString(R.string.cache_size, "")));
        row(R.string.clear_cache_title).performClick();
        // The flag is set on the click; the test then waits for it to clear as the end of the
        // cleaning.
        assertTrue(SharedPrefs.getBoolean(app, "last_manual_cache_clean", false));
        assertTrue(waitFor(() -> !SharedPrefs.getBoolean(app, "last_manual_cache_clean", false)));
        View clear = row(R.string.clear_cache_title);
        // Once cleaned, the summary shows the empty-cache text and the row's progress bar is gone.
        assertEquals(activity.getString(R.string.cache_size_empty), ((TextView) clear.findViewById(android.R.id.text2)).getText().toString());
        assertEquals(View.GONE, clear.findViewById(R.id.progress_bar).getVisibility());
    }
}
