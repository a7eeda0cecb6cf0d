/*
 * Launches the app the way a device launcher would and reports which screen ends up on display. It
 * starts from the manifest's launch intent and builds each activity with Robolectric. While an
 * activity finishes and starts another, it follows that activity, and it stops at the first one
 * that stays open. That last activity's decor view is printed with its texts, then measured, laid
 * out and drawn at the display's pixel size into a PNG. The core and MusicService are set up
 * before the first activity, and the core is stopped at the end.
 */
package com.fennelin.lima;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.fennelin.lima.musicplayer.MusicService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The app's start, as its host does it: the manifest's launcher activity, under LimaApplication, on
 * the device stand-in; screens the app opens follow. Prints the screen shown and its texts, and
 * draws it into a PNG (-Dstart.png, default target/start.png). Run by README's start command only.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The core and the bound MusicService exist before any activity is built, so the first
        // screen finds them running; stopCore at the end pairs with this call.
        DeviceTestSupport.createCore();
        DeviceTestSupport.createBound(MusicService.class);
        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity shown = null;
        while (next != null) {
            // The activity class comes from the intent's component name. setup() carries the
            // activity through create, start and resume before the check for a hand-off.
            shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            // An effectively final copy, because the lambda below cannot capture the reassigned
            // loop variable.
            Activity current = shown;
            DeviceTestSupport.waitFor(() -> current.isFinishing() && shadowOf(current).peekNextStartedActivity() != null);
            // peekNextStartedActivity leaves the intent queued and getNextStartedActivity removes
            // it. If the activity is still open after the wait, next becomes null and this
            // activity is the one reported.
            next = current.isFinishing() ? shadowOf(current).getNextStartedActivity() : null;
        }
        View screen = shown.getWindow().getDecorView();
        System.out.println("Activity shown: " + shown.getClass().getName());
        System.out.println("Texts on screen: " + DeviceTestSupport.texts(screen));

        int width = app.getResources().getDisplayMetrics().widthPixels;
        int height = app.getResources().getDisplayMetrics().heightPixels;
        // The decor view is measured and laid out by hand at the display size before drawing, so
        // it has real bounds; a 1080x1920 display gives a 1080x1920 ARGB_8888 bitmap of about 8
        // MB.
        screen.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The start.png system property overrides the output path, and a relative path is resolved
        // against the working directory.
        File png = new File(System.getProperty("start.png", "target/start.png"));
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the result.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen drawn to " + png.getAbsolutePath());
        DeviceTestSupport.stopCore();
    }
}
