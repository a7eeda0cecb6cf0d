/*
 * Shows the upload queue: a collapsing app bar with count, size and ETA, a file list, and empty,
 * error and fetching panels. onCreate builds an UploadStatusPresenter over a CoreUploadRepository
 * with this activity as its view. From then on the presenter changes the screen only through the
 * View2 methods, and onResume and onPause start and stop it. showFiles fills an empty adapter
 * directly and otherwise computes a diff off the main thread. The app bar starts collapsed and
 * disabled, and setAppBarExpanded acts only while it is still disabled.
 */
package com.fennelin.lima.upload.ui;

import android.annotation.TargetApi;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fennelin.lima.ActionCallback;
import com.fennelin.lima.activity.BaseActivity;
import com.fennelin.lima.models.LIFile;
import com.fennelin.lima.upload.api.CoreUploadRepository;
import com.fennelin.lima.upload.api.UploadStats;
import com.fennelin.lima.util.AnalyticsTracker;
import com.fennelin.lima.util.CustomTypefaceSpan;
import com.fennelin.lima.util.FormatUtils;
import com.fennelin.lima.util.Logger;
import com.fennelin.lima.util.TimeSpan;
import com.fennelin.lima.util.TypefaceUtils;
import com.limatechnology.lima.android.R;
import com.valrotor.core.CoreRequestManager;
import com.pluscubed.recyclerfastscroll.RecyclerFastScroller;
import com.segment.analytics.Properties;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func2;
import rx.schedulers.Schedulers;

public class UploadStatsActivity extends BaseActivity implements UploadContract.View2 {

    /**
     * Set in onCreate and possibly replaced by onResult; the button, onResume and onPause all go
     * through it.
     */
    private UploadContract.Presenter presenter;
    private FileListAdapter fileListAdapter;
    /**
     * Holds the background diff that is still pending, if any, so that a newer list can cancel it
     * before it is applied.
     */
    private Subscription diffSubscription;

    private TextView fileNumberView;
    private TextView sizeView;
    private TextView etaView;
    private TextView etaLabelView;
    private TextView pausedView;
    private ImageView pausedIconView;
    private ProgressBar progressBar;

    private ViewGroup emptyView;
    private ImageView emptyIconView;
    private TextView alertTitleView;
    private TextView alertDescriptionView;

    private RecyclerView fileListView;
    private RecyclerFastScroller fastScroller;
    private CollapsingToolbarLayout collapsingToolbarLayout;
    private AppBarLayout appBarLayout;
    private CoordinatorLayout coordinatorLayout;
    private Toolbar toolbar;

    /**
     * Set by the first showStats call, so the analytics event fires at most once per activity
     * instance; the flag is not saved across recreation.
     */
    private boolean analyticsSent = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_stats);
        // Passes this activity to the presenter as its view; onResult can later swap in a
        // different presenter.
        CoreUploadRepository uploadRepository = new CoreUploadRepository(new CoreRequestManager());
        presenter = new UploadStatusPresenter(uploadRepository,this);
        bindViews();
        setupList();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume calls onConfirm and each pause calls onCancel, so the presenter gets one
        // matching pair per foreground period.
        presenter.onConfirm();
    }

    @Override
    protected void onPause() {
        super.onPause();
        presenter.onCancel();
    }

    private void bindViews() {
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinator_layout);
        toolbar = (Toolbar) findViewById(com.google.android.gms.R.id.toolbar);
        collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.toolbar_layout);
        appBarLayout = (AppBarLayout) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Starts collapsed without animation and disabled. The disabled state is the flag
        // setAppBarExpanded checks, so it must be in place before the presenter calls any view
        // method.
        appBarLayout.setExpanded(false, false);
        appBarLayout.setEnabled(false);
        collapsingToolbarLayout.setEnabled(false);

        FloatingActionButton floatingButton = (FloatingActionButton) findViewById(R.id.fab);
        floatingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only forwards the tap; the screen changes when the presenter calls back one of
                // the View2 methods.
                presenter.toggleUpload();
            }
        });

        fileNumberView = (TextView) findViewById(R.id.upload_stats_file_number);
        sizeView = (TextView) findViewById(R.id.upload_stats_size);
        etaView = (TextView) findViewById(R.id.upload_stats_eta);
        etaLabelView = (TextView) findViewById(R.id.upload_stats_eta_label);
        pausedView = (TextView) findViewById(R.id.upload_stats_paused);
        pausedIconView = (ImageView) findViewById(R.id.upload_stats_icon_paused);

        emptyView = (ViewGroup) findViewById(R.id.empty);
        emptyIconView = (ImageView) findViewById(R.id.icon_empty);
        alertTitleView = (TextView) findViewById(R.id.alert_title);
        alertDescriptionView = (TextView) findViewById(R.id.alert_description);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        // Re-applies the title from the layout so that it carries the bold typeface from the
        // start.
        setTitleText(toolbar.getTitle());
    }


    /**
     * Wraps the whole text in a bold-font span and sets it on the toolbar, the collapsing layout
     * and the action bar, so the title looks the same collapsed or expanded. The collapsing
     * layout's collapsed title also gets the typeface directly.
     */
    private void setTitleText(CharSequence text) {
        SpannableString s = new SpannableString(text);
        s.setSpan(new CustomTypefaceSpan(this, getString(R.string.font_bold)), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        toolbar.setTitle(s);
        collapsingToolbarLayout.setTitle(s);
        collapsingToolbarLayout.setCollapsedTitleTypeface(TypefaceUtils.loadTypeface(this, getResources().getString(R.string.font_bold)));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(s);
        }
    }

    private void setupList() {
        fileListView = (RecyclerView) findViewById(R.id.list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        fileListView.setLayoutManager(layoutManager);
        fileListAdapter = new FileListAdapter(this);
        fileListView.setAdapter(fileListAdapter);
        // The adapter starts with an empty list rather than null; showFiles needs a size of 0 here
        // to take the direct-fill path for the first list.
        List<LIFile> items = new ArrayList<>();
        fileListAdapter.setItems(items);
        fileListAdapter.notifyDataSetChanged();
        fastScroller = (RecyclerFastScroller) findViewById(R.id.fast_scroller);
        // Also called from showFiles each time the scroller is shown; attaching is repeated rather
        // than tracked.
        setupFastScroller();
    }

    private void showUploadDialog() {
        AppCompatDialog dialog = new AppCompatDialog(this);
        dialog.setTitle(getString(R.string.uploading));
        dialog.setContentView(R.layout.dialog_upload_info);
        dialog.show();
    }

    @Override
    public void onResult(ActionCallback presenter) {
        // Replaces the presenter built in onCreate; the cast throws if the callback is not an
        // UploadContract.Presenter.
        this.presenter = (UploadContract.Presenter) presenter;
    }

    @Override
    public void showFiles(List<LIFile> mList) {
        emptyView.setVisibility(View.GONE);
        fileListView.setVisibility(View.VISIBLE);
        // The fast scroller appears only for more than 20 files: 21 shows it and 20 hides it.
        if (mList.size() > 20) {
            fastScroller.setVisibility(View.VISIBLE);
            setupFastScroller();
        } else {
            fastScroller.setVisibility(View.GONE);
        }

        // If there are currently 0 items in the fileList adapter
        if (fileListAdapter.getItems().size() == 0) {
            // For the first list, or when the adapter is empty, the new list reference is taken
            // as-is and everything is redrawn without a diff. An empty new list replacing a
            // non-empty one goes through the diff instead, as removals.
            fileListAdapter.setItems(mList);
            fileListAdapter.notifyDataSetChanged();
        }
        else {
            // Compute the diff off the main thread, then dispatch the updates on the main thread.
            // A pending diff is dropped so that each diff starts from the items the adapter holds.
            if (diffSubscription != null) {
                diffSubscription.unsubscribe();
            }
            // Both list references are captured now and zipped into one call. The diff then runs
            // on an io thread against the items the adapter holds at this moment, and neither list
            // may be modified while it runs.
            diffSubscription = Observable.zip(Observable.just(fileListAdapter.getItems()), Observable.just(mList), new Func2<List<LIFile>, List<LIFile>, DiffUtil.DiffResult>() {
                public DiffUtil.DiffResult call(List<LIFile> oldList, List<LIFile> newList) {
                    Logger.log(Log.DEBUG, "DiffResult", "Thread = " + Thread.currentThread());
                    // Items match by path and count as unchanged when their progress is equal.
                    // Changed rows carry the new progress as a payload, which the adapter animates
                    // instead of fully rebinding.
                    return DiffUtil.calculateDiff(new UploadDiffCallback(oldList, newList));
                }
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<DiffUtil.DiffResult>() {
                public void onCompleted() {
                }

                // A failed diff is dropped, so the adapter keeps its previous list until the next
                // showFiles call.
                public void onError(Throwable e) {
                }

                public void onNext(DiffUtil.DiffResult diffResult) {
                    applyResult(diffResult);
                }

                public void applyResult(DiffUtil.DiffResult diffResult) {
                    // Swaps in mList and dispatches the row notifications together on the main
                    // thread, so the adapter's items match the notifications it sends.
                    fileListAdapter.applyDiffResult(diffResult, mList);
                }
            });
        }
    }

    @Override
    public void showSyncing() {

    }

    @Override
    public void showError() {
        // Reuses the empty panel as the error message, with the icon and title tinted pink.
        fileListView.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
        Drawable icon = ContextCompat.getDrawable(this, R.drawable.ic_close_dark);
        DrawableCompat.setTint(icon, ContextCompat.getColor(this, R.color.lima_color_pink));
        emptyIconView.setImageDrawable(icon);
        alertTitleView.setText(getString(R.string.upload_stats_error_title));
        alertTitleView.setTextColor(ContextCompat.getColor(this, R.color.lima_color_pink));
        alertDescriptionView.setText(getString(R.string.upload_stats_error_description));
    }

    @Override
    public void showLoadFailure() {
    }

    @Override
    public void clearStats() {
        fileNumberView.setText("--");
        sizeView.setText("--");
        etaView.setText("--");
    }

    @Override
    public void unbindCoreService() {
        // Hides the list and shows the empty panel with a green check and the empty title and
        // description.
        fileListView.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
        Drawable icon = ContextCompat.getDrawable(this, R.drawable.ic_check);
        DrawableCompat.setTint(icon, ContextCompat.getColor(this, R.color.lima_color_green));
        emptyIconView.setImageDrawable(icon);
        alertTitleView.setText(getString(R.string.upload_stats_empty_title));
        alertTitleView.setTextColor(ContextCompat.getColor(this, R.color.lima_color_green));
        alertDescriptionView.setText(getString(R.string.upload_stats_empty_description));
        // Takes effect only while the bar has never been expanded; after showStats has opened it,
        // it stays open.
        setAppBarExpanded(false);
    }

    @Override
    public void hideContent() {
        emptyView.setVisibility(View.GONE);
        fileListView.setVisibility(View.GONE);
    }

    @Override
    public void showStats(UploadStats uploadStats) {
        // Track analytics once, for the first stats result
        if (!analyticsSent) {
            // Property keys come from string resources; the values are the raw count, the size,
            // and the ETA, which may be 0 or less.
            Properties properties = new Properties();
            properties.put(getString(R.string.key_track_analytics_upload_currentCount), uploadStats.getCurrentCount());
            properties.put(getString(R.string.key_track_analytics_upload_currentSize), uploadStats.getCurrentSize());
            properties.put(getString(R.string.key_track_analytics_upload_eta), uploadStats.getEta());

            AnalyticsTracker.trackWithProperties(this, getString(R.string.screen_activity_upload), properties);
            analyticsSent = true;
        }

        fileNumberView.setText(String.valueOf(uploadStats.getCurrentCount()));
        sizeView.setText(FormatUtils.formatBytes(uploadStats.getCurrentSize()));

        // An ETA of 0 or less leaves the previous text in place, for example the "--" set by
        // clearStats.
        if (uploadStats.getEta() > 0) {
            etaView.setText(TimeSpan.format(uploadStats.getEta()));
        }

        // The first stats call expands and enables the bar; later setAppBarExpanded calls are
        // ignored.
        setAppBarExpanded(true);
    }

    private void setAppBarExpanded(boolean expanded) {
        // The enabled state doubles as an "already expanded" flag. A false call while disabled
        // keeps the bar collapsed and disabled. A true call expands it with animation and enables
        // it, and any call after that changes nothing. For example, showFetching then showStats
        // expands the bar, and a later unbindCoreService leaves it open.
        if (!appBarLayout.isEnabled()) {
            appBarLayout.setEnabled(expanded);
            appBarLayout.setExpanded(expanded, true);
            collapsingToolbarLayout.setEnabled(expanded);
        }
    }

    @Override
    public void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void showUploadInfo() {
        showUploadDialog();
    }

    @Override
    public void showPausedLowBattery() {
        // Every paused state hides the ETA, shows the paused text and icon, recolors the bars,
        // retitles the screen and turns progress off.
        etaLabelView.setVisibility(View.GONE);
        etaView.setVisibility(View.GONE);
        pausedView.setVisibility(View.VISIBLE);
        pausedIconView.setVisibility(View.VISIBLE);

        pausedView.setText(getString(R.string.upload_paused_low_battery));
        pausedIconView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_battery_alert_24dp));
        setScrimColor(ContextCompat.getColor(this, R.color.dark_gray));
        setStatusBarColor(ContextCompat.getColor(this, R.color.darker_gray_border));
        setTitleText(getString(R.string.upload_paused));
        // Affects only rows bound from now on, because no change is notified; rows already on
        // screen keep their enabled state until rebound.
        fileListAdapter.setProgressEnabled(false);
        setAppBarExpanded(true);
    }

    @Override
    public void showPausedOffline() {
        etaLabelView.setVisibility(View.GONE);
        etaView.setVisibility(View.GONE);
        pausedView.setVisibility(View.VISIBLE);
        pausedIconView.setVisibility(View.VISIBLE);

        pausedView.setText(getString(R.string.upload_paused_lima_offline));
        pausedIconView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_lima_error));
        // The offline state uses the pink and red scheme, while the other paused states use gray.
        setScrimColor(ContextCompat.getColor(this, R.color.lima_color_pink));
        setStatusBarColor(ContextCompat.getColor(this, R.color.alt_red));
        setTitleText(getString(R.string.upload_paused));
        fileListAdapter.setProgressEnabled(false);
        setAppBarExpanded(true);
    }

    @Override
    public void showPausedNetworkOff() {
        etaLabelView.setVisibility(View.GONE);
        etaView.setVisibility(View.GONE);
        pausedView.setVisibility(View.VISIBLE);
        pausedIconView.setVisibility(View.VISIBLE);
        pausedView.setText(getString(R.string.upload_paused_network_off));
        pausedIconView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_signal_cellular_off_24dp));
        setScrimColor(ContextCompat.getColor(this, R.color.dark_gray));
        setStatusBarColor(ContextCompat.getColor(this, R.color.darker_gray_border));
        setTitleText(getString(R.string.upload_paused));
        fileListAdapter.setProgressEnabled(false);
        setAppBarExpanded(true);
    }

    @Override
    public void showPausedWifiOff() {
        etaLabelView.setVisibility(View.GONE);
        etaView.setVisibility(View.GONE);
        pausedView.setVisibility(View.VISIBLE);
        pausedIconView.setVisibility(View.VISIBLE);
        pausedView.setText(getString(R.string.upload_paused_wifi_off));
        pausedIconView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_signal_wifi_off_24dp));
        setScrimColor(ContextCompat.getColor(this, R.color.dark_gray));
        setStatusBarColor(ContextCompat.getColor(this, R.color.darker_gray_border));
        setTitleText(getString(R.string.upload_paused));
        fileListAdapter.setProgressEnabled(false);
        setAppBarExpanded(true);
    }

    @Override
    public void showRunning() {
        // Undoes the paused states, but neither expands the app bar nor sets the ETA text;
        // showStats does those.
        etaLabelView.setVisibility(View.VISIBLE);
        etaView.setVisibility(View.VISIBLE);
        pausedView.setVisibility(View.GONE);
        pausedIconView.setVisibility(View.GONE);
        setScrimColor(ContextCompat.getColor(this, R.color.lima_blue));
        setStatusBarColor(ContextCompat.getColor(this, R.color.lima_blue_darker));
        setTitleText(getString(R.string.upload_running));
        // Re-enables progress for rows bound from now on; visible rows change on their next bind,
        // and animateProgress enables the bar it animates.
        fileListAdapter.setProgressEnabled(true);
    }

    @Override
    public void showFetching() {
        // Collapses the bar only if it was never expanded. Hides both the list and the empty panel
        // and shows the spinner, which stays until hideProgress.
        setAppBarExpanded(false);
        fileListView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        setScrimColor(ContextCompat.getColor(this, R.color.lima_blue));
        setStatusBarColor(ContextCompat.getColor(this, R.color.lima_blue_darker));
        setTitleText(getString(R.string.upload_fetching));
    }

    /**
     * Gives the scrim, status bar scrim, collapsing layout background and toolbar the same color,
     * so the bar reads as one color whether expanded or collapsed.
     */
    private void setScrimColor(@ColorInt int color) {
        collapsingToolbarLayout.setContentScrimColor(color);
        collapsingToolbarLayout.setStatusBarScrimColor(color);
        collapsingToolbarLayout.setBackgroundColor(color);
        toolbar.setBackgroundColor(color);
    }

    @TargetApi(21)
    private void setStatusBarColor(int color) {
        // The version check guards a call that older platforms lack; on those, the status bar
        // keeps its color.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            getWindow().setStatusBarColor(color);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // Up navigation closes this screen, and every item is reported as handled.
            case android.R.id.home:
                finish();
        }
        return true;
    }

    private void setupFastScroller() {
        fastScroller.attachAppBarLayout(coordinatorLayout, appBarLayout);
        fastScroller.attachRecyclerView(fileListView);
        fastScroller.attachAdapter(fileListAdapter);
        // Converts a 48 dp touch target to pixels for the current density; the scroller hides
        // after 1000 ms without scrolling.
        fastScroller.setTouchTargetWidth(com.pluscubed.recyclerfastscroll.RecyclerFastScrollerUtils.convertDpToPx(this, 48.0F));
        fastScroller.setHideDelay(1000);
        fastScroller.setHidingEnabled(true);
    }

}
