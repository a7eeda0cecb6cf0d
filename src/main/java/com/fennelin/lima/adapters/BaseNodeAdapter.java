/*
 * Base for RecyclerView adapters that list nodes with optional header rows, expose their rows as
 * Items and convert between adapter positions and node positions.
 */
package com.fennelin.lima.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import com.fennelin.lima.models.LINode;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseNodeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	Context context = null;
	boolean hasHeaders = false;

	BaseNodeAdapter(Context context) {
		this.context = context;
	}

	public abstract void setNodes(List<LINode> nodes, boolean showHeaders);
	public abstract Item getItem(int position);
	public abstract ArrayList<Item> getItems();

	public boolean isHeaderShown() {
		return hasHeaders;
	}

	/**
	 * Default mapping for headers at positions 0 and 4: positions 1 to 4 subtract one, later
	 * positions subtract two, so position 6 becomes node 4.
	 */
	public int toNodeIndex(int adapterIndex) {
		if (hasHeaders && adapterIndex != 0) {
			if (adapterIndex > 4) {
				adapterIndex = adapterIndex - 1 - 1;
			} else {
				adapterIndex = adapterIndex - 1;
			}
		}
		return adapterIndex;
	}

	public abstract int toAdapterIndex(int nodeIndex);
	public abstract void removeAt(int nodeIndex);
	public abstract void insertNode(int nodeIndex, LINode node);

	/**
	 * One list row; header marks title rows, and value holds either the title string or the node.
	 */
	public class Item {
		boolean header;
		Object value;

		public Item(boolean header, Object value) {
			this.header = header;
			this.value = value;
		}

		public boolean isHeader() {
			return header;
		}

		public Object getValue() {
			return value;
		}
	}
}
