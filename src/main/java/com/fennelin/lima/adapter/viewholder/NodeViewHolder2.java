/*
 * Binds one LINode to a list row with a title, a status subtitle, a type icon or Glide thumbnail,
 * a flip button that adds music to a queue, and a more button. bind() stores the node and its
 * position, and the tap, long-press, more and queue callbacks read these fields when they fire.
 * Selection state lives in the shared MultiSelector, keyed by getPosition() and column 0, while
 * plain clicks report the position passed to bind(). Text state, status text and the
 * selection-mode background come from BaseViewHolder helpers.
 */
package com.fennelin.lima.adapter.viewholder;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import jp.wasabeef.glide.transformations.CropSquareTransformation;
import jp.wasabeef.glide.transformations.RoundedCornersTransformation;
import com.bignerdranch.android.multiselector.MultiSelector;
import com.bumptech.glide.Glide;
import com.fennelin.lima.activity.MusicActivity;
import com.fennelin.lima.models.LIFile;
import com.fennelin.lima.models.LIFolder;
import com.fennelin.lima.models.LINode;
import com.fennelin.lima.models.LITrack;
import com.fennelin.lima.util.NetworkUtils;
import com.fennelin.lima.util.VersionUtils;
import com.fennelin.lima.util.glide.ThumbnailKeyLoader;
import com.fennelin.lima.views.FlipImageView;
import com.limatechnology.lima.android.R;

public class NodeViewHolder2 extends BaseViewHolder implements View.OnClickListener, View.OnLongClickListener {

    private LINode node;
    private TextView titleView;
    private TextView subtitleView;
    private ImageView iconView;
    private Fragment fragment;
    private FlipImageView addToQueueButton;
    private NodeActionListener listener;
    private ImageView moreButton;
    /**
     * Position given to bind(); used for plain clicks and queue actions, while selection uses
     * getPosition().
     */
    private int position;
    private MultiSelector selectionTracker;

    public NodeViewHolder2(Fragment fragment, NodeActionListener listener, View view, MultiSelector selectionTracker) {
        super(view, selectionTracker);
        this.fragment = fragment;
        titleView = (TextView) view.findViewById(android.support.design.R.id.title);
        subtitleView = (TextView) view.findViewById(R.id.subtitle_pin);
        iconView = (ImageView) view.findViewById(R.id.icon_type_file);
        addToQueueButton = (FlipImageView) view.findViewById(R.id.add_to_queue);
        moreButton= (ImageView) view.findViewById(R.id.more);
        this.selectionTracker = selectionTracker;
        this.listener = listener;

        // Tap and long-press handlers are attached once here and read the fields that bind()
        // refreshes.
        view.setOnClickListener(this);
        view.setOnLongClickListener(this);
    }

    public void bind(LINode node, int position) {
        this.position = position;
        this.node = node;

        // The node's type icon serves as the Glide placeholder and error image, and as the whole
        // image for anything that is not a file.
        final int iconRes = LINode.getIconResource(this.node);
        Drawable placeholderDrawable= itemView.getContext().getResources().getDrawable(iconRes);
        // Cancels any load still pending for this row's previous node, so a late result cannot
        // overwrite the new icon.
        Glide.clear(iconView);
        if (node instanceof LIFile) {
            // Files get a thumbnail cropped to a square and then rounded with radius 10 and margin
            // 0, with a 10% preview while the full image loads.
            Glide.with(fragment)
                    .using(new ThumbnailKeyLoader(itemView.getContext(), true))
                    .load((LIFile) node)
                    .dontTransform()
                    .bitmapTransform(new com.bumptech.glide.load.Transformation[]{
                            new CropSquareTransformation(itemView.getContext()),
                            new RoundedCornersTransformation(itemView.getContext(), 10, 0)


                    })
                    .placeholder(placeholderDrawable).error(placeholderDrawable)
                    .thumbnail(0.1F)
                    .into(iconView);

        } else {

           iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            iconView.setImageDrawable(placeholderDrawable);
        }



        if (node.isFolder()) {

            titleView.setText(node.getName());
        } else {
            titleView.setText(node.getNameWithExtension());
        }


        // icon foreground based on state

        updateIcon(node);

        updateQueueButton(position, node);
        bindStatusText(node, subtitleView);
        // setAlpha needs API 11; inactive nodes are drawn at 30% opacity, and active ones are
        // reset to full because the row may be recycled.
        if (VersionUtils.isSdkAtLeast(11)) {
            if (!node.isActive()) {
                itemView.setAlpha(0.3f);
            } else {
                itemView.setAlpha(1);
            }
        }
        setSelectionModeBackgroundDrawable(itemView.getResources().getDrawable(R.color.light_gray));

        final boolean isSelected = selectionTracker.isSelected(getPosition(), 0);

        // selected background
        if (selectionTracker.isSelectable()) {
            // In selection mode the row background shows the tracker's stored state, as in
            // setSelectable().
            if (isSelected) {
                itemView.setBackgroundResource(R.color.light_gray);
            } else {
                itemView.setBackgroundResource(R.color.white);
            }
        } else if (VersionUtils.isSdkAtLeast(21)) {
            itemView.setTranslationZ(0);

        }

        // A new listener is set on each bind; it reads the field when tapped, so it reports the
        // node bound at that moment.
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onNodeSelected(NodeViewHolder2.this.node);
            }
        });

    }

    /**
     * Passes whether the node needs a download, judged with the current network state, to the base
     * class's applyTextState() for the title and icon.
     */
    private void updateIcon(LINode node) {


        boolean offline = !NetworkUtils.isNetworkUsable(itemView.getContext());

        applyTextState(titleView, iconView, node.needsDownload(offline));


    }


    /**
     * Shows the queue button only when the row's context is a MusicActivity with a queue and the
     * node is a track or a folder whose path starts with "/Music/". So "/Music/Rock" qualifies,
     * but "/Music" and "/Videos/Music/" do not. Otherwise the button is reset unflipped, loses
     * both drawables and is hidden, so a recycled row keeps none of its previous state.
     */
    private void updateQueueButton(int position, LINode node) {

        final boolean hasQueue = itemView.getContext() instanceof MusicActivity && ((MusicActivity) itemView.getContext()).hasQueue();

        if (hasQueue) {
            if ((node instanceof LIFolder && node.getPath().startsWith("/Music/"))  // music folder
                    || node instanceof LITrack) {  // track


                // Stops any flip animation left from the row's previous node before new drawables
                // are set.
                addToQueueButton.clearAnimation();

                addToQueueButton.setFaceDrawable(itemView.getResources().getDrawable(R.drawable.icon_add_to_queue));

                addToQueueButton.setFlippedDrawable(itemView.getResources().getDrawable(R.drawable.icon_check_green));

                addToQueueButton.setVisibility(View.VISIBLE);


                addToQueueButton.setOnFlipListener(new FlipImageView.OnFlipListener() {
                    @Override
                    public void onFlipStart(FlipImageView view) {


                    }

                    @Override
                    public void onFlipComplete(final FlipImageView view) {

                        // The add action fires only once the flip has settled and only inside a
                        // MusicActivity, with longClick set to false.
                        if (!view.isAnimating() && (Activity) itemView.getContext() instanceof  MusicActivity) {
                            listener.onNodeAction(itemView, NodeViewHolder2.this.node, NodeViewHolder2.this.position, false);

                        }
                    }

                    @Override
                    public void onFlipReset(FlipImageView view) {
                        if (view.isFlipped()) {
                            view.setFlipped(true);

                        }
                    }
                });

                addToQueueButton.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {

                        if ((Activity) itemView.getContext() instanceof MusicActivity) {

                            // The long-press action runs on a new thread, so the listener's
                            // onNodeAction() is called off the UI thread in this case.
                            new Thread() {
                                public void run() {
                                    listener.onNodeAction(itemView, NodeViewHolder2.this.node, NodeViewHolder2.this.position, true);
                                }
                            }.start();



                        }

                        // Returning false leaves the long press unconsumed, so Android may still
                        // deliver a click to the button.
                        return false;
                    }
                });
            } else {
                if (addToQueueButton.isFlipped() || addToQueueButton.isAnimating()) {
                    addToQueueButton.setFlipped(false);
                }

                addToQueueButton.setFlipped(false, false);
                addToQueueButton.setFaceDrawable(null);
                addToQueueButton.setFlippedDrawable(null);
                addToQueueButton.setVisibility(View.GONE);
            }
        } else {
            addToQueueButton.setFlipped(false, false);
            if (addToQueueButton.isFlipped() || addToQueueButton.isAnimating()) {
                addToQueueButton.setFlipped(false);
            }

            addToQueueButton.setFaceDrawable(null);
            addToQueueButton.setFlippedDrawable(null);
            addToQueueButton.setVisibility(View.GONE);
        }
    }


    /**
     * Repaints the row background from the tracker only when entering selection mode; the next
     * bind() handles the background after leaving it.
     */
    @Override
    public void setSelectable(boolean selectionMode) {
        super.setSelectable(selectionMode);

        if (selectionMode) {
            if (selectionTracker.isSelected(getPosition(), 0)) {
                itemView.setBackgroundResource(R.color.light_gray);
            } else {
                itemView.setBackgroundResource(R.color.white);
            }
        }
    }

    @Override
    public void onClick(View v) {


        // While selectionTracker.isSelectable() is true, a tap toggles this row, stores the new state under
        // getPosition() and reports it. Otherwise it is an ordinary click with the bound position.
        if (selectionTracker.isSelectable()) {

            setActivated(!isActivated());
            selectionTracker.setSelected(getPosition(), 0, isActivated());
            listener.onNodeSelectionChanged(node, isActivated());

        } else {
            listener.onNodeClick(v, node, position);
        }
    }

    /**
     * In selection mode a long press adds this row to the tracker and reports the long click with
     * getPosition(), plus the selection change. Otherwise it reports only the long click, with the
     * position from bind(). Returning true consumes the press.
     */
    @Override
    public boolean onLongClick(View v) {

        if (selectionTracker.isSelectable()) {

            selectionTracker.setSelected(this, true);
            listener.onNodeLongClick(v, node, getPosition());
            listener.onNodeSelectionChanged(node, isActivated());

        } else {
            listener.onNodeLongClick(v, node, position);
        }

        return true;
    }




}
