/*
 * Tests automatic upload of camera pictures and the upload screen that follows them. Setup logs
 * in, binds MusicService, waits for the first sync, turns auto-upload on, grants storage and
 * connects Wi-Fi. It then creates a real JPEG through MediaStore, as a camera app would, and works
 * out where the device copy should appear. One test sends the camera broadcast by hand; the other
 * relies on HomeActivity's start to import the picture, then reads the upload screen.
 */
package com.fennelin.lima.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.fennelin.lima.DeviceTestSupport;
import com.fennelin.lima.managers.DataManager;
import com.fennelin.lima.models.LIFile;
import com.fennelin.lima.musicplayer.MusicService;
import com.fennelin.lima.upload.ui.UploadStatsActivity;
import com.fennelin.lima.util.FormatUtils;
import com.limatechnology.lima.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

/** Camera pictures go to the device by themselves on Wi-Fi, at the camera's broadcast and at the app's start, and the upload screen follows them. */
@RunWith(RobolectricTestRunner.class)
public class CameraUploadJobTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The picture's local file, taken from the DATA column of its MediaStore row.
     */
    private File picture;
    /**
     * Device path where the imported copy is expected; it is built from string resources plus the
     * picture's file name.
     */
    private String imported;
    private Uri uri;

    @Before
    public void takeAPictureWithAutoUploadOn() throws Exception {
        DeviceTestSupport.logIn();
        DeviceTestSupport.createBound(MusicService.class);
        // Setup fails here, not later, when waitFor returns false because the first_sync
        // preference was never set to true.
        assertTrue(DeviceTestSupport.waitFor(() -> PreferenceManager.getDefaultSharedPreferences(app).getBoolean("first_sync", false)));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("autoupload", true).apply();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        DeviceTestSupport.connectWifi();

        // the camera adds its picture to MediaStore, then writes it
        String name = "IMG_" + System.nanoTime() + ".jpg";
        ContentValues media = new ContentValues();
        media.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        media.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/Camera");
        media.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        media.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
        // insert returns the new row's URI. Querying its DATA column then gives the absolute path
        // that MediaStore chose under DCIM/Camera.
        uri = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, media);
        try (Cursor row = app.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            assertTrue(row.moveToFirst());
            picture = new File(row.getString(0));
        }
        // The DCIM/Camera directories may not exist yet, and ImageIO.write needs them to exist.
        picture.getParentFile().mkdirs();
        // A black 640x480 RGB image encoded as JPEG gives the upload real bytes to compare later.
        ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", picture);
        // For example, with a default pictures path P and an upload folder name U, this becomes
        // P/U/IMG_123.jpg.
        imported = app.getString(R.string.pictures_folder_path_default) + "/" + app.getString(R.string.mobile_upload_folder_name) + "/" + picture.getName();
    }

    @After
    public void stopCore() {
        DeviceTestSupport.stopCore();
    }

    @Test
    public void theCamerasBroadcastImportsTheNewPictureIntoTheUploadFolderWithItsPreview() throws Exception {
        // the system hands the camera's broadcast to each receiver whose filter, data types included, takes it
        Intent taken = new Intent("android.hardware.action.NEW_PICTURE").setDataAndType(uri, "image/jpeg");
        // Each matching receiver class is instantiated and its onReceive is called directly with
        // the application context.
        for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(taken, 0)) {
            ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance()).onReceive(app, taken);
        }
        List<Intent> started = shadowOf(app).getAllStartedServices();
        // The newest started service must be the upload request, and its LOCAL_PATH extra must
        // point at the picture file.
        Intent upload = started.get(started.size() - 1);
        assertEquals("com.fennelin.lima.service.action.UPLOAD", upload.getAction());
        assertEquals(picture.getPath(), upload.getStringExtra("com.fennelin.lima.service.extra.LOCAL_PATH"));
        assertTrue(DeviceTestSupport.waitFor(() -> DeviceTestSupport.file(imported).exists()));
        // The device copy must match the local picture byte for byte.
        assertArrayEquals(Files.readAllBytes(picture.toPath()), Files.readAllBytes(DeviceTestSupport.file(imported).toPath()));

        LIFile file = new LIFile(imported);
        // The preview path depends on the fork id, which is the hex form of the raw
        // st_default_forkid bytes from the device's stat of the imported file.
        file.setForkId(FormatUtils.bytesToHex(DataManager.getInstance(app).statPath(imported).get("st_default_forkid").asRawValue().getByteArray()));
        assertTrue(DeviceTestSupport.waitFor(() -> DeviceTestSupport.file(file.getPreviewFilePath()).length() > 0));
    }

    @Test
    public void theUploadScreenShowsTheDevicesCountsAndFiles() throws Exception {
        // No broadcast is sent here; building HomeActivity is what triggers the import checked on
        // the next line.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertTrue(DeviceTestSupport.waitFor(() -> DeviceTestSupport.file(imported).exists()));
        shadowOf(home).clickMenuItem(R.id.upload);
        // Clicking the upload menu item should start UploadStatsActivity, and its intent is reused
        // to build that screen.
        Intent upload = DeviceTestSupport.startedActivity(UploadStatsActivity.class);
        UploadStatsActivity screen = Robolectric.buildActivity(UploadStatsActivity.class, upload).setup().get();
        TextView count = (TextView) screen.findViewById(R.id.upload_stats_file_number);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.list);
        // The list fills asynchronously, so the test waits for exactly one item before reading the
        // count.
        assertTrue(DeviceTestSupport.waitFor(() -> list.getAdapter().getItemCount() == 1));
        // the device has imported the one picture
        assertEquals("1", count.getText().toString());
    }
}
