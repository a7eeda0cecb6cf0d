/*
 * Applies a chosen typeface to the text of every tab added through any addTab overload. The
 * typeface is loaded once at construction from a styled font attribute, unless the lima_font
 * preference is false. Each addTab override first lets TabLayout add the tab and then walks that
 * tab's view to set the typeface on its TextView children.
 */
package com.fennelin.lima.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fennelin.lima.Attrs;
import com.fennelin.lima.util.TypefaceUtils;

/**
 * Custom font for tabs
 */
public class CustomTabLayout extends TabLayout {

    /**
     * Stays null with the single-argument constructor or when the preference is false; setTypeface
     * then receives null, which means the default typeface.
     */
    private Typeface typeface;

    public CustomTabLayout(Context context) {
        super(context);
    }

    public CustomTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadFont(context, attrs);
    }

    public CustomTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadFont(context, attrs);
    }

    private void loadFont(Context context, AttributeSet attrs){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The preference defaults to true, so the custom font applies unless it is turned off; the
        // font name is the first entry of Attrs.Styleable.TextViewFont.
        if(prefs.getBoolean("lima_font", true)){
            TypedArray a = context.obtainStyledAttributes(attrs, Attrs.Styleable.TextViewFont);
            String font = a.getString(0);
            typeface = TypefaceUtils.loadTypeface(context, font);
            a.recycle();
        }
    }

    @Override
    public void addTab(@NonNull Tab tab, int position, boolean setSelected) {
        super.addTab(tab, position, setSelected);
        // The font is set after super.addTab because the tab's view exists in the strip only once
        // the tab has been added.
        setTabsFont(tab);
    }

    @Override
    public void addTab(@NonNull Tab tab, boolean setSelected) {
        super.addTab(tab, setSelected);
        setTabsFont(tab);
    }

    @Override
    public void addTab(@NonNull Tab tab, int position) {
        super.addTab(tab, position);
        setTabsFont(tab);
    }

    @Override
    public void addTab(@NonNull Tab tab) {
        super.addTab(tab);
        setTabsFont(tab);
    }

    private void setTabsFont(Tab tab) {
        // Child 0 is the tab strip, and its child at the tab's position is that tab's view.
        ViewGroup vg = (ViewGroup) getChildAt(0);
        vg = (ViewGroup) vg.getChildAt(tab.getPosition());
        int tabChildsCount = vg.getChildCount();
        for (int i = 0; i < tabChildsCount; i++) {
            View tabViewChild = vg.getChildAt(i);
            if (tabViewChild instanceof TextView) {
                ((TextView) tabViewChild).setTypeface(typeface, Typeface.NORMAL);
            }
        }
    }
}
