/*
 * Binds one album to a list row: title, artist and summary text, a cover image, and an optional
 * add-to-queue button, with row clicks passed to a MusicItemListener together with the album and
 * adapter position. bind stores the album in currentAlbum, which the click handlers read, so a row
 * must be bound before it is clicked. The cover comes from the album's in-memory bitmap when
 * present, otherwise from Glide when the album has a cover URL, otherwise from a fixed
 * placeholder. The queue button is set up only when the row's context is a MusicActivity whose
 * music service is non-null; it queues the album on tap and pins it on long press, each on a
 * background thread.
 */
package com.fennelin.lima.adapter.viewholder;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.bignerdranch.android.multiselector.MultiSelector;
import com.bumptech.glide.Priority;
import com.bumptech.glide.Glide;
import com.fennelin.lima.activity.MusicActivity;
import com.fennelin.lima.models.LIMusicAlbum;
import com.fennelin.lima.util.MediaFormatter;
import com.fennelin.lima.util.glide.ThumbnailKeyLoader;
import com.fennelin.lima.views.FlipImageView;
import com.limatechnology.lima.android.R;

public class AlbumViewHolder extends BaseViewHolder implements OnClickListener, OnLongClickListener {

    private TextView titleView;
    private TextView artistView;
    private TextView subtitleView;
    private ImageView coverView;
    private FlipImageView addToQueueView;

    private MusicItemListener listener;

    private LIMusicAlbum currentAlbum;

    private int screenWidth;

    public AlbumViewHolder(View view, Context context, MusicItemListener listener) {
        // Each album holder passes its own new MultiSelector instance. NodeViewHolder instead takes one from
        // its caller.
        super(view, new MultiSelector());
        titleView = (TextView) view.findViewById(android.support.design.R.id.title);
        artistView = (TextView) view.findViewById(R.id.artist);
        subtitleView = (TextView) view.findViewById(R.id.subtitle_pin);
        addToQueueView = (FlipImageView) view.findViewById(R.id.add_to_queue);
        coverView = (ImageView) view.findViewById(android.support.design.R.id.image);

        // Read once here and reused on every bind; bind passes a quarter of it as the thumbnail
        // size, so a 1080 px wide screen gives 270.
        this.screenWidth = context.getResources().getDisplayMetrics().widthPixels;

        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        // currentAlbum is whatever bind last stored, so a click on a row that was never bound
        // passes null.
        listener.onItemClick(view, currentAlbum, this.getAdapterPosition());
    }

    @Override
    public boolean onLongClick(View view) {
        // Reports the same event as a plain click, and returning false leaves the long press
        // unconsumed.
        listener.onItemClick(view, currentAlbum, this.getAdapterPosition());
        return false;
    }

    protected Context getContext() {
        return itemView.getContext();
    }

    public void bind(LIMusicAlbum item) {
        currentAlbum = item;

        // Every view is reset on each bind because a recycled holder still shows the previous
        // album until it is overwritten.
        titleView.setText(item.getTitle());
        artistView.setText(item.getArtist());
        subtitleView.setText(MediaFormatter.formatAlbumSummary(getContext().getResources(), item));
        if(item.hasCover()){
            // Cancels any Glide request still pending on this recycled view, so a late download
            // cannot replace the bitmap set below.
            Glide.clear(coverView);
            coverView.setBackgroundDrawable(getContext().getResources().getDrawable(R.color.place_holder_grey));
            coverView.setScaleType(ScaleType.FIT_CENTER);
            coverView.setImageBitmap(item.getCover());
        } else {
            // Albums without an in-memory cover fall back to a URL load or the placeholder.
            loadCover(item, screenWidth / 4);
        }
        setupQueueButton(item);

        // Only the row's click listener is registered here; nothing in this class registers a
        // long-click listener on the row.
        itemView.setOnClickListener(this);
    }

    private void loadCover(LIMusicAlbum item, int thumbSize) {
        // With a URL, Glide loads the album through ThumbnailKeyLoader at low priority, showing
        // grey while loading or on error and a 0.1-scale thumbnail first.
        if (item.hasCoverUrl()) {
            coverView.setBackgroundDrawable(getContext().getResources().getDrawable(R.color.place_holder_grey));
            coverView.setScaleType(ScaleType.FIT_XY);
            Glide
                    .with(getContext())
                    .using(new ThumbnailKeyLoader(getContext()))
                    .load(item)
                    .crossFade()
                    .centerCrop()
                    .placeholder(R.color.place_holder_grey)
                    .error(R.color.place_holder_grey)
                    .thumbnail(0.1f)
                    .fitCenter()
                    .priority(Priority.LOW)
                    .into(coverView);
        } else {
            // Without any cover, the pending request is cleared so it cannot overwrite the centred
            // placeholder on a gradient background.
            Glide.clear(coverView);
            coverView.setScaleType(ScaleType.CENTER);
            coverView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.album_placeholder));
            coverView.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.gradient_music));
        }
    }

    private void setupQueueButton(final LIMusicAlbum item){
        if (getContext() != null && getContext() instanceof MusicActivity) {
            final MusicActivity musicActivity = (MusicActivity) getContext();
            if(musicActivity.getMusicService() != null) {
                if (addToQueueView != null) {

                    // Both branches set the same icon and differ only in clickability: when the
                    // service rejects duplicates and this album is already playing, the button is
                    // shown but cannot be tapped.
                    if (!musicActivity.getMusicService().allowsDuplicates() && musicActivity.isAlbumPlaying(item)){
                        addToQueueView.setClickable(false);
                        addToQueueView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.icon_add_to_queue));
                    }
                    else {
                        addToQueueView.setClickable(true);
                        addToQueueView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.icon_add_to_queue));
                    }
                    addToQueueView.setVisibility(View.VISIBLE);
                }

                if (addToQueueView != null) {
                    // hasQueue has the last word on visibility, so with no queue the button is
                    // hidden even though it was just made visible.
                    if (musicActivity.hasQueue()) {
                        addToQueueView.setVisibility(View.VISIBLE);
                        // The album goes into the view tag so the tap handler queues whichever
                        // album is bound when it is tapped, not the one captured at setup.
                        addToQueueView.setTag(item);
                        addToQueueView.setOnFlipListener(new FlipImageView.OnFlipListener() {
                            @Override
                            public void onClick(FlipImageView view) {
                                final FlipImageView target = view;
                                // addAlbum runs on a new thread, and the icon and clickability
                                // changes below run at once without waiting for it to finish.
                                new Thread() {
                                    public void run() {
                                        ((MusicActivity) getContext()).addAlbum((LIMusicAlbum) target.getTag());
                                    }
                                }.start();
                                if (!((MusicActivity) getContext()).getMusicService().allowsDuplicates()) {
                                    view.setImageDrawable(view.getResources().getDrawable(R.drawable.icon_add_to_queue));
                                    view.setClickable(false);
                                }
                            }

                            @Override
                            public void onFlipStart(FlipImageView view) {

                            }

                            @Override
                            public void onFlipEnd(FlipImageView view) {
                                // Flips the button back whenever a flip ends flipped, so it
                                // returns to its normal face after each tap.
                                if (view.isFlipped())
                                    view.toggleFlip(true);
                            }
                        });

                        // A long press pins the tagged album on a background thread; when
                        // duplicates are rejected it also disables the button, and returning true
                        // consumes the press.
                        addToQueueView.setOnLongClickListener(new OnLongClickListener() {

                            @Override
                            public boolean onLongClick(View v) {
                                if (getContext() instanceof MusicActivity) {
                                    new Thread() {
                                        public void run() {
                                            ((MusicActivity) getContext()).setAlbumPinned((LIMusicAlbum) v.getTag(), true);
                                        }
                                    }.start();
                                    if (!((MusicActivity) getContext()).getMusicService().allowsDuplicates()) {
                                        ((ImageView) v).setImageDrawable(v.getResources().getDrawable(R.drawable.icon_add_to_queue));
                                        v.setClickable(false);
                                    }
                                }
                                return true;
                            }
                        });
                    } else {
                        addToQueueView.setVisibility(View.GONE);
                    }
                }
            }
        }
    }
}
