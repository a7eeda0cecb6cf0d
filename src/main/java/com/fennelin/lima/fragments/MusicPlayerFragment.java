/*
 * Shows the playback controls, cover art and playlist of a MusicService and keeps them in step
 * with it. The service is handed in through setService, which copies its playlist, current index,
 * shuffle and repeat state into the fragment and refreshes every control. A ProgressUpdater posted
 * on a Handler ticks every second and calls updatePlaybackTime while playback runs; seeking,
 * skipping and destruction cancel it, and later events post it again. Button and row taps reach
 * the service through broadcasts sent from short-lived threads, except shuffle and repeat, which
 * call the service directly. Download ("pin") progress and track metadata arrive through callbacks
 * and are shown only on rows that are currently visible. Call order matters: onCreate makes the
 * Handler and updater, onCreateView finds the views, and only then can setService fill them.
 */
package com.fennelin.lima.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.fennelin.lima.LimaApplication;
import com.fennelin.lima.activity.ListFileFragmentActivity;
import com.fennelin.lima.activity.MusicPlayerActivity;
import com.fennelin.lima.adapters.TracksAdapter;
import com.fennelin.lima.adapters.listeners.TrackItemTouchCallback;
import com.fennelin.lima.adapter.viewholder.NodeHolderListener;
import com.fennelin.lima.fragment.BaseListFragment;
import com.fennelin.lima.models.LIFile;
import com.fennelin.lima.models.LINode;
import com.fennelin.lima.models.LITrack;
import com.fennelin.lima.musicplayer.MusicService;
import com.fennelin.lima.musicplayer.TimeFormatter;
import com.fennelin.lima.parse.NodeParser;
import com.fennelin.lima.preferences.SharedPrefs;
import com.fennelin.lima.service.PinAnimationService;
import com.fennelin.lima.task.StatRefreshTask;
import com.fennelin.lima.util.CastMediaHelper;
import com.fennelin.lima.util.Logger;
import com.fennelin.lima.util.glide.CacheKeyProvider;
import com.fennelin.lima.util.glide.ThumbnailKeyLoader;
import com.fennelin.lima.views.ProgressBarAnimation;
import com.fennelin.lima.views.ProgressBarVertical;
import com.limatechnology.lima.android.R;

import jp.wasabeef.glide.transformations.BlurTransformation;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;

import org.msgpack.type.Value;

/**
 * Fragment showing the music player controls and the playlist of {@link MusicService}.
 */
public class MusicPlayerFragment extends BaseListFragment implements SeekBar.OnSeekBarChangeListener,
        MusicPlayerActivity.ActionCallback, StatRefreshTask.StatRefreshCallback {
    private static final String TAG = MusicPlayerFragment.class.getSimpleName();
    /**
     * Preview path of the track whose cover was last loaded, plus its album and artist; the
     * setters store "" instead of null, so the equals call in updateTrackInfo always has a value
     * to work on.
     */
    private String currentTrackId, currentAlbum, currentArtist;
    private NodeHolderListener trackListener;
    private MusicService musicService;
    private TracksAdapter adapter;
    /**
     * Local copy of the service playlist. It is taken from the "tracks" intent extra in onCreate,
     * emptied in initViews, and refilled in syncWithService and refreshCurrentTrack. Several
     * methods index it with positions from the service playlist, so both lists must stay in the
     * same order.
     */
    private ArrayList<LITrack> tracks = new ArrayList<>();
    /**
     * Index of the current track in the playlist; used to highlight the adapter row, to scroll the
     * list and to decide whether "next" is enabled.
     */
    private int currentPosition;
    private ImageView playPauseButton, previousButton, nextButton,
            randomButton, repeatButton, backgroundImage;
    private SeekBar progressBar;
    /**
     * Created in onCreate before the service is known; setService later hands it the real service.
     */
    private ProgressUpdater progressUpdater;
    private TextView elapsedTime, totalTime, artistText, titleText, placeholderTitle, placeholderArtist;
    /**
     * Created in onCreate, so it posts to the looper of the thread that created the fragment;
     * updater runs therefore touch views on that thread, even when posted from a worker thread.
     */
    private Handler progressHandler;
    private Bitmap coverBitmap = null;
    private RecyclerView tracksList;
    private LinearLayoutManager tracksLayoutManager;
    private ImageView coverImage;
    private View bottomContainer, placeholderView;

    /**
     * Attached to tracksList in initAdapter; startDrag depends on it, so row drags work only after
     * an adapter has been built.
     */
    private ItemTouchHelper touchHelper;
    private ProgressBar bufferingLoader;

    /**
     * Local mirrors of the service's shuffle and repeat state. The buttons change them and push
     * them to the service, and syncWithService reads them back from it.
     */
    private boolean isShuffle = false;
    private MusicService.RepeatMode repeatMode = MusicService.RepeatMode.NO_REPEAT;

    /**
     * Reacts only to user drags. It shows the time under the thumb without seeking and cancels the
     * updater, so a tick cannot move the thumb back mid-drag; the seek itself happens in
     * onStopTrackingTouch.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser & musicService != null) {

            long duration = musicService.getDuration();
            int progressInMillis = TimeFormatter.percentOfDuration(seekBar.getProgress(),
                    (int) duration);
            elapsedTime.setText(TimeFormatter.formatDuration(progressInMillis));
            totalTime.setText(TimeFormatter.formatElapsed(progressInMillis, duration));
            progressHandler.removeCallbacks(progressUpdater);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // A drag is allowed for a remote session, or for a local player that knows its duration
        // and reports a non-negative position; otherwise the bar is disabled so the drag has no
        // effect.
        if (musicService != null && (musicService.isRemote() || (musicService.hasDuration()
                && musicService.getMediaPlayer().getCurrentPosition() >= 0))) {
            progressBar.setEnabled(true);
            long duration = musicService.getDuration();
            int progressInMillis = TimeFormatter.percentOfDuration(seekBar.getProgress(),
                    (int) duration);
            elapsedTime.setText(TimeFormatter.formatDuration(progressInMillis));
            totalTime.setText("-" + TimeFormatter.formatElapsed(progressInMillis, duration));
            progressHandler.removeCallbacks(progressUpdater);
        } else {
            progressBar.setEnabled(false);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The updater is cancelled first and scheduleProgressUpdate runs at the end whatever
        // happens, so ticking resumes even when no seek is made.
        progressHandler.removeCallbacks(progressUpdater);
        if (musicService != null && (musicService.isRemote() || musicService.hasDuration())) {
            int duration = musicService.getDuration();
            int progressInMillis = TimeFormatter.percentOfDuration(seekBar.getProgress(), duration);

            elapsedTime.setText(TimeFormatter.formatDuration(progressInMillis));
            totalTime.setText("-" + TimeFormatter.formatElapsed(progressInMillis, duration));

            // A duration of -1 skips the seek, but the labels still show the computed time until
            // the next tick overwrites them.
            if (duration != -1) {
                musicService.seekTo(progressInMillis);
            }
        }
        scheduleProgressUpdate();
    }

    /**
     * Handler based Runnable to update elapsed duration.
     * Registers an instance of itself with Handler to execute every second
     */
    public class ProgressUpdater implements Runnable {
        /**
         * The service and callback are held through weak references; when either is cleared, a
         * tick skips the UI update but still posts itself again.
         */
        WeakReference<MusicService> serviceRef;
        WeakReference<MusicPlayerActivity.ActionCallback> listenerRef;

        public ProgressUpdater(MusicService service, MusicPlayerActivity.ActionCallback listener) {
            serviceRef = new WeakReference<>(service);
            listenerRef = new WeakReference<>(listener);
        }

        @Override
        public void run() {

            // Updates the display only while the local player is playing with a known duration, or
            // at any time for a remote session. The run posts itself again every 1000 ms whatever
            // the state, so the loop ends only through removeCallbacks.
            if (serviceRef.get() != null && listenerRef.get() != null) {
                if ((serviceRef.get().isPlaying() && serviceRef.get().hasDuration())
                        || (serviceRef.get().isRemote())) {
                    listenerRef.get().updatePlaybackTime();
                }
            }
            progressHandler.postDelayed(this, 1000 /*timer interval in millis*/);
        }

        /**
         * Replaces the service reference given to the constructor, which in onCreate is the
         * field's value at that moment.
         */
        public void setService(MusicService service) {
            serviceRef = new WeakReference<>(service);
        }
    }

    /**
     * Schedule progress updater task to run after 100 milliseconds
     */
    private void scheduleProgressUpdate() {
        // The runnable reposts itself from run, and removeCallbacks(progressUpdater) removes every
        // pending post of it, which is how seeking, skipping and onDestroy stop it.
        progressHandler.postDelayed(progressUpdater, 100);
    }

    /**
     * Synchronize the fragment controls with {@link MusicService}.
     */
    public void setService(MusicService service) {
        // A null service leaves every control as it was. Otherwise syncWithService runs first,
        // because it builds the adapter and list when initViews found no service; the updater is
        // then pointed at the new service so its ticks read live state.
        musicService = service;
        if (musicService != null) {
            syncWithService();
            progressUpdater.setService(musicService);
            updatePlayPauseIcon(musicService.isPlaying());
            setBufferingState(musicService.isPrepared());
        }

    }

    /**
     * Sync the fragment controls with musicService.
     */
    private void syncWithService() {
        // initViews builds the adapter only when a service already exists, so on a first bind it
        // is created here.
        if (adapter == null) {
            initAdapter();
        }
        // The local list is cleared even when the service is null, so an unbound fragment shows an
        // empty playlist.
        tracks.clear();
        if (musicService != null) {
            tracks.addAll(musicService.getPlaylist());
            currentPosition = musicService.getCurrentIndex();
            updatePlayPauseIcon(musicService.isPlaying());
            isShuffle = musicService.isShuffle();
            repeatMode = musicService.getRepeatMode();

            // A missing or empty title or artist becomes "" so text left over from the previous
            // track is not kept; updateTrackInfo reloads art only when the preview path differs.
            if (musicService.getCurrentTrack() != null) {
                LITrack currentTrack = musicService.getCurrentTrack();
                if (titleText != null) {
                    if (currentTrack.getTitle() != null
                            && !currentTrack.getTitle().isEmpty()) {
                        titleText.setText(currentTrack.getTitle());
                        titleText.setSelected(true);
                    } else {
                        titleText.setText("");
                    }
                }
                if (titleText != null) {
                    if (currentTrack.getArtist() != null
                            && !currentTrack.getArtist().isEmpty()) {
                        artistText.setText(currentTrack.getArtist());
                    } else {
                        artistText.setText("");
                    }
                }
                updateTrackInfo(currentTrack);
            }

            updateSeekBar();
            updateRepeatIcon(repeatMode);
            updateShuffleIcon(isShuffle);

            // While playing, buffering is cleared and ticking starts. When paused with a known
            // duration, a single updatePlaybackTime call shows the frozen position instead.
            if (musicService.isPlaying()) {
                setBufferingState(false);
                scheduleProgressUpdate();
            } else if (musicService.hasDuration()) {

                updatePlaybackTime();
            }
            updateNavigationButtons();
            adapter.setCurrentPosition(currentPosition);
            adapter.notifyDataSetChanged();
        } else {
            Log.e(TAG, "service is null");
        }
    }


    /**
     * Prepare and set the adapter for tracks list.
     */
    private void initAdapter() {
        // Does nothing without a service, so the adapter and touch helper stay null until
        // setService supplies one.
        if (musicService != null) {
            adapter = new TracksAdapter(this, musicService, trackListener);
            adapter.setCurrentPosition(currentPosition);
            updateNavigationButtons();

            TrackItemTouchCallback itemTouchCallback =
                    new TrackItemTouchCallback(adapter);
            touchHelper = new ItemTouchHelper(itemTouchCallback);
            touchHelper.attachToRecyclerView(tracksList);

            if (tracksList != null) {
                tracksList.setAdapter(adapter);
                // Once scrolling settles, stats are fetched for the rows now on screen. The
                // activity and resumed checks stop tasks from starting after the fragment has left
                // the screen.
                tracksList.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        if (getActivity() != null && isResumed()) {
                            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                                loadVisibleTrackInfo(recyclerView);
                            }
                        }
                    }
                });
            }
        }
    }

    /*
     * Update the label and progressbar to display the time of current track.
     */
    private void updateSeekBar() {
        // Runs only when the service reports a duration. Errors from reading the position are
        // shown through CastMediaHelper, and the thumb moves only when both values differ from -1.
        if (musicService.hasDuration()) {
            progressBar.setEnabled(true);
            long duration = musicService.getDuration();
            try {
                long elapsed = musicService.getCurrentPosition();
                elapsedTime.setText(TimeFormatter.formatDuration(elapsed));
                totalTime.setText("-" + TimeFormatter.formatElapsed(elapsed, duration));
                if (duration != -1 && elapsed != -1) {
                    int progress = TimeFormatter.getPercentage(elapsed, duration);
                    progressBar.setProgress(progress);
                }
            } catch (Exception e) {
                CastMediaHelper.showCastError(getActivity(), e);
            }
        }
    }

    /**
     * Update the progress bar and label with time of current track.
     */
    @Override
    public void updatePlaybackTime() {
        // The elapsed value falls back to 0 if reading the position throws. totalTime is written
        // twice and ends up as the remaining time prefixed with "-"; the bar is disabled when
        // either value is -1.
        progressBar.setEnabled(true);
        long duration = musicService.getDuration();
        long elapsed = 0;
        try {
            elapsed = musicService.getCurrentPosition();
        } catch (Exception e) {
            CastMediaHelper.showCastError(getActivity(), e);
            e.printStackTrace();
        }

        totalTime.setText(TimeFormatter.formatDuration(duration));
        elapsedTime.setText(TimeFormatter.formatDuration(elapsed));
        totalTime.setText("-" + TimeFormatter.formatElapsed(elapsed, duration));

        if (duration != -1 && elapsed != -1) {
            int progress = TimeFormatter.getPercentage(elapsed, duration);
            progressBar.setEnabled(true);
            progressBar.setProgress(progress);
        } else {
            progressBar.setEnabled(false);
        }
    }

    /**
     * Called to indicate that a particular track been downloaded.
     * Update the fragment to reflect this.
     */
    public void markTrackDownloaded(String path) {
        // Builds a probe LITrack from the path and relies on LITrack equality to find it. The
        // index comes from the service playlist but is applied to the local list, then the pin is
        // driven to 100.
        LITrack node = new LITrack(path);
        if (tracks.contains(node)) {
            int pos = musicService.indexOfTrack(node);
            if (pos >= 0) {
                tracks.get(pos).markChecked();
                onPinProgressUpdate(pos, 100, path);
            }
        }
    }

    @Override
    public void onPinProgressUpdate(int pos, int progress, String file) {
        // Stores the downloaded size as a share of the total; for example a total of 1000 at
        // progress 40 gives 1000 * 40 / 100 = 400. Only rows on screen are animated: with first
        // visible 3 and pos 5 the row is child 5 - 3 = 2 of the RecyclerView.
        int start = tracksLayoutManager.findFirstVisibleItemPosition();
        int end = tracksLayoutManager.findLastVisibleItemPosition();


        if (musicService.getPlaylist().size() > pos) {
            long totalSize = musicService.getPlaylist().get(pos).getTotalSize();
            musicService.getPlaylist().get(pos).setLocalSize(totalSize * progress / 100);

            if (pos >= start && pos <= end) {
                int position = pos - start;
                View view = tracksList.getChildAt(position);
                updatePinProgress(progress, view);
            }
        }
    }

    @Override
    public void updatePinProgress(int progress, View view) {
        if (view != null) {
            Logger.log(Log.DEBUG, "PinAnimationFragment", "updateRowPin progress=" + progress);
            final ProgressBarVertical downloadingPin = (ProgressBarVertical) view.findViewById(R.id.downloading);
            downloadingPin.clearAnimation();

            ProgressBarAnimation animation = new ProgressBarAnimation(downloadingPin, downloadingPin.getProgress(), progress);
            animation.setInterpolator(new DecelerateInterpolator(3));
            animation.setDuration(500);
            downloadingPin.startAnimation(animation);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log(Log.INFO, TAG, "onCreate");
        setCurrentTrackId("");
        setCurrentAlbum("");
        setCurrentArtist("");

        Bundle bundle = getActivity().getIntent().getExtras();

        progressUpdater = new ProgressUpdater(musicService, this);
        progressHandler = new Handler();

        if (savedInstanceState == null && bundle != null && bundle.containsKey("tracks")) {
            tracks = bundle.getParcelableArrayList("tracks");

            currentPosition = bundle.getInt("position", 0);
            playTracksAt(currentPosition);
        }
    }

    /**
     * Stopping before starting means the service is started again with this intent's "tracks" list
     * and "position".
     */
    private void playTracksAt(int position) {
        Intent playIntent = new Intent();
        playIntent.setAction("com.fennelin.MusicService.ACTION_PLAY");
        playIntent.putParcelableArrayListExtra("tracks", tracks);
        playIntent.putExtra("position", position);

        playIntent.setClass(getActivity(), MusicService.class);
        getActivity().stopService(playIntent);
        getActivity().startService(playIntent);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        bundle.putBoolean("list_on", tracksList.getVisibility() == View.VISIBLE);
        super.onSaveInstanceState(bundle);
    }

    /**
     * Callback to notify {@link MusicService} update in a track's download progress.
     *
     * @param path Path of track
     * @param totalProgress download progress
     */
    public void updateTrackDownload(String path, int totalProgress) {
        // Same lookup as markTrackDownloaded. The new local size is written to both the service's
        // playlist entry and the local copy before the row's pin is updated.
        LITrack node = new LITrack(path);
        if (tracks.contains(node)) {
            int pos = musicService.indexOfTrack(node);
            if (pos >= 0) {
                LITrack file = tracks.get(pos);
                musicService.getPlaylist().get(pos).setLocalSize(file.getTotalSize() * totalProgress);
                file.setLocalSize(file.getTotalSize() * totalProgress);
                onPinProgressUpdate(pos, totalProgress, file.getPath());
            }
        }
    }

    /**
     * Called to indicate that the value of current position of {@link MusicService}
     * has changed.
     */
    public void refreshCurrentTrack() {
        // Takes the index and playlist from the service again so that the adapter highlight and
        // list contents match. If there is no current track, only an error is logged and the
        // labels and ticking are left as they were.
        currentPosition = musicService.getCurrentIndex();
        adapter.setCurrentPosition(currentPosition);
        tracks.clear();
        tracks.addAll(musicService.getPlaylist());
        adapter.notifyDataSetChanged();

        LITrack currentTrack = musicService.getCurrentTrack();

        if (currentTrack != null) {
            titleText.setText(currentTrack.getTitle());
            artistText.setText(currentTrack.getArtist());

            scheduleProgressUpdate();
            updateNavigationButtons();
        } else {
            Logger.log(Log.ERROR, TAG, "Nothing in current track list");
        }
    }

    /**
     * Enable/disable backwards and forwards controls whenever is appropriate.
     */
    private void updateNavigationButtons() {
        // Next is disabled only on the last track when the service is not repeating the whole
        // list; for example with 5 tracks, index 4 and NO_REPEAT it is off, while REPEAT_ALL keeps
        // it on. Previous is always enabled.
        if (musicService.getRepeatMode() != MusicService.RepeatMode.REPEAT_ALL
                && currentPosition == tracks.size() - 1) {
            nextButton.setActivated(false);
            nextButton.setClickable(false);
        } else {
            nextButton.setActivated(true);
            nextButton.setClickable(true);
        }
        previousButton.setActivated(true);
        previousButton.setClickable(true);
    }

    /**
     * Callback to notify {@link MusicService} update to fragment's track.
     */
    public void onTrackChanged() {
        // A track change ends buffering, sets the play/pause icon from the service and restarts
        // ticking so the new track's time shows.
        setBufferingState(false);
        updatePlayPauseIcon(musicService.isPlaying());
        adapter.setCurrentPosition(musicService.getCurrentIndex());
        adapter.notifyDataSetChanged();
        scheduleProgressUpdate();
    }

    /**
     * Manage the UI state according to streaming state.
     */
    private void setBufferingState(boolean buffering) {
        // Does nothing until initViews has found the seek bar and play button; while buffering,
        // the seek bar is disabled so no seek can be started.
        if (progressBar != null && playPauseButton != null) {
            if (buffering) {
                progressBar.setEnabled(false);
            } else {
                progressBar.setEnabled(true);
            }
            showBuffering(buffering);
        }
    }

    /**
     * Get the status of current track's playback and update the UI of
     * fragment's playPause button.
     * Also, update the UI of playlist.
     *
     * @param isPlaying {@code true} if current track is playing.
     */
    public void updatePlayPauseIcon(boolean isPlaying) {
        // The icon shows the action a tap will perform: pause while playing, play otherwise. The
        // activity check is there because getResources needs an attached activity.
        if (getActivity() != null) {
            if (isPlaying) { // pause icon
                playPauseButton.setImageDrawable
                        (getResources().getDrawable(R.drawable.icon_media_pause));
            } else {
                playPauseButton.setImageDrawable
                        (getResources().getDrawable(R.drawable.icon_media_play));
            }
            if (adapter != null)
                adapter.notifyItemChanged(currentPosition);
        }
    }

    /**
     * The play button and the buffering spinner take the same role, so exactly one of them is
     * visible at a time.
     */
    private void showBuffering(boolean visible) {
        if (visible) {
            playPauseButton.setVisibility(View.GONE);
            bufferingLoader.setVisibility(View.VISIBLE);
        } else {
            playPauseButton.setVisibility(View.VISIBLE);
            bufferingLoader.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStatsLoaded(String uri, Map<String, Value> metadata) {
        int pos = tracks.lastIndexOf(NodeParser.parseNode(metadata, uri));
        if (pos >= 0) {
            tracks.get(pos).applyMetadata(metadata);
        }
        int start = tracksLayoutManager.findFirstVisibleItemPosition();
        int end = tracksLayoutManager.findLastVisibleItemPosition();
        if (start <= pos && end >= pos) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Update the UI of fragment to display properties of current track.
     */
    public void refreshTrack() {
        // Assumes the service has a current track, since its title is read without a null check.
        // Buffering is shown until onTrackChanged or onPlaybackStateChanged clears it.
        if (musicService != null) {
            LITrack currentTrack = musicService.getCurrentTrack();
            setBufferingState(true);
            updateTrackInfo(currentTrack);
            titleText.setText(currentTrack.getTitle());
            artistText.setText(currentTrack.getArtist());
            updatePlayPauseIcon(musicService.isPlaying());
            adapter.setCurrentPosition(musicService.getCurrentIndex());
            adapter.notifyDataSetChanged();
            scheduleProgressUpdate();
        }
    }

    /**
     * Updates the association properties {@code currentTrackId},
     * {@code currentAlbum} and {@code currentArtist} to the argument track.
     * Also update the cover for the track using {@code Glide}.
     */
    private void updateTrackInfo(LITrack track) {
        if (track != null && track.getPreviewPath() != null) {
            // Cover and background reload only when the preview path changes. An empty preview
            // path always reloads, because "" cannot identify a track.
            if (track.getPreviewPath().isEmpty()
                    || !getCurrentTrackId().equals(track.getPreviewPath())) {
                loadCover(track);
                loadBackground(getView(), track);
                setCurrentTrackId(track.getPreviewPath());
                setCurrentAlbum(track.getAlbum());
                setCurrentArtist(track.getArtist());
            }
        }
    }

    private String getCurrentTrackId() {
        return currentTrackId;
    }

    private void setCurrentTrackId(String trackId) {
        // Storing "" instead of null keeps getCurrentTrackId() safe to call equals on.
        if (trackId != null) {
            this.currentTrackId = trackId;
        } else {
            this.currentTrackId = "";
        }
    }

    private void setCurrentAlbum(String album) {
        if (album != null) {
            this.currentAlbum = album;
        } else {
            this.currentAlbum = "";
        }
    }

    private void setCurrentArtist(String artist) {
        if (artist != null) {
            this.currentArtist = artist;
        } else {
            this.currentArtist = "";
        }
    }

    /**
     * Show {@code track} cover in the foreground with {@code Glide}.
     */
    private void loadCover(final LITrack track) {
        // Without a uri the placeholder is shown straight away. Otherwise Glide loads the track
        // through ThumbnailKeyLoader, first as a preview at 0.1 of full size. On failure the
        // listener returns false, so Glide still shows the error drawable while updatePlaceholder
        // also runs.
        String uri = track.getLimaUri();

        if (uri != null && !uri.isEmpty()) {
            if (placeholderView != null && coverImage != null) {
                placeholderView.setVisibility(View.GONE);
                coverImage.setVisibility(View.VISIBLE);
            }
            coverImage.setScaleType(ImageView.ScaleType.FIT_CENTER);

            Glide.with(getContext())
                    .using(new ThumbnailKeyLoader(getContext()))
                    .load(track)
                    .centerCrop()
                    .dontTransform()
                    .placeholder(R.color.dark_gray)
                    .error(R.drawable.music_placeholder)
                    .thumbnail(0.1f)
                    .fitCenter()
                    .listener(new RequestListener<CacheKeyProvider, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, CacheKeyProvider model, Target<GlideDrawable> target,
                                                   boolean isFirstResource) {
                            updatePlaceholder(track);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, CacheKeyProvider model,
                                                       Target<GlideDrawable> target,
                                                       boolean isFromMemoryCache, boolean isFirstResource) {
                            return false;
                        }
                    })
                    .into(coverImage);
        } else {
            updatePlaceholder(track);
        }
    }

    /**
     * Display the {@code track} cover as background of fragment.
     */
    private void loadBackground(View container, final LITrack track) {
        // Loads a blurred copy of the same art into the full-screen background, caching the
        // transformed result on disk. A null track gets the gradient background instead, and
        // nothing happens while the fragment has no view.
        if (container != null) {
            if (track != null) {
                Glide.with(getContext())
                        .using(new ThumbnailKeyLoader(getContext()))
                        .load(track)
                        .dontTransform()
                        .diskCacheStrategy(DiskCacheStrategy.RESULT)
                        .bitmapTransform(new BlurTransformation(getContext()))
                        .listener(new RequestListener<CacheKeyProvider, GlideDrawable>() {
                            @Override
                            public boolean onException(Exception e, CacheKeyProvider model,
                                                       Target<GlideDrawable> target, boolean isFirstResource) {
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(GlideDrawable resource, CacheKeyProvider model,
                                                           Target<GlideDrawable> target,
                                                           boolean isFromMemoryCache, boolean isFirstResource) {
                                return false;
                            }
                        })
                        .into(backgroundImage);
            } else {
                setPlayerBackground(container);
            }
        }
    }

    /**
     * Show a placeholder for the track cover.
     */
    private void updatePlaceholder(LITrack track) {
        // The first call inflates the ViewStub; once it is inflated the stub id no longer
        // resolves, so later calls take the second branch. The inflated view is sized to two
        // thirds of the screen width, matching the cover.
        if (getView() != null && track != null) {
            if (getView().findViewById(R.id.stub) != null) {
                coverImage.setVisibility(View.GONE);
                placeholderView = ((ViewStub) getView().findViewById(R.id.stub)).inflate();

                DisplayMetrics metrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                placeholderView.getLayoutParams().width = (2 * metrics.widthPixels / 3);
                placeholderView.getLayoutParams().height = (2 * metrics.widthPixels / 3);

                placeholderTitle = (TextView) (placeholderView.findViewById(R.id.placeholder_title));
                placeholderArtist = (TextView) (placeholderView.findViewById(R.id.placeholder_artist));

                placeholderTitle.setText(track.getTitle());
                placeholderArtist.setText(track.getArtist());

                coverImage.setBackgroundDrawable
                        (getResources().getDrawable(R.drawable.gradient_music_placeholder));
                setPlayerBackground(getView());

            } else if (placeholderView != null
                    && placeholderTitle != null
                    && placeholderArtist != null) {
                // With artist or album null, or both empty, there is no text worth showing, so the
                // generic music icon replaces the text placeholder; otherwise the text placeholder
                // is shown with the title and artist.
                if (track.getArtist() == null || track.getAlbum() == null
                        || (track.getArtist().isEmpty() && track.getAlbum().isEmpty())) {
                    placeholderView.setVisibility(View.GONE);
                    coverImage.setVisibility(View.VISIBLE);

                    coverImage.setScaleType(ImageView.ScaleType.CENTER);
                    coverImage.setImageDrawable
                            (getResources().getDrawable(R.drawable.music_placeholder));

                    coverImage.setBackgroundDrawable
                            (getResources().getDrawable(R.drawable.gradient_music_placeholder));

                    setPlayerBackground(getView());

                } else {
                    placeholderView.setVisibility(View.VISIBLE);
                    coverImage.setVisibility(View.GONE);

                    placeholderTitle.setText(track.getTitle());
                    placeholderArtist.setText(track.getArtist());

                    setPlayerBackground(getView());
                }
            }
        }
    }

    private void setPlayerBackground(View container) {
        // Does nothing if the container has no R.id.player_background view.
        ImageView imageView = (ImageView) container.findViewById(R.id.player_background);
        if (imageView != null) {
            imageView.setImageDrawable
                    (getResources().getDrawable(R.drawable.gradient_music_placeholder));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The views are found before the saved list state is applied, because toggleTrackList
        // reads tracksList and other views.
        View v = inflater.inflate(R.layout.fragment_music_player, container, false);
        initViews(v);

        if (savedInstanceState != null && savedInstanceState.containsKey("list_on")) {
            if (savedInstanceState.getBoolean("list_on")) {
                toggleTrackList();
            }
        }

        return v;
    }

    /**
     * Update the UI of argument {@link LINode} items
     * that have been pinned or unpinned.
     *
     * @param files {@link ArrayList} of LINode
     */
    public void togglePins(ArrayList<LINode> files) {
        // Flips the pinned flag of every playlist entry that equals one of the given nodes, so the
        // same list pins and unpins in one call, then redraws the list. Nothing happens before the
        // views and service exist.
        Logger.log(Log.DEBUG, TAG, "pin");
        if (tracksList != null && musicService != null) {
            for (int i = 0; i < musicService.getPlaylist().size(); i++) {
                if (files.contains(musicService.getPlaylist().get(i))) {
                    ///choose between pin and unpin
                    boolean pinned = !musicService.getPlaylist().get(i).isPinned();
                    musicService.getPlaylist().get(i).setPinned(pinned);
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Initialize the UI components of the fragment.
     * Click listeners and list adapter.
     */
    private void initViews(View v) {
        // Finds and wires every control. Fields read by the listeners and by setBufferingState are
        // set here, so this must run before setService and before any callback updates the UI.
        titleText = (TextView) v.findViewById(R.id.player_title);
        artistText = (TextView) v.findViewById(R.id.player_artist);
        tracks = new ArrayList<>();
        tracksList = (RecyclerView) v.findViewById(R.id.tracks_list);
        tracksLayoutManager = new LinearLayoutManager(getActivity());
        tracksList.setLayoutManager(tracksLayoutManager);
        tracksList.setItemAnimator(new DefaultItemAnimator());
        bottomContainer = v.findViewById(R.id.player_bottom_container);


        getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        coverImage = (ImageView) v.findViewById(R.id.cover_big);
        // The cover is a square two thirds of the screen width, with a maximum width of half the
        // screen; on a 1080-pixel-wide screen that is 720 by 720 with a limit of 540.
        coverImage.getLayoutParams().width = (2 * metrics.widthPixels / 3);
        coverImage.getLayoutParams().height = (2 * metrics.widthPixels / 3);
        coverImage.setMaxWidth(metrics.widthPixels / 2);
        // The list starts hidden; toggleTrackList or the saved "list_on" state opens it.
        tracksList.setVisibility(View.GONE);

        titleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                scrollToCurrentTrack();
            }
        });

        artistText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                scrollToCurrentTrack();
            }
        });

        // Row callbacks: selection is forwarded to listener, a tap asks the service to play that
        // row, and a holder selection starts a drag. The remaining callbacks do nothing.
        trackListener = new NodeHolderListener() {
            @Override
            public void onNodeSelected(LINode node) {
                listener.onNodeSelected(node);
            }

            @Override
            public void onNodeAction(View v, LINode node, int position, boolean checked) {
            }

            @Override
            public void onNodeSelectionChanged(LINode node, boolean selected) {

            }

            @Override
            public void onNodeLongClick(View v, LINode node, final int position) {
            }

            @Override
            public void onNodeClick(View v, LINode node, final int position) {
                // When interaction is disabled no broadcast is sent, but buffering is still shown.
                if (!isUnavailable()) {
                    new Thread() {
                        @Override
                        public void run() {
                            Intent i = new Intent("com.fennelin.MusicService.AUDIO_RECEIVER_PLAY_AT_POSITION");
                            i.putExtra("position", position);
                            getActivity().sendBroadcast(i);
                        }
                    }.start();
                }
                setBufferingState(true);
            }

            @Override
            public void onHolderSelected(RecyclerView.ViewHolder holder) {
                startDrag(holder);
            }
        };

        // Builds the adapter only when a service is already known; otherwise syncWithService does
        // so after setService.
        if (musicService != null) {
            adapter = new TracksAdapter(this, musicService, trackListener);
            adapter.setCurrentPosition(currentPosition);
            tracksList.setAdapter(adapter);
        }

        bufferingLoader = (ProgressBar) v.findViewById(R.id.buffering_loader);
        playPauseButton = (ImageView) v.findViewById(R.id.player_play_pause_button);
        // The button starts with the pause icon; setService or onPlaybackStateChanged later sets
        // the real one.
        playPauseButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_media_pause));
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggle is sent as a broadcast from a worker thread; scheduling from there is
                // allowed because the Handler posts to its own looper.
                new Thread() {
                    @Override
                    public void run() {
                        Intent i = new Intent("com.fennelin.MusicIntentReceiver.AUDIO_RECEIVER_SWITCH");
                        getActivity().sendBroadcast(i);
                        scheduleProgressUpdate();
                    }
                }.start();
            }
        });

        previousButton = (ImageView) v.findViewById(R.id.player_previous);
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resetting first stops the updater and zeroes the thumb, so the old track's time
                // is not shown after the skip. The broadcast is sent only when the local list has
                // tracks.
                resetSeekBar();

                new Thread() {
                    @Override
                    public void run() {
                        if (tracks.size() > 0) {
                            Intent intent = new Intent("com.fennelin.MusicIntentReceiver.AUDIO_RECEIVER_PREVIOUS");
                            getActivity().sendBroadcast(intent);
                        }
                    }
                }.start();

                int position = 0;
                try {
                    position = musicService.getCurrentPosition();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // At a position of 2000 or less the labels are reset and buffering is shown; above
                // that, only the bar is reset and the labels stay until the next update.
                if (position <= 2000) {
                    setBufferingState(true);
                    elapsedTime.setText(getString(R.string.default_progressbar_time));
                    totalTime.setText(getString(R.string.default_progressbar_time));
                }
                scrollToCurrentTrack();
            }
        });

        nextButton = (ImageView) v.findViewById(R.id.player_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetSeekBar();
                new Thread() {
                    @Override
                    public void run() {
                        if (tracks.size() > 0) {
                            Intent intent = new Intent("com.fennelin.MusicIntentReceiver.AUDIO_RECEIVER_NEXT");
                            getActivity().sendBroadcast(intent);
                        }
                    }
                }.start();
                // Unlike previous, next always shows buffering and resets both labels.
                setBufferingState(true);
                elapsedTime.setText(getString(R.string.default_progressbar_time));
                totalTime.setText(getString(R.string.default_progressbar_time));
                scrollToCurrentTrack();
            }
        });

        randomButton = (ImageView) v.findViewById(R.id.player_random);
        randomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The state is flipped locally, pushed to the service and shown, then the list
                // scrolls to the current track.
                isShuffle = !isShuffle; // toggle state
                musicService.setShuffle(isShuffle);
                updateShuffleIcon(isShuffle);
                scrollToCurrentTrack();
            }
        });
        repeatButton = (ImageView) v.findViewById(R.id.player_repeat);
        repeatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap steps through NO_REPEAT, REPEAT_ONE, REPEAT_ALL and back to NO_REPEAT.
                // The navigation buttons are then updated, because REPEAT_ALL decides whether next
                // works on the last track.
                if (repeatMode == MusicService.RepeatMode.NO_REPEAT) {
                    repeatMode = MusicService.RepeatMode.REPEAT_ONE;
                } else if (repeatMode == MusicService.RepeatMode.REPEAT_ONE) {
                    repeatMode = MusicService.RepeatMode.REPEAT_ALL;
                } else if (repeatMode == MusicService.RepeatMode.REPEAT_ALL) {
                    repeatMode = MusicService.RepeatMode.NO_REPEAT;
                }
                updateRepeatIcon(repeatMode);
                musicService.setRepeatMode(repeatMode);
                updateNavigationButtons();
            }
        });
        progressBar = (SeekBar) v.findViewById(R.id.player_progress_bar);
        progressBar.setOnSeekBarChangeListener(this);
        progressBar.bringToFront();

        elapsedTime = (TextView) v.findViewById(R.id.elapsed_time);
        totalTime = (TextView) v.findViewById(R.id.total_time);
        // Runs after the seek bar and play button exist, so buffering actually shows until the
        // service reports its state.
        setBufferingState(true);
        backgroundImage = (ImageView) v.findViewById(R.id.player_background);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the tick loop, which would otherwise keep posting itself after the fragment is
        // gone.
        progressHandler.removeCallbacks(progressUpdater);
        if (coverBitmap != null && !coverBitmap.isRecycled()) {
            coverBitmap.recycle();
        }
    }


    /**
     * The preference records the state after the toggle: true when the list is about to open.
     * Landscape is checked before the tablet flag, so a tablet in landscape uses the landscape
     * layout.
     */
    public void toggleTrackList() {
        SharedPrefs.setBoolean(getActivity(),
                "music_list_open", tracksList.getVisibility() == View.GONE);

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            toggleListLandscape();
        } else if (getResources().getBoolean(com.instabug.library.R.bool.isTablet)) {
            toggleListTablet();
        } else {
            toggleListPhone();
        }
    }

    @SuppressLint("NewApi")
    private void scrollToCurrentTrack() {
        // Uses currentPosition, which is refreshed in syncWithService and refreshCurrentTrack, so
        // it can lag behind the service until one of them runs.
        tracksList.smoothScrollToPosition(currentPosition);
    }

    public void startDrag(RecyclerView.ViewHolder holder) {
        // touchHelper is null until initAdapter has run with a service.
        touchHelper.startDrag(holder);
    }

    private void resetSeekBar() {
        // Cancels pending ticks and zeroes the thumb; callers reschedule ticking when it should
        // resume.
        progressHandler.removeCallbacks(progressUpdater);
        progressBar.setProgress(0);
    }


    /**
     * Update the UI of shuffle control to reflect the current state of playlist.
     */
    private void updateShuffleIcon(boolean isShuffle) {
        // Skipped while detached, because getResources needs an attached activity.
        if (getActivity() != null) {
            Logger.log(android.util.Log.DEBUG, TAG, "setRandomBUtton");
            if (isShuffle) {
                randomButton.setImageDrawable
                        (getResources().getDrawable(R.drawable.icon_player_random_selected));
            } else {
                randomButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_player_random));
            }
        }
    }

    /**
     * Update the UI of repeat control to reflect the current state of playlist.
     */
    private void updateRepeatIcon(MusicService.RepeatMode repeatMode) {
        // Any mode other than the three shown leaves the icon unchanged.
        if (getActivity() != null) {
            if (MusicService.RepeatMode.NO_REPEAT == repeatMode) {
                repeatButton.setImageDrawable
                        (getResources().getDrawable(R.drawable.icon_player_repeat_none));
            } else if (MusicService.RepeatMode.REPEAT_ALL == repeatMode) {
                repeatButton.setImageDrawable
                        (getResources().getDrawable(R.drawable.icon_player_repeat_all));
            } else if (MusicService.RepeatMode.REPEAT_ONE == repeatMode) {
                repeatButton.setImageDrawable
                        (getResources().getDrawable(R.drawable.icon_player_repeat_one));
            }
        }
    }

    private void toggleListLandscape() {
        // Landscape keeps the seek bar visible in both states and swaps the list with the cover,
        // jumping to the current track without animation.
        if (tracksList.getVisibility() == View.GONE) {
            if (bottomContainer != null) {
                bottomContainer.setBackgroundColor
                        (getResources().getColor(R.color.main_white_translucent));
            }

            tracksList.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            coverImage.setVisibility(View.GONE);

            tracksList.scrollToPosition(currentPosition);
        } else {
            if (bottomContainer != null)
                bottomContainer.setBackgroundColor(getResources().getColor(R.color.main_white_translucent));
            tracksList.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            coverImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Toggle visibility of tracklist in tablet.
     */
    private void toggleListTablet() {
        // Behaves the same as the landscape toggle.
        if (tracksList.getVisibility() == View.GONE) {
            if (bottomContainer != null) {
                bottomContainer.setBackgroundColor
                        (getResources().getColor(R.color.main_white_translucent));
            }
            tracksList.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            coverImage.setVisibility(View.GONE);
            tracksList.scrollToPosition(currentPosition);
        } else {
            if (bottomContainer != null) {
                bottomContainer.setBackgroundColor
                        (getResources().getColor(R.color.main_white_translucent));
            }
            tracksList.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            coverImage.setVisibility(View.VISIBLE);
        }
    }

    private void toggleListPhone() {
        // On phones the seek bar is hidden while the list is open and a border drawable replaces
        // the translucent background.
        if (tracksList.getVisibility() == View.GONE) {
            if (bottomContainer != null) {
                bottomContainer.setBackgroundResource(R.drawable.border_player);
            }
            tracksList.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            coverImage.setVisibility(View.GONE);
            tracksList.scrollToPosition(currentPosition);
        } else {
            if (bottomContainer != null) {
                bottomContainer.setBackgroundColor
                        (getResources().getColor(R.color.main_white_translucent));
            }
            tracksList.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            coverImage.setVisibility(View.VISIBLE);
        }
    }

    public boolean isListShown() {
        // True for VISIBLE or INVISIBLE, whereas isListExpanded accepts only VISIBLE.
        return (tracksList != null && tracksList.getVisibility() != View.GONE);
    }

    public boolean isListExpanded() {
        return (tracksList != null && tracksList.getVisibility() == View.VISIBLE);
    }

    @Override
    public boolean isUnavailable() {
        // True only when the host activity is a ListFileFragmentActivity that reports interaction
        // as disabled.
        return getActivity() instanceof ListFileFragmentActivity
                && ((ListFileFragmentActivity) getActivity()).isInteractionDisabled();
    }

    @Override
    public void onPinFinished() {
        // When pinning finishes, stats are fetched again for visible rows and the list is redrawn
        // so the final pin state shows.
        if (adapter != null) {
            loadVisibleTrackInfo(tracksList);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Initialize {@link StatRefreshTask} on visible tracks.
     */
    private void loadVisibleTrackInfo(RecyclerView recyclerView) {
        // Starts one StatRefreshTask per visible row on the application's executor; results arrive
        // in onStatsLoaded. For example with rows 2 to 6 visible, five tasks start. A first
        // position of -1 means no rows are shown, and nothing starts.
        int pFirstItemPos = tracksLayoutManager.findFirstVisibleItemPosition();
        int pLastItemPos = tracksLayoutManager.findLastVisibleItemPosition();

        if (pFirstItemPos >= 0) {
            for (int i = pFirstItemPos; i <= pLastItemPos; i++) {
                new StatRefreshTask(this, tracks.get(i).getPath()).executeOnExecutor(((LimaApplication) getActivity().getApplication()).getExecutor());
            }
        }
    }


    @Override
    public void onResult(int pos, int downloadSize) {
        int start = tracksLayoutManager.findFirstVisibleItemPosition();
        int end = tracksLayoutManager.findLastVisibleItemPosition();

        if (musicService.getPlaylist().size() > pos) {
            musicService.getPlaylist().get(pos).setLocalSize(downloadSize);

            if (pos >= start && pos <= end) {
                int position = pos - start;
                View view = tracksList.getChildAt(position);
                updatePinProgress((int) (100 * (musicService.getPlaylist().get(pos).getDownloadProgress(false, null))), view);
            }
        }
    }
    

    @Override
    public void startPinAnimation() {
        // Runs only while the fragment is visible and the service has a playlist. Any earlier
        // animation is stopped and the progress receiver registered before the service starts, so
        // no update arrives without a receiver.
        if (isVisibleToUser() && musicService!=null && musicService.getPlaylist()!=null ) {
            Logger.log(Log.DEBUG, TAG, "initPinService");
            stopPinAnimation();
            registerProgressReceiver();
            serviceIntent = new Intent(getActivity(), PinAnimationService.class);

            int position=0;
            ArrayList<LINode> filterFile = new ArrayList<>();
            ArrayList<Integer> positions = new ArrayList<>();
            // Walks the playlist to collect partially downloaded nodes, skipping LIFile entries
            // whose isForeignFork is true. positions is kept parallel to nodes and holds playlist
            // indexes. For example, playlist [a, b, c] with b and c partial and c isForeignFork sends
            // nodes [b] with positions [1].
            for (LINode file:musicService.getPlaylist()) {
                if (file.isPartiallyDownloaded()) {
                    if(file instanceof LIFile) {
                        if (!((LIFile) file).isForeignFork()) {
                            filterFile.add(file);
                            positions.add(position);
                        }
                    }else{
                        filterFile.add(file);
                        positions.add(position);
                    }
                }
                position++;
            }

            // The service is started only when at least one node qualifies. context_id carries
            // this fragment's hashCode alongside the nodes and their playlist positions.
            if (filterFile.size() > 0) {
                serviceIntent.putExtra("context_id", hashCode());
                serviceIntent.putParcelableArrayListExtra("nodes",
                        filterFile);
                serviceIntent.putIntegerArrayListExtra("positions",
                        positions);
                getActivity().startService(serviceIntent);
            }
        }
    }

    /**
     * Update the player controls for a playback state code.
     *
     * @param state Player playback state
     */
    public void onPlaybackStateChanged(int state) {
        switch (state) {
            case 1:
                showBuffering(true);
                break;
            case 2:
                showBuffering(false);
                updatePlayPauseIcon(true);
                adapter.notifyItemChanged(currentPosition);
                break;
            case 3:
                showBuffering(false);
                updatePlayPauseIcon(false);
                adapter.notifyItemChanged(currentPosition);
                break;
            case 4:
                showBuffering(true);
                break;
            default:
                break;
        }

        scheduleProgressUpdate();
    }
}
