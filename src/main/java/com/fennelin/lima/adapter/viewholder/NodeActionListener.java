/*
 * Callbacks a node row sends to its owner: plain click, long click, a secondary action with a
 * long-press flag, and selection events.
 */
package com.fennelin.lima.adapter.viewholder;

import android.view.View;

import com.fennelin.lima.models.LINode;

public interface NodeActionListener {

    void onNodeClick(View view, LINode node, int position);
    void onNodeAction(View view, LINode node, int position, boolean isLongPress);
    void onNodeSelected(LINode node);
    void onNodeSelectionChanged(LINode node, boolean selectedState);
    void onNodeLongClick(View view, LINode node, int position);

}
