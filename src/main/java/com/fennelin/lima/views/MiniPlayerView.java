/*
 * A compact player bar that shows a track's cover, title and subtitle, a play/pause control and a
 * buffering spinner, and passes taps on to a MiniPlayerListener. Both constructors inflate the
 * layout, bind the child views and then attach click handlers, so the children exist before
 * handlers are set. Taps do nothing until a listener is registered. setCover loads artwork through
 * Glide and falls back to a placeholder on failure or a null track. setState switches between the
 * play/pause icon and the spinner according to an integer code.
 */
package com.fennelin.lima.views;

import android.content.Context;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.fennelin.lima.models.LITrack;
import com.fennelin.lima.util.glide.CacheKeyProvider;
import com.fennelin.lima.util.glide.ThumbnailKeyLoader;
import com.limatechnology.lima.android.R;

public class MiniPlayerView extends RelativeLayout {

    private ImageView coverView;
    private TextView titleView;
    private TextView artistView;
    private ImageView previousButton;
    private ImageView nextButton;
    private ImageView playPauseButton;
    private ProgressBar bufferingLoader;

    private MiniPlayerListener listener;

    /**
     * Constructor for creating the bar in code; the two-argument one below serves XML inflation.
     */
    public MiniPlayerView(final Context context) {
        super(context);

        LayoutInflater.from(context).inflate(R.layout.music_miniplayer, this);

        bindViews();

        setUpListeners();
    }

    public MiniPlayerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.music_miniplayer, this);

        bindViews();

        setUpListeners();
    }

    /**
     * findViewById returns null for an id missing from the layout, and setUpListeners would then
     * dereference that null.
     */
    private void bindViews() {
        coverView = (ImageView) findViewById(R.id.mini_cover);
        titleView = (TextView) findViewById(R.id.mini_title);
        artistView = (TextView) findViewById(R.id.mini_artist);
        previousButton = (ImageView) findViewById(R.id.mini_player_previous);
        nextButton = (ImageView) findViewById(R.id.mini_player_next);
        playPauseButton = (ImageView) findViewById(R.id.mini_player_playpause);
        bufferingLoader = (ProgressBar) findViewById(R.id.buffering_loader_mini);
    }

    private void setUpListeners() {
        nextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onNext();
                }
            }
        });
        previousButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onPrevious();
                }
            }
        });
        playPauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onPlayPause(v);
                }
            }
        });
        // Simple click on the mini player itself
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onOpen();
                }
            }
        });
    }

    /**
     * A null argument is ignored, so this method cannot clear an existing listener.
     */
    public void setOnMiniPlayerChangedListener(final MiniPlayerListener listener) {
        if (listener != null) {
            this.listener = listener;
        }
    }

    public void setCover(LITrack song) {
        // resource [song] is not empty
        if (song != null) {
            // Resets the scale type and background a placeholder may have set, before the new
            // image loads.
            coverView.setScaleType(ImageView.ScaleType.FIT_XY);
            coverView.setBackgroundResource(R.color.place_holder_grey);

            try {
                // The custom loader fetches the track's thumbnail. A tenth-size preview shows
                // first, and the request runs at low priority.
                Glide
                        .with(getContext())
                        .using(new ThumbnailKeyLoader(getContext()))
                        .load(song)
                        .crossFade()
                        .centerCrop()
                        .placeholder(R.color.place_holder_grey)
                        .error(R.color.place_holder_grey)
                        .thumbnail(0.1f)
                        .fitCenter()
                        .priority(Priority.LOW)
                        .listener(new RequestListener<CacheKeyProvider, GlideDrawable>() {
                            @Override
                            public boolean onException(Exception e, CacheKeyProvider model, Target<GlideDrawable> target, boolean isFirstResource) {
                                showPlaceholderCover();
                                return true;
                            }

                            @Override
                            public boolean onResourceReady(GlideDrawable resource, CacheKeyProvider model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                return false;
                            }
                        })
                        .into(coverView);
            } catch (Exception e) {
                // Any exception while building the request is only printed, and the cover is left
                // as it was.
                e.printStackTrace();
            }
        } else {
            showPlaceholderCover();
        }
    }

    /**
     * Centred placeholder icon on a gradient background, used for a null track and for load
     * failures.
     */
    private void showPlaceholderCover() {
        coverView.setScaleType(ImageView.ScaleType.CENTER);
        coverView.setImageResource(R.drawable.music_placeholder_mini);
        coverView.setBackgroundResource(R.drawable.gradient_music);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setSubtitle(String subtitle) {
        artistView.setText(subtitle);
    }

    /**
     * Codes 1 and 4 show the spinner, 2 shows the pause icon and 3 the play icon. Any other code
     * leaves the views unchanged.
     */
    public void setState(int playbackState) {
        switch (playbackState) {
            case 1:
            case 4:
                playPauseButton.setVisibility(INVISIBLE);
                bufferingLoader.setVisibility(VISIBLE);
                break;
            case 2:
                playPauseButton.setVisibility(VISIBLE);
                playPauseButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.icon_media_pause, null));
                bufferingLoader.setVisibility(INVISIBLE);
                break;
            case 3:
                playPauseButton.setVisibility(VISIBLE);
                playPauseButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.icon_media_play, null));
                bufferingLoader.setVisibility(INVISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * Callbacks for the three control buttons and for a tap on the bar itself.
     */
    public interface MiniPlayerListener {

        void onNext();

        void onPrevious();

        void onPlayPause(View view);

        void onOpen();
    }
}
