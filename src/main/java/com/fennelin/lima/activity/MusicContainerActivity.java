/*
 * Abstract base screen for a music container that lists nodes in a RecyclerView under a
 * collapsing, palette-tinted app bar, with subclasses supplying the data and the service hooks.
 * setupActivity binds the views. loadCoverImage either shows a cover and derives its colors
 * through Palette, or falls back to default colors and a collapsed, toolbar-height app bar. Each
 * onResume restarts a PinAnimationService fed with nodes from collectNodes and registers a local
 * receiver on an action suffixed with this instance's hash code. The onResult overloads hand
 * per-position progress to subclass hooks; onPause unregisters that receiver, and onDestroy drops
 * the library receiver and stops the service.
 */
package com.fennelin.lima.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.fennelin.lima.LimaApplication;
import com.fennelin.lima.adapter.viewholder.MusicItemListener;
import com.fennelin.lima.models.LIMusicContainer;
import com.fennelin.lima.models.LINode;
import com.fennelin.lima.task.PaletteTask;
import com.fennelin.lima.util.Logger;
import com.fennelin.lima.util.ToolbarTinter;
import com.fennelin.lima.util.glide.CacheKeyProvider;
import com.fennelin.lima.util.glide.ThumbnailKeyLoader;
import com.fennelin.lima.receiver.ActionMusicBroadcastReceiver;
import com.fennelin.lima.receiver.PinProgressReceiver;
import com.fennelin.lima.service.PinAnimationService;
import com.fennelin.lima.views.PermissionCallback;
import com.limatechnology.lima.android.R;

import java.util.ArrayList;

/**
 * Implementing PaletteTask.PaletteListener lets both cover paths end in onPaletteGenerated: the
 * extra-bitmap path calls it from an async Palette listener, and the Glide path calls it through
 * PaletteTask.
 */
public abstract class MusicContainerActivity extends MetaRefreshActivity implements
        LibraryCallback, PaletteTask.PaletteListener, PermissionCallback {


    View emptyStub;
    ProgressBar progressBar;
    FloatingActionButton playFab;
    RecyclerView.Adapter adapter;
    RecyclerView nodeList;
    TextView titleView;
    TextView subtitleView;
    LinearLayoutManager layoutManager;
    ImageView placeholderImage;

    MusicItemListener dataSource;

    /**
     * Read by onPrepareOptionsMenu to show or hide the pin item, and by loadCoverImage to decide
     * the play button's visibility on the cover path; this class never assigns it.
     */
    boolean pinned;

    private ActionMusicBroadcastReceiver libraryReceiver;
    CoordinatorLayout coordinatorLayout;
    CollapsingToolbarLayout collapsingToolbar;
    Toolbar toolbar;
    private ImageView coverImage;
    /**
     * Toolbar tint chosen in onPaletteGenerated as white or black, and applied again each time the
     * options menu is prepared.
     */
    @ColorInt
    private int tintColor;
    private AppBarLayout appBarLayout;
    /**
     * Service intent created by startPinAnimation; stopPinAnimation acts only once it is non-null.
     */
    private Intent pinIntent;
    /**
     * Guards unregisterPinReceiver so LocalBroadcastManager is only asked to remove a receiver
     * that registerPinReceiver actually registered.
     */
    private boolean receiverRegistered;
    private PinProgressReceiver pinProgressReceiver;
    /**
     * Last value passed to updatePinIcon, exposed through isPinIconChecked.
     */
    private boolean pinIconChecked;

    /**
     * Fills nodes and positions as parallel lists starting from headNodeIndex; startPinAnimation
     * passes 0 and starts the service only when nodes comes back non-empty.
     */
    protected abstract void collectNodes(ArrayList<LINode> nodes, ArrayList<Integer> positions, int headNodeIndex);

    protected abstract void onPinStateChanged(boolean paused);

    /**
     * Invoked when the play button is clicked.
     */
    protected abstract void unbindMusicService();

    /**
     * Its return value picks the pin icon in onPrepareOptionsMenu: true gives the online icon,
     * false the local one.
     */
    protected abstract boolean unbindCoreService();

    protected abstract boolean openMusicPlayer();

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.pin);
        // The pin item stays hidden unless pinned; when it is shown, only the icon differs between
        // the two branches.
        if (item != null) {
            boolean hasServiceBound = unbindCoreService();
            if (!pinned) (item).setVisible(false);
            else if (hasServiceBound) {
                item.setVisible(true);
                item.setIcon(R.drawable.icon_keep_online_white);
            } else {
                item.setVisible(true);
                item.setIcon(R.drawable.icon_keep_local_white);
            }

            ToolbarTinter.tintToolbar(toolbar, tintColor, this);
        }
        // Grid/list switching is always hidden on these screens; the result of findItem is used
        // without a null check, so the menu must hold a switch_list_grid item.
        menu.findItem(R.id.switch_list_grid).setVisible(false);
        super.onPrepareOptionsMenu(menu);
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarting here first stops any running animation, so the pin service is rebuilt from
        // the current node list each time the screen returns, pairing with the receiver removal in
        // onPause.
        this.startPinAnimation();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterPinReceiver();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.pin: {
                // After initCastConsumer, the menu is invalidated so onPrepareOptionsMenu runs
                // again and refreshes the pin icon.
                initCastConsumer();
                supportInvalidateOptionsMenu();
                break;
            }
            default: {
                handled = super.onOptionsItemSelected(item);
            }
        }
        return handled;
    }

    /**
     * Sets up the views of the activity
     *
     * @param savedInstanceState bundle parameters given to the activity
     */
    @Override
    protected void setupActivity(Bundle savedInstanceState, int layout) {
        super.setupActivity(savedInstanceState, layout);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        titleView = (TextView) findViewById(R.id.title);
        subtitleView = (TextView) findViewById(R.id.subtitle);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinator_layout);
        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        appBarLayout = (AppBarLayout) findViewById(R.id.appbar_layout);
        coverImage = (ImageView) findViewById(R.id.image_music_container);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        playFab = (FloatingActionButton) findViewById(R.id.fab);

        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setHomeButtonEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
        }

        nodeList = (RecyclerView) findViewById(R.id.node_list);
        emptyStub = findViewById(R.id.stub_empty);

        layoutManager = new LinearLayoutManager(this);
        nodeList.setLayoutManager(layoutManager);
        nodeList.setItemAnimator(new DefaultItemAnimator());

        // The receiver is built once here; registerPinReceiver skips registration while it is
        // still null, so pin progress is heard only after setupActivity has run.
        pinProgressReceiver = new PinProgressReceiver(this, this.hashCode());
        playFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                unbindMusicService();
            }
        });
    }


    /**
     * Broadcasts a context-wide "stop" action, stops the service and drops the progress receiver.
     * pinIntent is left set, so every later call repeats these steps.
     */
    private void stopPinAnimation() {
        if (pinIntent != null) {
            Logger.log(Log.DEBUG, "PinAnimationFragment", "Stop Pin Animation Service");
            Intent intent = new Intent();
            intent.setAction("stop");
            sendBroadcast(intent);
            stopService(pinIntent);
            unregisterPinReceiver();
        }
    }

    /**
     * Decides which branch loadCoverImage and shouldShowPlaceholder take.
     */
    protected abstract boolean initMiniPlayer();

    /**
     * Supplies the model Glide loads the cover from.
     */
    protected abstract LIMusicContainer updateMiniPlayerFromService();

    /**
     * When initMiniPlayer returns true, the cover comes from the intent's "image" Bitmap extra or
     * else is loaded by Glide. When it returns false, default colors, the gradient placeholder and
     * a collapsed app bar are used, and the play button is always shown.
     */
    void loadCoverImage() {
        if (initMiniPlayer()) {
            Intent thisIntent = this.getIntent();
            Bundle extras = thisIntent.getExtras();
            // getExtras is used directly, so on this path the intent must carry an extras Bundle.
            if (extras.containsKey("image")) {
                Bitmap bitmap = thisIntent.getParcelableExtra("image");
                coverImage.setImageBitmap(bitmap);
                Palette.from(bitmap).generate(new Palette.PaletteAsyncListener() {
                    @Override
                    public void onGenerated(Palette palette) {
                        MusicContainerActivity.this.onPaletteGenerated(palette);
                    }
                });
            } else {
                // Glide shows a thumbnail at 10% size first, falls back to gradient_music on
                // failure and loads at low priority. Both listener callbacks return false, so
                // Glide still sets the image or the error drawable itself.
                Glide.with(LimaApplication.getInstance()).using(new ThumbnailKeyLoader(LimaApplication.getInstance()))
                        .load(updateMiniPlayerFromService())
                        .crossFade()
                        .error(R.drawable.gradient_music)
                        .thumbnail(0.1f)
                        .fitCenter()
                        .priority(com.bumptech.glide.Priority.LOW)
                        .listener(new RequestListener<CacheKeyProvider, GlideDrawable>() {

                            @Override
                            public boolean onException(Exception exception, CacheKeyProvider model,
                                    Target<GlideDrawable> target, boolean isFirstResource) {
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(GlideDrawable resource, CacheKeyProvider model,
                                    Target<GlideDrawable> target, boolean isFromMemoryCache,
                                    boolean isFirstResource) {
                                // Only a GlideBitmapDrawable result feeds PaletteTask. Any other result leaves
                                // colors and tintColor as they were.
                                if (resource instanceof GlideBitmapDrawable)
                                    new PaletteTask(MusicContainerActivity.this).execute(((GlideBitmapDrawable) resource).getBitmap());
                                return false;
                            }
                        })
                        .into(coverImage);
            }

            // On the cover path the play button is made visible only when pinned; otherwise its
            // visibility is left unchanged.
            if (pinned) playFab.setVisibility(View.VISIBLE);
        } else {
            applyDefaultColors();
            coverImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.gradient_music));
            ViewGroup.LayoutParams layoutParams = appBarLayout.getLayoutParams();
            // The app bar shrinks to toolbar height plus status bar height, leaving no room for an
            // expanded cover; e.g. a 168 px toolbar_height and a 72 px status bar give 240 px.
            layoutParams.height = getResources().getDimensionPixelSize(R.dimen.toolbar_height) + getStatusBarHeight();
            appBarLayout.setLayoutParams(layoutParams);
            collapseAppBar();
            // The play button is re-anchored to the list with the standard bottom margin. The
            // list's bottom padding grows by the button's current height so the last rows can
            // scroll clear of it.
            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) playFab.getLayoutParams();
            params.setAnchorId(R.id.node_list);
            params.bottomMargin = getResources().getDimensionPixelSize(R.dimen.floating_play_button_margin_bottom);
            playFab.setLayoutParams(params);
            nodeList.setPadding(nodeList.getPaddingLeft(), nodeList.getPaddingTop(), nodeList.getPaddingRight(), nodeList.getPaddingBottom() + playFab.getHeight());
            playFab.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPaletteGenerated(Palette palette) {
        // Tint follows the lightness (HSL index 2) of the most populous swatch: above 0.7 it is
        // black, otherwise white. E.g. 0.85 gives black, and exactly 0.7 gives white.
        Palette.Swatch mostPopulous = com.fennelin.lima.util.ToolbarTinter.getMostPopulousSwatch(palette);
        tintColor = ContextCompat.getColor(this, R.color.white);
        if (mostPopulous.getHsl()[2] > 0.7f)
            tintColor = ContextCompat.getColor(this, R.color.black);
        com.fennelin.lima.util.ToolbarTinter.tintToolbar(toolbar, tintColor, this);
        // Each palette getter takes a fallback used when the palette lacks that swatch. The app
        // bar, page background and content scrim share one dark muted color, so the collapsed
        // toolbar matches the page.
        appBarLayout.setBackgroundColor(palette.getDarkMutedColor(ContextCompat.getColor(this, R.color.darker_gray_border)));
        coordinatorLayout.setBackgroundColor(palette.getDarkMutedColor(ContextCompat.getColor(this, R.color.darker_gray_border)));
        collapsingToolbar.setContentScrimColor(palette.getDarkMutedColor(ContextCompat.getColor(this, R.color.darker_gray_border)));
        collapsingToolbar.setCollapsedTitleTextColor(ContextCompat.getColor(this, R.color.white));
        collapsingToolbar.setExpandedTitleColor(ContextCompat.getColor(this, R.color.transparent));
        collapsingToolbar.setStatusBarScrimColor(palette.getDarkVibrantColor(ContextCompat.getColor(this, R.color.dark_gray)));
        playFab.setRippleColor(palette.getLightVibrantColor(ContextCompat.getColor(this, R.color.dark_gray)));
        playFab.setBackgroundTintList(ColorStateList.valueOf(palette.getDarkMutedColor(ContextCompat.getColor(this, R.color.light_gray))));
    }

    /**
     * Colors for the no-cover path, fixed gray resources with no palette involved; tintColor is
     * left unchanged.
     */
    private void applyDefaultColors() {
        collapsingToolbar.setContentScrimColor(ContextCompat.getColor(this, R.color.darker_gray_border));
        collapsingToolbar.setCollapsedTitleTextColor(ContextCompat.getColor(this, R.color.light_gray));
        collapsingToolbar.setExpandedTitleColor(ContextCompat.getColor(this, R.color.transparent));
        collapsingToolbar.setStatusBarScrimColor(ContextCompat.getColor(this, R.color.dark_gray));
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.light_gray));
        playFab.setRippleColor(ContextCompat.getColor(this, R.color.light_gray));
        playFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.darker_gray_border)));
    }

    /**
     * Returns the platform's status_bar_height dimension in pixels, or 0 when getIdentifier finds
     * no such resource, since it returns 0 for a missing name.
     */
    private int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Hands the app bar's behavior a consumed fling with a large positive velocity (10000), which
     * drives the bar to its collapsed position. Nothing happens if the app bar has no behavior.
     */
    private void collapseAppBar() {
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
        AppBarLayout.Behavior behavior = (AppBarLayout.Behavior) params.getBehavior();
        CoordinatorLayout coordinator = (CoordinatorLayout) findViewById(R.id.coordinator_layout);
        if (behavior != null)
            behavior.onNestedFling(coordinator, appBarLayout, null, 0, 10000, true);
    }

    /**
     * Writes the pin percentage into the container's subtitle_pin view, e.g. progress 42 formatted
     * through percentage_pinned. A null container, or one without that view, is ignored.
     */
    public void updatePinProgress(int progress, View container) {
        if (container != null) {
            TextView subtitleView = container.findViewById(R.id.subtitle_pin);
            if (subtitleView != null) {
                subtitleView.setText(String.format(getResources().getString(R.string.percentage_pinned), progress));
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The pin menu is added after the superclass has filled the menu.
        getMenuInflater().inflate(R.menu.pin, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in registerActionReceiver.
        unregisterReceiver(libraryReceiver);
        super.onDestroy();
        this.stopPinAnimation();
    }

    @Override
    void registerActionReceiver() {
        super.registerActionReceiver();
        // A new receiver replaces libraryReceiver on each call. It is registered context-wide, not
        // through LocalBroadcastManager, for the album and artist pin-select actions, and
        // onDestroy unregisters it.
        libraryReceiver = new ActionMusicBroadcastReceiver(this);
        IntentFilter musicListFilter2 = new IntentFilter();
        musicListFilter2.addAction("com.fennelin.CoreActionService.PIN_SELECT_ALBUM");
        musicListFilter2.addAction("com.fennelin.CoreActionService.PIN_SELECT_ARTIST");
        registerReceiver(libraryReceiver, musicListFilter2);
    }

    @Override
    boolean allowsExitAnimation() {
        return false;
    }

    @Override
    void animateMiniPlayer(boolean visible, boolean animated) {
        super.animateMiniPlayer(visible, animated);

        // Visible mini player: the play button is lifted by collapsed_music_height above its
        // normal bottom margin. Hidden: it returns to the normal margin. Both branches set the
        // list's bottom padding to collapsed_music_height.
        if (visible) {
            nodeList.setPadding(nodeList.getPaddingLeft(),
                    nodeList.getPaddingTop(),
                    nodeList.getPaddingRight(),
                    this.getResources().getDimensionPixelSize(R.dimen.collapsed_music_height));
            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) playFab.getLayoutParams();
            params.bottomMargin = this.getResources().getDimensionPixelSize(R.dimen.collapsed_music_height) + this.getResources().getDimensionPixelSize(R.dimen.floating_play_button_margin_bottom);
            playFab.setLayoutParams(params);

        } else {
            nodeList.setPadding(nodeList.getPaddingLeft(),
                    nodeList.getPaddingTop(),
                    nodeList.getPaddingRight(),
                    this.getResources().getDimensionPixelSize(R.dimen.collapsed_music_height));
            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) playFab.getLayoutParams();
            params.bottomMargin = this.getResources().getDimensionPixelSize(R.dimen.floating_play_button_margin_bottom);
            playFab.setLayoutParams(params);
        }
    }


    /**
     * A fresh intent carries this instance's hash code as "context_id" plus the collected nodes
     * and positions. The service starts only when collectNodes produced at least one node, but the
     * progress receiver is registered either way.
     */
    public void startPinAnimation() {
        stopPinAnimation();
        pinIntent = new Intent(this, PinAnimationService.class);

        ArrayList<LINode> nodes = new ArrayList<>();
        ArrayList<Integer> positions = new ArrayList<>();
        this.collectNodes(nodes, positions, 0);
        if (nodes.size() > 0) {
            pinIntent.putExtra("context_id", this.hashCode());
            pinIntent.putParcelableArrayListExtra("nodes", nodes);
            pinIntent.putIntegerArrayListExtra("positions", positions);
            startService(pinIntent);

        }
        registerPinReceiver();
    }

    @Override
    public abstract void onResult(int position, int progress);

    public void unregisterPinReceiver() {
        if (receiverRegistered) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(pinProgressReceiver);
            receiverRegistered = false;
        }
    }

    public void registerPinReceiver() {
        // Unregistering first keeps the same receiver from being registered twice. The action is
        // PinAnimationService.progressAction with this instance's hash code appended, matching the
        // "context_id" extra, so each activity hears only its own progress.
        unregisterPinReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(PinAnimationService.progressAction + this.hashCode());
        if (pinProgressReceiver != null) {
            LocalBroadcastManager.getInstance(this).registerReceiver(pinProgressReceiver,
                    filter);
            receiverRegistered = true;
        }
    }

    /**
     * Per-song pin update, used by the three-array onResult whenever a song id is non-empty.
     */
    protected abstract void updatePinStatus(int position, int progress, String songId);

    void updatePinIcon(boolean checked) {
        // Invalidating the menu makes onPrepareOptionsMenu rebuild it after the new state is
        // stored.
        pinIconChecked = checked;
        supportInvalidateOptionsMenu();
    }

    boolean isPinIconChecked() {
        return pinIconChecked;
    }

    boolean shouldShowPlaceholder() {
        // A placeholder is needed exactly when initMiniPlayer returns false, the same condition
        // that sends loadCoverImage down its default-colors path.
        return !initMiniPlayer();
    }

    @Override
    public void onResult(int[] positions, int[] progresses) {
        // While the activity is live, positions[i] is paired with progresses[i], so progresses
        // must be at least as long as positions. Once it is finishing, progress is dropped,
        // onFileStateChanged runs and the pin animation is stopped.
        if (!isFinishing()) {
            for (int i = 0; i < positions.length; i++) {
                onResult(positions[i], progresses[i]);
            }
        } else {
            this.onFileStateChanged();
            this.stopPinAnimation();
        }
    }

    @Override
    public void onResult(int[] positions, int[] progresses, String[] songIds) {
        if (!isFinishing()) {
            for (int i = 0; i < positions.length; i++) {
                int progress = progresses[i];
                int position = positions[i];
                String songId = songIds[i];
                // An empty song id falls back to position-only progress; a non-empty one goes to
                // updatePinStatus with the id. songIds must be at least as long as positions and
                // hold no nulls, or isEmpty throws.
                if (songId.isEmpty()) onResult(position, progress);
                else updatePinStatus(position, progress, songId);
            }
        } else {
            this.onFileStateChanged();
            this.stopPinAnimation();
        }
    }

    /**
     * Called when the pin menu item is selected.
     */
    protected abstract void initCastConsumer();
}
