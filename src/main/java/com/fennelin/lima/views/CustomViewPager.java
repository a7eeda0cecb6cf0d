/*
 * A ViewPager whose swipe paging is off until setPagingEnabled(true) is called; while it is off,
 * touches are neither intercepted nor handled.
 */
package com.fennelin.lima.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomViewPager extends ViewPager {

    /**
     * False by default, so a new pager ignores swipes and can only change pages from code.
     */
    private boolean pagingEnabled = false;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean value = false;
        try{
            if(pagingEnabled){
                value = super.onInterceptTouchEvent(event);
            }
        }catch(IllegalArgumentException e){
            e.printStackTrace();
        }
        return value;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return pagingEnabled && super.onTouchEvent(event);
    }

    public void setPagingEnabled(boolean enabled){
        this.pagingEnabled = enabled;
    }
}
