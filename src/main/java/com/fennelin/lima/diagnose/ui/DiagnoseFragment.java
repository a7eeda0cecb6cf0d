/*
 * Progress panel that shows a progress bar and status text, and keeps a sending flag that
 * DiagnoseActivity reads to enable or disable its send item. showProgress sets the flag, and
 * showReport and showError clear it and show text instead. All three need the views that
 * onCreateView binds.
 */
package com.fennelin.lima.diagnose.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.limatechnology.lima.android.R;

public class DiagnoseFragment extends Fragment {

    private TextView progressText;
    private ProgressBar progressBar;
    private boolean sending = false;

    public static DiagnoseFragment newInstance() {
        return new DiagnoseFragment();
    }

    /**
     * Both views stay hidden until the first send request or result.
     */
    private void bindViews(View v) {

        progressBar = (ProgressBar) v.findViewById(R.id.diagnose_progress);
        progressText = (TextView) v.findViewById(R.id.diagnose_progress_text);

        progressText.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Shows the report id in place of the spinner and marks sending as finished.
     */
    public void showReport(String message) {
        progressBar.setVisibility(View.GONE);

        sending = false;

        progressText.setVisibility(View.VISIBLE);
        progressText.setText(message);
    }

    public void showError() {
        progressBar.setVisibility(View.GONE);

        sending = false;

        progressText.setVisibility(View.VISIBLE);
        progressText.setText(getString(R.string.diagnostic_error));
    }

    /**
     * The text is made visible but not set here, so it keeps whatever the layout or an earlier
     * call left in it.
     */
    public void showProgress() {
        sending = true;
        progressText.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * The flag lives only in this instance and is not saved, so a new instance starts out false.
     */
    public boolean isSending() {
        return sending;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_diagnose, container, false);
        bindViews(rootView);
        return rootView;
    }
}
