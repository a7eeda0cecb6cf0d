/*
 * Loads font files from the app's assets into Typeface objects and applies them to a TextView or,
 * through CustomTypefaceSpan, to a whole string. Each loaded typeface is cached by its asset path
 * in a shared static table, so a path that loaded once is not read again.
 */
package com.fennelin.lima.util;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.widget.TextView;

import java.util.Hashtable;

public class TypefaceUtils {

    /**
     * All reads and writes go through a synchronized block on this table, so the check-then-put in
     * loadTypeface runs as one step across threads.
     */
    private static final Hashtable<String, Typeface> typefaceCache = new Hashtable<String, Typeface>();

    public static SpannableString createBoldText(Context applicationContext, String text) {

        SpannableString title = new SpannableString(text);
        // The span covers the whole text with exclusive flags, so text inserted later at either
        // edge is not bolded.
        title.setSpan(new CustomTypefaceSpan(applicationContext, "fonts/lato_bold.ttf"), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return title;
    }

    public static void applyTypeface(TextView textView, Context context, String typefaceName) {
        final Typeface typeface;
        try {
            typeface = loadTypeface(context, typefaceName);
            // The typeface is loaded before the null check, so a null view still fills the cache.
            if (textView == null) {
                return;
            }
        } catch (Exception e) {
            Log.e("Typefaces", "Could not get typeface: " + e.getMessage());
            return;
        }
        // loadTypeface reports a failed load by returning null rather than throwing, and that null
        // is passed on here.
        textView.setTypeface(typeface);
    }

    public static Typeface loadTypeface(Context context, String assetPath) {
        if (assetPath == null) {
            return null;
        }
        synchronized (typefaceCache) {
            if (!typefaceCache.containsKey(assetPath)) {
                try {
                    final Typeface typeface = Typeface.createFromAsset(context.getAssets(),
                            assetPath);
                    typefaceCache.put(assetPath, typeface);
                } catch (Exception e) {
                    Log.e("Typefaces",
                            "Could not get typeface '" + assetPath + "' because "
                                    + e.getMessage());
                    // A failed path is not cached, so the next call tries the asset again.
                    return null;
                }
            }
            return typefaceCache.get(assetPath);
        }
    }

}
