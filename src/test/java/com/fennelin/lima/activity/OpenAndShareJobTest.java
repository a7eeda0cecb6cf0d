/*
 * Robolectric tests that open a file listed on the device in three ways: tap its row, share a
 * copy, or share a link. Setup signs in, binds MusicService, creates a uniquely named folder
 * holding notes.txt, registers another app that accepts VIEW and SEND for any type, and builds the
 * folder screen. Each test taps the row or a bottom-sheet entry, then reads the chooser the screen
 * starts. The wrapped intent must carry a FileProvider URI to the copy downloaded under the
 * cache's temporary folder, or a link that ends with the file's path and serves its bytes. The
 * last test deletes the file first and expects error texts and no chooser.
 */
package com.fennelin.lima.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.fennelin.lima.DeviceTestSupport;
import com.fennelin.lima.musicplayer.MusicService;
import com.limatechnology.lima.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

/** Open, share a copy of, and share a link to a file of the device. */
@RunWith(RobolectricTestRunner.class)
public class OpenAndShareJobTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * System.nanoTime gives every test its own folder name, such as "/share-123456", so no two
     * tests ever share a folder.
     */
    private final String folder = "/share-" + System.nanoTime();
    private final byte[] content = "some notes".getBytes();
    private ListFileFragmentActivity activity;

    @Before
    public void openTheFolder() throws Exception {
        DeviceTestSupport.logIn();
        DeviceTestSupport.createBound(MusicService.class);
        // the phone's shared storage is mounted: DownloadService writes only then
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // mkdirs returns false when the folder already exists, so this assertion also relies on
        // the unique name.
        assertTrue(DeviceTestSupport.file(folder).mkdirs());
        Files.write(DeviceTestSupport.file(folder + "/notes.txt").toPath(), content);
        // an app of the phone that views and takes any file
        ComponentName other = new ComponentName("org.example.reader", "org.example.reader.Main");
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.addActivityIfNotPresent(other);
        // Implicit intents passed to startActivity resolve only to filters that declare
        // CATEGORY_DEFAULT, so each filter adds it next to the wildcard type.
        for (String action : new String[]{Intent.ACTION_VIEW, Intent.ACTION_SEND}) {
            IntentFilter filter = new IntentFilter(action);
            filter.addDataType("*/*");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            packages.addIntentFilterForActivity(other, filter);
        }
        Intent intent = new Intent(app, ListFileFragmentActivity.class)
                .putExtra("path", folder).putExtra("previous_folder_title", "Lima").putExtra("title", folder.substring(1));
        activity = Robolectric.buildActivity(ListFileFragmentActivity.class, intent).setup().get();
    }

    @After
    public void stopCore() {
        // FileProvider keeps the folders it serves by authority, and each test has a cache folder of its own
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        DeviceTestSupport.stopCore();
    }

    @Test
    public void tappingADocumentOpensTheDownloadedCopyInTheChooser() throws Exception {
        // row waits for the list to show the file before the click, so the tap never hits an empty
        // list.
        row("notes.txt").performClick();
        // The chooser must carry the open_with title; its inner intent is the one the other app
        // would get.
        Intent view = chooser(R.string.open_with);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertDownloaded(view.getData());
    }

    @Test
    public void shareSendsTheDownloadedCopy() throws Exception {
        sheetAction(R.id.share);
        Intent send = chooser(R.string.share);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // ACTION_SEND carries the file as a content URI in EXTRA_STREAM rather than as the
        // intent's data.
        assertDownloaded((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void shareLinkSendsTheDevicesPublicUrl() throws Exception {
        sheetAction(R.id.share_link);
        String link = chooser(R.string.share_link).getStringExtra(Intent.EXTRA_TEXT);
        // The link is the assertion message, so a failure shows the whole URL. Only its end is
        // checked: for example ".../share-123/notes.txt".
        assertTrue(link, link.endsWith(folder + "/notes.txt"));
        // The URL is opened from the test's JVM, so the device must serve the file at that address
        // and return the original bytes.
        try (InputStream page = new URL(link).openStream()) {
            assertArrayEquals(content, page.readAllBytes());
        }
    }

    @Test
    public void aFileTheDeviceNoLongerHasShowsTheDownloadAndLinkErrors() throws Exception {
        // The row is waited for before the delete, so the list still shows the file when the sheet
        // is opened for it.
        row("notes.txt");
        Files.delete(DeviceTestSupport.file(folder + "/notes.txt").toPath());
        sheetAction(R.id.open_with);
        String error = app.getString(R.string.error_download);
        assertTrue(shows(error));
        // This loop consumes every activity the screen started. Any chooser among them would mean
        // the open went ahead despite the failed download.
        for (Intent started = shadowOf(activity).getNextStartedActivity(); started != null; started = shadowOf(activity).getNextStartedActivity()) {
            assertNotEquals(Intent.ACTION_CHOOSER, started.getAction());
        }
        sheetAction(R.id.share_link);
        // The expected snackbar text is the default error directly followed by the path-not-found
        // text, joined with no separator.
        String notFound = app.getString(R.string.share_link_error_default) + app.getString(R.string.share_link_error_path_not_found);
        assertTrue(shows(notFound));
    }

    /** Whether the screen comes to show the text, as a snackbar does after the one before it went. */
    private boolean shows(String text) throws Exception {
        // Each pass advances the main looper by 100 ms of virtual time, so posted tasks and queued
        // snackbars get to run. It then gathers every text under the decor view. The result is
        // waitFor's: true once the text is found.
        return DeviceTestSupport.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return DeviceTestSupport.texts(activity.getWindow().getDecorView()).contains(text);
        });
    }

    private View row(String name) throws Exception {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.node_list);
        // A one-element array, because the lambda cannot assign a local variable.
        View[] row = new View[1];
        DeviceTestSupport.waitFor(() -> {
            // The raw ints act as MeasureSpecs whose mode bits are zero (UNSPECIFIED). The layout
            // call then gives the list 1000×2000 bounds, and without it RecyclerView creates no
            // child views to search.
            list.measure(1000, 2000);
            list.layout(0, 0, 1000, 2000);
            // When several children contain the name, the last one found wins.
            for (int c = 0; c < list.getChildCount(); c++) {
                if (DeviceTestSupport.texts(list.getChildAt(c)).contains(name)) {
                    row[0] = list.getChildAt(c);
                }
            }
            return row[0] != null;
        });
        return row[0];
    }

    private void sheetAction(int id) throws Exception {
        // The row's more button opens the bottom sheet. The sheet is found by its "bottom_file"
        // tag once the fragment manager has added it.
        row("notes.txt").findViewById(R.id.more).performClick();
        DeviceTestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("bottom_file") != null);
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("bottom_file")).getDialog().findViewById(id).performClick();
    }

    /** The intent that the chooser the app started offers. */
    private Intent chooser(int title) throws Exception {
        Intent[] started = new Intent[1];
        // Started activities are taken one at a time until a chooser appears. Any intent taken
        // before it is dropped.
        assertTrue(DeviceTestSupport.waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null
                && Intent.ACTION_CHOOSER.equals(started[0].getAction())));
        // The title tells the three choosers apart: open_with, share or share_link.
        assertEquals(app.getString(title), started[0].getStringExtra(Intent.EXTRA_TITLE));
        return started[0].getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** The file the other app gets: the copy in the cache's temporary folder, through the app's FileProvider. */
    private void assertDownloaded(Uri uri) throws Exception {
        // The downloaded copy's expected place: temporary/notes.txt inside the app's cache folder.
        File copy = new File(app.getCacheDir(), "temporary/notes.txt");
        // The authority is the package name plus ".fileprovider"; equal URIs mean the same file
        // through the same provider.
        assertEquals(FileProvider.getUriForFile(app, app.getPackageName() + ".fileprovider", copy), uri);
        assertArrayEquals(content, Files.readAllBytes(copy.toPath()));
    }
}
