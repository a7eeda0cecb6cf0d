/*
 * Covers two paths that bring files into a device folder: picking files from
 * ListFileFragmentActivity's add sheet, and sharing from another app into AddFileActivity. Setup
 * grants storage reading, logs in, binds MusicService and creates a fresh folder for each test.
 * The picking test feeds the picker's result back as ClipData, then checks the list, the copied
 * bytes, each file's preview and the finished notification. The sharing tests go through
 * saveIntoFolder, which answers the folder chooser and taps Add. photo and phoneFile make the
 * source files under the app's own files directory, and device reads the files back from the
 * device.
 */
package com.fennelin.lima.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.view.View;

import com.fennelin.lima.DeviceTestSupport;
import com.fennelin.lima.managers.DataManager;
import com.fennelin.lima.models.LIFile;
import com.fennelin.lima.musicplayer.MusicService;
import com.fennelin.lima.util.FormatUtils;
import com.limatechnology.lima.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** Upload files picked on the phone, and save what other apps share, into a folder of the device. */
@RunWith(RobolectricTestRunner.class)
public class UploadJobTest {

    private final Application app = RuntimeEnvironment.getApplication();
    // the folder's name holds the files' name: only the file's name takes the suffix
    private final String folder = "/photo-uploads-" + System.nanoTime();

    @Before
    public void startCoreAndLogIn() throws Exception {
        // storage already granted, so auto-upload asks for no permission while the test waits for its
        // own activity results
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        DeviceTestSupport.logIn();
        DeviceTestSupport.createBound(MusicService.class);
        // mkdirs must return true, so the folder must not exist yet; the nanoTime suffix keeps
        // each run's folder new.
        assertTrue(DeviceTestSupport.file(folder).mkdirs());
    }

    @After
    public void stopCore() {
        DeviceTestSupport.stopCore();
    }

    @Test
    public void twoPickedFilesOfOneNameLandAsNameAndName2() throws Exception {
        // The title extra is the folder path without its leading slash.
        Intent intent = new Intent(app, ListFileFragmentActivity.class)
                .putExtra("path", folder).putExtra("previous_folder_title", "Lima").putExtra("title", folder.substring(1));
        ListFileFragmentActivity activity = Robolectric.buildActivity(ListFileFragmentActivity.class, intent).setup().get();
        // The floating button opens the bottom sheet tagged "bottom_sheet_add"; the wait below
        // gives it time to attach.
        activity.findViewById(R.id.fab).performClick();
        DeviceTestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("bottom_sheet_add") != null);
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("bottom_sheet_add")).getDialog().findViewById(R.id.upload_file).performClick();
        // The sheet's upload button starts a content picker for a result; the test captures that
        // request and later answers it.
        IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());

        // Both photos are named photo.jpg, in different folders; their 40 and 60 pixel sizes make
        // their bytes differ, so the comparisons below can tell which landed where.
        File camera = photo("camera", 40);
        File downloads = photo("downloads", 60);
        // Several picked files come back as ClipData, not as the intent's data URI; the raw URI
        // item gets an empty label.
        ClipData picked = ClipData.newRawUri("", Uri.fromFile(camera));
        picked.addItem(new ClipData.Item(Uri.fromFile(downloads)));
        Intent result = new Intent();
        result.setClipData(picked);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, result);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.node_list);
        // Rows are bound only during layout, so each poll measures and lays the list out at 1000
        // by 2000 before reading its texts.
        assertTrue(DeviceTestSupport.waitFor(() -> {
            list.measure(1000, 2000);
            list.layout(0, 0, 1000, 2000);
            // The second file of the same name is expected to land as photo_2.jpg.
            return DeviceTestSupport.texts(list).containsAll(List.of("photo.jpg", "photo_2.jpg"));
        }));

        // The first clip item, the camera photo, keeps the plain name; the downloads photo takes
        // the suffix.
        assertArrayEquals(Files.readAllBytes(camera.toPath()), Files.readAllBytes(DeviceTestSupport.file(folder + "/photo.jpg").toPath()));
        assertArrayEquals(Files.readAllBytes(downloads.toPath()), Files.readAllBytes(DeviceTestSupport.file(folder + "/photo_2.jpg").toPath()));
        for (String name : new String[]{"photo.jpg", "photo_2.jpg"}) {
            LIFile file = new LIFile(folder + "/" + name);
            // The preview path depends on the fork id, so it is set first, from the device's stat
            // of the file: the st_default_forkid bytes as upper-case hex.
            file.setForkId(FormatUtils.bytesToHex(DataManager.requireInstance().statPath(file.getPath()).get("st_default_forkid").asRawValue().getByteArray()).toUpperCase());
            assertTrue(name, DeviceTestSupport.file(file.getPreviewFilePath()).length() > 0);
        }
        // Quantity 2 picks the plural form and 2 also fills the title's number.
        String notified = app.getResources().getQuantityString(R.plurals.add_to_lima_notification_finished_title, 2, 2);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        // The finished-upload notification is expected to be the first one posted.
        assertEquals(notified, shadowOf(notifications).getAllNotifications().get(0).extras.getString("android.title"));
    }

    @Test
    public void sharedTextAndTwoSharedFilesLandInTheChosenFolder() throws Exception {
        Intent text = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, "Shopping list").putExtra(Intent.EXTRA_TEXT, "milk, eggs");
        // A text share lands as a file named after the subject with ".txt", holding the text.
        saveIntoFolder(text);
        assertEquals("milk, eggs", device(folder + "/Shopping list.txt"));

        // Each phoneFile sits in its own nanoTime folder, so the two names cannot collide on the
        // phone.
        ArrayList<Uri> streams = new ArrayList<>(List.of(phoneFile("a.txt", "first"), phoneFile("b.txt", "second")));
        // A multiple share keeps each stream's own file name in the chosen folder.
        saveIntoFolder(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams));
        assertEquals("first", device(folder + "/a.txt"));
        assertEquals("second", device(folder + "/b.txt"));
    }

    @Test
    public void styledSharedTextLandsAsPlainText() throws Exception {
        // Subject and text arrive as SpannableString, and the test expects only their characters
        // in the name and the file.
        saveIntoFolder(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, new SpannableString("Recipe")).putExtra(Intent.EXTRA_TEXT, new SpannableString("flour, water")));
        assertEquals("flour, water", device(folder + "/Recipe.txt"));
    }

    @Test
    public void dismissingTheQuestionOnANameWithoutExtensionBringsBackTheButtons() throws Exception {
        // The shared file's name, "notes", has no extension, which brings up the question dialog
        // on Add.
        Intent shared = new Intent(Intent.ACTION_SEND).setType("*/*").putExtra(Intent.EXTRA_STREAM, phoneFile("notes", "first"));
        AddFileActivity add = Robolectric.buildActivity(AddFileActivity.class, shared).setup().get();
        add.findViewById(R.id.add_file).performClick();
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        // Cancelling only posts its callbacks; idling the main looper runs them before the button
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, add.findViewById(R.id.add_file).getVisibility());
    }

    /** AddFileActivity as another app starts it: the user picks the folder and taps "Add". */
    private void saveIntoFolder(Intent shared) throws Exception {
        // Confirms the manifest routes this share intent to AddFileActivity, as it would from
        // another app.
        assertEquals(AddFileActivity.class.getName(), app.getPackageManager().resolveActivity(shared, 0).activityInfo.name);
        AddFileActivity add = Robolectric.buildActivity(AddFileActivity.class, shared).setup().get();
        // Tapping the folder title starts ChooseFolderActivity for a result; the test answers with
        // the folder under the "choosen_path" extra, spelled as the screen reads it.
        add.findViewById(R.id.folder_title).performClick();
        IntentForResult chooser = shadowOf(add).getNextStartedActivityForResult();
        assertEquals(ChooseFolderActivity.class.getName(), chooser.intent.getComponent().getClassName());
        shadowOf(add).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().putExtra("choosen_path", folder));
        add.findViewById(R.id.add_file).performClick();
        // The screen finishes once the save is done, so finishing marks the end of the copy.
        assertTrue(DeviceTestSupport.waitFor(add::isFinishing));
    }

    /** A JPEG on the phone, as the camera or a download leaves it. */
    private File photo(String folder, int size) throws Exception {
        // The folder parameter shadows the field: here it names a source folder on the phone, not
        // the device folder.
        File file = new File(app.getFilesDir(), folder + "/photo.jpg");
        assertTrue(file.getParentFile().mkdirs());
        // A black size by size image; ImageIO.write returns false when no JPEG writer is found,
        // which the assertion catches.
        assertTrue(ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "jpg", file));
        return file;
    }

    private Uri phoneFile(String name, String content) throws Exception {
        File file = new File(app.getFilesDir(), System.nanoTime() + "/" + name);
        assertTrue(file.getParentFile().mkdirs());
        // Written with the platform charset, the same one device uses to read the copy back.
        Files.write(file.toPath(), content.getBytes());
        return Uri.fromFile(file);
    }

    private static String device(String path) throws Exception {
        return new String(Files.readAllBytes(DeviceTestSupport.file(path).toPath()));
    }
}
