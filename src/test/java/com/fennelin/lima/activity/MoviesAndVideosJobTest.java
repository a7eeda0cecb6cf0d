/*
 * Exercises the movie screens and the two video players on files written into a fresh folder under
 * /Movies on the device. The movies test writes a movies.db index, lets HomeActivity fetch it,
 * then checks the Movies tab, the movie detail and the watch button. The other tests open the
 * folder's Files tab through tapVideo and check which player the tap starts. The built-in player
 * closes with a toast when Robolectric's media player is told to throw for the URL. The VLC
 * player, chosen by the improve_videoplayer preference, also copies a subtitle that sits beside
 * the video into the cache. Teardown stops the core and deletes the folder tree.
 */
package com.fennelin.lima.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.fennelin.lima.DeviceTestSupport;
import com.fennelin.lima.models.LIFile;
import com.fennelin.lima.models.LIMovie;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/** The movies of /Movies with their details, and playing a video there. */
@RunWith(RobolectricTestRunner.class)
public class MoviesAndVideosJobTest {

    // where the stand-in serves the device's files
    private static final String URL = "http://localhost:60103/fs";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The nanoTime suffix keeps each test's folder apart from the others under /Movies.
     */
    private final String folder = "/Movies/job-" + System.nanoTime();
    private final String film = folder + "/film.mp4";

    @Before
    public void logIn() throws Exception {
        DeviceTestSupport.logIn();
        DeviceTestSupport.createBound(MusicService.class);
        DeviceTestSupport.connectWifi();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("isFirstLaunch", false)
                .putBoolean("default_list_mode", false).apply();
        assertTrue(DeviceTestSupport.file(folder).mkdirs());
        // The video holds only zero bytes; playback in these tests is driven by media info
        // registered with ShadowMediaPlayer for its URL, not by the file's content.
        Files.write(DeviceTestSupport.file(film).toPath(), new byte[4096]);
    }

    @After
    public void stopCore() throws Exception {
        DeviceTestSupport.stopCore();
        try (Stream<Path> files = Files.walk(DeviceTestSupport.file(folder).toPath())) {
            // Paths are sorted in reverse so that children come before their parent, since a
            // directory must be empty before it can be deleted.
            files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        }
    }

    @Test
    public void theMoviesTabListsTheIndexedMoviesOfTheFolderAndTheDetailShowsTheCast() throws Exception {
        DeviceTestSupport.writeIndex("movies.db", DeviceTestSupport.MOVIE_TABLES[0], DeviceTestSupport.MOVIE_TABLES[1],
                DeviceTestSupport.MOVIE_TABLES[2],
                "INSERT INTO movie VALUES (1, '" + film + "', 'The Film', '', '', 2001, 5400, 'A story.'),"
                        + " (2, '/Movies/elsewhere/other.mp4', 'Other', '', '', 1999, 60, ''),"
                        // a folder beside it whose name starts with the folder's
                        + " (3, '" + folder + "-2/other.mp4', 'Beside', '', '', 1999, 60, '')",
                "INSERT INTO person VALUES (1, 'Ann Actor'), (2, 'Dee Rector')",
                "INSERT INTO casting VALUES ('Hero', 1, 1, 'actor'), ('', 1, 2, 'director')");
        // the launch check of Home fetches the index
        Robolectric.buildActivity(HomeActivity.class).setup();
        // The fork id saved under forkid_movies.db gets a value once the index has been fetched,
        // so waiting on it puts the fetch before the screens are opened.
        assertTrue(DeviceTestSupport.waitFor(() -> !PreferenceManager.getDefaultSharedPreferences(context)
                .getString("forkid_movies.db", "").isEmpty()));

        VideosActivity videos = Robolectric.buildActivity(VideosActivity.class,
                new Intent(context, VideosActivity.class).putExtra("path", folder)).setup().get();
        ((TabLayout) videos.findViewById(R.id.sliding_tabs)).getTabAt(1).select();
        GridView grid = (GridView) videos.findViewById(R.id.grid_view);
        assertTrue(DeviceTestSupport.waitFor(() -> grid.getAdapter().getCount() > 0));
        // A count of exactly one rules out both the movie elsewhere and the one in the sibling
        // folder whose path begins with the same text.
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("The Film", ((LIMovie) grid.getAdapter().getItem(0)).getTitle());

        // A real view from the adapter is passed so the click handler gets a row for position 0.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        Intent next = shadowOf(videos).getNextStartedActivity();
        assertEquals(MovieActivity.class.getName(), next.getComponent().getClassName());
        View screen = Robolectric.buildActivity(MovieActivity.class, next).setup().get().getWindow().getDecorView();
        // The detail loads its cast asynchronously, and the director's name appearing marks the
        // load as done.
        assertTrue(DeviceTestSupport.waitFor(() -> "Dee Rector".equals(((TextView) screen.findViewById(R.id.director)).getText().toString())));
        // The detail shows the title in upper case: The Film becomes THE FILM.
        assertEquals("THE FILM", ((TextView) screen.findViewById(R.id.title)).getText().toString());
        assertTrue(((TextView) screen.findViewById(R.id.casting)).getText().toString().contains("Ann Actor"));

        screen.findViewById(R.id.watch_button).performClick();
        assertTrue(DeviceTestSupport.waitFor(() -> DeviceTestSupport.startedActivity(VideoPlayerActivity.class) != null));
        // The player gets the file whose URL joins the served root with the movie's device path.
        assertEquals(URL + film, ((LIFile) DeviceTestSupport.startedActivity(VideoPlayerActivity.class).getParcelableExtra("video_file")).getFileUrl());
    }

    @Test
    public void aVideoTapOpensTheBuiltInPlayerOnTheDevicesUrl() throws Exception {
        // Registering 60-second media info for the URL lets the shadow media player prepare and
        // play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL + film), new ShadowMediaPlayer.MediaInfo(60000, 0));
        Intent intent = tapVideo();
        assertEquals(VideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(URL + film, ((LIFile) intent.getParcelableExtra("video_file")).getFileUrl());
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        assertTrue(DeviceTestSupport.waitFor(player::isPlaying));
    }

    @Test
    public void aVideoWhoseSourceCannotBeSetEndsThePlayerWithTheError() throws Exception {
        ShadowMediaPlayer.addException(DataSource.toDataSource(URL + film), new IOException("unreachable"));
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, tapVideo()).setup().get();
        // With the data source throwing, the player already finishes during setup, so no wait is
        // needed.
        assertTrue(player.isFinishing());
        assertEquals(context.getString(R.string.media_error_io), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theVlcPlayerOpensTheSameUrlWithTheSubtitleBesideTheVideo() throws Exception {
        String subtitle = "1\n00:00:01,000 --> 00:00:02,000\nHello\n";
        Files.write(DeviceTestSupport.file(folder + "/film.srt").toPath(), subtitle.getBytes());
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("improve_videoplayer", true).apply();
        // DownloadService writes the subtitle into the cache only with the storage mounted
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent intent = tapVideo();
        assertEquals(VideoPlayerVLCActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(URL + film, ((LIFile) intent.getParcelableExtra("video_file")).getFileUrl());
        VideoPlayerVLCActivity player = Robolectric.buildActivity(VideoPlayerVLCActivity.class, intent).setup().get();
        // Waiting for both playback and a visible subtitle menu item ensures the subtitle fetch
        // has ended before the cache is read.
        assertTrue(DeviceTestSupport.waitFor(() -> player.isPlaying()
                && shadowOf(player).getOptionsMenu().findItem(R.id.subtitle).isVisible()));
        assertEquals(subtitle, new String(Files.readAllBytes(new File(context.getCacheDir(), "film.srt").toPath())));
        // it takes the sound from other apps
        assertNotNull(shadowOf((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest());
    }

    /** Opens the test's folder in the Files tab and taps the video; returns the player's intent. */
    private Intent tapVideo() throws Exception {
        VideosActivity videos = Robolectric.buildActivity(VideosActivity.class,
                new Intent(context, VideosActivity.class).putExtra("path", folder)).setup().get();
        RecyclerView list = (RecyclerView) videos.findViewById(R.id.node_list);
        View[] row = new View[1];
        // The list is laid out on each poll because rows only appear after the asynchronous
        // listing. Of all rows whose texts include film.mp4, the last one is kept.
        DeviceTestSupport.waitFor(() -> {
            list.measure(1000, 2000);
            list.layout(0, 0, 1000, 2000);
            for (int i = 0; i < list.getChildCount(); i++) {
                row[0] = DeviceTestSupport.texts(list.getChildAt(i)).contains("film.mp4") ? list.getChildAt(i) : row[0];
            }
            return row[0] != null;
        });
        row[0].performClick();
        return shadowOf(videos).getNextStartedActivity();
    }
}
