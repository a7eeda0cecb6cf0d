/*
 * A text view that applies a font named in its XML attributes when the "lima_font" preference
 * allows it, and whose public setFont lets code change the font later. UnderlineTextView extends
 * it, so its constructors also run for those links. setFont does not consult the preference; only
 * the attribute path does.
 */
package com.fennelin.lima.views.FontView;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.fennelin.lima.Attrs;
import com.fennelin.lima.util.TypefaceUtils;

// Custom font TextView implementation

public class TextViewFont extends AppCompatTextView {

    public TextViewFont(Context context) {
        super(context);
    }

    public TextViewFont(Context context, AttributeSet attrs) {
        super(context, attrs);
        // In the layout editor's preview the font lookup is skipped, so the preview shows the
        // default typeface instead of loading preferences and fonts.
        if (!isInEditMode()) {
            readFontAttrs(context, attrs);
        }
    }

    public TextViewFont(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readFontAttrs(context, attrs);
    }

    @SuppressWarnings("ConstantConditions")
    private void readFontAttrs(Context context, AttributeSet attrs) {
        // Check user settings first
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // An absent key defaults to true, so the custom font applies until the user disables it.
        boolean showFont = sharedPref.getBoolean("lima_font", true);

        if (showFont) {
            TypedArray styledAttrs = context.obtainStyledAttributes(attrs, Attrs.Styleable.TextViewFont);

            // grab font name
            String typefaceName = styledAttrs.getString(0);
            TypefaceUtils.applyTypeface(this, context, typefaceName);

            // Recycling after the typeface is applied keeps the pooled array from being reused
            // while it is still being read.
            styledAttrs.recycle();
        }
    }

    // Sets the desired font
    public void setFont(Context context, String fontName) {
    TypefaceUtils.applyTypeface(this, context, fontName);
    // OR-ing in SUBPIXEL_TEXT_FLAG keeps every paint flag that is already set and adds subpixel
    // text positioning for the new font.
    setPaintFlags(getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }
}
