/*
 * Robolectric tests of the picture viewer and of casting a photo, a track and a video. Setup signs
 * in, keeps the bound MusicService, creates a unique folder and gives the phone the Wi-Fi address
 * 127.0.0.1. Each test writes its files with picture or media, then taps the file's row in a
 * freshly built folder screen and builds the screen that the tap started. Casting sets
 * VideoCastManager.DEVICE_PROPERTY, clicks the screen's route button and checks the remote media
 * info: a URL built from the file's path, and the name without its extension as title. Cleanup
 * disconnects a connected cast manager, clears the property and stops the core.
 */
package com.fennelin.lima.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.fennelin.lima.DeviceTestSupport;
import com.fennelin.lima.musicplayer.MusicService;
import com.fennelin.lima.views.CustomViewPager;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.google.android.libraries.cast.companionlibrary.cast.player.VideoCastControllerActivity;
import com.limatechnology.lima.android.R;

import pl.droidsonroids.gif.GifDrawable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Base64;

/** View the pictures of a folder, and cast a photo, a track and a video. */
@RunWith(RobolectricTestRunner.class)
public class PhotosAndCastJobTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final String folder = "/photos-" + System.nanoTime();
    private ListFileFragmentActivity list;
    /**
     * Kept so the track test can check the phone's own playback before and after casting.
     */
    private MusicService music;

    @Before
    public void openTheFolder() throws Exception {
        DeviceTestSupport.logIn();
        music = DeviceTestSupport.createBound(MusicService.class);
        assertTrue(DeviceTestSupport.file(folder).mkdirs());
        // the phone's Wi-Fi address, which the device puts in the URLs it gives a cast device
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        // This address must match the host that assertCast expects in the content id.
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
    }

    @After
    public void stopCore() {
        // Runs only while connected. The property is cleared afterwards, so every cast() call must
        // set it again.
        if (VideoCastManager.getInstance().isConnected()) {
            VideoCastManager.getInstance().onDeviceSelected(null);
        }
        System.clearProperty(VideoCastManager.DEVICE_PROPERTY);
        DeviceTestSupport.stopCore();
    }

    @Test
    public void theViewerShowsTheTappedPictureAndPagesToTheNext() throws Exception {
        picture("a.jpg");
        picture("b.jpg");
        // a GIF, which the viewer shows through GifDrawable
        Files.write(DeviceTestSupport.file(folder + "/c.gif").toPath(),
                Base64.getDecoder().decode("R0lGODlhAQABAIAAAAAAAP///yH5BAEAAAAALAAAAAABAAEAAAIBRAA7"));
        ImageViewActivity viewer = open("b.jpg", ImageViewActivity.class);
        CustomViewPager pager = (CustomViewPager) viewer.findViewById(R.id.view_pager);
        // The action bar title is the file name without its extension: "b.jpg" gives "b".
        assertEquals("b", viewer.getSupportActionBar().getTitle().toString());
        // The JPEG is decoded through Glide, so the page in view ends up holding a
        // GlideBitmapDrawable.
        assertTrue(DeviceTestSupport.waitFor(() -> shown(pager) != null));
        assertTrue(shown(pager) instanceof GlideBitmapDrawable);

        // One page forward from b.jpg; the test expects the next page to be c.gif, whose title is
        // "c".
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        assertTrue(DeviceTestSupport.waitFor(() -> "c".equals(viewer.getSupportActionBar().getTitle().toString())));
        // the GIF's page (the pager keeps its neighbours' pages too)
        assertTrue(DeviceTestSupport.waitFor(() -> {
            for (int i = 0; i < pager.getChildCount(); i++) {
                if (((ImageView) pager.getChildAt(i).findViewById(R.id.image)).getDrawable() instanceof GifDrawable) {
                    return true;
                }
            }
            return false;
        }));
    }

    @Test
    public void castingAPhotoHandsTheDeviceItsUrl() throws Exception {
        String path = picture("a.jpg");
        ImageViewActivity viewer = open("a.jpg", ImageViewActivity.class);
        cast(viewer, R.id.media_route_menu_item);
        assertCast(path, "a");
    }

    @Test
    public void castingATrackHandsTheDeviceItsUrl() throws Exception {
        String path = media("a.mp3");
        // tap only returns the started intent. Playback starts from the tap alone, before the
        // player screen is built from that intent.
        Intent started = tap("a.mp3", MusicPlayerActivity.class);
        assertTrue(DeviceTestSupport.waitFor(() -> music.isPlaying()));
        MusicPlayerActivity player = Robolectric.buildActivity(MusicPlayerActivity.class, started).setup().get();
        cast(player, R.id.media_route_menu_item);
        assertCast(path, "a");
        // the phone stops playing it itself
        assertFalse(music.getMediaPlayer().isPlaying());
    }

    @Test
    public void castingAVideoHandsTheDeviceItsUrl() throws Exception {
        String path = media("a.mp4");
        VideoPlayerActivity player = open("a.mp4", VideoPlayerActivity.class);
        // The video screen uses its own route menu item id.
        cast(player, R.id.media_route_menu_item_video);
        assertCast(path, "a");
        // the cast controller takes the player's place
        assertTrue(player.isFinishing());
        // The cast controller must have been started, not only the player finished.
        assertNotNull(DeviceTestSupport.startedActivity(VideoCastControllerActivity.class));
    }

    private void assertCast(String path, String title) throws Exception {
        // Waits until the remote player has media info loaded, then reads the information to
        // compare.
        assertTrue(DeviceTestSupport.waitFor(() -> VideoCastManager.getInstance().getRemoteMediaPlayer().getMediaInfo() != null));
        MediaInfo media = VideoCastManager.getInstance().getRemoteMediaInformation();
        assertEquals("http://127.0.0.1:60103/fs" + path, media.getContentId());
        assertEquals(title, media.getMetadata().getString(com.google.android.gms.cast.MediaMetadata.KEY_TITLE));
        assertTrue(VideoCastManager.getInstance().isRemoteMediaPlaying());
    }

    /** Selects the stand-in cast device through the screen's Cast button. */
    private void cast(Activity activity, int id) throws Exception {
        // The device name property is set before the menu is invalidated, so it is in place when
        // the rebuilt menu is laid out.
        System.setProperty(VideoCastManager.DEVICE_PROPERTY, "Living room");
        activity.invalidateOptionsMenu();
        View[] button = new View[1];
        // The decor view is laid out on every pass, because the action bar's items get views and
        // visibility only after a layout.
        assertTrue(DeviceTestSupport.waitFor(() -> {
            View decor = activity.getWindow().getDecorView();
            decor.measure(1000, 2000);
            decor.layout(0, 0, 1000, 2000);
            return (button[0] = decor.findViewById(id)) != null && button[0].isShown();
        }));
        button[0].performClick();
    }

    /** The picture on the page in view, once loaded. */
    private static Drawable shown(CustomViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            ImageView image = (ImageView) page.findViewById(R.id.image);
            // The page in view is the one whose left edge equals the pager's scroll offset. With
            // 1000-wide pages the second page sits at 1000, which is the scroll offset after one
            // page turn. A page still loading has no drawable and is skipped.
            if (page.getLeft() == pager.getScrollX() && image.getDrawable() != null) {
                return image.getDrawable();
            }
        }
        return null;
    }

    private String picture(String name) throws Exception {
        String path = folder + "/" + name;
        try (FileOutputStream out = new FileOutputStream(DeviceTestSupport.file(path))) {
            // An 8×8 bitmap compressed to JPEG at quality 90 gives real JPEG bytes, so the
            // viewer's decoder can load them.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The path is relative to the device root, such as "/photos-42/a.jpg", as assertCast
        // expects.
        return path;
    }

    /** A sound or video file that the phone's player can play from the device's URL. */
    private String media(String name) throws Exception {
        String path = folder + "/" + name;
        // The file holds 4096 zero bytes; its content is never decoded.
        Files.write(DeviceTestSupport.file(path).toPath(), new byte[4096]);
        // Robolectric's media player accepts only data sources registered beforehand. This entry,
        // keyed by the localhost URL the phone plays from, gives a 180000 ms duration and no
        // preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:60103/fs" + path), new ShadowMediaPlayer.MediaInfo(180000, 0));
        return path;
    }

    /** Opens the folder, taps the file's row and builds the screen that the tap starts. */
    private <T extends Activity> T open(String name, Class<T> type) throws Exception {
        // The screen is built from the very intent the tap started, so it sees the extras the
        // folder screen put there.
        return Robolectric.buildActivity(type, tap(name, type)).setup().get();
    }

    /** Opens the folder and taps the file's row; returns the start of the screen of the given type. */
    private Intent tap(String name, Class<? extends Activity> type) throws Exception {
        Intent intent = new Intent(app, ListFileFragmentActivity.class)
                .putExtra("path", folder).putExtra("previous_folder_title", "Lima").putExtra("title", folder.substring(1));
        // Every call builds a new folder screen and replaces list, so the started intent is read
        // from this one.
        list = Robolectric.buildActivity(ListFileFragmentActivity.class, intent).setup().get();
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.node_list);
        View[] row = new View[1];
        assertTrue(DeviceTestSupport.waitFor(() -> {
            rows.measure(1000, 2000);
            rows.layout(0, 0, 1000, 2000);
            for (int c = 0; c < rows.getChildCount(); c++) {
                if (DeviceTestSupport.texts(rows.getChildAt(c)).contains(name)) {
                    row[0] = rows.getChildAt(c);
                }
            }
            return row[0] != null;
        }));
        // The click must start exactly the given screen; its class name is compared after the
        // started intent is taken.
        row[0].performClick();
        Intent started = shadowOf(list).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(type.getName(), started.getComponent().getClassName());
        return started;
    }
}
