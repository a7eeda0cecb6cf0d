/*
 * Builds a full-screen, untitled dialog on a black overlay from the all_set_dialog layout. Its
 * action button stays hidden for three seconds; a tap then posts a sticky DiscoveryEvent and
 * dismisses the fragment.
 */
package com.fennelin.lima.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import com.fennelin.lima.events.DiscoveryEvent;
import com.limatechnology.lima.android.R;

import de.greenrobot.event.EventBus;

public class AllSetDialogFragment extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        LinearLayout contentView = new LinearLayout(getActivity());
        contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        final Dialog dialog = new Dialog(getActivity());
        // The no-title feature must be requested before any setContentView call, or Android
        // throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(contentView);

         // With no window, the dialog is returned unshown, holding only the empty LinearLayout and
         // without the button wiring below.
         if (dialog.getWindow() != null) {
             dialog.getWindow().setBackgroundDrawableResource(R.color.black_overlay);
             dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
             dialog.setTitle("title");
             dialog.setContentView(R.layout.all_set_dialog);
             dialog.show();

             final View view = dialog.findViewById(R.id.action_button);
             view.setVisibility(View.GONE);

             // Makes the button visible 3000 ms after it was hidden; the runnable is posted
             // through the button's own view.
             view.postDelayed(new Runnable() {
                 @Override
                 public void run() {
                     view.setVisibility(View.VISIBLE);
                 }
             }, 3000);

             view.setOnClickListener(new View.OnClickListener() {
                 @Override
                 public void onClick(View v) {

                     // postSticky keeps this event in EventBus, so a subscriber that registers
                     // later still receives it. The fragment's dismiss() removes the fragment, not
                     // just the dialog.
                     EventBus.getDefault().postSticky(new DiscoveryEvent((short) -2));
                     dismiss();
                 }
             });
         }

        return dialog;
    }
}
