/*
 * Provides an on-screen playback bar that drives a player through the MediaPlayerControl
 * callbacks: play/pause, a 5-second rewind, a 15-second forward, a fullscreen toggle and a seek
 * bar. setAnchorView must run first, because it inflates the layout and binds the buttons, seek
 * bar, time labels and formatter, and showController only attaches the bar once an anchor is set.
 * Most key presses, touches and clicks call showController, which also starts a once-per-second
 * progress refresh driven by message code 2 on ProgressHandler. The dragging and shown flags are
 * shared by the seek listener, the refresh loop and hide, and they decide when that loop stops.
 */
package com.fennelin.lima.player;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fennelin.lima.util.Logger;
import com.limatechnology.lima.android.R;

import java.lang.ref.WeakReference;
import java.util.Formatter;
import java.util.Locale;

public class VideoControllerView extends FrameLayout {
    /**
     * Null until setMediaPlayer is called; most methods return early while it is null.
     */
    private MediaPlayerControl player;
    private Context context;
    private ViewGroup anchorView;
    private View controllerView;
    private ProgressBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private StringBuilder formatBuilder;
    /**
     * Writes into formatBuilder; both are created in bindControls, the same place the time views
     * are set, so stringForTime is only reached once the controls are bound.
     */
    private Formatter formatter;
    private ImageButton pauseButton;
    private ImageButton fullscreenButton;
    private ImageButton ffwdButton;
    private ImageButton rewButton;
    private ImageButton nextButton;
    private ImageButton prevButton;
    /**
     * True while the user drags the seek bar; updateProgress then returns 0 without touching the
     * bar, and the refresh loop stops rescheduling itself.
     */
    private boolean dragging;
    /**
     * True while this view is attached to anchorView; set in showController and cleared in hide.
     */
    private boolean shown;
    /**
     * Set true in the constructor; decides whether the rewind and forward buttons are visible when
     * not compact.
     */
    private boolean showSkipButtons;
    /**
     * When true, bindControls leaves the visibility of the skip, next and previous buttons as the
     * layout defines it.
     */
    private boolean compact = false;

    public VideoControllerView(Context context) {
        super(context);
        this.context = context;
        showSkipButtons = true;
        Logger.log(Log.INFO, "VideoControllerView", "VideoControllerView");
    }

    /**
     * Refreshes the play/pause and fullscreen icons right away; if called before setAnchorView
     * these updates do nothing, because controllerView is still null.
     */
    public void setMediaPlayer(MediaPlayerControl player) {
        this.player = player;
        updatePlayPause();
        updateFullscreenButton();
    }

    public void updatePlayPause() {
        if (controllerView == null || pauseButton == null || player == null) {
            return;
        }

        if (player.isPlaying()) {
            pauseButton.setImageResource(R.drawable.icon_player_pause);
        } else {
            pauseButton.setImageResource(R.drawable.icon_player_play);
        }
    }

    private void updateFullscreenButton() {
        if (controllerView == null || fullscreenButton == null || player == null) {
            return;
        }

        if (player.isFullScreen()) {
            fullscreenButton.setImageResource(R.drawable.icon_check);
        } else {
            fullscreenButton.setImageResource(R.drawable.icon_check);
        }
    }

    /**
     * Public entry for a one-off progress refresh, skipped until the controls are bound and a
     * player is set.
     */
    public void syncProgress() {
        if (progressBar == null || pauseButton == null || player == null) {
            return;
        }

        updateProgress();
    }

    /**
     * Returns the player position in milliseconds, or 0 when there is no player or a drag is in
     * progress. The bar runs from 0 to 1000, so progress is the position in per-mille of duration:
     * position 30000 of 120000 gives 1000*30000/120000 = 250. The buffer percentage is scaled by
     * 10 to the same range, so 40 becomes 400.
     */
    private long updateProgress() {
        if (player == null || dragging) {
            return 0;
        }

        long position = player.getCurrentPosition();
        long duration = player.getDuration();
        if (progressBar != null) {
            // A zero or unknown duration leaves the primary progress untouched and avoids a
            // division by zero.
            if (duration > 0) {
                long pos = 1000L * position / duration;
                progressBar.setProgress((int) pos);
            }
            long percent = player.getBufferPercentage();
            progressBar.setSecondaryProgress((int) percent * 10);
        }

        if (totalTimeView != null)
            totalTimeView.setText(stringForTime(duration));
        if (currentTimeView != null)
            currentTimeView.setText(stringForTime(position));

        return position;
    }

    /**
     * Splits milliseconds into h:mm:ss and drops the hour field when it is zero: 3725000 ms is
     * 3725 s, which gives 1:02:05, while 125000 ms gives 02:05.
     */
    private String stringForTime(long timeMs) {
        long totalSeconds = timeMs / 1000L;

        long seconds = totalSeconds % 60L;
        long minutes = (totalSeconds / 60L) % 60L;
        long hours = totalSeconds / 3600L;

        // The formatter appends to formatBuilder, so the builder is emptied first; without this,
        // each call would also return every earlier time.
        formatBuilder.setLength(0);
        return hours > 0L ? formatter.format("%d:%02d:%02d", Long.valueOf(hours), Long.valueOf(minutes), Long.valueOf(seconds)).toString() :
                            formatter.format("%02d:%02d", Long.valueOf(minutes), Long.valueOf(seconds)).toString();
    }

    /**
     * Must be called before show. It builds the controller layout inside this view, and
     * removeAllViews keeps repeated calls from stacking copies.
     */
    public void setAnchorView(ViewGroup view) {
        anchorView = view;

        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);

        removeAllViews();
        View v = makeControllerView();
        addView(v, frameParams);
    }

    private View makeControllerView() {
        controllerView = View.inflate(context, R.layout.media_controller, null);

        bindControls(controllerView);
        return controllerView;
    }

    /**
     * Looks up each control by id and tolerates any of them being absent from the layout. The seek
     * bar gets a max of 1000, matching the per-mille arithmetic in updateProgress and
     * onProgressChanged.
     */
    private void bindControls(View view) {
        pauseButton = view.findViewById(com.instabug.library.R.id.pause);
        if (pauseButton != null) {
            pauseButton.requestFocus();
            pauseButton.setOnClickListener(pauseListener);
        }

        fullscreenButton = view.findViewById(R.id.fullscreen);
        if (fullscreenButton != null) {
            fullscreenButton.requestFocus();
            fullscreenButton.setOnClickListener(fullscreenListener);
        }

        ffwdButton = view.findViewById(R.id.ffwd);
        if (ffwdButton != null) {
            ffwdButton.setOnClickListener(ffwdListener);
            // Outside compact mode the skip buttons follow showSkipButtons, and next and previous
            // are hidden below.
            if (!compact) {
                ffwdButton.setVisibility(showSkipButtons ? View.VISIBLE : View.GONE);
            }
        }

        rewButton = view.findViewById(R.id.rew);
        if (rewButton != null) {
            rewButton.setOnClickListener(rewListener);
            if (!compact) {
                rewButton.setVisibility(showSkipButtons ? View.VISIBLE : View.GONE);
            }
        }

        nextButton = view.findViewById(com.instabug.library.R.id.next);
        if (nextButton != null && !compact) {
            nextButton.setVisibility(View.GONE);
        }

        prevButton = view.findViewById(R.id.prev);
        if (prevButton != null && !compact) {
            prevButton.setVisibility(View.GONE);
        }

        progressBar = (SeekBar) view.findViewById(R.id.mediacontroller_progress);
        if (progressBar != null) {
            if (progressBar instanceof SeekBar) { SeekBar seeker = (SeekBar) progressBar;
                seeker.setOnSeekBarChangeListener(seekListener);
            }
            progressBar.setMax(1000);
        }

        totalTimeView = view.findViewById(android.support.design.R.id.time);
        currentTimeView = view.findViewById(R.id.time_current);
        formatBuilder = new StringBuilder();
        // Uses the default locale for the digits in the time labels.
        formatter = new Formatter(formatBuilder, Locale.getDefault());
    }

    public void show() {
        showController(3000);
    }

    /**
     * Attaches this view to the bottom of anchorView only on the first call after a hide; later
     * calls just refresh the icons. Every call posts message 2, so the progress loop restarts even
     * if it stopped while playback was paused.
     */
    private void showController(int timeout) {
        if (!shown && anchorView != null) {
            // Progress and button states are refreshed before attaching, so the bar does not
            // appear with stale values.
            updateProgress();
            if (pauseButton != null) {
                pauseButton.requestFocus();
            }
            updateButtonStates();


            FrameLayout.LayoutParams tlp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);

            anchorView.addView(this, tlp);
            shown = true;
        }
        updatePlayPause();
        updateFullscreenButton();

        progressHandler.sendEmptyMessage(2);
    }

    /**
     * Only ever disables controls the player does not support; setEnabled relies on this running
     * after it has enabled everything.
     */
    private void updateButtonStates() {
        if (player == null) {
            return;
        }
        try {
            if (pauseButton != null && !player.canPause()) {
                pauseButton.setEnabled(false);
            }

            if (rewButton != null && !player.canSeekBackward()) {
                rewButton.setEnabled(false);
            }
            if (ffwdButton != null && !player.unbindCoreService()) {
                ffwdButton.setEnabled(false);
            }
        } catch (IncompatibleClassChangeError ex) {
            // We were given an old version of the interface, that doesn't have
            // the canPause/canSeekXYZ methods. This is OK, it just means we
            // assume the media can be paused and seeked, and so we don't
            // disable the buttons.
        }
    }

    public boolean isShowing() {
        return shown;
    }

    /**
     * Returns true, consuming the key, for every key except volume keys and unlisted keys, which
     * go to the superclass. uniqueDown limits actions to the first down event, so held keys and
     * key-up events do nothing. With no player, all keys are consumed.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled = true;

        if (player == null) {
            return handled;
        }
        int keyCode = event.getKeyCode();
        boolean uniqueDown = event.getRepeatCount() == 0
                && event.getAction() == KeyEvent.ACTION_DOWN;
        if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK ||
                keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ||
                keyCode == KeyEvent.KEYCODE_SPACE) {
            if (uniqueDown) {
                togglePlayPause();
                showController(3000);
                if (pauseButton != null) {
                    pauseButton.requestFocus();
                }
            }
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
            // The play and pause keys act only when they would change the state, unlike the toggle
            // keys above.
            if (uniqueDown && !player.isPlaying()) {
                player.start2();
                updatePlayPause();
                showController(3000);
            }
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP
                || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            if (uniqueDown && player.isPlaying()) {
                player.pause();
                updatePlayPause();
                showController(3000);
            }
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode == KeyEvent.KEYCODE_VOLUME_UP
                || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
            handled = super.dispatchKeyEvent(event);
        } else if (keyCode == KeyEvent.KEYCODE_BACK
                || keyCode == KeyEvent.KEYCODE_MENU) {
            // Back and menu hide the bar and are consumed rather than passed on.
            if (uniqueDown) {
                hide();
            }
        } else {
            // Any other key also re-shows the bar before normal dispatch.
            showController(3000);
            handled = super.dispatchKeyEvent(event);
        }

        return handled;
    }

    /**
     * Chooses pause or start from the current state, then updates the icon to match.
     */
    private void togglePlayPause() {
        if (player == null) {
            return;
        }

        if (player.isPlaying()) {
            player.pause();
        } else {
            player.start2();
        }
        updatePlayPause();
    }

    /**
     * Also cancels pending progress messages so the refresh loop stops while hidden; shown is
     * cleared even if the removal threw.
     */
    public void hide() {
        if (anchorView != null) {
            try {
                anchorView.removeView(this);
                progressHandler.removeMessages(2);
            } catch (IllegalArgumentException ex) {
                Log.w("MediaController", "already removed");
            }
            shown = false;
        }
    }

    private void toggleFullscreen() {
        if (player != null) {
            player.toggleFullScreen();
        }
    }

    public void setSeekable(boolean seekable) {
        progressBar.setEnabled(seekable);
    }

    /**
     * Callbacks the controller uses to read and drive playback. seekTo receives the target in
     * milliseconds together with the same target as a fraction of the duration.
     */
    public interface MediaPlayerControl {
        void start2();
        void pause();
        long getDuration();
        long getCurrentPosition();
        void seekTo(long timeInMillis, float percentPos);
        boolean isPlaying();
        long getBufferPercentage();
        boolean canPause();
        boolean unbindCoreService();
        boolean canSeekBackward();
        boolean isFullScreen();
        void toggleFullScreen();
    }

    private View.OnClickListener pauseListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            togglePlayPause();
            showController(3000);
        }
    };

    private View.OnClickListener fullscreenListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            toggleFullscreen();
            showController(3000);
        }
    };

    /**
     * Seeks 5 seconds back: from 60000 ms of 120000 the target is 55000 and the fraction is
     * 55000/120000, about 0.458. The fraction is 0 when the duration is unknown.
     */
    private View.OnClickListener rewListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (player != null) {
                long pos = player.getCurrentPosition();
                pos -= 5000;
                long duration = player.getDuration();
                player.seekTo(pos, duration > 0 ? (float) pos / duration : 0f);
                updateProgress();
                showController(3000);
            }
        }
    };

    /**
     * Seeks 15 seconds forward using the same fraction rule: from 60000 ms of 120000 the target is
     * 75000 and the fraction is 0.625.
     */
    private View.OnClickListener ffwdListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (player != null) {
                long pos = player.getCurrentPosition();
                pos += 15000;
                long duration = player.getDuration();
                player.seekTo(pos, duration > 0 ? (float) pos / duration : 0f);
                updateProgress();
                showController(3000);
            }
        }
    };

    /**
     * Applies the flag to every bound control, then updateButtonStates disables again those the
     * player cannot support.
     */
    @Override
    public void setEnabled(boolean enabled) {
        if (pauseButton != null) {
            pauseButton.setEnabled(enabled);
        }
        if (ffwdButton != null) {
            ffwdButton.setEnabled(enabled);
        }
        if (rewButton != null) {
            rewButton.setEnabled(enabled);
        }
        if (nextButton != null) {
            nextButton.setEnabled(enabled);
        }
        if (prevButton != null) {
            prevButton.setEnabled(enabled);
        }
        if (progressBar != null) {
            progressBar.setEnabled(enabled);
        }
        updateButtonStates();
        super.setEnabled(enabled);
    }

    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(SeekBar bar) {
            showController(3600000);
            dragging = true;

            // showController has just posted message 2, and removing it here, after that call,
            // keeps the loop from moving the bar under the user's finger.
            progressHandler.removeMessages(2);
        }

        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
            if (player == null || !fromuser) {
                // We're not interested in programmatically generated changes to
                // the progress bar's position.
                return;
            }

            // Maps the bar value back to milliseconds: progress 250 with duration 200000 gives
            // 50000, passed with fraction 0.25. The player seeks on every user move, not only on
            // release.
            long newposition = player.getDuration() * progress / 1000L;
            player.seekTo((int) newposition, progress / 1000f);
            if (currentTimeView != null)
                currentTimeView.setText(stringForTime((int) newposition));
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            // dragging must be cleared before updateProgress, which would otherwise return early
            // and leave the bar unchanged.
            dragging = false;
            updateProgress();
            updatePlayPause();
            showController(3000);

            progressHandler.sendEmptyMessage(2);
        }
    };

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        showController(3000);
        return false;
    }

    /**
     * Touches on the bar re-show it and are always consumed; trackball events re-show it but are
     * not consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        showController(3000);
        return true;
    }

    /**
     * Rebinds the controls if a controller layout already exists; before setAnchorView there is
     * nothing to bind.
     */
    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        if (controllerView != null) {
            bindControls(controllerView);
        }
    }

    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
        event.setClassName(VideoControllerView.class.getName());
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setClassName(VideoControllerView.class.getName());
    }

    private Handler progressHandler = new ProgressHandler(this);

    /**
     * Holds the view weakly so queued messages do not keep a detached controller reachable;
     * messages for a collected view, or for one without a player, are dropped.
     */
    private static class ProgressHandler extends Handler {
        private final WeakReference<VideoControllerView> controllerRef;

        ProgressHandler(VideoControllerView controller) {
            controllerRef = new WeakReference<>(controller);
        }

        @Override
        public void handleMessage(Message msg) {
            VideoControllerView controller = controllerRef.get();
            if (controller == null || controller.player == null) {
                return;
            }
            switch (msg.what) {
                case 2:
                    // After each refresh the handler reschedules itself only while the bar is
                    // shown, not being dragged and the player is playing, so the loop ends on
                    // pause, hide or drag.
                    long pos = controller.updateProgress();
                    if (!controller.dragging && controller.shown && controller.player.isPlaying()) {
                        msg = obtainMessage(2);
                        // Waits until the next whole-second boundary of the position: at 12340 ms
                        // the next refresh comes after 1000 - 340 = 660 ms.
                        sendMessageDelayed(msg, 1000 - (pos % 1000));
                    }
                    break;
            }
        }
    }
}
