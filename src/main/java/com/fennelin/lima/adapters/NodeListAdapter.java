/*
 * ArrayAdapter that shows each node as a row with its name, a size or progress line, a type icon
 * and a pin button. Row views are recycled through a ViewHolder kept in the view's tag. Item ids
 * come from each node's path hash, the basis for hasStableIds returning true.
 */
package com.fennelin.lima.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennelin.lima.listeners.PinToggleListener;
import com.fennelin.lima.models.LIFolder;
import com.fennelin.lima.models.LINode;
import com.fennelin.lima.util.FormatUtils;
import com.limatechnology.lima.android.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NodeListAdapter extends ArrayAdapter<LINode> {

	public NodeListAdapter(Context context, List<LINode> items) {
		super(context, R.layout.item_delete_pin, items);

		Map<String, Integer> mIdMap = new HashMap<>();
		for (int i = 0; i < items.size(); ++i) {
			mIdMap.put(items.get(i).getPath(), i);
		}

	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isEmpty() {
		return getCount() == 0 || super.isEmpty();
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return super.getCount();
	}

	@Override
	public long getItemId(int position) {
		// Positions past the end give -1 and a null node gives 0; otherwise the id is the path's
		// hashCode, so nodes with the same path share an id.
		long id = -1;
		if (position < getCount()) {
			final LINode node = getItem(position);
			id = (node != null) ? node.getPath().hashCode() : 0;
		}
		return id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LINode node = getItem(position);
		ViewHolder holder;
		// Child views are looked up only when a row is first inflated; recycled rows reuse the
		// holder stored in their tag.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.item_delete_pin, parent, false);
			holder = new ViewHolder();
			holder.titleView = (TextView) convertView.findViewById(R.id.title);
			holder.subtitleView = (TextView) convertView.findViewById(R.id.subtitle);
			holder.pinButton = (ImageView) convertView.findViewById(R.id.pin_button);
			holder.iconView = (ImageView) convertView.findViewById(R.id.icon_type_file);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.titleView.setText(node != null ?  node.getNameWithExtension() : null);
		// Folders show bytes against total size as progress; every other node shows only its total
		// size.
		if (node instanceof LIFolder) {
			holder.subtitleView.setText(FormatUtils.formatProgress(node.getBytes(), node.getTotalSize()));
		} else {
			holder.subtitleView.setText(FormatUtils.formatBytes(node.getTotalSize()));
		}
		holder.iconView.setImageDrawable(getContext().getResources().getDrawable(LINode.getIconResource(node)));

		// A fresh listener is set on every bind, so a recycled row's button acts on the node and
		// position it now shows.
		holder.pinButton.setOnClickListener(new PinToggleListener(node, getContext(), position));

		return convertView;
	}

	class ViewHolder {
		TextView titleView;
		TextView subtitleView;
		ImageView pinButton;
		ImageView iconView;
	}

}
