/*
 * Presents a bottom sheet of actions for one node: share, open with, share link, rename, delete,
 * move and a keep-offline switch. The node can be given through bindNode before or after the
 * dialog exists. setupDialog looks up the views, wires each button to the listener and binds any
 * node already stored, while bindNode touches views only once they are found. The node also
 * survives recreation through the saved instance state. An optional looping highlight on the
 * keep-offline row starts in setupDialog and is cancelled on dismissal, which also forwards to a
 * stored DialogInterface.
 */
package com.fennelin.lima.views;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennelin.lima.models.LIFolder;
import com.fennelin.lima.models.LINode;
import com.fennelin.lima.util.FormatUtils;
import com.limatechnology.lima.android.R;
import com.nineoldandroids.animation.ObjectAnimator;

public class NodeActionsSheet extends BottomSheetDialogFragment {
	private LINode node;
	private NodeActionListener listener;
	private ImageView icon;
	private TextView titleView;
	private TextView subtitleView;
	private View openWithButton;
	private View shareButton;
	private View shareLinkButton;
	private View actionsLine1;
	private View actionsLine2;
	private ViewGroup keepOfflineContainer;
	private SwitchCompat keepOfflineSwitch;
	/**
	 * Read only in setupDialog, so enableEntryAnimation has an effect only when called before the
	 * dialog is set up.
	 */
	private boolean animateOnShow = false;
	/**
	 * Kept so that a share-link visibility chosen before the views exist can be applied once
	 * setupDialog finds the button.
	 */
	private boolean shareLinkVisible = true;
	private DialogInterface dismissListener;
	/**
	 * Held so onDismiss can stop the endlessly repeating highlight animation.
	 */
	private ObjectAnimator entryAnimator;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Restores the node written by onSaveInstanceState; setupDialog later binds it to the
		// recreated views.
		if(savedInstanceState != null && savedInstanceState.containsKey("bottom_sheet_node")) {
			node = savedInstanceState.getParcelable("bottom_sheet_node");
		}
		return super.onCreateDialog(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("bottom_sheet_node", node);
	}

	// Given by the app (the onboarding demo) before the sheet's dialog exists, and told when it closes.
	@Override
	public void onDismiss(DialogInterface dialog) {
		// A non-Dialog argument does not close the sheet: it is stored and later dismissed after
		// the sheet's own dialog closes.
		if (!(dialog instanceof Dialog)) {
			dismissListener = dialog;
			return;
		}
		super.onDismiss(dialog);
		// The highlight repeats without end, so it is cancelled and cleared here.
		if (entryAnimator != null) {
			entryAnimator.cancel();
			entryAnimator = null;
		}
		if (dismissListener != null) {
			dismissListener.dismiss();
		}
	}

	@Override
	public void setupDialog(@NonNull Dialog dialog, int style) {
		super.setupDialog(dialog, style);

		final View view = View.inflate(getContext(), R.layout.menu_action_layout, null);
		dialog.setContentView(view);
		icon = (ImageView) view.findViewById(R.id.icon_type_file);
		titleView = (TextView) view.findViewById(android.support.design.R.id.title);
		titleView.setSelected(true);
		subtitleView = (TextView) view.findViewById(R.id.subtitle);
		// A non-null shareButton is what bindNode checks to know the views exist.
		shareButton = view.findViewById(R.id.share);
		openWithButton = view.findViewById(R.id.open_with);
		shareLinkButton = view.findViewById(R.id.share_link);
		View renameButton = view.findViewById(R.id.rename);
		View deleteButton = view.findViewById(R.id.delete);
		View moveButton = view.findViewById(R.id.move);
		actionsLine1 = view.findViewById(R.id.actions_line_1);
		actionsLine2 = view.findViewById(R.id.actions_line_2);
		keepOfflineContainer = (ViewGroup) view.findViewById(R.id.keep_offline);
		keepOfflineSwitch = (SwitchCompat) view.findViewById(R.id.switch_option);
		keepOfflineSwitch.setEnabled(true);

		keepOfflineContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips the switch locally before notifying; unlike the other actions, this one
				// leaves the sheet open.
				keepOfflineSwitch.setChecked(!keepOfflineSwitch.isChecked());
				if(listener != null) listener.onKeepOffline(node);
			}
		});

		// Must follow the listener set just above, because animateBackground replaces it with one
		// that only dismisses.
		if(animateOnShow) {
			animateBackground();
		}

		// After setContentView the inflated view sits inside the sheet container, whose layout
		// params carry the BottomSheetBehavior.
		final CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) ((View) view.getParent()).getLayoutParams();
		final CoordinatorLayout.Behavior behavior = params.getBehavior();

		// Opens the sheet fully expanded instead of peeking, and hooks the callback that dismisses
		// it once it is hidden.
		if(behavior != null && behavior instanceof BottomSheetBehavior) {
			((BottomSheetBehavior) behavior).setBottomSheetCallback(bottomSheetCallback);
			((BottomSheetBehavior) behavior).setState(BottomSheetBehavior.STATE_EXPANDED);
		}

		// Each action button forwards the current node, possibly null, to the listener and then
		// closes the sheet.
		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(listener != null) {
					listener.onShare(node);
				}
				dismiss();
			}
		});

		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(listener != null) {
					listener.onDelete(node);
				}
				dismiss();
			}
		});

		renameButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(listener != null) {
					listener.onRename(node);
				}
				dismiss();
			}
		});

		moveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(listener != null) {
					listener.onMove(node);
				}
				dismiss();
			}
		});

		openWithButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(listener != null) {
					listener.onOpenWith(node);
				}
				dismiss();
			}
		});

		shareLinkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(listener != null) {
					listener.shareLink(node);
				}
				dismiss();
			}
		});

		// Applies the visibility requested through setShareLinkVisible before the button existed.
		if(shareLinkButton != null) {
			shareLinkButton.setVisibility(shareLinkVisible ? View.VISIBLE : View.GONE);
		}

		// Covers both a node bound before setup and one restored from saved state.
		if(node != null) {
			bindNode(node);
		}
	}

	public void enableEntryAnimation() {
		animateOnShow = true;
	}

	public void setShareLinkVisible(boolean shareLinkVisible) {
		this.shareLinkVisible = shareLinkVisible;

		// Before setupDialog the button is null; setupDialog applies the stored flag instead.
		if(shareLinkButton != null) {
			shareLinkButton.setVisibility(shareLinkVisible ? View.VISIBLE : View.GONE);
		}
	}

	public void setListener(NodeActionListener listener) {
		this.listener = listener;
	}

	/**
	 * Always stores the node, but updates the views only after setupDialog has found them.
	 */
	public void bindNode(LINode node) {
		this.node = node;
		if(shareButton != null) {
			int iconRes = LINode.getIconResource(this.node);
			if(this.node.isFile()) {
				openWithButton.setVisibility(View.VISIBLE);
			}
			shareButton.setVisibility(View.VISIBLE);
			((TextView) keepOfflineContainer.findViewById(R.id.keep_offline_label)).setText(getString(R.string.keep_offline_version));
			SwitchCompat subSwitch = (SwitchCompat) keepOfflineContainer.findViewById(R.id.switch_option);
			subSwitch.setEnabled(true);
			subSwitch.setChecked(this.node.isPinned());
			icon.setImageResource(iconRes);
			titleView.setText(this.node.getName());
			String size = FormatUtils.formatBytes(this.node.getSize());

			// For folders the subtitle becomes the size followed by the total file count, with the
			// count cast to int to choose the plural form.
			if(this.node.isFolder()) {
				size += ", " + getResources().getQuantityString(R.plurals.file_in_folder, (int) ((LIFolder) this.node).getTotalFileCount(), ((LIFolder) this.node).getTotalFileCount());
			}

			subtitleView.setText(size);

			// Folders never show share, open-with or share-link, and default folders also hide the
			// first actions line.
			if(this.node instanceof LIFolder) {

				if(((LIFolder) this.node).isDefaultFolder(getContext())) {
					actionsLine1.setVisibility(View.GONE);
					actionsLine2.setVisibility(View.GONE);
					shareLinkButton.setVisibility(View.GONE);
				} else {
					actionsLine2.setVisibility(View.VISIBLE);
					actionsLine1.setVisibility(View.VISIBLE);
					shareLinkButton.setVisibility(View.GONE);
				}
				shareButton.setVisibility(View.GONE);
				openWithButton.setVisibility(View.GONE);
				actionsLine2.setVisibility(View.GONE);
			} else {
				actionsLine1.setVisibility(View.VISIBLE);
				actionsLine2.setVisibility(View.VISIBLE);
				shareButton.setVisibility(View.VISIBLE);
				openWithButton.setVisibility(View.VISIBLE);

				if(shareLinkButton != null) {
					shareLinkButton.setVisibility(shareLinkVisible ? View.VISIBLE : View.GONE);
				}
			}

		}
	}

	/**
	 * Pulses the keep-offline row between white and a light blue: after a 500 ms delay, each 500
	 * ms pass reverses direction and repeats without end.
	 */
	private void animateBackground() {
		ObjectAnimator textColorAnim =
			ObjectAnimator.ofInt(keepOfflineContainer, "backgroundColor", new int[] {getResources().getColor(R.color.white), getResources().getColor(R.color.lima_blue_lighten)});

		textColorAnim.setDuration(500L);
		textColorAnim.setStartDelay(500L);
		textColorAnim.setEvaluator(new com.nineoldandroids.animation.ArgbEvaluator());
		textColorAnim.setRepeatMode(2);
		textColorAnim.setRepeatCount(-1);
		textColorAnim.start();
		entryAnimator = textColorAnim;

		// While the highlight runs, tapping the row only closes the sheet; it does not toggle the
		// switch or notify the listener.
		keepOfflineContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	private BottomSheetBehavior.BottomSheetCallback bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
		@Override
		public void onStateChanged(@NonNull View bottomSheet, int newState) {
			// Ties the hidden state reached by swiping down to dismissing the fragment.
			if(newState == BottomSheetBehavior.STATE_HIDDEN) {
				dismiss();
			}
		}

		@Override
		public void onSlide(@NonNull View bottomSheet, float slideOffset) {
		}
	};

	/**
	 * Listener interface for receiving callbacks on actions on a node.
	 */
	public interface NodeActionListener {
		void onShare(LINode node);

		void onDelete(LINode node);

		void onOpenWith(LINode node);

		void onKeepOffline(LINode node);

		void onMove(LINode node);

		void onRename(LINode node);

		void shareLink(LINode node);

	}
}
