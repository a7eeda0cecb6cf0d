package com.pluscubed.recyclerfastscroll;

import android.content.Context;
import android.graphics.Color;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

// Stand-in for RecyclerFastScroller 0.3 (pluscubed): a handle at the right edge that follows the
// RecyclerView's scroll position and, when dragged, scrolls the list there; it hides after a delay.
public class RecyclerFastScroller extends FrameLayout {

    private final View handle;
    private RecyclerView recyclerView;
    private OnTouchListener handleTouchListener;
    private int hideDelay = 1500;
    private boolean hidingEnabled = true;
    private final Runnable hide = new Runnable() {
        @Override
        public void run() {
            handle.animate().alpha(0f).setDuration(200);
        }
    };

    public RecyclerFastScroller(Context context) {
        this(context, null);
    }

    public RecyclerFastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        handle = new View(context);
        // The handle is always gray here; the library takes its colors from the theme and has
        // setters for them.
        handle.setBackgroundColor(Color.GRAY);
        addView(handle, new LayoutParams(RecyclerFastScrollerUtils.convertDpToPx(context, 8), RecyclerFastScrollerUtils.convertDpToPx(context, 48), Gravity.END));
        setTouchTargetWidth(RecyclerFastScrollerUtils.convertDpToPx(context, 24));
    }

    public void attachRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                update();
            }
        });
        update();
    }

    public void attachAdapter(RecyclerView.Adapter adapter) {
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                update();
            }
        });
    }

    /** The part of the scroller that the expanded bar pushes off screen is left out of the track. */
    public void attachAppBarLayout(CoordinatorLayout coordinatorLayout, final AppBarLayout appBarLayout) {
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                setPadding(0, 0, 0, appBarLayout.getTotalScrollRange() + verticalOffset);
                update();
            }
        });
    }

    public void setTouchTargetWidth(int width) {
        setMinimumWidth(width);
    }

    public void setHideDelay(int hideDelay) {
        this.hideDelay = hideDelay;
    }

    public void setHidingEnabled(boolean hidingEnabled) {
        this.hidingEnabled = hidingEnabled;
    }

    public void setOnHandleTouchListener(OnTouchListener listener) {
        handleTouchListener = listener;
    }

    private int track() {
        return getHeight() - getPaddingBottom() - handle.getHeight();
    }

    private void update() {
        if (recyclerView == null) return;
        int range = recyclerView.computeVerticalScrollRange() - recyclerView.computeVerticalScrollExtent();
        handle.setTranslationY(range <= 0 ? 0 : track() * (float) recyclerView.computeVerticalScrollOffset() / range);
        handle.setAlpha(1f);
        removeCallbacks(hide);
        if (hidingEnabled) postDelayed(hide, hideDelay);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (handleTouchListener != null && handleTouchListener.onTouch(handle, event)) return true;
        if (recyclerView == null || recyclerView.getAdapter() == null) return false;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            float fraction = Math.max(0f, Math.min(1f, (event.getY() - handle.getHeight() / 2f) / Math.max(1, track())));
            int count = recyclerView.getAdapter().getItemCount();
            if (count > 0) recyclerView.scrollToPosition(Math.min(count - 1, (int) (fraction * count)));
            update();
        }
        return true;
    }
}
