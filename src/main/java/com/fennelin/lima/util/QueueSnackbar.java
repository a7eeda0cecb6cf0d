/*
 * Shows a short Snackbar with a success or error queue message, each formatted with the given
 * string; a null view shows nothing.
 */
package com.fennelin.lima.util;

import android.support.design.widget.Snackbar;
import android.view.View;

import com.limatechnology.lima.android.R;

public class QueueSnackbar {
    public static void showQueueResult(View view, String string, boolean added) {
        if (view != null) {
            Snackbar.make(view, added ? view.getResources().getString(R.string.added_to_queue_valid, string) : view.getResources().getString(R.string.added_to_queue_error, string), Snackbar.LENGTH_SHORT).show();
        }
    }
}
