/*
 * An auto-complete text field that, when the user's "lima_font" preference allows it, looks up a
 * font name in its XML attributes and applies it through TypefaceUtils. The preference is read
 * once, at construction, so changing it later affects only fields created after the change.
 */
package com.fennelin.lima.views.FontView;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.PreferenceManager;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.util.AttributeSet;

import com.fennelin.lima.Attrs;
import com.fennelin.lima.util.TypefaceUtils;

// Custom font AutoCompleteTextView implementation

public class AutoCompleteTextViewFont extends AppCompatAutoCompleteTextView {

    public AutoCompleteTextViewFont(Context context) {
        super(context);
    }

    public AutoCompleteTextViewFont(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoCompleteTextViewFont(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Font attributes are read only after the superclass constructor has applied its own XML
        // attributes to the view.
        readFontAttrs(context, attrs);
    }

    @SuppressWarnings("ConstantConditions")
    private void readFontAttrs(Context context, AttributeSet attrs) {
        // Check user settings first
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing "lima_font" key counts as true, so the custom font is used unless the user has
        // turned it off.
        boolean showFont = sharedPref.getBoolean("lima_font", true);

        if (showFont) {
            // Index 0 of the returned array is the first attribute listed in the TextViewFont
            // styleable, which is read here as the font name.
            TypedArray styledAttrs = context.obtainStyledAttributes(attrs, Attrs.Styleable.TextViewFont);

            // grab font name
            String typefaceName = styledAttrs.getString(0);
            TypefaceUtils.applyTypeface(this, context, typefaceName);

            // Recycling hands the TypedArray back to the framework's pool; the font name has
            // already been copied out as a String, so it stays valid.
            styledAttrs.recycle();
        }
    }
}
