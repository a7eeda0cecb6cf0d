/*
 * Lets the user turn the "autoupload" preference on or off from a dialog. Each checkbox change is
 * saved at once and swaps the checkbox and message texts. The close and send buttons save the
 * current state again and dismiss. Any save with true starts PhotoUploadService's initial upload,
 * so ticking the box and then tapping send starts it twice. onResume then resizes the window to
 * full width and 75% of the screen height.
 */
package com.fennelin.lima.dialog;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennelin.lima.service.PhotoUploadService;
import com.fennelin.lima.util.Logger;
import com.limatechnology.lima.android.R;

@SuppressWarnings("deprecation")
public class MediaUploadDialogFragment extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        LinearLayout contentView = new LinearLayout(getActivity());
        contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(contentView);

        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.setTitle(getResources().getString(R.string.instant_sending_title));
        dialog.setContentView(R.layout.dialog_media_upload);
        // Dismissing by an outside touch saves nothing new; only changes already made through the
        // checkbox are stored.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        final TextView message = (TextView)dialog.findViewById(R.id.message);
        final CheckBox checkbox = (CheckBox) dialog.findViewById(R.id.checkbox_media);

        // The close view is found by an id from the Instabug library's resources, so
        // dialog_media_upload must use that id.
        ImageView closeButton = (ImageView) dialog.findViewById(com.instabug.library.R.id.close);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAutoUpload(checkbox.isChecked());
                dialog.dismiss();
            }
        });

        // The checkbox starts in whatever state the layout sets, because the stored preference is
        // not read here. Its texts change only after the first toggle.
        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                saveAutoUpload(isChecked);

                // Custom dialog check
                if (isChecked) {
                    checkbox.setText(getString(R.string.media_upload_permission_checkbox));
                    message.setText(getString(R.string.media_upload_message_positive));
                }
                else {
                    checkbox.setText(getString(R.string.media_upload_permission_checkbox_negative));
                    message.setText(getString(R.string.media_upload_message_negative));
                }
            }
        });

        Button sendButton = (Button) dialog.findViewById(R.id.send_button);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                saveAutoUpload(checkbox.isChecked());

                dialog.dismiss();
            }
        });

        return dialog;
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background.
     */
    private void saveAutoUpload(boolean result) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("autoupload", result);
        editor.apply();

        if (result) {
            PhotoUploadService.startInitialUpload(getActivity());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Full screen width, 75% of screen height
        Window window = getDialog().getWindow();
        // This runs after onCreateDialog, so the size set here replaces the MATCH_PARENT layout
        // set there.
        DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        // The cast truncates: a 1920-pixel-high screen gives 1440, and a 1917-pixel one gives 1437
        // (1437.75 rounded down).
        int height = (int)(0.75 * metrics.heightPixels);
        if (window != null) {
            window.setLayout(width, height);
            window.setGravity(Gravity.CENTER);
        } else {
            Logger.log(Log.ERROR, "MediaUploadDialog", "window is null");
        }
    }
}
