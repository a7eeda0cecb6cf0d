/*
 * Recolors a drawable resource with a SRC_IN color filter, keeping its alpha shape while replacing
 * its colors with the given color; a missing resource returns null.
 */
package com.fennelin.lima.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

public class DrawableTinter {

    public static Drawable tintDrawable(Context context, Integer drawable, Integer color) {
        Drawable result = null;
        try {
            Drawable _drawable = context.getResources().getDrawable(drawable);
            // mutate keeps the filter from changing other users of the shared cached drawable.
            Drawable newDrawable = _drawable.mutate();

            newDrawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));

            result = newDrawable;
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }

        return result;
    }

}
