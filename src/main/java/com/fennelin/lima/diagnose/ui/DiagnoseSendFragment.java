/*
 * Shows a report id received through the fragment arguments and offers a button that copies it to
 * the clipboard. newInstance puts the id in the arguments, onCreate reads it back into reportId,
 * and setupViews displays it and wires up the button. Because the framework keeps a fragment's
 * arguments when it recreates the fragment, the id is still there after the activity is recreated.
 */
package com.fennelin.lima.diagnose.ui;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.limatechnology.lima.android.R;

public class DiagnoseSendFragment extends Fragment {

    private String reportId;

    /**
     * The id goes into the arguments rather than a constructor because the framework rebuilds
     * fragments with the no-argument constructor and then reapplies their arguments.
     */
    public static DiagnoseSendFragment newInstance(String message) {
        DiagnoseSendFragment selectFragment = new DiagnoseSendFragment();
        Bundle args = new Bundle();
        args.putString("report_id", message);
        selectFragment.setArguments(args);
        return selectFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments, reportId stays null and the text view shows nothing.
        if (getArguments() != null) {
            reportId = getArguments().getString("report_id");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_diagnose_send, container, false);
        setupViews(rootView);

        return rootView;
    }

    private void setupViews(View rootView) {

        TextView reportIdText = (TextView) rootView.findViewById(R.id.diagnose_send_report_id);
        reportIdText.setText(reportId);

        Button copyButton = (Button) rootView.findViewById(R.id.diagnose_send_copy);
        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // reportId is read when the button is clicked, not when the listener is set up.
                copyToClipboard(reportId);
            }
        });
    }

    private void copyToClipboard(String message) {

        // A click can arrive after the fragment has been detached. getSystemService and getString
        // need an attached activity, so nothing happens in that case.
        if (getActivity() != null && isAdded()) {

            // Before API 11 only the text-based ClipboardManager exists. From API 11 on, the id is
            // placed as a plain-text ClipData labelled "Copied Text".
            if (Build.VERSION.SDK_INT < 11) {
                android.text.ClipboardManager clipboard = (android.text.ClipboardManager)
                        getActivity().getSystemService(Context.CLIPBOARD_SERVICE);

                clipboard.setText(message);

            } else {

                android.content.ClipboardManager clipboard = (android.content.ClipboardManager)
                        getActivity().getSystemService(Context.CLIPBOARD_SERVICE);

                android.content.ClipData clip = android.content.ClipData.newPlainText("Copied Text", message);
                clipboard.setPrimaryClip(clip);
            }
            // The short toast confirms the copy, since a clipboard change is otherwise invisible.
            Toast.makeText(getActivity(), getString(R.string.diagnose_text_copied), Toast.LENGTH_SHORT).show();
        }
    }
}
