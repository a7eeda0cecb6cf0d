/*
 * Shows a titled AlertDialog list, built from fragment arguments, with a dismiss button. show()
 * packs the title, items, mode and position into the arguments bundle and hands over the click
 * listener through a field. onCreateDialog reads them back, using single-choice rows for mode 1
 * and plain rows otherwise. Missing arguments, an unexpected item type or a null listener produce
 * a bare AlertDialog with no list.
 */
package com.fennelin.lima.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import com.limatechnology.lima.android.R;

import java.util.List;

public class ListDialogFragment extends DialogFragment {

    /**
     * Held only in this field, not in the arguments, so a fragment the system recreates has it
     * null and builds the bare dialog.
     */
    private DialogInterface.OnClickListener clickListener;


    public static void show(
            FragmentManager fm, String title, String[] strings, int currentIndex, DialogInterface.OnClickListener clickListener){

        // Mode 0 gives plain rows.
        showWithMode(fm, title, strings, currentIndex, 0, clickListener);

    }

    private static void showWithMode(
            FragmentManager fm, String title, String[] strings, int currentIndex, int mode, DialogInterface.OnClickListener clickListener){

        Bundle args = new Bundle();
        args.putString("title", title);
        args.putStringArray("array", strings);
        args.putInt("mode", mode);
        args.putInt("position", currentIndex);

        DialogFragment fragment = new ListDialogFragment();
        fragment.setArguments(args);

        ((ListDialogFragment) fragment).setClickListener(clickListener);

        // Every dialog shown from here is added under this same tag.
        fragment.show(fm, "overlay_fragment");
    }


    private void setClickListener(DialogInterface.OnClickListener clickListener){

        this.clickListener = clickListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog dialog;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        if (getArguments() != null && getArguments().containsKey("array")
                && getArguments().containsKey("title") && clickListener != null){

            String title;
            String[] array;

            Bundle args = getArguments();

            Object obj = args.get("array");

            // A List stored under "array" is copied into a String[]; show() itself stores a
            // String[].
            if (obj instanceof List<?>) {
                List<String> arrayList = (List<String>)obj;
                array = arrayList.toArray(new String[arrayList.size()]);
            } else if (obj instanceof String[]){
                array = args.getStringArray("array");
            } else {
                // Any other value under the key yields an empty dialog with no title, rows or
                // button.
                dialog = builder.create();
                return dialog;
            }

            title = args.getString("title");

            if (args.containsKey("mode") && args.getInt("mode") == 1) {

                // -1 is used when no position was stored and leaves every row unchecked.
                int index = args.containsKey("position")? args.getInt("position") : -1;
                builder.setSingleChoiceItems(array, index, clickListener);

            } else {

                // Plain rows pass the tapped index to the listener as which, and AlertDialog
                // dismisses itself after such a tap.
                builder.setItems(array, clickListener);
            }
            builder.setTitle(title).setNegativeButton(R.string.default_action_dismiss, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            dialog = builder.create();

        } else {

            dialog = builder.create();
        }

        return dialog;
    }
}
