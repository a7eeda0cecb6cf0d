/*
 * Sets per-item offsets so the file cells of a grid with spanCount columns get spacing between
 * rows and columns but none at the outer edges, while header-type holders get no offsets at all.
 */
package com.fennelin.lima.views;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.fennelin.lima.adapter.viewholder.NodeViewHolder2;
import com.fennelin.lima.adapters.BaseNodeAdapter;
import com.fennelin.lima.adapters.MixedNodeAdapter;

public class GridSpacingDecoration extends RecyclerView.ItemDecoration {
	private int spacing; //lines and margins
	private int spanCount;
	private BaseNodeAdapter adapter;

	public GridSpacingDecoration(BaseNodeAdapter adapter, int spacing, int spanCount) {
		this.spacing = spacing;
		this.spanCount = spanCount;
		this.adapter = adapter;
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		int position = ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewAdapterPosition();
		RecyclerView.ViewHolder viewHolder = parent.getChildViewHolder(view);

		boolean isHeader = viewHolder instanceof MixedNodeAdapter.HeaderHolder || viewHolder instanceof NodeViewHolder2;

		if(isHeader) {
			outRect.top = outRect.bottom = 0;
			outRect.right = outRect.left = 0;
			return;
		}

		// Each column gives up spacing*(n-1)/n of its share. For example, width 1000, spacing 30
		// and 3 columns give items of 313 and a defaultPadding of 20. The left column then takes
		// right 20, the middle one left 10 and right 10, and the right column left 20.
		int itemWidthPx = (int) ((parent.getWidth() - spacing * (float) (spanCount - 1)) / spanCount);
		int defaultPadding = parent.getWidth() / spanCount - itemWidthPx;

		// Turns the adapter position into an index among grid cells by skipping two rows when the
		// header is shown, plus every folder.
		position -= ((adapter.isHeaderShown()? 1 : 0) * 2 + ((MixedNodeAdapter) adapter).getFolderCount());
		// Only rows after the first get top spacing.
		if(position >= spanCount) {
			outRect.top = spacing;
		} else {
			outRect.top = 0;
		}
		if(position%spanCount == 0) {
			outRect.left = 0;
			outRect.right = defaultPadding;
		} else if((position+1) % spanCount == 0) {
			outRect.right = 0;
			outRect.left = defaultPadding;
		} else if(position % spanCount == 1) {
			outRect.left = spacing - defaultPadding;
			if((position+2) % spanCount == 0) {
				outRect.right = spacing - defaultPadding;
			} else {
				outRect.right = spacing / 2;
			}
		} else {
			if((position+2) % spanCount == 0) {
				outRect.left = spacing / 2;
				outRect.right = spacing - defaultPadding;
			} else {
				outRect.left = spacing / 2;
				outRect.right = spacing / 2;
			}
		}
		outRect.bottom = 0;
	}
}
