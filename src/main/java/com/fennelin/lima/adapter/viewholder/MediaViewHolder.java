/*
 * Binds one LIMedia item to a grid cell. The cell shows a Glide thumbnail, a duration or GIF
 * badge, a PinOverlay badge for sync, upload or download state, and a selection overlay with a
 * check icon. bind() stores the media that the click handlers and setSelectable() report, so it
 * must run before the cell is used. Taps and long presses go to the NodeActionListener. The
 * selected flag for each cell is kept in the shared MultiSelector under the holder's position and
 * column 0, and bind() and setSelectable() read it back to paint the overlay.
 */
package com.fennelin.lima.adapter.viewholder;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bignerdranch.android.multiselector.MultiSelector;
import com.bumptech.glide.Glide;
import com.fennelin.lima.LimaApplication;
import com.fennelin.lima.models.LIMedia;
import com.fennelin.lima.models.LIVideo;
import com.fennelin.lima.musicplayer.TimeFormatter;
import com.fennelin.lima.util.NetworkUtils;
import com.fennelin.lima.util.VersionUtils;
import com.fennelin.lima.util.glide.ThumbnailKeyLoader;
import com.fennelin.lima.views.FontView.TextViewFont;
import com.fennelin.lima.views.PinOverlay;
import com.limatechnology.lima.android.R;

public class MediaViewHolder extends com.bignerdranch.android.multiselector.SwappingHolder implements View.OnClickListener, View.OnLongClickListener {


    private PinOverlay pinOverlay;
    private TextViewFont durationView;
    private ImageView pictureView;
    private ImageView checkOverlayView;
    private ViewGroup overlayView;
    private LIMedia media;
    private Fragment fragment;
    private MultiSelector selectionTracker;
    private int thumbnailSize;

    /**
     * Receives click, long-click and selection callbacks; it is called without a null check, so it
     * must be non-null.
     */
    private NodeActionListener listener;

    public MediaViewHolder(View v, Fragment fragment, NodeActionListener listener, MultiSelector selectionTracker, int thumbnailSize) {
        super(v, selectionTracker);
        this.fragment = fragment;
        pictureView = (ImageView) v.findViewById(R.id.picture);
        overlayView = (ViewGroup) v.findViewById(R.id.overlay);
        checkOverlayView = (ImageView) v.findViewById(R.id.image_overlay);
        pinOverlay = (PinOverlay) v.findViewById(android.support.design.R.id.pin);
        durationView = (TextViewFont) v.findViewById(R.id.duration);
        this.selectionTracker = selectionTracker;
        // The badge size is fixed at 32 dp here, so at density 2.0 bind() sizes the badge to 64 px
        // with a 32 px inner area.
        this.thumbnailSize = 32;

        // The holder handles taps and long presses on the whole cell; onLongClick returns true, so
        // a long press does not also fire a tap.
        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);
        itemView.setLongClickable(true);

        this.listener = listener;

    }

    /**
     * Repaints the duration badge, pin badge and selection overlay for the given media, because a
     * recycled holder still shows the previous item's state.
     */
    public void bind(LIMedia media)   {

        Context context = itemView.getContext();
        // Returns before storing the media when the view has no context, leaving the previous item
        // in the holder.
        if (context == null)
            return;

        this.media = media;

        DisplayMetrics display = context.getResources().getDisplayMetrics();
        // Videos with a positive duration show a play icon and the length; getDuration() is
        // multiplied by 1000 before formatting, so a value of 83.5 is passed as 83500.
        if (media instanceof LIVideo && ((LIVideo) media).getDuration() > 0) {
            durationView.setVisibility(View.VISIBLE);
            durationView.setText(TimeFormatter.formatDurationPeriod((int) (((LIVideo) media).getDuration() * 1000)));

            durationView.setCompoundDrawablesWithIntrinsicBounds(itemView.getResources().getDrawable(R.drawable.ic_play_arrow_white_24dp), null, null, null);

        } else if(media.getExtension().equals("gif")) {
            durationView.setVisibility(View.VISIBLE);
            durationView.setCompoundDrawablesWithIntrinsicBounds(itemView.getResources().getDrawable(R.drawable.ic_gif_24dp), null, null, null);
            durationView.setText("");
        }   else if(durationView != null){
            durationView.setVisibility(View.GONE);
        }

        if (media != null) {
            // Loads the thumbnail at low priority with a preview at 10% size first and a
            // zero-length cross-fade; Glide.with(fragment) ties the request to the fragment's
            // lifecycle.
            Glide.with(fragment)
                    .using(new ThumbnailKeyLoader(LimaApplication.getInstance(), true))
                    .load(media).thumbnail(0.1F).crossFade(0).fitCenter().priority(com.bumptech.glide.Priority.LOW).into(pictureView);

            // Reset before the state branches so a recycled badge starts with a transparent
            // unpinned image; the upload branch replaces it.
            this.pinOverlay.setUnpinnedDrawable(context.getResources().getDrawable(android.R.color.transparent));
            // Badge states are checked in priority order: sync error, pending upload, not pinned,
            // partially downloaded, then no badge; the first match wins.
            if (media.hasSyncError()) {
                this.pinOverlay.setVisibility(View.VISIBLE);
                pinOverlay.setProgress(0);
                pinOverlay.setPinned(true);
                pinOverlay.setProgressColor(context.getResources().getColor(R.color.black_overlay));
                pinOverlay.setPinnedDrawable(context.getResources().getDrawable(R.drawable.ic_sync_error));

                // With thumbnailSize 32 and density 3.0, width and height are 96 px and the inner
                // size is 48 px, since thumbnailSize / 2 is integer division done before scaling.
                pinOverlay.setWidth((int) (thumbnailSize * display.density));
                pinOverlay.setHeight((int) (thumbnailSize * display.density));
                pinOverlay.setInnerSize((int) (thumbnailSize / 2 * display.density));
            } else if (media.isPendingUpload() && media.getDownloadProgress() < 1) {

                // Progress is the remaining share: a download progress of 0.25 gives 100 - 25 =
                // 75, and a negative value is clamped to 0, giving 100.
                final int progress = 100 - (int) (100 * Math.max(0, media.getDownloadProgress()));
                    this.pinOverlay.setUnpinnedDrawable(context.getResources().getDrawable(R.drawable.ic_badge_upload));
                    pinOverlay.setPinnedDrawable(context.getResources().getDrawable(R.drawable.ic_badge_upload));
                    pinOverlay.setProgress(progress);
                    pinOverlay.setCircleColor(context.getResources().getColor(R.color.white_overlay));

                    pinOverlay.setProgressColor(context.getResources().getColor(R.color.black_overlay));
                    pinOverlay.setVisibility(View.VISIBLE);
                    pinOverlay.setPinned(false);
            } else if (!media.isPinned()) {

                // Items that are not pinned get the online badge at full progress with transparent
                // ring colours, sized like the sync-error badge.
                if (pinOverlay != null) {
                    this.pinOverlay.setVisibility(View.VISIBLE);
                    pinOverlay.setPinned(true);
                    pinOverlay.setUnpinnedDrawable(context.getResources().getDrawable(R.drawable.ic_badge_downloading));
                    pinOverlay.setPinnedDrawable(context.getResources().getDrawable(R.drawable.ic_badge_online));
                    pinOverlay.setCircleColor(context.getResources().getColor(android.R.color.transparent));
                    pinOverlay.setProgressColor(context.getResources().getColor(android.R.color.transparent));
                    pinOverlay.setProgress(100);
                    pinOverlay.setWidth((int) (thumbnailSize * display.density));
                    pinOverlay.setHeight((int) (thumbnailSize * display.density));
                    pinOverlay.setInnerSize((int) (thumbnailSize / 2 * display.density));
                }

            } else if (media.isPartiallyDownloaded()) {
                this.pinOverlay.setUnpinnedDrawable(context.getResources().getDrawable(R.drawable.ic_badge_downloading));
                pinOverlay.setPinnedDrawable(context.getResources().getDrawable(R.drawable.ic_badge_online));

                // A download progress of 0.4 gives 60 here, drawn in the black overlay colour on a
                // transparent circle.
                pinOverlay.setProgress(100 - (int) (100 * media.getDownloadProgress(false, context))); // remaining
                pinOverlay.setCircleColor(context.getResources().getColor(android.R.color.transparent));
                pinOverlay.setProgressColor(context.getResources().getColor(R.color.black_overlay));
                pinOverlay.setVisibility(View.VISIBLE);
                pinOverlay.setPinned(false);
            } else {
                // Items with none of the states above hide the badge and reset it to unpinned with
                // zero progress.
                pinOverlay.setProgress(0);
                pinOverlay.setPinned(false);
                pinOverlay.setVisibility(View.GONE);
            }
        }

        setSelectionModeBackgroundDrawable(context.getResources().getDrawable(R.color.white));

        pictureView.setVisibility(View.VISIBLE);


        // Selection is looked up by getPosition() and column 0, the same key that onClick()
        // writes.
        final boolean isSelected = selectionTracker.isSelected(getPosition(), 0);

        // selected background
        if (selectionTracker.isSelectable()) {
            // Selected cells get the black overlay with the icon_check_unchecked image; unselected
            // ones get the transparent selector with icon_check_white, as in setSelectable().
            if (isSelected) {
                overlayView.setVisibility(View.VISIBLE);
                overlayView.setBackgroundResource(R.color.black_overlay);
                checkOverlayView.setVisibility(View.VISIBLE);
                checkOverlayView.setImageDrawable(itemView.getResources().getDrawable(R.drawable.icon_check_unchecked));
            } else {
                overlayView.setVisibility(View.VISIBLE);
                overlayView.setBackgroundResource(R.drawable.transparent_selector);
                checkOverlayView.setVisibility(View.VISIBLE);
                checkOverlayView.setImageDrawable(itemView.getResources().getDrawable(R.drawable.icon_check_white));
            }

        } else {
            // Outside selection mode the cell's selected flag is cleared and updateOverlay() sets
            // the final overlay; it runs last, so its visibility choices replace the ones set just
            // above.
            overlayView.setVisibility(View.VISIBLE);
            overlayView.setBackgroundResource(R.drawable.transparent_selector);

            checkOverlayView.setVisibility(View.VISIBLE);
            checkOverlayView.setImageDrawable(itemView.getResources().getDrawable(R.drawable.icon_check_white));

            itemView.setSelected(false);

            updateOverlay(this.media);


            // setTranslationZ exists only from API 21, so the elevation reset is guarded.
            if (VersionUtils.isSdkAtLeast(21)) {
                itemView.setTranslationZ(0);
            }
        }


    }

    /**
     * Tints the cell by whether the media needs a download given the network state: if it does,
     * the transparent selector is kept, otherwise the white overlay is applied. In both cases the
     * check icon ends hidden. Below SDK 10 nothing changes.
     */
    private void updateOverlay(LIMedia media) {

        if (VersionUtils.isSdkAtLeast(10)) {
            // A network that NetworkUtils reports as unusable counts as offline for
            // needsDownload().
            boolean offline = !NetworkUtils.isNetworkUsable(itemView.getContext());

            if (media.needsDownload(offline)) {
                overlayView.setVisibility(View.VISIBLE);
                overlayView.setBackgroundResource(R.drawable.transparent_selector);
                checkOverlayView.setVisibility(View.GONE);
            } else {
                overlayView.setBackgroundResource(R.color.white_overlay);
                overlayView.setVisibility(View.VISIBLE);
                checkOverlayView.setVisibility(View.VISIBLE);

                checkOverlayView.setVisibility(View.GONE);
            }
        }
    }


        /**
         * Outside selection mode a long press selects this cell in the tracker and reports both
         * the long click and the resulting activated state. In selection mode it acts as a tap and
         * toggles the cell. Returning true consumes the event.
         */
        @Override
    public boolean onLongClick(View v) {
            if (!selectionTracker.isSelectable()) {
                selectionTracker.setSelected(this, true);
                listener.onNodeLongClick(v, media, getPosition());
                listener.onNodeSelectionChanged(media, isActivated());

            } else {
                onClick(v);
            }

            return true;
        }




    /**
     * Mirrors onLongClick: while selectionTracker.isSelectable() is true a tap toggles this cell, otherwise
     * it is reported as a click with getPosition().
     */
    @Override
       public void onClick(View v) {
            if (selectionTracker.isSelectable()) {
                setActivated(!isActivated());
                // The tracker is written after setActivated(), so it stores the new state that
                // bind() and setSelectable() later read back by position.
                selectionTracker.setSelected(getPosition(), 0, isActivated());
                listener.onNodeSelectionChanged(media, isActivated());

            } else {
                listener.onNodeClick(v, media, getPosition());
            }
    }

        @Override
        public void setActivated(boolean highlighted) {
            super.setActivated(highlighted);
        }

        /**
         * Does nothing, not even the base call, until bind() has stored media. On entering
         * selection mode it repaints the overlay from the tracker; on leaving, the next bind()
         * restores the normal look.
         */
        @Override
    public void setSelectable(boolean selectionMode) {

        if (media != null) {

            super.setSelectable(selectionMode);
            if (selectionMode) {
                final boolean isSelected = selectionTracker.isSelected(getPosition(), 0);
                final DisplayMetrics display = itemView.getResources().getDisplayMetrics();
                // selected background
                if (isSelected) {
                    overlayView.setVisibility(View.VISIBLE);
                    overlayView.setBackgroundColor(itemView.getResources().getColor(R.color.black_overlay));
                    checkOverlayView.setVisibility(View.VISIBLE);
                    checkOverlayView.setImageDrawable(itemView.getResources().getDrawable(R.drawable.icon_check_unchecked));
                } else {
                    overlayView.setVisibility(View.VISIBLE);
                    overlayView.setBackgroundResource(R.drawable.transparent_selector);
                    checkOverlayView.setVisibility(View.VISIBLE);
                    checkOverlayView.setImageDrawable(itemView.getResources().getDrawable(R.drawable.icon_check_white));
                }
            }
        }
    }
}
