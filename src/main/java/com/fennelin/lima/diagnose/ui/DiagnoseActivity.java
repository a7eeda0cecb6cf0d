/*
 * Diagnostic screen that starts a report upload and then switches to a view showing the report id.
 * The send menu item starts CoreDiagnoseIntentService and puts DiagnoseFragment into progress
 * mode. The service answers through StatusEvents handled in onEventMainThread: code 1 swaps in
 * DiagnoseSendFragment and opens a mail chooser, while -2 or -3 shows an error. reportGenerated
 * and reportId survive recreation through the saved state and decide the title and whether the
 * send item is visible.
 */
package com.fennelin.lima.diagnose.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.fennelin.lima.activity.BaseActivity;
import com.fennelin.lima.diagnose.data.CoreDiagnoseIntentService;
import com.fennelin.lima.events.StatusEvent;
import com.fennelin.lima.util.CustomTypefaceSpan;
import com.fennelin.lima.util.NetworkUtils;
import com.limatechnology.lima.android.R;

public class DiagnoseActivity extends BaseActivity {

    /**
     * Becomes true once a report id arrives. It hides the send item, switches the title, and picks
     * which fragment is looked up after recreation.
     */
    private boolean reportGenerated = false;
    private String reportId;

    private Toolbar toolbar;
    private DiagnoseFragment diagnoseFragment;
    private DiagnoseSendFragment sendFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnose);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        applyTitle(getString(R.string.diagnose_title));

        // On recreation the fragment manager has already restored the fragments, so they are found
        // by tag instead of being added again. The tags must match the ones passed to replace.
        if (savedInstanceState == null) {
            diagnoseFragment = DiagnoseFragment.newInstance();

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, diagnoseFragment, "diagnose_fragment");
            transaction.commit();

        } else {
            reportGenerated = savedInstanceState.getBoolean("report_generated_saved");
            reportId = savedInstanceState.getString("report_id_saved");
            if (reportGenerated) {
                sendFragment = (DiagnoseSendFragment) getSupportFragmentManager().findFragmentByTag("diagnose_send_fragment");

            } else {
                diagnoseFragment = (DiagnoseFragment) getSupportFragmentManager().findFragmentByTag("diagnose_fragment");
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // After a restore, the title and menu are set again so the screen stays in its report-sent
        // state.
        if (reportGenerated) {
            supportInvalidateOptionsMenu();
            applyTitle(getString(R.string.diagnose_send_report_title));
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    private void applyTitle(String title) {

        // The bold typeface span covers the whole title, from 0 to its length. The title is set on
        // both the toolbar and the action bar.
        SpannableString styledTitle = new SpannableString(title);

        styledTitle.setSpan(new CustomTypefaceSpan(this, getString(R.string.font_bold)), 0, styledTitle.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        toolbar.setTitle(styledTitle);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(styledTitle);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones read back in onCreate.
        outState.putBoolean("report_generated_saved", reportGenerated);
        outState.putString("report_id_saved", reportId);
        super.onSaveInstanceState(outState);
    }

    /**
     * message is the report id from a code 1 event. It is stored, shown in DiagnoseSendFragment,
     * and put in the subject and body of the mail.
     */
    private void showSendReport(String message) {

        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        supportInvalidateOptionsMenu();
        reportGenerated = true;
        reportId = message;
        applyTitle(getString(R.string.diagnose_send_report_title));

        sendFragment = DiagnoseSendFragment.newInstance(message);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, sendFragment, "diagnose_send_fragment");
        transaction.commit();

        // A mailto URI to the support address opens mail apps only, and the chooser lets the user
        // pick one. The request code is 10.
        Intent mailIntent = new Intent(Intent.ACTION_SENDTO,
                Uri.fromParts("mailto", getString(R.string.support_email), null));

        mailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.diagnose_mail_subject, message));

        mailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.diagnose_mail_body, message));

        startActivityForResult(Intent.createChooser(mailIntent, getString(R.string.diagnose_mail_dialog_title)), 10);
    }

    /**
     * greenrobot EventBus calls methods with this name on the main thread. Code 1 means success,
     * -2 a failed upload and -3 a failed generation; other codes are ignored.
     */
    @SuppressWarnings("UnusedDeclaration")
    public void onEventMainThread(StatusEvent event) {

        if (event.getCode() == 1) {
            diagnoseFragment.showReport(event.getMessage());
            showSendReport(event.getMessage());

        } else if (event.getCode() == -3 ||
                event.getCode() == -2) {
            diagnoseFragment.showError();
            supportInvalidateOptionsMenu();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_diagnose, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;

        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                break;

            case R.id.diagnose_send:
                // The service is started only when the network is usable; otherwise a toast is
                // shown. The menu is refreshed in both cases, so the send item's enabled state
                // follows isSending.
                if (NetworkUtils.isNetworkUsable(DiagnoseActivity.this)) {

                    CoreDiagnoseIntentService.start(DiagnoseActivity.this);

                    if (diagnoseFragment != null) {
                        diagnoseFragment.showProgress();
                    }

                } else {
                    Toast.makeText(this, getString(R.string.no_connection), Toast.LENGTH_LONG).show();
                }

                supportInvalidateOptionsMenu();
                break;

            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }

        return ret;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // The send item is disabled while the fragment is sending and hidden for good once a
        // report has been generated.
        if (diagnoseFragment != null) {
            MenuItem sendItem = menu.findItem(R.id.diagnose_send);
            sendItem.setEnabled(!diagnoseFragment.isSending());
        }

        if (reportGenerated) {
            menu.findItem(R.id.diagnose_send).setVisible(false);

        } else {
            menu.findItem(R.id.diagnose_send).setVisible(true);
        }

        return super.onPrepareOptionsMenu(menu);
    }
}
