package com.fennelin.lima;

import com.limatechnology.lima.android.R;

/**
 * The app's own attribute arrays, declared in res/values/attrs.xml.
 */
public final class Attrs {

    public static final class Styleable {
        /** Index 0: typeface, the font's asset path. */
        public static final int[] TextViewFont = R.styleable.TextViewFont;
        /** Index 0: link, the address UnderlineTextView opens. */
        public static final int[] Underlink = R.styleable.Underlink;
    }
}
