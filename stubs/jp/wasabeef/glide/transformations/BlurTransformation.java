package jp.wasabeef.glide.transformations;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

// Stand-in for glide-transformations 2.x BlurTransformation: scales down by `sampling`, then a box
// blur of `radius` pixels each way (the real one uses RenderScript).
public class BlurTransformation extends BitmapTransformation {

    private final int radius;
    private final int sampling;

    public BlurTransformation(Context context) {
        this(context, 25, 1);
    }

    public BlurTransformation(Context context, int radius, int sampling) {
        super(context);
        this.radius = radius;
        this.sampling = Math.max(1, sampling);
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap source, int outWidth, int outHeight) {
        int width = Math.max(1, source.getWidth() / sampling);
        int height = Math.max(1, source.getHeight() / sampling);
        // Makes a new bitmap and never reads the pool argument, where the library takes its output
        // bitmap from the BitmapPool.
        Bitmap result = Bitmap.createScaledBitmap(source, width, height, true).copy(Bitmap.Config.ARGB_8888, true);
        int[] pixels = new int[width * height];
        result.getPixels(pixels, 0, width, 0, 0, width, height);
        blur(pixels, width, height, 1, width);
        blur(pixels, height, width, width, 1);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    /** Averages each line (of `length` pixels `step` apart; `lines` lines `next` apart) over a window of 2 * radius + 1. */
    private void blur(int[] pixels, int length, int lines, int step, int next) {
        int[] line = new int[length];
        for (int l = 0; l < lines; l++) {
            int start = l * next;
            for (int i = 0; i < length; i++) line[i] = pixels[start + i * step];
            for (int i = 0; i < length; i++) {
                int from = Math.max(0, i - radius), to = Math.min(length - 1, i + radius);
                int a = 0, r = 0, g = 0, b = 0;
                for (int j = from; j <= to; j++) {
                    int c = line[j];
                    a += c >>> 24; r += (c >> 16) & 0xff; g += (c >> 8) & 0xff; b += c & 0xff;
                }
                int n = to - from + 1;
                pixels[start + i * step] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | b / n;
            }
        }
    }

    @Override
    public String getId() {
        return "BlurTransformation(radius=" + radius + ", sampling=" + sampling + ")";
    }
}
