/*
 * Drives folder browsing and file operations through the real screens. Each test gets its own
 * device folder, /files-<nanoTime>, holding an empty album folder and notes.txt containing the
 * five bytes of "notes". Screens are opened with Robolectric and clicked through helpers. row
 * waits for a list row by title, and sheetAction and nameDialog open the bottom sheets and
 * dialogs. Changes reach the device only when runCoreAction runs the queued CoreActionService
 * intent by hand. The folder tree is deleted after each test.
 */
package com.fennelin.lima.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fennelin.lima.DeviceTestSupport;
import com.fennelin.lima.musicplayer.MusicService;
import com.fennelin.lima.service.CoreActionService;
import com.limatechnology.lima.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Comparator;
import java.util.stream.Stream;

/** Browse the device's folders, create, rename, move and delete there, and see a file's stat. */
@RunWith(RobolectricTestRunner.class)
public class FilesJobTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A unique name per test instance, so folders from earlier runs never clash with this one.
     */
    private final String name = "files-" + System.nanoTime();
    private final String folder = "/" + name;

    @Before
    public void logIn() throws Exception {
        // storage already granted, so auto-upload asks for no permission while the test waits for its
        // own activity results
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        DeviceTestSupport.logIn();
        DeviceTestSupport.createBound(MusicService.class);
        // Stored before any activity is built, so every screen in the test reads false.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("isFirstLaunch", false).apply();
        // mkdirs returns false if the folder already exists, which fails setup instead of reusing
        // stale content.
        assertTrue(DeviceTestSupport.file(folder + "/album").mkdirs());
        Files.write(DeviceTestSupport.file(folder + "/notes.txt").toPath(), "notes".getBytes());
    }

    @After
    public void stopCore() throws Exception {
        DeviceTestSupport.stopCore();
        // Reverse order puts children before their parents, for example /files-1/album/x before
        // /files-1/album before /files-1, so each directory is empty when it is deleted.
        try (Stream<Path> files = Files.walk(DeviceTestSupport.file(folder).toPath())) {
            files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        }
    }

    @Test
    public void theRootListsTheDevicesFolder() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals(name, title(row(home, name)));
    }

    @Test
    public void aTapOnAFolderOpensItsListing() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        row(home, name).performClick();
        // getNextStartedActivity removes the intent from the queue, so a later check cannot see
        // the same intent again.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(ListFileFragmentActivity.class.getName(), next.getComponent().getClassName());
        ListFileFragmentActivity sub = Robolectric.buildActivity(ListFileFragmentActivity.class, next).setup().get();
        assertEquals("notes.txt", title(row(sub, "notes.txt")));
        assertEquals(name, ((TextView) sub.findViewById(R.id.current)).getText().toString());
    }

    @Test
    public void aTapOnMoviesOpensTheVideosFilesTab() throws Exception {
        String film = "/Movies/" + name + ".mp4";
        DeviceTestSupport.file("/Movies").mkdirs();
        Files.write(DeviceTestSupport.file(film).toPath(), new byte[]{1});
        // Set before HomeActivity is built; it is a preference this test changes and the others do
        // not.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("default_list_mode", false).apply();
        try {
            HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
            row(home, "Movies").performClick();
            // Movies is opened with startActivityForResult, so its intent is in the for-result
            // queue, not the plain one.
            Intent next = shadowOf(home).getNextStartedActivityForResult().intent;
            assertEquals(VideosActivity.class.getName(), next.getComponent().getClassName());
            VideosActivity videos = Robolectric.buildActivity(VideosActivity.class, next).setup().get();
            assertEquals(name + ".mp4", title(row(videos, name + ".mp4")));
        } finally {
            // The film sits outside the test folder, so the After cleanup would not remove it;
            // this finally block does.
            DeviceTestSupport.file(film).delete();
        }
    }

    @Test
    public void createsAFolderFromTheAddMenu() throws Exception {
        ListFileFragmentActivity activity = openFolder();
        // Waiting for an existing row first ensures the listing has loaded before the add menu is
        // used.
        row(activity, "notes.txt");
        nameDialog(activity, "letters").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming only queues a CoreActionService intent; the folder exists on the device after
        // that service runs.
        runCoreAction();
        assertTrue(DeviceTestSupport.file(folder + "/letters").isDirectory());
        assertEquals("letters", title(row(activity, "letters")));
    }

    @Test
    public void refusesAFolderNameThatIsTaken() throws Exception {
        ListFileFragmentActivity activity = openFolder();
        row(activity, "album");
        AlertDialog dialog = nameDialog(activity, "album");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // For a taken name, the snackbar text shows in the coordinator layout and no
        // CoreActionService intent is queued.
        idle();
        assertTrue(DeviceTestSupport.texts(activity.findViewById(R.id.coordinator_layout)).contains(context.getString(R.string.add_folder_already_exist)));
        assertNull(nextCoreAction());
    }

    @Test
    public void renamesAFile() throws Exception {
        ListFileFragmentActivity activity = openFolder();
        rename(activity, "notes.txt", "memo.txt");
        assertTrue(DeviceTestSupport.file(folder + "/memo.txt").isFile());
        assertFalse(DeviceTestSupport.file(folder + "/notes.txt").exists());
        assertEquals("memo.txt", title(row(activity, "memo.txt")));
    }

    @Test
    public void aRenamedFileStaysInItsFolderWithoutTheCharactersANameCannotHold() throws Exception {
        // the file's name is also the start of its folder's name
        Files.write(DeviceTestSupport.file(folder + "/files").toPath(), "list".getBytes());
        // The colon is stripped, so do:cs becomes docs, and the file must stay in the same folder.
        rename(openFolder(), "files", "do:cs");
        assertTrue(DeviceTestSupport.file(folder + "/docs").isFile());
    }

    @Test
    public void movesAFileIntoAnotherFolder() throws Exception {
        ListFileFragmentActivity activity = openFolder();
        sheetAction(activity, "notes.txt", R.id.move);
        Intent choose = shadowOf(activity).getNextStartedActivityForResult().intent;
        ChooseFolderActivity chooser = Robolectric.buildActivity(ChooseFolderActivity.class, choose).setup().get();
        row(chooser, "album").performClick();
        // The choose button is enabled asynchronously after a folder is picked.
        DeviceTestSupport.waitFor(() -> chooser.findViewById(R.id.choose_folder).isEnabled());
        chooser.findViewById(R.id.choose_folder).performClick();
        // The chooser's result is passed back to the file list by hand, as if the chooser had
        // finished with RESULT_OK.
        shadowOf(activity).receiveResult(choose, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        letSnackbarGo();
        runCoreAction();
        assertTrue(DeviceTestSupport.file(folder + "/album/notes.txt").isFile());
        assertFalse(DeviceTestSupport.file(folder + "/notes.txt").exists());
    }

    @Test
    public void aFolderMayMoveIntoTheFolderBesideItWhoseNameBeginsWithItsName() throws Exception {
        // album2 starts with the name album but is not inside it, so the move must still be
        // allowed.
        assertTrue(DeviceTestSupport.file(folder + "/album2").mkdirs());
        ListFileFragmentActivity activity = openFolder();
        sheetAction(activity, "album", R.id.move);
        Intent choose = shadowOf(activity).getNextStartedActivityForResult().intent;
        ChooseFolderActivity chooser = Robolectric.buildActivity(ChooseFolderActivity.class, choose).setup().get();
        row(chooser, "album2").performClick();
        assertTrue(DeviceTestSupport.waitFor(() -> chooser.findViewById(R.id.choose_folder).isEnabled()));
    }

    @Test
    public void aSelectionMayNotMoveIntoAFolderItHolds() throws Exception {
        // The wide-screen qualifier is set before the activity is built; this test and the stat
        // test then reach menu_move or menu_stat directly on the activity.
        RuntimeEnvironment.setQualifiers("w720dp");
        assertTrue(DeviceTestSupport.file(folder + "/books/disc").mkdirs());
        ListFileFragmentActivity activity = openFolder();
        // A long click on album starts the selection, and a plain click on books adds it.
        row(activity, "album").performLongClick();
        row(activity, "books").performClick();
        idle();
        activity.findViewById(R.id.menu_move).performClick();
        idle();
        Intent choose = shadowOf(activity).getNextStartedActivityForResult().intent;
        ChooseFolderActivity chooser = Robolectric.buildActivity(ChooseFolderActivity.class, choose).setup().get();
        row(chooser, "books").performClick();
        // Waiting for disc to appear shows that the books listing has loaded before the button is
        // checked; books is part of the selection, so the button must stay disabled.
        row(chooser, "disc");
        assertFalse(chooser.findViewById(R.id.choose_folder).isEnabled());
    }

    @Test
    public void deletesAFileAfterConfirmation() throws Exception {
        ListFileFragmentActivity activity = openFolder();
        sheetAction(activity, "notes.txt", R.id.delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        letSnackbarGo();
        runCoreAction();
        assertFalse(DeviceTestSupport.file(folder + "/notes.txt").exists());
        assertTrue(DeviceTestSupport.file(folder + "/album").isDirectory());
    }

    @Test
    public void showsTheStatOfTheSelectedFile() throws Exception {
        RuntimeEnvironment.setQualifiers("w720dp");
        ListFileFragmentActivity activity = openFolder();
        row(activity, "notes.txt").performLongClick();
        idle();
        activity.findViewById(R.id.menu_stat).performClick();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog title shows notes without its extension, and the message includes st_size=5,
        // the byte length of "notes".
        assertEquals("notes", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("st_size=5"));
    }

    private ListFileFragmentActivity openFolder() {
        // The extras give the folder path, the title shown for the folder, and the title of the
        // screen to return to.
        Intent intent = new Intent(context, ListFileFragmentActivity.class)
                .putExtra("path", folder).putExtra("previous_folder_title", "Lima").putExtra("title", name);
        return Robolectric.buildActivity(ListFileFragmentActivity.class, intent).setup().get();
    }

    /**
     * Opens the add sheet from the fab, chooses add folder and types into the dialog's EditText.
     * The dialog is returned still open, so the caller decides whether to confirm.
     */
    private AlertDialog nameDialog(ListFileFragmentActivity activity, String text) {
        activity.findViewById(R.id.fab).performClick();
        idle();
        DialogFragment sheet = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("bottom_sheet_add");
        sheet.getDialog().findViewById(R.id.add_folder).performClick();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        return dialog;
    }

    /** Renames a row through its sheet's rename dialog, typing or pasting the given name. */
    private void rename(ListFileFragmentActivity activity, String from, String to) throws Exception {
        sheetAction(activity, from, R.id.rename);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(to);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        letSnackbarGo();
        runCoreAction();
    }

    private void sheetAction(ListFileFragmentActivity activity, String row, int action) throws Exception {
        row(activity, row).findViewById(R.id.more).performClick();
        idle();
        // Both sheets are found by their fragment tag after the main looper has idled; the sheet
        // from the row's more button is tagged bottom_file.
        DialogFragment sheet = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("bottom_file");
        sheet.getDialog().findViewById(action).performClick();
        idle();
    }

    /** The undo snackbar times out, and the action goes to the device. */
    private static void letSnackbarGo() {
        // Twenty steps of one second move the main looper's clock forward 20 seconds, running
        // delayed tasks in order as they come due.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    /**
     * Runs the queued intent synchronously through the IntentService's handleIntent. The idles
     * before and after let the screen queue the intent and then refresh its list.
     */
    private void runCoreAction() {
        idle();
        Intent intent = nextCoreAction();
        assertNotNull(intent);
        Robolectric.buildIntentService(CoreActionService.class, intent).create().handleIntent().destroy();
        idle();
    }

    private static Intent nextCoreAction() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Started services that are not CoreActionService are taken off the queue and dropped;
        // null means no CoreActionService intent is pending.
        while (intent != null && !CoreActionService.class.getName().equals(intent.getComponent().getClassName())) {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        return intent;
    }

    private static View row(Activity activity, String name) throws Exception {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.node_list);
        View[] found = new View[1];
        DeviceTestSupport.waitFor(() -> {
            // The list is measured and laid out by hand at 1000x50000 px, so the RecyclerView
            // creates child rows as far down as that height reaches. If several rows match, the
            // last one found wins.
            list.measure(1000, 50000);
            list.layout(0, 0, 1000, 50000);
            for (int c = 0; c < list.getChildCount(); c++) {
                if (name.equals(title(list.getChildAt(c)))) {
                    found[0] = list.getChildAt(c);
                }
            }
            return found[0] != null;
        });
        // When nothing matches, the error lists every text in the list, so the failure shows what
        // was displayed instead.
        if (found[0] == null) {
            throw new AssertionError("no row " + name + " in " + DeviceTestSupport.texts(list));
        }
        return found[0];
    }

    private static String title(View row) {
        TextView view = (TextView) row.findViewById(R.id.title);
        // Returns null for a row that has no title view, so the caller's equals check just moves
        // on.
        return view == null ? null : view.getText().toString();
    }

    private static void idle() {
        // Runs only the tasks already due; unlike idleFor, it does not advance the looper's clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
