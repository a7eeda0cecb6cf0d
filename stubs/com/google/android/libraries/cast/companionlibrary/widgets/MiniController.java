package com.google.android.libraries.cast.companionlibrary.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.cast.MediaStatus;

// Stand-in for the Cast Companion Library's MiniController: a bar with the title of what is cast and
// a play/pause button; VideoCastManager fills it.
public class MiniController extends LinearLayout {

    public interface OnMiniControllerChangedListener {
        void onPlayPauseClicked(View v) throws Exception;
    }

    private final TextView title;
    private final Button playPause;
    private OnMiniControllerChangedListener listener;

    public MiniController(Context context, AttributeSet attrs) {
        super(context, attrs);
        title = new TextView(context);
        playPause = new Button(context);
        addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(playPause);
        playPause.setText("Play");
        playPause.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (listener != null) listener.onPlayPauseClicked(v);
                } catch (Exception e) {
                    Log.w("MiniController", "play/pause failed", e);
                }
            }
        });
        setVisibility(GONE);
    }

    public void setOnMiniControllerChangedListener(OnMiniControllerChangedListener listener) {
        this.listener = listener;
    }

    public void removeOnMiniControllerChangedListener(OnMiniControllerChangedListener listener) {
        if (this.listener == listener) this.listener = null;
    }

    public void setTitle(String text) {
        title.setText(text);
    }

    /**
     * Ignores idleReason and shows Play while buffering; the library's widget shows a loading
     * indicator when buffering and uses idleReason to pick what an idle player shows.
     */
    public void setPlaybackStatus(int state, int idleReason) {
        playPause.setText(state == MediaStatus.PLAYER_STATE_PLAYING ? "Pause" : "Play");
    }
}
