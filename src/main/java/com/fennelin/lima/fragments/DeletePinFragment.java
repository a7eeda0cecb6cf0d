/*
 * Shows the pinned content of one folder so the user can pick what to unpin or delete. When its
 * view is created, it starts a ListDirTask for the folder path taken from its arguments. The task
 * calls back onFolderSelected, which drops unpinned files and folders without pinned files, sorts
 * the rest by size and pushes them into the list it shares with NodeListAdapter. Tapping a folder
 * opens DeleteSettingsActivity one level deeper. After deletions, removeNodes slides the visible
 * deleted rows out, then uses itemTops to animate the remaining rows into their new places.
 */
package com.fennelin.lima.fragments;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fennelin.lima.activity.settings.DeleteSettingsActivity;
import com.fennelin.lima.adapters.NodeListAdapter;
import com.fennelin.lima.models.LIFile;
import com.fennelin.lima.models.LIFolder;
import com.fennelin.lima.models.LINode;
import com.fennelin.lima.service.FolderCallback;
import com.fennelin.lima.task.ListDirTask;
import com.limatechnology.lima.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class DeletePinFragment extends Fragment implements FolderCallback {

	/**
	 * Path read from the arguments in onCreate and handed to ListDirTask; it stays null if the
	 * fragment was built without newInstance.
	 */
	private String folderPath;
	/**
	 * Folder from the first onFolderSelected call; openFolder reads its name. Rows exist only
	 * after a listing has arrived, so a click never finds this unset.
	 */
	private LIFolder folder;

	private LinearLayout progressBar;

	/**
	 * Same list instance the adapter was built on; it is refilled in place rather than replaced,
	 * so notifyDataSetChanged is enough to redraw.
	 */
	private ArrayList<LINode> nodes;
	private NodeListAdapter adapter;
	private ListView listView;
	/**
	 * Row tops in pixels keyed by adapter item id, captured just before a row is removed and
	 * cleared once the following layout pass has been animated.
	 */
	private HashMap<Long, Integer> itemTops = new HashMap<>();

	/**
	 * The path travels in the arguments bundle under folder_path so it survives fragment
	 * recreation; onCreate reads it back under the same key.
	 */
	public static DeletePinFragment newInstance(String folderPath) {
		DeletePinFragment fragment = new DeletePinFragment();
		Bundle args = new Bundle();
		args.putString("folder_path", folderPath);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			folderPath = getArguments().getString("folder_path");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.fragment_delete_pin, container, false);
		// The list must exist before setupViews, which hands it to the adapter, and loadFolder
		// runs last so the progress bar it will hide is already shown.
		nodes = new ArrayList<>();
		setupViews(view);
		loadFolder();
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private void setupViews(View view) {
		adapter = new NodeListAdapter(getActivity(), nodes);
		listView = (ListView) view.findViewById(R.id.list_view);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only folder rows react to clicks; file rows are shown but do nothing when
				// tapped.
				LINode node = nodes.get(position);
				if (node instanceof LIFolder) {
					openFolder(node);
				}
			}
		});

		//Empty view content
		ViewGroup emptyView = (ViewGroup) view.findViewById(R.id.empty);
		ImageView emptyIcon = (ImageView) emptyView.findViewById(R.id.icon_empty);
		emptyIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.icon_keep_online));
		emptyIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.main_red));
		((TextView) emptyView.findViewById(R.id.alert_title)).setText(getString(R.string.empty_delete_pin_title));
		((TextView) emptyView.findViewById(R.id.alert_description)).setText(getString(R.string.empty_delete_pin_description));
		// The ListView shows this whenever the adapter is empty, for example when filtering leaves
		// no pinned nodes.
		listView.setEmptyView(emptyView);

		//Progress bar
		progressBar = (LinearLayout) view.findViewById(R.id.progress_bar);
		// Stays visible until onFolderSelected receives the listing.
		setProgressVisible(true);

		setupActionBar();
	}

	private void loadFolder() {
		// Skipped when detached; the task reports back through the FolderCallback methods of this
		// fragment.
		if (getActivity() != null) {
			new ListDirTask(this).execute(folderPath);
		}
	}

	private void openFolder(LINode node) {
		Intent intent;
		intent = new Intent(getActivity(), DeleteSettingsActivity.class);
		intent.putExtra("folder_path", node.getPath());
		intent.putExtra("node", node);
		intent.putExtra("previous_folder_title", folder.getName());
		intent.putExtra("title", node.getName());
		getActivity().startActivity(intent);

		// Applied right after startActivity so the new screen uses the custom slide transition
		// instead of the default one.
		getActivity().overridePendingTransition(R.anim.transition_to_right, R.anim.transition_to_left);
	}

	private void setProgressVisible(boolean progressVisible) {
		if (progressVisible) {
			progressBar.setVisibility(View.VISIBLE);
		} else {
			progressBar.setVisibility(View.GONE);
		}
	}

	private void setupActionBar() {
		ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		// Enables the up arrow only when the host activity has an action bar.
		if (getActivity() != null && actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public void onFolderSelected(LIFolder folder) {
		setProgressVisible(false);

		// Only the first listing is kept as this.folder; later calls still overwrite its nodes
		// below.
		if (this.folder == null) {
			this.folder = folder;
		}

		// Filtering removes through the iterator, so it edits the received folder's own node list,
		// and nodes that are neither LIFile nor LIFolder are kept. Example: an unpinned file and a
		// folder with no pinned files are dropped, while a pinned file stays.
		Iterator<LINode> iterator = folder.getNodes().iterator();
		while (iterator.hasNext()) {
			LINode node = iterator.next();
			if (node instanceof LIFile && !node.isPinned()) {
				iterator.remove();
			} else if (node instanceof LIFolder && !((LIFolder) node).hasPinnedFiles()) {
				iterator.remove();
			}
		}

		// Sorting works on a copy, and the result becomes both the adapter's contents and the
		// stored folder's nodes, so the two stay in the same order.
		ArrayList<LINode> nodes = LINode.sortBySizeDescending(new ArrayList<LINode>(folder.getNodes()));
		this.nodes.clear();
		this.nodes.addAll(nodes);
		this.folder.setNodes(nodes);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onPathSelected(String folderPath) {
	}

	public void refresh() {
		// Redraws the rows from the current nodes without listing the folder again.
		adapter.notifyDataSetChanged();
	}

	/**
	 * counter tracks the adapter position of each node. Only deleted nodes whose rows are on
	 * screen are handled; deleted nodes that are scrolled out of view stay in the list.
	 */
	public void removeNodes(ArrayList<LINode> deleted) {
		if (listView != null && deleted != null) {
			Iterator<LINode> i = nodes.iterator();
			int counter = 0;
			ArrayList<View> views = new ArrayList<>();
			while (i.hasNext()) {
				LINode node = i.next();
				if (deleted.contains(node)) {
					if (counter <= listView.getLastVisiblePosition() && counter >= listView.getFirstVisiblePosition()) {
						//This animation doesn't work before Honeycomb MR1
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
							// Child views are indexed from the first visible row, so position 5
							// with first visible position 3 is child 2; the node stays in nodes
							// until its slide-out ends.
							views.add(listView.getChildAt(counter - listView.getFirstVisiblePosition()));
						} else {
							// Without the animation the node is dropped at once, and the list is
							// refreshed after the loop.
							i.remove();
						}
					}
				}
				counter++;
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
				// Each collected row is animated separately and removes its own node when its
				// slide ends.
				for (final View view : views) {
					removeItemAnimated(listView, view);
				}
			} else {
				// Keeps the folder's node list in step with what the adapter shows.
				folder.setNodes(nodes);
				adapter.notifyDataSetChanged();
			}
		}
	}

	private void removeItemAnimated(final ListView listView, final View view) {
		// The node is looked up from the row's position before sliding, because positions shift
		// once anything is removed.
		final LINode removedNode = nodes.get(listView.getPositionForView(view));
		slideOut(view, new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(final Animation animation) {
				// Before the removal, the current top of every other visible row is recorded by
				// item id so the next layout can be compared with it.
				int firstVisiblePosition = listView.getFirstVisiblePosition();
				for (int i = 0; i < listView.getChildCount(); ++i) {
					View child = listView.getChildAt(i);
					if (child != view) {
						int position = firstVisiblePosition + i;
						long itemId = adapter.getItemId(position);
						itemTops.put(itemId, child.getTop());
					}
				}

				adapter.remove(removedNode);

				final ViewTreeObserver observer = listView.getViewTreeObserver();
				// The pre-draw listener runs after the adapter change has been laid out but before
				// it is drawn, and it unregisters itself at once so it fires for this one layout
				// only.
				observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
					public boolean onPreDraw() {
						observer.removeOnPreDrawListener(this);
						boolean firstAnimation = true;
						int firstVisiblePosition = listView.getFirstVisiblePosition();
						for (int i = 0; i < listView.getChildCount(); ++i) {
							final View child = listView.getChildAt(i);
							int position = firstVisiblePosition + i;
							long itemId = adapter.getItemId(position);
							// Matching rows across the layout change relies on adapter.getItemId
							// giving an item the same id before and after the removal.
							Integer startTop = itemTops.get(itemId);
							int top = child.getTop();
							if (startTop != null) {
								// A row that moved is put back at its old spot with translationY
								// and slid to its new one. Example: startTop 300 and a new top of
								// 200 give a delta of 100, so the row starts 100 px lower and
								// glides up over 200 ms.
								if (startTop != top) {
									int delta = startTop - top;
									child.setTranslationY(delta);
									child.animate().setDuration(200).translationY(0);
									// Only the first animated row gets an end action, and that
									// action re-enables the ListView once the row settles.
									if (firstAnimation) {
										child.animate().withEndAction(new Runnable() {
											public void run() {
												listView.setEnabled(true);
											}
										});
										firstAnimation = false;
									}
								}
							} else {
								// A row with no recorded top has just come onto the screen. It
								// starts one row height plus the divider below its place, or above
								// it when it is the first child.
								int childHeight = child.getHeight() + listView.getDividerHeight();
								startTop = top + (i > 0 ? childHeight : -childHeight);
								int delta = startTop - top;
								child.setTranslationY(delta);
								child.animate().setDuration(200).translationY(0);
								if (firstAnimation) {
									child.animate().withEndAction(new Runnable() {
										public void run() {
											listView.setEnabled(true);
										}
									});
									firstAnimation = false;
								}
							}
						}
						// Cleared so tops from this removal cannot mix with the next one;
						// returning true lets the frame draw.
						itemTops.clear();
						return true;
					}
				});
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
	}

	private void slideOut(View view, Animation.AnimationListener listener) {
		// Translates the row right by its own width over 200 ms so it leaves the visible area; the
		// listener, when given, removes the node when the slide ends.
		int width = view.getWidth();
		TranslateAnimation anim = new TranslateAnimation(0, width, 0, 0);
		if (listener != null) {
			anim.setAnimationListener(listener);
		}
		anim.setDuration(200);
		view.startAnimation(anim);
	}
}
