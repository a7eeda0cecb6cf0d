/*
 * Supplies shared list plumbing for the pinnable music lists: the recycler view, its linear layout
 * manager, a fast scroller that slides out when idle, and the loaded flag the subclasses set.
 * Subclasses must call setupViews before using these fields and call attachFastScroller once the
 * data is in place. Pin progress from PinAnimationFragment is routed to onResult, and the host
 * activity must implement NodeSelectionListener.
 */
package com.fennelin.lima.fragment;

import android.app.Activity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.fennelin.lima.fragments.PinAnimationFragment;
import com.fennelin.lima.models.LINode;
import com.limatechnology.lima.android.R;
import com.pluscubed.recyclerfastscroll.RecyclerFastScroller;

public abstract class BaseListFragment extends PinAnimationFragment {
    RecyclerView recyclerView;
    LinearLayoutManager layoutManager;
    RecyclerFastScroller fastScroller;
    protected NodeSelectionListener listener;
    /**
     * Set by subclasses once data is available, either loaded or restored; it controls the
     * progress header and the fast scroller decision.
     */
    boolean loaded;
    private RecyclerView.OnScrollListener scrollListener;

    @Override
    public void onPinProgressUpdate(int node, int percent, String filePath) {
        // The file path is not used; only the row index and the percentage are passed on.
        onResult(node, percent);
    }

    @Override
    public void updatePinProgress(int percent, final View v) {
        if (v != null) {
            final TextView subtitle = (TextView) v.findViewById(R.id.subtitle_pin);
            if (subtitle != null) {
                // Writes the percentage into the row's pin subtitle, if the row has one.
                subtitle.setText(String.format(getResources().getString(R.string.percentage_pinned), percent));
            }
        }
    }

    void setupViews(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.node_list);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        fastScroller = (RecyclerFastScroller) view.findViewById(R.id.fast_scroller);
    }

    void attachFastScroller() {
        // Skipped while detached, since getResources needs a host.
        if (isAdded()) {
            fastScroller.attachRecyclerView(recyclerView);
            // Starts shifted right by the handlebar width until scrolling brings it back to zero.
            fastScroller.setTranslationX(getResources().getDimension(R.dimen.fast_scroll_handlebar_width));
            // attachFastScroller can run once per load; removing the old listener keeps listeners
            // from stacking up.
            if (scrollListener != null) {
                recyclerView.removeOnScrollListener(scrollListener);
            }
            // Slide the fast scroller out a while after scrolling stops, show it again while scrolling
            scrollListener = new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    if (getActivity() != null && isResumed()) {
                        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                            // When scrolling stops, the scroller waits 2.5 seconds and then slides
                            // off by its own width over 0.5 seconds; any new scroll cancels this
                            // and snaps it back.
                            fastScroller.animate().translationX(fastScroller.getWidth()).setDuration(500l).setStartDelay(2500l).start();
                        } else {
                            fastScroller.animate().cancel();
                            fastScroller.setTranslationX(0);
                        }
                    }
                }
            };
            recyclerView.addOnScrollListener(scrollListener);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement NodeSelectionListener fails right away at attach
            // time.
            listener = (NodeSelectionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    public interface NodeSelectionListener {
        void onNodeSelected(LINode node);

        void onSelectionModeChanged(boolean enabled);
    }
}
