/*
 * Shows a two-entry help menu through ListDialogFragment: the first entry opens the help link with
 * an ACTION_VIEW intent, and the second invokes Instabug.
 */
package com.fennelin.lima.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentManager;

import com.instabug.library.Instabug;
import com.limatechnology.lima.android.R;

public class HelpDialogs {

    public static void showHelpDialog(final Context context, FragmentManager fm){

        final String[] optionsArray = {context.getString(R.string.pref_title_help_support)
            , context.getString(R.string.pref_title_contact_support)};

        // show() uses plain-list mode, so the 0 given as the current index marks no entry.
        ListDialogFragment.show(fm, context.getString(R.string.pref_help_summary),
                optionsArray, 0, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // An empty url means there is nothing to open. Only index 0 fills it, so
                        // index 1 and any other index skip the intent block.
                        String url = "";

                        switch (which) {
                            case 0:
                                url = context.getString(R.string.help_link);
                                break;

                            case 1:
                                Instabug.invoke();
                                break;

                            default:
                        }

                        if (!url.isEmpty()) {
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(url));
                            context.startActivity(i);
                            // This dismissal runs only on the link path, after the intent has been
                            // started.
                            dialog.dismiss();
                        }

                    }
                });
    }
}
