/*
 * Extends the node callbacks with one that hands over the selected holder.
 */
package com.fennelin.lima.adapter.viewholder;

import android.support.v7.widget.RecyclerView;

public interface NodeHolderListener extends NodeActionListener {
    void onHolderSelected(RecyclerView.ViewHolder holder);
}
