/*
 * Shows a bottom sheet with two choices, adding a folder or uploading a file; setupDialog inflates
 * the layout and wires both rows so a tap notifies the listener given through setListener and then
 * closes the sheet.
 */
package com.fennelin.lima.views;

import android.app.Dialog;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.View;

import com.limatechnology.lima.android.R;

public class AddMenuSheet extends BottomSheetDialogFragment {

	private AddMenuListener listener;

	@Override
	public void setupDialog(Dialog dialog, int style) {
		super.setupDialog(dialog, style);

		final View view = View.inflate(getContext(), R.layout.menu_action_add, null);
		dialog.setContentView(view);

		view.findViewById(R.id.add_folder).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no listener set, a tap still closes the sheet but does nothing else.
				if(listener != null) listener.onAddFolder();
				dismiss();
			}
		});

		view.findViewById(R.id.upload_file).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(listener != null) listener.onUploadFile();
				dismiss();
			}
		});
	}

	public void setListener(AddMenuListener listener) {
		this.listener = listener;
	}


	/**
	 * Listener interface for receiving callbacks on folder add and file upload.
	 */
	public interface AddMenuListener {
		void onAddFolder();

		void onUploadFile();
	}
}
