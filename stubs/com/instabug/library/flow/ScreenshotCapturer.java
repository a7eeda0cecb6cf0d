package com.instabug.library.flow;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

// Stand-in for Instabug 4.x ScreenshotCapturer: draws the activity's window into a PNG in the cache directory.
public class ScreenshotCapturer {

    public interface Listener {
        void onCapture(Uri screenshotUri);

        void onError(Throwable error);
    }

    public static void capture(Activity activity, Listener listener) {
        try {
            View root = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File file = new File(activity.getCacheDir(), "instabug-screenshot-" + System.currentTimeMillis() + ".png");
            try (OutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            bitmap.recycle();
            listener.onCapture(Uri.fromFile(file));
        } catch (Exception e) {
            listener.onError(e);
        }
    }
}
