/*
 * Binds a file-system node to a row showing its name and type icon, dimmed when the node is
 * inactive. A MultiSelector passed in by the caller tracks selection and may be shared across
 * rows. When the tracker is selectable, a tap toggles this row's selection and a long press
 * selects it, and both report the node's new state to the listener. Otherwise taps and long
 * presses go straight to the listener's click callbacks with the position saved by bind.
 */
package com.fennelin.lima.adapter.viewholder;

import android.os.Build;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.bignerdranch.android.multiselector.MultiSelector;
import com.fennelin.lima.models.LINode;
import com.fennelin.lima.util.VersionUtils;
import com.limatechnology.lima.android.R;

/**
 * Row for a file-system node. Click and long-click behaviour depends on whether
 * selectionTracker.isSelectable() reports true.
 */
public class NodeViewHolder extends BaseViewHolder implements OnClickListener, OnLongClickListener {

    private TextView titleView;
    private ImageView iconView;
    private NodeActionListener listener;
    private LINode node;
    private MultiSelector selectionTracker;
    /**
     * Set by bind and passed to the listener only when not in selection mode; the selection paths
     * use getPosition() instead.
     */
    private int position;

    public NodeViewHolder(NodeActionListener listener, View view, MultiSelector selectionTracker) {
        super(view, selectionTracker);
        titleView = (TextView) view.findViewById(android.support.design.R.id.title);
        iconView = (ImageView) view.findViewById(R.id.icon_type_file);
        this.selectionTracker = selectionTracker;
        this.listener = listener;
        // Listeners are attached once here, so rebinding a recycled holder only has to update node
        // and position.
        view.setOnClickListener(this);
        view.setOnLongClickListener(this);
    }

    public void bind(LINode node, int pos) {
        this.position = pos;
        this.node = node;

        int imageId = LINode.getIconResource(node);
        iconView.setImageDrawable(itemView.getContext().getResources().getDrawable(imageId));

        titleView.setText(this.node.getNameWithExtension());

        // Inactive nodes are shown at 0.3 opacity and active ones at full, on SDK levels that
        // support view alpha.
        if (VersionUtils.isSdkAtLeast(Build.VERSION_CODES.HONEYCOMB)) {
            if (!node.isActive()) {
                itemView.setAlpha(.3f);
            } else {
                itemView.setAlpha(1f);
            }
        }

        // Applied on every bind so a recycled row has the light-grey selection background.
        this.setSelectionModeBackgroundDrawable(itemView.getResources().getDrawable(R.color.light_gray));
        // Read before the mode check but only used when selectionTracker.isSelectable() is true.
        boolean isSelected = this.selectionTracker.isSelected(this.getPosition(), 0);
        // In selection mode the background follows the tracker: light grey for a selected row,
        // white otherwise.
        if (this.selectionTracker.isSelectable()) {
            if (isSelected) {
                itemView.setBackgroundResource(R.color.light_gray);
            } else {
                itemView.setBackgroundResource(R.color.white);
            }
        } else {
            // Outside selection mode the elevation is reset to zero on Lollipop and later.
            if (VersionUtils.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
                itemView.setTranslationZ(0f);
            }
        }


    }

    @Override
    public void onClick(View view) {
        if(this.selectionTracker.isSelectable()){
            // this.isActivated() is read after this.setActivated(...), so the tracker and listener get the value as it
            // stands after that call.
            this.setActivated(!this.isActivated());
            this.selectionTracker.setSelected(getPosition(), 0, this.isActivated());
            this.listener.onNodeSelectionChanged(node, this.isActivated());
        }else{
            // Uses the position stored by bind, not the current adapter position.
            listener.onNodeClick(view, node, position);
        }
    }

    @Override
    public boolean onLongClick(View view) {
        if(this.selectionTracker.isSelectable()){
            // The row is selected before the listener callbacks, so onNodeSelectionChanged
            // receives the activated state after selection.
            this.selectionTracker.setSelected(this, true);
            listener.onNodeLongClick(view, node, this.getPosition());
            listener.onNodeSelectionChanged(node, this.isActivated());
        }else{
            listener.onNodeLongClick(view, node, position);
        }
        return true;
    }

    @Override
    public void setSelectable(boolean mIsActivated) {
        // The parent call runs first, so the background chosen below, grey when selected and white
        // otherwise, is the one that stays once selection mode turns on.
        super.setSelectable(mIsActivated);
        if (mIsActivated) {
            if (selectionTracker.isSelected(this.getPosition(), 0)) {
                itemView.setBackgroundResource(R.color.light_gray);
            } else {
                itemView.setBackgroundResource(R.color.white);
            }
        }
    }


}
