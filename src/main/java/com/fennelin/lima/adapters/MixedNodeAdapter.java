/*
 * Adapter that mixes folder rows, media grid cells and optional section headers in one list.
 * setNodes keeps only LIMedia and LIFolder nodes in input order, counts folders, and, when headers
 * are wanted and a folder exists, adds a folders header at the top and a pictures or videos header
 * at folders + 1. That second position separates the sections when the input lists folders first,
 * and the index conversions use the same folderCount. getItemViewType picks header, folder or
 * media, and onCreateViewHolder and onBindViewHolder follow the same three cases.
 */
package com.fennelin.lima.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bignerdranch.android.multiselector.MultiSelector;
import com.fennelin.lima.adapter.viewholder.MediaViewHolder;
import com.fennelin.lima.adapter.viewholder.NodeActionListener;
import com.fennelin.lima.adapter.viewholder.NodeViewHolder;
import com.fennelin.lima.models.LIFolder;
import com.fennelin.lima.models.LIMedia;
import com.fennelin.lima.models.LINode;
import com.fennelin.lima.views.FontView.TextViewFont;
import com.limatechnology.lima.android.R;

import java.util.ArrayList;
import java.util.List;

public class MixedNodeAdapter extends BaseNodeAdapter {

	private ArrayList<Item> items = null;
	private NodeActionListener listener;
	private Fragment fragment;
	private MultiSelector selectionCallback;
	private boolean showPictures;
	private int folderCount = 0;
	/**
	 * Passed to every MediaViewHolder; the constructor always replaces this default.
	 */
	private int spanCount = 3;

	public MixedNodeAdapter(Context context, int spanCount, NodeActionListener listener, MultiSelector selectionCallback, boolean showPictures, Fragment fragment) {
		super(context);
		this.fragment = fragment;
		this.spanCount = spanCount;
		this.listener = listener;
		this.selectionCallback = selectionCallback;
		this.showPictures = showPictures;
		this.items = new ArrayList<>();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder holder;
		// View type 1 is a header, 3 a folder row, and anything else (type 2) a media grid cell.
		if (viewType == 1) {
			View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_header_simple, parent, false);
			holder = new HeaderHolder(itemView);
		} else if (viewType == 3) {
			View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_file_simple, parent, false);
			holder = new NodeViewHolder(listener, itemView, selectionCallback);
		} else {
			View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_grid, parent, false);
			holder = new MediaViewHolder(itemView, fragment, listener, selectionCallback, spanCount);
		}
		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		Item item = items.get(position);
		if (item.header) {
			((HeaderHolder) holder).setTitle((String) item.getValue());
		} else if (item.getValue() instanceof LIFolder) {
			((NodeViewHolder) holder).bind((LINode) item.getValue(), position);
		} else {
			((MediaViewHolder) holder).bind((LIMedia) item.getValue());
		}
	}

	@Override
	public int getItemViewType(int position) {
		return items.get(position).header ? 1 : (items.get(position).getValue() instanceof LIFolder ?  3 : 2);
	}

	@Override
	public long getItemId(int position) {
		// Ids come from the wrapped value's hashCode, so a header's id is the hash of its title
		// string.
		return items.get(position).getValue().hashCode();
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public void setNodes(List<LINode> nodes, boolean showHeaders) {
		items.clear();
		int folders = 0;
		boolean hasMedia = false;
		for (LINode node : nodes) {
			// Counted with isFolder for every node, including nodes the instanceof filter below
			// leaves out.
			if (node.isFolder()) {
				++folders;
			}
			// Nodes that are neither LIMedia nor LIFolder never get a row.
			if (node instanceof LIMedia || node instanceof LIFolder) {
				items.add(new Item(/* header */ false, node));
				if (!hasMedia && node instanceof LIMedia) {
					hasMedia = true;
				}
			}
		}

		// Headers need at least one folder, so a media-only list gets no headers even when
		// showHeaders is true.
		hasHeaders = showHeaders && folders > 0;
		folderCount = folders;
		if (hasHeaders && !items.isEmpty()) {
			items.add(0, new Item(/* header */ true, context.getResources().getString(R.string.folders)));
			if (hasMedia) {
				final String title = showPictures ?
						context.getResources().getString(R.string.pictures) :
						context.getResources().getString(R.string.videos);
				// With three folders and two media the list becomes header, f0, f1, f2, header at
				// index 4, m0, m1.
				items.add(folders + 1, new Item(/* header */ true, title));
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public int toNodeIndex(int adapterIndex) {
		if (hasHeaders && adapterIndex != 0) {
			// Positions up to folderCount + 1 hold the first header and the folders and lose one;
			// later positions also skip the media header and lose two, so with folderCount 3
			// position 5 maps to node 3.
			if (adapterIndex > folderCount + 1) {
				adapterIndex = adapterIndex - 1 - 1;
			} else {
				adapterIndex = adapterIndex - 1;
			}
		}
		return adapterIndex;
	}

	@Override
	public int toAdapterIndex(int nodeIndex) {
		if (hasHeaders) {
			// Reverse of toNodeIndex: with folderCount 3, node 3 maps to position 5 and node 2 to
			// position 3.
			if (nodeIndex >= folderCount) {
				nodeIndex = nodeIndex + 1 + 1;
			} else {
				nodeIndex = nodeIndex + 1;
			}
		}
		return nodeIndex;
	}

	@Override
	public void removeAt(int nodeIndex) {
		// Only the item list changes here; folderCount and hasHeaders keep the values from the
		// last setNodes.
		items.remove(nodeIndex);
		notifyItemRemoved(nodeIndex);
	}

	@Override
	public void insertNode(int nodeIndex, LINode node) {
		items.add(nodeIndex, new Item(/* header */ false, node));
		notifyItemInserted(nodeIndex);
	}

	@Override
	public Item getItem(int position) {
		return items.get(position);
	}

	@Override
	public ArrayList<Item> getItems() {
		return items;
	}

	public void setShowPictures(boolean showPictures) {
		// Only setNodes reads this flag, so the media header title follows it on the next setNodes
		// call.
		this.showPictures = showPictures;
	}

	public class HeaderHolder extends RecyclerView.ViewHolder {
		TextView titleView;
		public HeaderHolder(View view) {
			super(view);
			// The root of the inflated header layout is the text view itself.
			titleView = (TextViewFont) view;
		}
		public void setTitle(String title) {
			titleView.setText(title.toUpperCase());
		}
	}

	public int getFolderCount() {
		return folderCount;
	}

}
