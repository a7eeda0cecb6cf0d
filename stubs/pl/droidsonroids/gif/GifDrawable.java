package pl.droidsonroids.gif;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.IOException;

// Stand-in for android-gif-drawable's GifDrawable (its decoder is native Android code): the GIF's
// first frame, decoded by BitmapFactory, not animated.
public class GifDrawable extends BitmapDrawable {

    public GifDrawable(byte[] bytes) throws IOException {
        super(null, decode(bytes));
    }

    private static Bitmap decode(byte[] bytes) throws IOException {
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bitmap == null) {
            throw new IOException("not a decodable image: " + bytes.length + " bytes");
        }
        return bitmap;
    }
}
