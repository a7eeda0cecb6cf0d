package com.fennelin.lima.util;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

/**
 * System UI Controller that can be used by activities that want to control system
 * UI visibility.
 */
public class SystemUiController {
    /**
     * A shared no-op keeps callback non-null. setCallback falls back to it on null.
     */
    private static FullscreenCallback defaultCallback = new FullscreenCallback() {
        @Override
        public void onVisibilityChanged(boolean visible) {
            //Do nothing by default :)
        }
    };
    Activity activity;
    View view;

    FullscreenCallback callback = defaultCallback;

    protected boolean visible = true;

    SystemUiController(Activity activity, View view, int flags) {
        this.activity = activity;
        this.view = view;
    }

    private View.OnSystemUiVisibilityChangeListener visibilityListener = new View.OnSystemUiVisibilityChangeListener() {
        @Override
        public void onSystemUiVisibilityChange(int visibility) {
            // Only an exact SYSTEM_UI_FLAG_VISIBLE (0) sets visible here. The listener never sets
            // it to false; hideSystemUi does.
            if (visibility == View.SYSTEM_UI_FLAG_VISIBLE) {
                visible = true;
            }

            // The value is mirrored onto the decor view, which need not be the view passed in.
            activity.getWindow().getDecorView().setSystemUiVisibility(visibility);

            // Before Jelly Bean, the window's FLAG_FULLSCREEN is cleared on every change.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                activity.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }

            // The callback gets the controller's own state, not the raw visibility bits.
            callback.onVisibilityChanged(isVisible());
        }
    };

    /**
     * Creates a new SystemUiController.
     *
     * @param activity the activity that will control system UI
     */
    public static SystemUiController create(Activity activity, View view, int flags) {
        return new SystemUiController(activity, view, flags);
    }

    public void attach() {
        // Until this is called, changes made by the system are not seen. hideSystemUi and
        // showSystemUi still notify the callback directly.
        view.setOnSystemUiVisibilityChangeListener(visibilityListener);
    }


    protected boolean isVisible() {
        return visible;
    }

    /**
     * Hides the system ui (immersive fullscreen)
     */
    public void hideSystemUi() {
        // Set before the listener runs. The non-zero flags below leave it false.
        visible = false;

        final int flags = View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        view.setSystemUiVisibility(flags);

        // Invoked directly so the callback fires at once, even before attach().
        visibilityListener.onSystemUiVisibilityChange(flags);
    }

    /**
     * Shows the system ui
     */
    public void showSystemUi() {
        visible = true;
        // The layout flags are kept so the content stays laid out behind the bars when they
        // return.
        final int flags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        view.setSystemUiVisibility(flags);

        visibilityListener.onSystemUiVisibilityChange(flags);

    }

    /**
     * Hides or shows the UI bars
     */
    public void toggleSystemUi() {
        // Toggling follows the visible field rather than querying the system.
        if (isVisible()) {
            hideSystemUi();
        } else {
            showSystemUi();
        }
    }

    public void setCallback(FullscreenCallback callback) {
        this.callback = callback == null ? defaultCallback : callback;
    }

    /***
     * Implementation of an observer for the fullscreen state
     *
     */
    public interface FullscreenCallback {

        /***
         * Triggered when the screens change visibilities
         *
         * @param visible true if it's visible
         */
        void onVisibilityChanged(boolean visible);
    }
}
