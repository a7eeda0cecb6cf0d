/*
 * Click handler for a row's pin control. Each click starts CoreActionService with a pin command
 * for the one node and adapter position given at construction, then records the action with
 * AnalyticsTracker. The node and position are wrapped in single-element lists that travel as the
 * service's extras.
 */
package com.fennelin.lima.listeners;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.fennelin.lima.models.LIFile;
import com.fennelin.lima.models.LIFolder;
import com.fennelin.lima.models.LINode;
import com.fennelin.lima.service.CoreActionService;
import com.fennelin.lima.util.AnalyticsTracker;
import com.limatechnology.lima.android.R;
import com.segment.analytics.Properties;

import java.util.ArrayList;

public class PinToggleListener implements View.OnClickListener {

	private Context context;
	private ArrayList<LINode> nodes = new ArrayList<>();
	private ArrayList<Integer> positions;
	private boolean pinned;

	public PinToggleListener(LINode node, Context context, int position) {
		this.nodes.add(node);
		this.context = context;
		this.positions = new ArrayList<>();
		this.positions.add(position);
		// The target state is fixed when the listener is built: an unpinned node sends true and a
		// pinned one sends false, however often the row is clicked before the listener is rebuilt.
		this.pinned = !node.isPinned();
	}

	@Override
	public void onClick(View view) {
		sendPinCommand();
	}

	private void sendPinCommand() {
		Intent pinIntent = new Intent(context, CoreActionService.class);
		pinIntent.putExtra("positions", positions);
		pinIntent.putExtra("cmd", "pin");
		pinIntent.putExtra("nodes", nodes);
		pinIntent.putExtra("pin_state", pinned);
		context.startService(pinIntent);

		String type;
		// Folders and files get different type labels; only the first node is checked, and it is
		// the only one the constructor adds.
		if(nodes.get(0) instanceof LIFolder) {
			type = context.getString(R.string.key_track_node_action_type_folder);
		} else {
			type = context.getString(R.string.key_track_node_action_type_file);
		}
		Properties properties = new Properties();
		properties.putValue(context.getString(R.string.key_track_node_action_type), type)
				.putValue(context.getString(R.string.key_track_node_action_state), pinned);
		if(nodes.get(0) instanceof LIFile) {
			LIFile file = (LIFile) nodes.get(0);
			// For files, the type property set above is overwritten with the file type label from
			// AnalyticsTracker, and the mime type is added.
			properties.put(context.getString(R.string.key_track_node_action_type), AnalyticsTracker.getFileTypeLabel(context, file));
			properties.put(context.getString(R.string.key_track_node_action_mimetype), file.getMimeType());
		}
		AnalyticsTracker.trackWithProperties(context, context.getString(R.string.key_track_pin), properties);
	}
}
