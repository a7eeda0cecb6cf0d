/*
 * Shows a full-screen, untitled dialog on a translucent blue background from the
 * installation_alert_lima layout. Its confirm button asks the hosting InstallationActivity to
 * start installation with true, then dismisses the fragment.
 */
package com.fennelin.lima.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import com.fennelin.lima.activity.installation.InstallationActivity;
import com.limatechnology.lima.android.R;

public class InstallationAlertDialogFragment extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        LinearLayout contentView = new LinearLayout(getActivity());
        contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // This empty placeholder is replaced when the layout resource is set further down; the
        // no-title request above must come before both calls.
        dialog.setContentView(contentView);


        dialog.getWindow().setBackgroundDrawableResource(R.color.lima_color_blue_transparent);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.setTitle("title");
        dialog.setContentView(R.layout.installation_alert_lima);
        dialog.show();
        Button confirmButton = (Button) dialog.findViewById(R.id.action_button);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Under any other host activity, the tap only dismisses and no installation is
                // started.
                if (getActivity() instanceof InstallationActivity)
                ((InstallationActivity)getActivity()).startInstallation(true);
                // The fragment's dismiss() also removes the DialogFragment from its
                // FragmentManager.
                dismiss();
            }
        });

        return dialog;
    }
}
