package com.fennelin.lima.util.transformers;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Depth swipe: the page on the left slides away as usual, the page on the right waits beneath it,
 * fading and shrinking to three quarters as it gets farther.
 */
public class PageTransformer implements ViewPager.PageTransformer {

    private static final float MIN_SCALE = 0.75f;

    @Override
    public void transformPage(View page, float position) {
        if (position <= -1 || position >= 1) {
            page.setAlpha(0);
        } else if (position <= 0) {
            page.setAlpha(1);
            page.setTranslationX(0);
            page.setScaleX(1);
            page.setScaleY(1);
        } else {
            float scale = MIN_SCALE + (1 - MIN_SCALE) * (1 - position);
            page.setAlpha(1 - position);
            // Counter the pager's own offset so the page stays in place beneath the current one.
            page.setTranslationX(page.getWidth() * -position);
            page.setScaleX(scale);
            page.setScaleY(scale);
        }
    }
}
