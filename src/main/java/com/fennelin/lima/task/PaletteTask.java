/*
 * Extracts a colour palette from the first bitmap passed in and gives it to a weakly held listener
 * on the main thread.
 */
package com.fennelin.lima.task;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v7.graphics.Palette;

import java.lang.ref.WeakReference;

public class PaletteTask extends AsyncTask<Bitmap, Integer, Palette> {

    private WeakReference<PaletteListener> listener;

    public PaletteTask(PaletteListener listener) {
        this.listener = new WeakReference<PaletteListener>(listener);
    }

    @Override
    protected Palette doInBackground(Bitmap... params) {
        Palette p = null;
        try {
            // Any exception, including a call with no bitmap, leaves the palette null, and the
            // listener still receives that null.
            p = Palette.from(params[0]).generate();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return p;
    }

    @Override
    protected void onPostExecute(Palette palette) {
        PaletteListener paletteListener = listener != null ? listener.get() : null;
        if (paletteListener != null) {
            paletteListener.onPaletteGenerated(palette);
        }
    }

    public interface PaletteListener {
        public void onPaletteGenerated(Palette p);
    }
}
