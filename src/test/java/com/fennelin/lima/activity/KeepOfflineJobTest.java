/*
 * Drives the file list and the offline-files settings screens under Robolectric against a running
 * core, then checks the pin flag that the core reports through DataManager. Each test gets a fresh
 * folder holding a text file and an album subfolder with one track, and acts only through the UI.
 * Any action that reaches the core starts CoreActionService, which runCoreAction picks out of the
 * started services and runs to the end before anything is asserted. The row helper polls the list
 * with sleeps, looper idles and forced layout, because listings arrive asynchronously. One test
 * lowers the free-space property, and teardown clears it so the other tests don't see it.
 */
package com.fennelin.lima.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.fennelin.lima.DeviceTestSupport;
import com.fennelin.lima.activity.settings.DeleteSettingsActivity;
import com.fennelin.lima.managers.DataManager;
import com.fennelin.lima.models.LIFile;
import com.fennelin.lima.musicplayer.MusicService;
import com.fennelin.lima.service.CoreActionService;
import com.fennelin.lima.views.NodeActionsSheet;
import com.limatechnology.lima.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** Keep files offline from the list, the no-space answer, and unpinning in "Offline files". */
@RunWith(RobolectricTestRunner.class)
public class KeepOfflineJobTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The nanoTime suffix gives each test its own folder on the device, so a pin or file left by
     * an earlier test does not share its path.
     */
    private final String folder = "/offline-" + System.nanoTime();

    @Before
    public void startCoreAndLogIn() throws Exception {
        DeviceTestSupport.logIn();
        DeviceTestSupport.createBound(MusicService.class);
        File dir = DeviceTestSupport.file(folder);
        // mkdirs creates the test folder together with album, and the assert fails if the tree is
        // already there.
        assertTrue(new File(dir, "album").mkdirs());
        Files.write(new File(dir, "notes.txt").toPath(), "notes".getBytes());
        Files.write(new File(dir, "album/song.mp3").toPath(), new byte[]{1, 2, 3});
    }

    @After
    public void stopCore() {
        // Cleared before the core stops so that the low free space set by the no-space test does
        // not carry into the next test.
        System.clearProperty("lima.device.free_space");
        DeviceTestSupport.stopCore();
    }

    @Test
    public void pinsAFileFromItsSheetAndAFolderFromTheSelection() throws Exception {
        ListFileFragmentActivity activity = openFolder();
        // The more button opens the node actions sheet, which exists as the fragment tagged
        // bottom_file only after the looper idles.
        row(list(activity), "notes.txt").findViewById(R.id.more).performClick();
        idle();
        NodeActionsSheet sheet = (NodeActionsSheet) activity.getSupportFragmentManager().findFragmentByTag("bottom_file");
        sheet.getDialog().findViewById(R.id.keep_offline).performClick();
        // The pin only reaches the core when the started CoreActionService has run, so it must run
        // before the next step.
        runCoreAction();
        // A long click enters selection mode, which puts menu_pin in the toolbar for the selected
        // folder.
        row(list(activity), "album").performLongClick();
        idle();
        activity.findViewById(R.id.menu_pin).performClick();
        runCoreAction();

        assertTrue(pinned(folder + "/notes.txt"));
        assertTrue(pinned(folder + "/album"));
        // The rows are looked up again after both pins, so the subtitles checked are from the
        // list's latest binding.
        assertEquals(context.getString(R.string.available_when_offline), text(row(list(activity), "notes.txt"), R.id.subtitle_pin));
        assertEquals(context.getString(R.string.available_when_offline), text(row(list(activity), "album"), R.id.subtitle_pin));
    }

    @Test
    public void aPinRefusedForSpaceOffersTheOfflineFiles() throws Exception {
        // A tiny free-space value makes the core refuse the pin that follows.
        System.setProperty("lima.device.free_space", "2");
        ListFileFragmentActivity activity = openFolder();
        row(list(activity), "notes.txt").findViewById(R.id.more).performClick();
        idle();
        NodeActionsSheet sheet = (NodeActionsSheet) activity.getSupportFragmentManager().findFragmentByTag("bottom_file");
        sheet.getDialog().findViewById(R.id.keep_offline).performClick();
        runCoreAction();

        assertFalse(pinned(folder + "/notes.txt"));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(context.getString(R.string.error_dialog_pin_no_space_message), shadowOf(dialog).getMessage().toString());
        // The dialog's positive button should start DeleteSettingsActivity, the screen where
        // offline files can be unpinned.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(DeleteSettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unpinsFromTheOfflineFiles() throws Exception {
        // The pin is set straight through DataManager, so the test starts with a pinned file
        // without going through the list.
        DataManager.requireInstance().setPinned(new LIFile(folder + "/notes.txt"), true);
        DeleteSettingsActivity offline = Robolectric.buildActivity(DeleteSettingsActivity.class).setup().get();
        ListView roots = (ListView) offline.findViewById(R.id.list_view);
        // The first screen names each root without its leading slash, so substring(1) strips the
        // slash before the match.
        View folderRow = row(roots, folder.substring(1));
        roots.performItemClick(folderRow, roots.getPositionForView(folderRow), 0);
        // Tapping a root starts a second DeleteSettingsActivity for that folder, which is then
        // built from the captured intent.
        Intent sub = shadowOf(offline).getNextStartedActivity();
        DeleteSettingsActivity files = Robolectric.buildActivity(DeleteSettingsActivity.class, sub).setup().get();
        ListView list = (ListView) files.findViewById(R.id.list_view);
        row(list, "notes.txt").findViewById(R.id.pin_button).performClick();
        runCoreAction();
        // the row slides out, then leaves the list
        for (int i = 0; i < 40 && list.getAdapter().getCount() > 0; i++) {
            // Each pass moves the main looper on by 100 ms and lays the list out again, so the
            // slide animation can end; 40 passes allow up to four seconds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            layout(list);
        }

        assertFalse(pinned(folder + "/notes.txt"));
        assertEquals(0, list.getAdapter().getCount());
    }

    private ListFileFragmentActivity openFolder() {
        Intent intent = new Intent(context, ListFileFragmentActivity.class)
                .putExtra("path", folder).putExtra("previous_folder_title", "Lima").putExtra("title", folder.substring(1));
        return Robolectric.buildActivity(ListFileFragmentActivity.class, intent).setup().get();
    }

    /** Runs the CoreActionService start as Android would: handled, then destroyed, which sends its result. */
    private void runCoreAction() {
        // Other services may have been started too. The loop discards them until it reaches the
        // CoreActionService intent, and a null intent means none was started, which the assert
        // reports.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (intent != null && !CoreActionService.class.getName().equals(intent.getComponent().getClassName())) {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        assertNotNull(intent);
        Robolectric.buildIntentService(CoreActionService.class, intent).create().handleIntent().destroy();
        // Idling afterwards lets the UI handle the result on the main looper before the test
        // asserts.
        idle();
    }

    private boolean pinned(String path) {
        // Reads the st_pin entry of the core's stat for the path as a boolean.
        return DataManager.requireInstance().statPath(path).get("st_pin").asBooleanValue().getBoolean();
    }

    /** The row of the list that shows the name, once the listing has come. */
    private static View row(ViewGroup list, String name) throws Exception {
        // Up to 100 polls with 50 ms sleeps, about five seconds in all. Each poll idles the looper
        // and forces layout so that rows for newly arrived entries exist as children.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(50);
            idle();
            layout(list);
            for (int c = 0; c < list.getChildCount(); c++) {
                if (name.equals(text(list.getChildAt(c), R.id.title))) {
                    return list.getChildAt(c);
                }
            }
        }
        // Reached only when no row's title matched on any poll.
        throw new AssertionError("no row " + name);
    }

    private static ViewGroup list(Activity activity) {
        return (ViewGroup) activity.findViewById(R.id.node_list);
    }

    private static String text(View row, int id) {
        TextView view = (TextView) row.findViewById(id);
        // Returns null when the row has no view with this id, so such a row never matches a name.
        return view == null ? null : view.getText().toString();
    }

    private static void layout(View list) {
        // A 10000-pixel-tall layout area lets the list create child views for many rows, not only
        // the first few.
        list.measure(1000, 10000);
        list.layout(0, 0, 1000, 10000);
    }

    private static void idle() {
        // Runs everything queued on the main looper now, without moving its clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
