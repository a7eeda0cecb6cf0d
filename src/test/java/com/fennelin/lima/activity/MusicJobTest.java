/*
 * Exercises the music screens and MusicService playback on tracks written into a fresh folder
 * under /Music. Setup logs in and binds MusicService, which is kept so tests can read its player,
 * queue and current track. The library test writes musics.db directly and checks that the Artists
 * and Albums tabs show only entries whose tracks lie in the folder. The other tests add tracks
 * with addTrack, which also writes each track's metadata, start playback with play, and then check
 * the queue, the notification's next and previous buttons and the headset keys. rows and row poll
 * the tab fragments' lists, forcing layout, until the expected text shows.
 */
package com.fennelin.lima.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;

import com.fennelin.lima.DeviceTestSupport;
import com.fennelin.lima.fragment.AlbumListFragment;
import com.fennelin.lima.fragment.ArtistListFragment;
import com.fennelin.lima.fragments.ListFileFragment;
import com.fennelin.lima.managers.DataManager;
import com.fennelin.lima.models.LIFile;
import com.fennelin.lima.models.LITrack;
import com.fennelin.lima.musicplayer.MusicService;
import com.fennelin.lima.util.FormatUtils;
import com.limatechnology.lima.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.msgpack.MessagePack;
import org.msgpack.type.Value;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The music library under /Music, playing a track and the play queue. */
@RunWith(RobolectricTestRunner.class)
public class MusicJobTest {

    // where the stand-in serves the device's files
    private static final String URL = "http://localhost:60103/fs";
    private final Context context = RuntimeEnvironment.getApplication();
    private final String folder = "/Music/job-" + System.nanoTime();
    private MusicService music;

    @Before
    public void logIn() throws Exception {
        DeviceTestSupport.logIn();
        // The bound service is kept so assertions can reach its media player, queue and current
        // track.
        music = DeviceTestSupport.createBound(MusicService.class);
        assertTrue(DeviceTestSupport.file(folder).mkdirs());
    }

    @After
    public void stopCore() {
        DeviceTestSupport.stopCore();
    }

    @Test
    public void artistsAndAlbumsTabsListTheIndexOfTheFolder() throws Exception {
        // The index as CheckLimaService unzips it where MusicDatabase opens it
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("musics.db"), null);
        db.execSQL("CREATE TABLE Artist(id INTEGER PRIMARY KEY, name TEXT, pvw TEXT)");
        db.execSQL("CREATE TABLE Album(id INTEGER PRIMARY KEY, name TEXT, pvw TEXT, artist_id INTEGER)");
        db.execSQL("CREATE TABLE Music(id INTEGER PRIMARY KEY, title TEXT, path TEXT, pvw TEXT, duration INTEGER,"
                + " number INTEGER, album_id INTEGER, track_artist_id INTEGER)");
        db.execSQL("INSERT INTO Artist VALUES (1, 'The Waves', ''), (2, 'Far Away', '')");
        db.execSQL("INSERT INTO Album VALUES (1, 'Tides', '', 1), (2, 'Elsewhere', '', 2)");
        // Only tracks 1 and 2 lie in the folder, both by The Waves on Tides. Track 4 sits in a
        // sibling folder whose path starts with the folder's, so Far Away and Elsewhere must not
        // appear.
        db.execSQL("INSERT INTO Music VALUES (1, 'Low', ?, '', 180, 1, 1, 1), (2, 'High', ?, '', 200, 2, 1, 1),"
                + " (3, 'Gone', '/Other/gone.mp3', '', 100, 1, 2, 2), (4, 'Near', ?, '', 100, 2, 2, 2)",
                new Object[]{folder + "/low.mp3", folder + "/high.mp3", folder + "-2/near.mp3"});
        db.setVersion(1);
        db.close();

        MusicTabMediaActivity activity = open();
        // rows waits until the expected name shows, so the absence checks below run against a
        // loaded list.
        List<String> artists = rows(activity, ArtistListFragment.class, "The Waves");
        List<String> albums = rows(activity, AlbumListFragment.class, "Tides");
        assertFalse(artists.toString(), artists.contains("Far Away"));
        assertFalse(albums.toString(), albums.contains("Elsewhere"));

        row(activity, ArtistListFragment.class, "The Waves").performClick();
        // Tapping the artist should open ArtistActivity listing its album; tapping the album
        // should open AlbumActivity listing the track High.
        assertTrue(shows(shadowOf(activity).getNextStartedActivity(), ArtistActivity.class, "Tides"));
        row(activity, AlbumListFragment.class, "Tides").performClick();
        assertTrue(shows(shadowOf(activity).getNextStartedActivity(), AlbumActivity.class, "High"));
    }

    @Test
    public void aTrackTapPlaysTheDevicesFileWithTheTitleOfItsMetadata() throws Exception {
        String path = addTrack("low.mp3", "Low Tide");
        MusicTabMediaActivity activity = play(path);

        // The player's data source is the served URL of the device path, not a local file.
        assertEquals(DataSource.toDataSource(URL + path), shadowOf(music.getMediaPlayer()).getDataSource());
        // The title shown is the one from the metadata written by addTrack, not the file name.
        assertTrue(shows(shadowOf(activity).getNextStartedActivity(), MusicPlayerActivity.class, "Low Tide"));
    }

    @Test
    public void addingAFolderQueuesItsTracks() throws Exception {
        assertTrue(DeviceTestSupport.file(folder + "/more/deeper").mkdirs());
        String first = addTrack("low.mp3", "Low Tide");
        String a = addTrack("more/a.mp3", "A");
        String b = addTrack("more/deeper/b.mp3", "B");
        MusicTabMediaActivity activity = play(first);

        // The folder row's add-to-queue button must be visible before it is tapped.
        View queue = row(activity, ListFileFragment.class, "more").findViewById(R.id.add_to_queue);
        assertEquals(View.VISIBLE, queue.getVisibility());
        queue.performClick();
        // A 100 by 100 bitmap gives the row's parent a canvas to draw into.
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        assertTrue(DeviceTestSupport.waitFor(() -> {
            // the flip runs as the row is drawn
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            ((View) queue.getParent()).draw(canvas);
            // Three tracks are expected: the one already playing, then a.mp3 and b.mp3 from the
            // folder and its subfolder.
            return music.getPlaylistSize() == 3;
        }));
        List<String> queued = new ArrayList<>();
        for (LITrack track : music.getPlaylist()) {
            queued.add(track.getPath());
        }
        // in the order the device lists the folder, subfolders walked in place
        List<String> listed = List.of(DeviceTestSupport.file(folder + "/more").list());
        // The expected order follows File.list on the device folder: if a.mp3 comes before deeper,
        // the queue is first, a, b; otherwise it is first, b, a.
        assertEquals(listed.indexOf("a.mp3") < listed.indexOf("deeper") ? List.of(first, a, b) : List.of(first, b, a), queued);
        // The confirmation that names the folder must appear among the coordinator layout's texts,
        // and those texts serve as the failure message.
        assertTrue(DeviceTestSupport.texts(activity.getCoordinatorLayout()).toString(),
                DeviceTestSupport.texts(activity.getCoordinatorLayout()).contains(activity.getString(R.string.added_to_queue_valid, "more")));
    }

    @Test
    public void theNotificationsNextAndPreviousMoveInTheQueue() throws Exception {
        String first = addTrack("a.mp3", "A");
        String second = addTrack("b.mp3", "B");
        play(first);
        // The player's notification is fetched from the notification manager and its big content
        // view is inflated so that its buttons can be clicked.
        Notification notification = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(1111);
        View buttons = notification.bigContentView.apply(context, null);

        buttons.findViewById(R.id.next).performClick();
        // Next must move to the second queued track and play it from its served URL; previous must
        // then return to the first.
        assertTrue(DeviceTestSupport.waitFor(() -> music.isPlaying() && second.equals(music.getCurrentTrack().getPath())));
        assertEquals(DataSource.toDataSource(URL + second), shadowOf(music.getMediaPlayer()).getDataSource());
        buttons.findViewById(R.id.previous).performClick();
        assertTrue(DeviceTestSupport.waitFor(() -> music.isPlaying() && first.equals(music.getCurrentTrack().getPath())));
    }

    @Test
    public void theHeadsetsPauseAndPlayKeysPauseAndResumeTheTrack() throws Exception {
        play(addTrack("a.mp3", "A"));
        for (int key : new int[]{KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY}) {
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, key)));
            // Pause must leave the service stopped and play must resume it, each awaited before
            // the next key is sent.
            boolean playing = key == KeyEvent.KEYCODE_MEDIA_PLAY;
            assertTrue(DeviceTestSupport.waitFor(() -> music.isPlaying() == playing));
        }
    }

    /**
     * Asserts that the intent targets the given activity, builds it, and polls its whole window,
     * laid out each time, for the text; returns waitFor's result.
     */
    private boolean shows(Intent intent, Class<? extends Activity> type, String text) throws Exception {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        View screen = Robolectric.buildActivity(type, intent).setup().get().getWindow().getDecorView();
        return DeviceTestSupport.waitFor(() -> {
            screen.measure(1000, 2000);
            screen.layout(0, 0, 1000, 2000);
            return DeviceTestSupport.texts(screen).contains(text);
        });
    }

    /** The test's folder under /Music, as the files list opens it. */
    private MusicTabMediaActivity open() {
        return Robolectric.buildActivity(MusicTabMediaActivity.class,
                new Intent(context, MusicTabMediaActivity.class).putExtra("path", folder)).setup().get();
    }

    /** Opens the test's folder and taps the track in its files tab; returns once it plays. */
    private MusicTabMediaActivity play(String path) throws Exception {
        MusicTabMediaActivity activity = open();
        // The row is found by the file name after the last slash of the path.
        row(activity, ListFileFragment.class, path.substring(path.lastIndexOf('/') + 1)).performClick();
        assertTrue(DeviceTestSupport.waitFor(() -> music.isPlaying()));
        return activity;
    }

    /** A track in the test's folder and, as the device writes it, its metadata. */
    private String addTrack(String name, String title) throws Exception {
        String path = folder + "/" + name;
        Files.write(DeviceTestSupport.file(path).toPath(), new byte[4096]);
        // The core's stat gives the default fork id as raw bytes. Its hex form is set on the
        // LIFile so that getMetadataPath resolves the metadata file for this fork.
        Value fork = DataManager.getInstance(context).statPath(path).get("st_default_forkid");
        LIFile file = new LIFile(path);
        file.setForkId(FormatUtils.bytesToHex(fork.asRawValue().getByteArray()));
        File meta = DeviceTestSupport.file(file.getMetadataPath());
        assertTrue(meta.getParentFile().mkdirs());
        Map<String, String> tags = new HashMap<>();
        tags.put("audio.track.title", title);
        tags.put("audio.album.artist", "The Waves");
        // The tags are stored as a MessagePack-encoded map from tag names to strings.
        Files.write(meta.toPath(), new MessagePack().write(tags));
        // A three-minute duration registered for the URL lets the shadow player prepare and play
        // the track.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL + path), new ShadowMediaPlayer.MediaInfo(180000, 0));
        return path;
    }

    private View row(MusicTabMediaActivity activity, Class<? extends Fragment> tab, String text) throws Exception {
        // rows first waits until the text appears, so the search below runs on lists that are
        // already laid out.
        rows(activity, tab, text);
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(fragment)) {
                // Each fragment of the requested tab type is searched, and the first child whose
                // texts contain the text is returned.
                RecyclerView list = fragment.getView().findViewById(R.id.node_list);
                for (int i = 0; i < list.getChildCount(); i++) {
                    if (DeviceTestSupport.texts(list.getChildAt(i)).contains(text)) {
                        return list.getChildAt(i);
                    }
                }
            }
        }
        throw new AssertionError(text);
    }

    private List<String> rows(MusicTabMediaActivity activity, Class<? extends Fragment> tab, String expected) throws Exception {
        List<String> texts = new ArrayList<>();
        DeviceTestSupport.waitFor(() -> {
            // Cleared on each poll so texts holds only the latest pass; fragments that have no
            // view yet are skipped.
            texts.clear();
            for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
                if (tab.isInstance(fragment) && fragment.getView() != null) {
                    RecyclerView list = fragment.getView().findViewById(R.id.node_list);
                    list.measure(1000, 2000);
                    list.layout(0, 0, 1000, 2000);
                    texts.addAll(DeviceTestSupport.texts(list));
                }
            }
            return texts.contains(expected);
        });
        // The poll's result is not checked, so this assert fails, listing the collected texts,
        // when the expected text never showed.
        assertTrue(texts.toString(), texts.contains(expected));
        return texts;
    }
}
