/*
 * Flat list adapter that wraps each node in an Item and, when headers are requested and there are
 * at least three nodes, adds a media header at position 0 and a folders header at position 4.
 * getItemViewType tells header rows from node rows, onCreateViewHolder inflates a NodeViewHolder2
 * or a HeaderHolder to match, and onBindViewHolder casts each row's value to an LINode or a
 * String. toAdapterIndex and the inherited toNodeIndex translate between node and adapter
 * positions around those two fixed headers.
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
import com.fennelin.lima.adapter.viewholder.NodeActionListener;
import com.fennelin.lima.adapter.viewholder.NodeViewHolder2;
import com.fennelin.lima.models.LINode;
import com.fennelin.lima.views.FontView.TextViewFont;
import com.limatechnology.lima.android.R;

import java.util.ArrayList;
import java.util.List;

public class ListNodeAdapter extends BaseNodeAdapter {

	private final ArrayList<Item> items = new ArrayList<>();
	private NodeActionListener listener;
	private Fragment fragment;
	private MultiSelector selectionCallback;

	public ListNodeAdapter(Context context, List<LINode> nodes, NodeActionListener listener, MultiSelector selectionCallback, boolean showHeaders, Fragment fragment) {
		super(context);
		for (LINode node : nodes) {
			items.add(new Item(/* header */ false, node));
		}
		this.hasHeaders = showHeaders;
		// The second header goes in at index 4, after the first header and three nodes, which is
		// why three nodes are required; five nodes give header, n0, n1, n2, header, n3, n4.
		if (this.hasHeaders && !this.items.isEmpty() && items.size() >= 3) {
			this.items.add(0, new Item(/* header */ true, this.context.getResources().getString(R.string.my_media)));
			this.items.add(4, new Item(/* header */ true, this.context.getResources().getString(R.string.my_folders)));
		}
		this.context = context;
		this.listener = listener;
		this.selectionCallback = selectionCallback;
		this.fragment = fragment;
	}

	@Override
	public void setNodes(List<LINode> nodes, boolean showHeaders) {
		items.clear();
		for (LINode node : nodes) {
			items.add(new Item(/* header */ false, node));
		}
		this.hasHeaders = showHeaders;
		// Same layout rule as the constructor; notifyDataSetChanged then rebinds every row.
		if (this.hasHeaders && !this.items.isEmpty() && items.size() >= 3) {
			this.items.add(0, new Item(/* header */ true, context.getResources().getString(R.string.my_media)));
			this.items.add(4, new Item(/* header */ true, context.getResources().getString(R.string.my_folders)));
		}
		notifyDataSetChanged();
	}

	@Override
	public Item getItem(int position) {
		return items.get(position);
	}

	@Override
	public ArrayList<Item> getItems() {
		return items;
	}

	@Override
	public int toAdapterIndex(int nodeIndex) {
		if (hasHeaders) {
			// Nodes 0 to 2 shift by one for the first header; node 3 onward shifts by two, so node
			// 3 lands at position 5, just after the header at 4.
			if (nodeIndex >= 3) {
				nodeIndex = nodeIndex + 1 + 1;
			} else {
				nodeIndex = nodeIndex + 1;
			}
		}
		return nodeIndex;
	}

	@Override
	public void removeAt(int nodeIndex) {
		// The index is applied to the item list, which includes header rows, so it is an adapter
		// position.
		items.remove(nodeIndex);
		notifyItemRemoved(nodeIndex);
	}

	@Override
	public void insertNode(int nodeIndex, LINode node) {
		// Inserted rows are always node rows, never headers.
		items.add(nodeIndex, new Item(/* header */ false, node));
		notifyItemInserted(nodeIndex);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder holder;
		if (viewType == 0) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View convertView = inflater.inflate(R.layout.item_list_file, parent, false);
			holder = new NodeViewHolder2(fragment, listener, convertView, selectionCallback);
		} else {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View convertView = inflater.inflate(R.layout.item_picture_grid_header, parent, false);
			holder = new HeaderHolder(convertView);
		}
		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		if (holder instanceof NodeViewHolder2) {
			((NodeViewHolder2) holder).bind((LINode) getItem(position).getValue(), position);
		} else {
			((HeaderHolder) holder).setTitle((String) getItem(position).getValue());
		}
	}

	@Override
	public int getItemViewType(int position) {
		// Header rows report view type 1 and node rows 0, matching the two branches in
		// onCreateViewHolder.
		return items.get(position).header ? 1 : 0;
	}

	@Override
	public long getItemId(int position) {
		// Ids equal positions, so a row's id changes when rows above it are inserted or removed.
		return position;
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	public class HeaderHolder extends RecyclerView.ViewHolder {
		TextView titleView;
		public HeaderHolder(View view) {
			super(view);
			titleView = (TextViewFont) view.findViewById(R.id.title);
		}
		public void setTitle(String title) {
			titleView.setText(title.toUpperCase());
		}
	}

}
