/*
 * Binds one LITrack into a list row: title and subtitle, a cover image loaded through Glide, a
 * selected or playing indicator, a status icon beside the subtitle, a dimming overlay and a
 * vertical download progress bar. bind stores the track, the selection flag and the playing flag
 * in fields, then runs the per-part binders in a fixed order; loadCover and updatePlayingState
 * both read the selected field, so it is set before either runs. Row clicks, the more button and
 * touches on the cover are forwarded to the NodeHolderListener, and the ViewCallback methods tint
 * the row background.
 */
package com.fennelin.lima.adapter.viewholder;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.support.v4.view.MotionEventCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bignerdranch.android.multiselector.MultiSelector;
import com.bumptech.glide.Glide;
import com.fennelin.lima.adapters.listeners.ViewCallback;
import com.fennelin.lima.models.LINode;
import com.fennelin.lima.models.LITrack;
import com.fennelin.lima.util.DeviceIcons;
import com.fennelin.lima.util.MediaFormatter;
import com.fennelin.lima.util.NetworkUtils;
import com.fennelin.lima.util.TypefaceUtils;
import com.fennelin.lima.util.VersionUtils;
import com.fennelin.lima.util.glide.ThumbnailKeyLoader;
import com.fennelin.lima.views.ProgressBarVertical;
import com.limatechnology.lima.android.R;

public class TrackViewHolder2 extends BaseViewHolder implements View.OnClickListener, ViewCallback {

    private TextView titleView;
    private TextView subtitleView;
    private ImageView coverView;
    private ImageView playingIcon;
    private ImageView moreButton;
    private ProgressBarVertical downloadProgress;
    private View coverOverlay;

    private LITrack track;
    private NodeHolderListener listener;
    private Context context;

    /**
     * Both flags are overwritten on every bind call.
     */
    private boolean playing;
    private boolean selected;

    public TrackViewHolder2(final View itemView, Context context, NodeHolderListener listener) {
        // Each holder gets its own MultiSelector; views are looked up once here and reused across
        // binds.
        super(itemView, new MultiSelector());
        titleView = itemView.findViewById(android.support.design.R.id.title);
        subtitleView = itemView.findViewById(R.id.subtitle_pin);
        downloadProgress = itemView.findViewById(R.id.downloading);
        coverView = itemView.findViewById(R.id.cover);
        coverOverlay = itemView.findViewById(R.id.cover_overlay);
        playingIcon = itemView.findViewById(R.id.current_playing);
        moreButton = itemView.findViewById(R.id.more);
        this.listener = listener;
        this.context = context;
    }

    public void bind(LITrack track, int position, int selectedPosition, boolean playing) {

        this.track = track;
        // A row is selected when its position equals selectedPosition, for example 4 and 4.
        this.selected = (position == selectedPosition);
        this.playing = playing;

        // A null track returns without touching the views or listeners, so they keep whatever the
        // previous bind set.
        if (track != null) {
            //Bind track to the views
            bindTexts(track);
            loadCover(track);
            updatePlayingState();
            bindStatusIcon(track);
            bindNodeState(track, titleView, coverOverlay);
            bindProgress(track);


            //define behavior
            itemView.setOnClickListener(this);

            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reads the field at click time, so it reports the most recently bound track
                    // rather than the one bound when the listener was created.
                    listener.onNodeSelected(TrackViewHolder2.this.track);
                }
            });

            coverView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // The selection callback fires on ACTION_DOWN, and returning false leaves the
                    // event unconsumed so other touch and click handling still runs.
                    if (MotionEventCompat.getActionMasked(motionEvent) == MotionEvent.ACTION_DOWN) {
                        listener.onHolderSelected(TrackViewHolder2.this);
                    }
                    return false;
                }
            });

        }
    }

    private void bindTexts(LITrack track){
        // Falls back to the node name when the title is null or empty.
        if (track.getTitle() != null && !track.getTitle().isEmpty()) {
            titleView.setText(track.getTitle());
        } else {
            titleView.setText(track.getName());
        }
        subtitleView.setText(MediaFormatter.formatTrackTitle(track));
    }

    private void loadCover(LITrack track) {
        int sizeCoverHolder = (int) (60 * itemView.getResources().getDisplayMetrics().density);

        // The static placeholder is used only when there is no thumbnail, the preview path is
        // empty and the row is not selected; a selected row always goes through Glide.
        if (!track.hasThumbnailPath() && track.getPreviewFilePath().isEmpty() && (!selected)) {
            showPlaceholder();
        } else {
            coverView.setBackgroundColor(itemView.getResources().getColor(R.color.place_holder_grey));
            coverView.setScaleType(ImageView.ScaleType.FIT_XY);
            // ThumbnailKeyLoader turns the LITrack into image data; a tenth-size thumbnail is
            // shown first at low priority, and the music gradient covers both loading and failure.
            Glide.with(itemView.getContext())
                    .using(new ThumbnailKeyLoader(itemView.getContext()))
                    .load(track)
                    .crossFade()
                    .centerCrop()
                    .placeholder(R.drawable.gradient_music)
                    .error(R.drawable.gradient_music)
                    .thumbnail(0.1f)
                    .fitCenter()
                    .priority(com.bumptech.glide.Priority.LOW)
                    .into(coverView);
        }
    }

    /**
     * A selected row gets a bold title, a half-transparent cover and a visible icon: an animated
     * equalizer while playing on API 21 and above, a static equalizer frame on older versions, or
     * a play arrow when paused. Otherwise the icon is INVISIBLE, so it keeps its layout space.
     */
    private void updatePlayingState() {
        if (selected) {
            selected = true;
            titleView.setTypeface(TypefaceUtils.loadTypeface(itemView.getContext(), itemView.getResources().getString(R.string.font_bold)));
            playingIcon.setVisibility(View.VISIBLE);
            coverView.setAlpha(.5f);
            if (playing) {
                if (VersionUtils.isSdkAtLeast(21)) {
                    AnimationDrawable equalizerAnimationDrawable = (AnimationDrawable) itemView.getContext().getDrawable(R.drawable.ic_equalizer_white_36dp);
                    playingIcon.setImageDrawable(equalizerAnimationDrawable);

                    //Starting animation
                    if (equalizerAnimationDrawable != null) {
                        equalizerAnimationDrawable.start();
                    }
                } else {
                    playingIcon.setImageResource(R.drawable.ic_equalizer1_white_36dp);
                }
            } else {
                playingIcon.setImageResource(R.drawable.ic_play_arrow_white_36dp);
            }
        } else {
            titleView.setTypeface(TypefaceUtils.loadTypeface(itemView.getContext(), itemView.getContext().getResources().getString(R.string.font_regular)));
            coverView.setAlpha(1f);
            selected = false;
            playingIcon.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The first matching branch wins, so the order sets precedence. For example, a track with no
     * sync error that is not fully downloaded but is partially downloaded while offline, and is
     * not offline-available, stops at the ic_download_offline branch.
     */
    private void bindStatusIcon(LITrack track){

        boolean isOffline = !NetworkUtils.isNetworkUsable(context);

        if (track.hasSyncError()) {
            setLeftIconRes(subtitleView, R.drawable.ic_sync_error);
        } else if (track.isFullyDownloaded()) {
            setLeftIconRes(subtitleView, R.drawable.ic_pinned);
        } else if (isOffline && track.isOfflineAvailable() && !track.isPinned()) {
            setLeftIconRes(subtitleView, R.drawable.ic_localize);
        } else if ((isOffline || !track.isAvailableSource()) && track.isPartiallyDownloaded()) {
            setLeftIconRes(subtitleView, R.drawable.ic_download_offline);
        } else if (track.isPartiallyDownloaded()) {
            if (track.isPersisted() || track.isAvailableSource() || track.isFolder()) {
                setLeftIconRes(subtitleView, R.drawable.ic_download);
            } else {
                setLeftIconRes(subtitleView, R.drawable.ic_download_offline);
            }
        } else if (!track.isFolder() && track.isAvailableSource() && track.isNotPersisted()
                && !track.isOfflineAvailable()) {
            // The device icon flag is true in this branch, where the source is available, and
            // false in the unavailable-source branch below.
            if (track.getSource() != null)
                setLeftIcon(subtitleView,
                        DeviceIcons.getDeviceIcon(context, track.getSource(), true));
            else
                setLeftIconRes(subtitleView, R.drawable.ic_localize);
        } else if (!track.isFolder() && track.isPersisted() && !track.isPinned() && track.isAvailableSource()) {
            setLeftIconRes(subtitleView, R.drawable.ic_localize);
        } else if (!track.isFolder() && track.isPersisted() && !track.isPinned() && !track.isAvailableSource()) {
            setLeftIconRes(subtitleView, R.drawable.ic_localize_offline);
        } else if (!track.isFolder() && !track.isAvailableSource()) {
            if (track.getSource() != null)
                setLeftIcon(
                        subtitleView,
                        DeviceIcons
                            .getDeviceIcon(context, track.getSource(), false));
            else
                setLeftIconRes(subtitleView, R.drawable.ic_device_laptop_mini_offline);
        } else if(track.isFolder() && !track.isPinned() || !track.isPinned()){
            setLeftIconRes(subtitleView, R.drawable.ic_localize);
        } else {
            setLeftIconRes(subtitleView, R.drawable.ic_localize);
        }
    }

    private void bindNodeState(LINode node, TextView title, View overlay) {
        // The needsDownload result is what applyStateStyle receives as localized: true gives the
        // main text colour with no overlay, false gives the secondary colour with the overlay
        // shown.
        boolean localized = node.needsDownload(isOffline());
        applyStateStyle(title, overlay, localized);
    }

    private void bindProgress(LITrack track) {
        // The progress is a fraction: 1 or more shows 100, otherwise it is scaled and truncated,
        // so 0.456 gives 45 for both primary and secondary progress.
        if (track.getDownloadProgress(false, itemView.getContext()) >= 1) {
            downloadProgress.setProgress(100);

            if (downloadProgress.getProgress() > 99) {
                downloadProgress.setSecondaryProgress(100);
            } else {
                downloadProgress.setSecondaryProgress(0);
            }

        } else {
            downloadProgress.setProgress((int) (track.getDownloadProgress(false, itemView.getContext()) * 100));
            downloadProgress.setSecondaryProgress((int) (track.getDownloadProgress(false, itemView.getContext()) * 100));
        }
    }

    private void showPlaceholder() {
        // Clearing first cancels any pending Glide load on this reused view, so a late result from
        // an earlier bind cannot replace the placeholder.
        Glide.clear(coverView);
        coverView.setScaleType(ImageView.ScaleType.CENTER);
        coverView.setImageDrawable(itemView.getResources().getDrawable(R.drawable.music_placeholder_mini));
        coverView.setBackgroundResource(R.drawable.gradient_music);
    }

    /**
     * Colours the title and toggles the cover overlay depending on the node's state.
     */
    private void applyStateStyle(TextView title, View overlay, boolean localized) {
        if (localized) {
            title.setTextColor(itemView.getResources().getColor(R.color.main_text));
            overlay.setVisibility(View.GONE);
        } else {
            title.setTextColor(itemView.getResources().getColor(R.color.text_secondary));
            overlay.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRetry() {
        // The retry state tints the row light grey, and refresh below restores white.
        itemView.setBackgroundColor(Color.LTGRAY);
    }

    @Override
    public void onRefresh() {
        itemView.setBackgroundColor(Color.WHITE);
    }

    @Override
    public void onClick(View v) {
        // Reports the clicked view, the bound track and the holder's current adapter position.
        listener.onNodeClick(v, track, getAdapterPosition());
    }

}
