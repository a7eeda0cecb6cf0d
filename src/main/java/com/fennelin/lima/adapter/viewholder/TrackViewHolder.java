/*
 * Binds one LITrack to a list row with a title, a track number or cover, a status line with an
 * icon, a cover overlay and an add-to-queue flip button. bind() stores the track and attaches the
 * click handlers, so it must run before any tap is handled. The status text comes from a chain of
 * checks over sync, download, pin and source state, combined with whether the network is usable.
 * Selection state is kept in the shared MultiSelector under getPosition() and column 0, while taps
 * and queue actions report getAdapterPosition().
 */
package com.fennelin.lima.adapter.viewholder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bignerdranch.android.multiselector.MultiSelector;
import com.bumptech.glide.Glide;
import com.fennelin.lima.activity.MusicActivity;
import com.fennelin.lima.models.LINode;
import com.fennelin.lima.models.LITrack;
import com.fennelin.lima.util.DeviceIcons;
import com.fennelin.lima.util.MediaFormatter;
import com.fennelin.lima.util.NetworkUtils;
import com.fennelin.lima.util.VersionUtils;
import com.fennelin.lima.util.glide.ThumbnailKeyLoader;
import com.fennelin.lima.views.FlipImageView;
import com.limatechnology.lima.android.R;

public class TrackViewHolder extends BaseViewHolder implements View.OnClickListener, View.OnLongClickListener {

    private LITrack track;
    private TextView titleView;
    private TextView subtitleView;
    private TextView numberView;
    private FlipImageView addToQueueButton;
    /**
     * Context from the constructor; getAppContext() returns it, and the queue button is shown only
     * when it is a MusicActivity.
     */
    private Context context;

    private NodeActionListener listener;
    private MultiSelector selectionTracker;
    private ImageView coverView;
    private View coverOverlay;
    private ImageView moreButton;

    public TrackViewHolder(View view, MultiSelector selectionTracker, Context context, NodeActionListener listener) {
        super(view, selectionTracker);

        this.numberView = (TextView) view.findViewById(R.id.number);
        this.titleView = (TextView) view.findViewById(android.support.design.R.id.title);
        this.subtitleView = (TextView) view.findViewById(R.id.subtitle_pin);
        this.addToQueueButton = (FlipImageView) view.findViewById(R.id.add_to_queue);
        this.coverView = (ImageView) view.findViewById(R.id.cover);
        this.coverOverlay = view.findViewById(R.id.cover_overlay);
        this.moreButton= (ImageView) view.findViewById(R.id.more);
        this.context = context;
        this.selectionTracker = selectionTracker;
        this.listener = listener;

    }

    public void bind(LITrack track, int position, boolean showTitle) {
        this.track = track;
        this.titleView.setText(track.getTitle());

        // showTitle shows the cover and hides the number; otherwise the number is shown only for a
        // positive track number.
        if (showTitle) {
            coverView.setVisibility(View.VISIBLE);
            numberView.setVisibility(View.GONE);
        } else {

            if (track.getTrackNumber() > 0) {
                numberView.setVisibility(View.VISIBLE);
                // The track number is passed to the plural resource as both quantity and format
                // argument, so track 3 selects the form for 3 and prints 3.
                numberView.setText(context.getResources().getQuantityString(R.plurals.track_number, track.getTrackNumber(), track.getTrackNumber()));
            } else {
                // INVISIBLE keeps the number's space, so titles stay aligned with numbered rows.
                numberView.setVisibility(View.INVISIBLE);
            }

            coverView.setVisibility(View.GONE);
        }

        // Cover, queue button and status are refreshed on every bind because the row may be
        // recycled.
        loadCover(track);

        setupQueueButton(track);


        updateStatusViews(track, titleView, coverOverlay);
        updateStatusText(track, subtitleView);

        setSelectionModeBackgroundDrawable(context.getResources().getDrawable(R.color.light_gray));

        // selected background
        final boolean isSelected = selectionTracker.isSelected(getPosition(), 0);

        // selected background
        if (selectionTracker.isSelectable()) {
            // In selection mode the background reflects the tracker's stored state; outside it,
            // only the elevation is reset, on API 21 and later.
            if (isSelected) {
                itemView.setBackgroundResource(R.color.light_gray);
            } else {
                itemView.setBackgroundResource(R.color.white);
            }
        } else if (VersionUtils.isSdkAtLeast(21)) {
            itemView.setTranslationZ(0);

        }


        // Listeners are set on every bind rather than in the constructor, so a row responds to
        // taps only after its first bind.
        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);

        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onNodeSelected(TrackViewHolder.this.track);

            }
        });
    }

    /**
     * A cover is requested only for a track with a non-empty preview path. Otherwise the
     * placeholder is centered unscaled on a gradient.
     */
    private void loadCover(LITrack track) {

        if (track.hasPreviewPath() && !track.getPreviewPath().isEmpty()) {
            coverView.setScaleType(ImageView.ScaleType.FIT_XY);
            coverView.setBackgroundResource(R.color.place_holder_grey);

            Glide.with(getAppContext())
                    .using(new ThumbnailKeyLoader(getAppContext()))
                    .load(track)
                    .crossFade()
                    .centerCrop().placeholder(R.color.place_holder_grey).error(R.color.place_holder_grey).thumbnail(0.1F).fitCenter().priority(com.bumptech.glide.Priority.LOW)
                    .into(coverView);

        } else {
            Glide.clear(coverView);
            coverView.setScaleType(ImageView.ScaleType.CENTER);

            coverView.setImageDrawable(context.getResources().getDrawable(R.drawable.music_placeholder_mini));
            coverView.setBackgroundResource(R.drawable.gradient_music);
        }
    }

    /**
     * Shows the queue button only when the context is a MusicActivity whose hasQueue() is true,
     * and hides it otherwise. The flip is reset first so a recycled row starts unflipped. The
     * callbacks capture the track passed in here, and the next bind replaces them.
     */
    private void setupQueueButton(final LITrack track) {
        if (getAppContext() instanceof MusicActivity) {
            if (((MusicActivity) getAppContext()).hasQueue()) {
                addToQueueButton.clearAnimation();
                addToQueueButton.setFlipped(false, false);
                addToQueueButton.setVisibility(View.VISIBLE);

                addToQueueButton.setTag(track);

                addToQueueButton.setOnFlipListener(new FlipImageView.OnFlipListener() {
                    @Override
                    public void onFlipStart(FlipImageView view) {
                    }

                    @Override
                    public void onFlipComplete(final FlipImageView view) {
                        // getAdapterPosition() is read when the flip completes, so it reflects the
                        // row's position at that moment; the button, not the row, is passed as the
                        // view.
                        listener.onNodeAction(view, track, getAdapterPosition(), false);
                    }

                    @Override
                    public void onFlipReset(FlipImageView view) {
                        if (view.isFlipped()) {
                            view.setFlipped(true);
                        }
                    }
                });

                addToQueueButton.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        // This long press calls the listener on the UI thread and returns true, so
                        // no click follows it.
                        listener.onNodeAction(view, track, getAdapterPosition(), true);
                        return true;
                    }
                });
            } else {
                addToQueueButton.setVisibility(View.GONE);
            }
        } else {
            addToQueueButton.setVisibility(View.GONE);
        }
    }

    /**
     * The title colour and the cover overlay follow needsDownload(), judged with the current
     * network state.
     */
    private void updateStatusViews(LINode node, TextView title, View coverOverlay) {
        boolean offline = isOffline();

        boolean isOffline = node.needsDownload(offline);

        applyTextColors(title, coverOverlay, isOffline);
    }

    /**
     * Picks the status text and left icon from the first branch that matches: sync error, fully
     * downloaded, offline-available but unpinned while offline, then a large group for available
     * sources or tracks that are not partially downloaded, and last, partial downloads that cannot
     * continue.
     */
    private void updateStatusText(LITrack track, TextView statusView) {
        Context context = getAppContext();
            boolean offline = !NetworkUtils.isNetworkUsable(context);

            if (track.hasSyncError()) {
                statusView.setVisibility(View.VISIBLE);
               statusView.setText(MediaFormatter.formatTrackTitle(track));
                setLeftIconRes(statusView, R.drawable.ic_sync_error);
            } else if (track.isFullyDownloaded()
                    ) {
                setLeftIconRes(statusView, R.drawable.ic_pinned);
                statusView.setText(MediaFormatter.formatTrackTitle(track));
            } else if (offline && track.isOfflineAvailable() && !track.isPinned()) {
                statusView.setVisibility(View.VISIBLE);
                statusView.setText(MediaFormatter.formatTrackTitle(track));
                setLeftIconRes(statusView, R.drawable.ic_localize);
            } else if (!offline && track.isAvailableSource() || !track.isPartiallyDownloaded()) {
                if (track.isPartiallyDownloaded()) {
                    statusView.setVisibility(View.VISIBLE);

                    // Truncates progress to whole percent: 0.456 gives 45, and any value below
                    // 0.01 gives 0, which is shown as queued rather than 0%.
                    int p = (int) (track.getDownloadProgress(false, context) * 100);

                    if (p == 0)
                        statusView.setText(context.getResources().getString(R.string.queue_for_download));
                    else
                        statusView.setText(String.format(context.getResources().getString(R.string.percentage_pinned), p));

                    // The offline download icon marks a partial download that is neither persisted
                    // nor from an available source; folders always get the plain download icon.
                    if(!track.isPersisted() && !track.isAvailableSource() && !track.isFolder())
                        setLeftIconRes(statusView, R.drawable.ic_download_offline);

                    else
                        setLeftIconRes(statusView, R.drawable.ic_download);
                } else if (!track.isFolder() && track.isAvailableSource() && track.isNotPersisted() && !track.isOfflineAvailable()) {
                    // A non-folder from an available source that is neither persisted nor
                    // available offline shows its source's device icon, or the localize icon when
                    // no source is set.
                    statusView.setVisibility(View.VISIBLE);
                    statusView.setText(MediaFormatter.formatTrackTitle(track));
                    if (track.getSource() != null)
                        setLeftIcon(statusView, DeviceIcons.getDeviceIcon(context, track.getSource(), true));
                    else
                        setLeftIconRes(statusView, R.drawable.ic_localize);

                } else if (!track.isFolder() && track.isPersisted() && (!track.isPinned())) {

                    // Persisted but unpinned tracks get the localize icon, in its offline variant
                    // when the source is unavailable.
                    statusView.setVisibility(View.VISIBLE);

                    if (track.isAvailableSource()) {
                        setLeftIconRes(statusView, R.drawable.ic_localize);
                        statusView.setText(MediaFormatter.formatTrackTitle(track));
                    }

                    else {
                        setLeftIconRes(statusView, R.drawable.ic_localize_offline);
                        statusView.setText(MediaFormatter.formatTrackTitle(track));
                    }

                } else if (!track.isFolder() && !track.isAvailableSource()) {
                    // Remaining non-folders with an unavailable source show the source's device
                    // icon with false as the last argument, or the offline laptop icon when there
                    // is no source.
                    statusView.setVisibility(View.VISIBLE);
                    statusView.setText(MediaFormatter.formatTrackTitle(track));
                    if (track.getSource() != null)
                        setLeftIcon(statusView, DeviceIcons.getDeviceIcon(context, track.getSource(), false));
                    else {
                        setLeftIconRes(statusView, R.drawable.ic_device_laptop_mini_offline);
                    }
                } else if (track.isFolder() && !track.isPinned() || (!track.isPinned())) {
                    // The condition reduces to !isPinned(), so any unpinned track left over
                    // reaches this branch; pinned ones fall to the final else, which uses the same
                    // icon.
                    statusView.setVisibility(View.VISIBLE);
                    statusView.setText(MediaFormatter.formatTrackTitle(track));
                    setLeftIconRes(statusView, R.drawable.ic_localize);
                } else {
                    statusView.setText(MediaFormatter.formatTrackTitle(track));
                    setLeftIconRes(statusView, R.drawable.ic_localize);

                }
            } else {
                // A partial download that cannot proceed is shown as paused while the track is
                // marked downloading, and as queued otherwise.
                statusView.setVisibility(View.VISIBLE);
                if (track.isDownloading())
                    statusView.setText(context.getResources().getString(R.string.download_paused));
                else
                    statusView.setText(context.getResources().getString(R.string.queue_for_download));
                setLeftIconRes(statusView, R.drawable.ic_download_offline);
            }
    }


    /**
     * Returns the context given to the constructor; being protected, subclasses may override it.
     */
    protected Context getAppContext() {
        return context;
    }


    /**
     * When the node needs a download, the number and subtitle use the secondary colour, the title
     * uses the main colour and the cover overlay is hidden. Otherwise all three texts use the
     * tertiary colour and the overlay is shown. The offline parameter carries needsDownload(), not
     * the network state.
     */
    private void applyTextColors(TextView title, View overlay, boolean offline) {
       if (offline) {
           numberView.setTextColor(getAppContext().getResources().getColor(R.color.text_secondary));
           subtitleView.setTextColor(getAppContext().getResources().getColor(R.color.text_secondary));
           title.setTextColor(getAppContext().getResources().getColor(R.color.main_text));
           overlay.setVisibility(View.GONE);

        } else {
            numberView.setTextColor(getAppContext().getResources().getColor(R.color.text_tertiary));
            title.setTextColor(getAppContext().getResources().getColor(R.color.text_tertiary));
            subtitleView.setTextColor(getAppContext().getResources().getColor(R.color.text_tertiary));
            overlay.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void setSelectable(boolean selectionMode) {
        // Repaints the background from the tracker only when entering selection mode.
        super.setSelectable(selectionMode);

        if (selectionMode) {
            if (selectionTracker.isSelected(getPosition(), 0)) {
                itemView.setBackgroundResource(R.color.light_gray);
            } else {
                itemView.setBackgroundResource(R.color.white);
            }
        }
    }

    /**
     * In selection mode a tap toggles the row and stores the new state under getPosition();
     * otherwise it reports a click with getAdapterPosition().
     */
    public void onClick(View v) {
        if (selectionTracker.isSelectable()) {
            setActivated(!isActivated());
            selectionTracker.setSelected(getPosition(), 0, isActivated());
            listener.onNodeSelectionChanged(track, isActivated());

        } else {
            listener.onNodeClick(v, track, getAdapterPosition());
        }
    }

    /**
     * While selectionTracker.isSelectable() is true, a long press adds this row and reports only the
     * selection change, with no onNodeLongClick.
     */
    @Override
    public boolean onLongClick(View v) {
        if (selectionTracker.isSelectable()) {
            selectionTracker.setSelected(this, true);
            listener.onNodeSelectionChanged(track, isActivated());

        } else {
            listener.onNodeLongClick(v, track, getAdapterPosition());
        }

        return true;
    }


}
