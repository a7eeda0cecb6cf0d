package com.fennelin.lima.util;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Custom CharacterStyle that applies a custom Typeface
 */
public class CustomTypefaceSpan extends MetricAffectingSpan {

    /**
     * Typeface to apply to the string
     */
    private Typeface typeface;

    /**
     * Create instance of TypefaceSpan
     * @param context
     * @param typefaceName
     */
    public CustomTypefaceSpan(Context context, String typefaceName) {
        super();
        // The application context keeps this span from holding an Activity. loadTypeface returns
        // null on failure, and a null typeface leaves the paint on the default font.
        typeface = TypefaceUtils.loadTypeface(context.getApplicationContext(),
                typefaceName);
    }

    /**
     * Applies the custom typeface to the span
     * @param ds
     */
    @Override
    public void updateMeasureState(TextPaint ds) {
        ds.setTypeface(typeface);
        // Measure and draw state must set the same typeface and flags. Otherwise text is laid out
        // with one font's widths and drawn with another.
        ds.setFlags(ds.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }

    /**
     * Applies the custom typeface to the span
     * @param tp
     */
    @Override
    public void updateDrawState(TextPaint tp) {
        tp.setTypeface(typeface);
        tp.setFlags(tp.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }
}
