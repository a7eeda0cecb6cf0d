/*
 * Shows the details of one movie passed in the hosting activity's intent and starts playback from
 * it. onCreateView reads the movie, binds the views and starts a background load of cast and
 * metadata, whose result bindMovie binds later. While the fragment is resumed, a NodeWatcher
 * reports changes to the movie. Each change, like each press of the watch button, starts a
 * StatRefreshTask whose stats come back in onStatsLoaded. The playRequested flag is how
 * onStatsLoaded tells a button press, which opens a player, from a change notice, which only
 * refreshes the button.
 */
package com.fennelin.lima.movie.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.fennelin.lima.LimaApplication;
import com.fennelin.lima.activity.BaseActivity;
import com.fennelin.lima.activity.VideoPlayerActivity;
import com.fennelin.lima.activity.VideoPlayerVLCActivity;
import com.fennelin.lima.database.MovieDatabase;
import com.fennelin.lima.managers.DataManager;
import com.fennelin.lima.managers.NodeWatcher;
import com.fennelin.lima.models.LIFile;
import com.fennelin.lima.models.LIMovie;
import com.fennelin.lima.models.LINode;
import com.fennelin.lima.task.StatRefreshTask;
import com.fennelin.lima.util.CastMediaHelper;
import com.fennelin.lima.util.NetworkUtils;
import com.fennelin.lima.util.glide.ThumbnailKeyLoader;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.limatechnology.lima.android.R;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.Map;

import jp.wasabeef.glide.transformations.BlurTransformation;

import org.msgpack.type.Value;

/**
 * Serves as both the stat refresh callback and the node change listener, so refresh results and
 * change notices both arrive on this fragment.
 */
public class MovieDetailFragment extends Fragment implements StatRefreshTask.StatRefreshCallback, NodeWatcher.NodeWatcherListener {

    private LIMovie movie;
    private TextView titleView;
    private ImageView posterView;
    private TextView durationView;
    private TextView synopsisView;
    private TextView directorView;
    private TextView castingView;
    private ImageView backgroundView;
    /**
     * Set by onWatchClicked and consumed once by onStatsLoaded, so only the refresh that a press
     * starts can open a player.
     */
    private boolean playRequested;
    private Button watchButton;
    private TextView castingTitleView;
    /**
     * Created with each view in onCreateView, started and pointed at the movie in onResume, and
     * stopped in onPause.
     */
    private NodeWatcher syncManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_movie, container, false);

        // The movie comes from the activity's intent extras, not from fragment arguments, and must
        // be read before setupViews, which uses it for the poster and the watch button.
        readMovieArgument(getActivity().getIntent().getExtras());
        setupViews(root);

        syncManager = new NodeWatcher(this, movie);

        return root;
    }
    /**
     * Never reports busy and ignores loading changes, so this fragment's own state does not hold
     * back a refresh.
     */
    @Override
    public boolean isBusy() {
        return false;
    }

    @Override
    public void setLoading(boolean isLoading) {

    }

    /**
     * A refresh is allowed only between onResume and onPause.
     */
    @Override
    public boolean canRefresh() {
        return isResumed();
    }

    @Override
    public void onResume() {

        super.onResume();

        // Skips all binding when the intent carried no movie; loadBackground below does its own
        // null check.
        if (movie != null) {
            syncManager.start();
            syncManager.setNode(movie);

            titleView.setText(movie.getTitle().toUpperCase());
            // The duration is divided by 60 and truncated to whole minutes, so 5459 gives 90,
            // which also picks the plural form.
            durationView.setText(getResources().getQuantityString(R.plurals.minutes, (int)(movie.getDuration() / 60), (int)(movie.getDuration() / 60)));
            synopsisView.setText(movie.getSynopsis());

            if (!movie.isPosterMissing()) {
                // Shows a tenth-size thumbnail first, a grey placeholder while loading and the
                // music placeholder drawable if loading fails.
                Glide.with(getContext())
                        .using(new ThumbnailKeyLoader(getContext()))
                        .load(movie)
                        .crossFade()
                        .centerCrop()
                        .placeholder(R.color.place_holder_grey)
                        .error(R.drawable.music_placeholder)
                        .thumbnail(0.1f)
                        .fitCenter()
                        .priority(Priority.LOW)
                        .into(posterView);
            } else {
                // Without a poster, a placeholder drawable is shown over a gradient background
                // with bounds adjustment turned off.
                posterView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.movie_placeholder));
                posterView.setAdjustViewBounds(false);
                posterView.setBackgroundResource(R.drawable.gradient_movie_placeholder);
            }

        }

        loadBackground(movie);
    }

    @Override
    public void onPause() {
        super.onPause();
        // syncManager is created in onCreateView, so it exists by the time onPause runs.
        syncManager.stop();
    }

    @Override
    public void onModified(String path, Long rev) {
        // The reported path and revision are not used; stats are refreshed for the current movie's
        // path on the application's executor, and playRequested is left as it is.
        new StatRefreshTask(this, movie.getPath()).executeOnExecutor(
                ((LimaApplication) getActivity().getApplication()).getExecutor()
        );
    }

    @Override
    public void onStatsLoaded(String nodePath, Map<String, Value> nodeStats) {
        if (movie != null) {
            // Fresh metadata is applied first so that needsDownload below sees the latest state;
            // the network check is passed in negated.
            movie.applyMetadata(nodeStats);
            // The button shows the watch label when needsDownload returns true and the unreachable
            // label otherwise.
            updateWatchButton(movie.needsDownload(!NetworkUtils.isNetworkUsable(getActivity())));

            if (playRequested) {
                // Cleared before any branch, so a refused or failed play does not fire again on
                // the next change notice.
                playRequested = false;

                if (movie.needsDownload(!NetworkUtils.isNetworkUsable(getActivity()))) {
                    // With a cast session connected and a MIME type that CastMediaHelper does not
                    // count as a movie type, only a snackbar naming the extension is shown; in
                    // every other case a local player opens.
                    if (VideoCastManager.getInstance().isConnected() && (
                            !VideoCastManager.getInstance().isConnected() ||
                                    !CastMediaHelper.isMimeTypeOfFileType(movie.getMimeType(), LIFile.FileType.FileTypeMovies)
                    )) {

                        Snackbar.make(
                                ((BaseActivity) getActivity()).getCoordinatorLayout(),
                                getString(R.string.format_not_supported_by_cast, movie.getExtension()),
                                Snackbar.LENGTH_SHORT
                        ).show();

                    } else {
                        // Asks audio playback to pause before the video starts.
                        Intent i = new Intent("com.fennelin.MusicIntentReceiver.AUDIO_RECEIVER_PAUSE");
                        getActivity().sendBroadcast(i);

                        Intent intent;

                        // The improve_videoplayer preference, false by default, picks the
                        // VLC-based player over the standard one.
                        if (PreferenceManager
                                .getDefaultSharedPreferences(getActivity())
                                .getBoolean("improve_videoplayer", false)) {
                            intent = new Intent(getActivity(), VideoPlayerVLCActivity.class);
                        } else {
                            intent = new Intent(getActivity(), VideoPlayerActivity.class);
                        }

                        try {
                            // If resolving the open URL throws, the error is only printed, and the
                            // player still starts with the movie's previous URL.
                            String url = DataManager.requireInstance().getOpenUrl(movie);

                            movie.setFileUrl(url);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // The whole movie goes as the extra, so the URL set above travels with it.
                        intent.putExtra("video_file", movie);

                        getActivity().startActivity(intent);
                    }
                } else {
                    // Reached when needsDownload returns false.
                    showUnavailableMessage(movie);
                }

            }
        }
    };

    /**
     * The argument is the result of needsDownload; nothing happens before bindViews has found the
     * button.
     */
    private void updateWatchButton(boolean available) {
        if (watchButton != null) {

            if (available) {
                watchButton.setText(getString(R.string.action_movie_watch));
                watchButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
            } else {
                watchButton.setText(getString(R.string.unreachable));
                watchButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.light_grey));
            }
        }
    }

    private void readMovieArgument(Bundle extras) {
        // Leaves movie unchanged when the extras hold no movie.
        if (extras.containsKey("movie")) {
            movie = extras.getParcelable("movie");
        }
    }

    private void onWatchClicked() {

        // The press only sets the flag and starts a refresh; the player opens from onStatsLoaded
        // once fresh stats arrive.
        playRequested = true;

        new StatRefreshTask(this, movie.getPath()).executeOnExecutor(
                ((LimaApplication) getActivity().getApplication()).getExecutor()
        );
    }

    /**
     * Receives the copy loaded by LoadMovieTask and makes it the fragment's movie, so later
     * refreshes and plays use the copy with cast and metadata.
     */
    private void bindMovie(LIMovie movie) {
        // Does nothing if no movie was read, or if the fragment was detached while the task ran.
        if (this.movie == null) {
            return;
        }

        if (getActivity() == null) {
            return;
        }

        this.movie = movie;

        directorView.setText(this.movie.getDirectorNames());

        // With no actors, the casting heading and text are both hidden; otherwise the text comes
        // from getActorsHtml with the role_between_word string.
        if (this.movie.getActors().isEmpty()) {
            castingTitleView.setVisibility(View.GONE);
            castingView.setVisibility(View.GONE);
        } else {
            castingTitleView.setVisibility(View.VISIBLE);
            castingView.setVisibility(View.VISIBLE);
            castingView.setText(this.movie.getActorsHtml(getString(R.string.role_between_word)));
        }
    }

    private void loadBackground(LIMovie movie) {

        if (movie != null) {

            // The blurred background is loaded only when isPosterMissing is true, and the RESULT
            // strategy caches the transformed image on disk.
            if (movie.isPosterMissing()) {
                Glide.with(getContext())
                    .using(new ThumbnailKeyLoader(getContext()))
                    .load(movie)
                    .crossFade()
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .bitmapTransform(new Transformation[] {new BlurTransformation(getContext(), 10, 10)})
                    .placeholder(R.color.place_holder_grey)
                    .error(R.color.place_holder_grey)
                    .thumbnail(0.1f)
                    .into(backgroundView);
            }
        }
    }
    /**
     * Expects movie to be set; it shows the poster, starts LoadMovieTask and wires the watch
     * button.
     */
    private void bindViews(View root) {
        titleView = (TextView) root.findViewById(R.id.title);
        durationView = (TextView) root.findViewById(R.id.duration);
        synopsisView = (TextView) root.findViewById(R.id.synopsis);
        castingTitleView = (TextView) root.findViewById(R.id.casting_title);
        directorView = (TextView) root.findViewById(R.id.director);
        castingView = (TextView) root.findViewById(R.id.casting);
        watchButton = (Button) root.findViewById(R.id.watch_button);
        posterView = (ImageView) root.findViewById(R.id.poster);
        backgroundView = (ImageView) root.findViewById(R.id.movie_background);

        if (!movie.isPosterMissing()) {
            Glide.with(getContext())
                    .using(new ThumbnailKeyLoader(getContext()))
                    .load(movie)
                    .crossFade()
                    .centerCrop()
                    .placeholder(R.color.place_holder_grey)
                    .error(R.color.place_holder_grey)
                    .thumbnail(0.1f)
                    .fitCenter()
                    .priority(Priority.LOW)
                    .into(posterView);
        } else {
            posterView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.movie_placeholder));
            posterView.setAdjustViewBounds(false);
            posterView.setBackgroundResource(R.drawable.gradient_movie_placeholder);
        }
        // Runs on AsyncTask's default executor; its result reaches bindMovie only if the fragment
        // is still attached.
        new LoadMovieTask(movie).execute();

        updateWatchButton(movie.needsDownload(!NetworkUtils.isNetworkUsable(getActivity())));

        watchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onWatchClicked();
            }
        });
    }

    private void setupViews(View root) {
        // The pager and its indicator are set up only in portrait on a device whose isTablet
        // resource is false.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // if current device is a phone
            if (!getResources().getBoolean(com.instabug.library.R.bool.isTablet)) {
                setupPager(root);
            }
        }

        bindViews(root);
        // onResume calls loadBackground again.
        loadBackground(movie);
    }

    private void setupPager(View rootView) {
        MoviePagerAdapter adapter = new MoviePagerAdapter();
        ViewPager pager = (ViewPager) rootView.findViewById(R.id.pager);
        pager.setAdapter(adapter);
        CirclePageIndicator indicator = (CirclePageIndicator) rootView.findViewById(R.id.titles);
        indicator.setViewPager(pager);
    }

    /**
     * Without a source, the plain file_not_available text is shown; with one, the source's human
     * name is used, or the source_device string when that name is null or empty.
     */
    private void showUnavailableMessage(LINode node) {
        String message;
        String notAvailable = getResources().getString(R.string.file_not_available);
        String baseName = node.getSource() == null || node.getSource().getHumanName() == null ||
                node.getSource().getHumanName().isEmpty() ? getResources().getString(R.string.source_device) :
                node.getSource().getHumanName();
        if (node.getSource() != null) {
            message = getResources().getString(R.string.x_is_not_connected, baseName);
        } else {
            message = notAvailable;
        }

        Snackbar.make(((BaseActivity) getActivity()).getCoordinatorLayout(), message, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Pages through two views already in the layout, found by id rather than created; each
     * returned view is its own key, so isViewFromObject compares identity.
     */
    private class MoviePagerAdapter extends PagerAdapter {
        private int[] PAGES = new int[] {
            R.id.page_one,
            R.id.page_two
        };
        @Override
        public int getCount() {
            return PAGES.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return container.findViewById(PAGES[position]);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Loads the cast from MovieDatabase and then the metadata off the main thread; errors are
     * printed and whatever movie it holds still goes to bindMovie.
     */
    private class LoadMovieTask extends AsyncTask<String, Integer, Long> {

        /**
         * Replaced by the loaded copy in doInBackground; it shadows the fragment's field of the
         * same name.
         */
        private LIMovie movie;

        private LoadMovieTask(LIMovie movie) {
            this.movie = movie;
        }

        @Override
        protected Long doInBackground(String... params) {
            MovieDatabase db = new MovieDatabase(getActivity());
            try {
                // If loadCast throws, loadMetadata is skipped and the task keeps the movie it was
                // given.
                movie = db.loadCast(movie);
                movie.loadMetadata(getActivity());
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The returned value carries no information; onPostExecute only needs the movie field.
            return 0L;
        }

        protected void onPostExecute(Long result) {
            notifyMovieRefreshed(result);
        }

        protected void notifyMovieRefreshed(Long result) {
            // The fragment may have been detached while the task ran.
            if (getActivity() != null) {
                bindMovie(movie);
            }
        }
    }

}
