/*
 * Binds one artist to a list row: name, summary text, a cover image and an optional add-to-queue
 * button. Row clicks go to MusicItemListener.onItemClick with the stored artist and adapter
 * position. The queue button is shown only when the context is a MusicActivity that has a queue.
 * The button does no queueing itself: a tap calls onItemAction with isLongPress false and a long
 * press calls it with true, each on a new background thread.
 */
package com.fennelin.lima.adapter.viewholder;

import android.content.Context;
import android.support.v4.content.res.ResourcesCompat;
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
import com.fennelin.lima.models.LIArtist;
import com.fennelin.lima.util.MediaFormatter;
import com.fennelin.lima.util.glide.ThumbnailKeyLoader;
import com.fennelin.lima.views.FlipImageView;
import com.limatechnology.lima.android.R;

public class ArtistViewHolder extends BaseViewHolder implements OnClickListener, OnLongClickListener {

    private TextView subtitleView;
    private TextView nameView;
    private ImageView coverView;
    private FlipImageView addToQueueView;

    private MusicItemListener listener;

    /**
     * Set by bind and read both by the click handlers and by the queue-button threads.
     */
    private LIArtist artist;

    public ArtistViewHolder(View view, MusicItemListener listener) {
        super(view, new MultiSelector());
        nameView = (TextView) view.findViewById(R.id.name);
        subtitleView = (TextView) view.findViewById(R.id.subtitle_pin);
        addToQueueView = (FlipImageView) view.findViewById(R.id.add_to_queue);
        coverView = (ImageView) view.findViewById(android.support.design.R.id.image);

        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        listener.onItemClick(view, artist, this.getAdapterPosition());
    }

    @Override
    public boolean onLongClick(View view){
        // Reports the same event as a plain click and returns false, so the long press is not
        // consumed.
        listener.onItemClick(view, artist, this.getAdapterPosition());
        return false;
    }

    protected Context getContext() {
        return itemView.getContext();
    }

    public void bind(LIArtist item) {
        artist = item;

        nameView.setText(item.getName());
        subtitleView.setText(MediaFormatter.formatArtistSummary(getContext().getResources(), item));
        loadCover(item);
        setupQueueButton(item);

        itemView.setOnClickListener(this);
    }

    private void loadCover(LIArtist item) {
        // A null or empty image string falls through to the placeholder branch instead of starting
        // a Glide load.
        if (item.hasImage() && !item.getImage().isEmpty()) {
            coverView.setScaleType(ScaleType.FIT_XY);
            coverView.setBackgroundResource(R.color.place_holder_grey);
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
            // Clearing first stops a pending load for an earlier artist from replacing the
            // placeholder in this recycled view.
            Glide.clear(coverView);
            coverView.setScaleType(ScaleType.CENTER);
            coverView.setImageDrawable(ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.artist_placeholder_mini, null));
            coverView.setBackgroundResource(R.drawable.gradient_music);
        }
    }

    private void setupQueueButton(final LIArtist item){
        if (getContext() != null && getContext() instanceof MusicActivity) {

            // Hidden whenever there is no queue or the context is not a MusicActivity, so a
            // recycled row never keeps a stale visible button.
            if (((MusicActivity) getContext()).hasQueue()) {
                addToQueueView.setVisibility(View.VISIBLE);
                addToQueueView.setTag(item);
                addToQueueView.setOnFlipListener(new FlipImageView.OnFlipListener() {
                    @Override
                    public void onClick(FlipImageView view) {
                        final FlipImageView target = view;
                        if (getContext() instanceof MusicActivity) {
                            new Thread() {
                                public void run() {
                                    // The thread reads the artist field and getAdapterPosition()
                                    // when it runs, not when the tap happened, so it uses whatever
                                    // the holder is bound to at that moment.
                                    listener.onItemAction(target, artist, getAdapterPosition(), false);
                                }
                            }.start();
                        }
                    }

                    @Override
                    public void onFlipStart(FlipImageView view) {
                        //NOP
                    }

                    @Override
                    public void onFlipEnd(FlipImageView view) {
                        // Returns a flipped button to its normal face when the flip animation
                        // ends.
                        if (view.isFlipped()) {
                            view.toggleFlip(true);
                        }
                    }
                });

                addToQueueView.setOnLongClickListener(new OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {
                        if (getContext() instanceof MusicActivity) {
                            new Thread() {
                                public void run() {
                                    // Same call as the tap but with isLongPress true; returning
                                    // true below consumes the long press.
                                    listener.onItemAction(v, artist, getAdapterPosition(), true);
                                }
                            }.start();
                        }
                        return true;
                    }
                });
            } else {
                addToQueueView.setVisibility(View.GONE);
            }
        } else {
            addToQueueView.setVisibility(View.GONE);
        }
    }
}
