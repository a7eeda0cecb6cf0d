/*
 * Shows the pinned-content cleanup screen for one folder path, read from the launching intent or
 * defaulting to the root path, by hosting a DeletePinFragment. Pin broadcasts reach a receiver
 * registered in onCreate and unregistered in onDestroy. Node-list callbacks on this activity are
 * forwarded to the fragment, so the fragment must exist before any callback arrives.
 */
package com.fennelin.lima.activity.settings;

import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import com.fennelin.lima.activity.BaseActivity;
import com.fennelin.lima.activity.NodeListCallback;
import com.fennelin.lima.fragments.DeletePinFragment;
import com.fennelin.lima.models.LINode;
import com.fennelin.lima.receiver.ActionBroadcastReceiver;
import com.fennelin.lima.util.AnalyticsTracker;
import com.fennelin.lima.util.VersionUtils;
import com.limatechnology.lima.android.R;

import java.util.ArrayList;

public class DeleteSettingsActivity extends BaseActivity implements NodeListCallback {

    private String folderPath;
    private String previousFolderTitle;
    private LINode node;
    private DeletePinFragment folderFragment;
    private ActionBroadcastReceiver actionReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delete);

        // Must run before the fragment is created, because newInstance and the title branch below
        // both need folderPath.
        readExtras();

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        folderFragment = DeletePinFragment.newInstance(folderPath);
        ft.add(R.id.fragment_container, folderFragment);
        ft.commit();

        // A non-root path uses the node extra's name, so it relies on the intent also carrying
        // "node". The root path falls back to the offline-files title with an empty parent.
        if (!folderPath.equals(getResources().getString(R.string.default_root_path))) {
            setToolbarTitle(previousFolderTitle, node.getName());
        } else {
            setToolbarTitle("", getResources().getString(R.string.pref_offline_files_title));
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        if (toolbar != null) {
            setSupportActionBar(toolbar);
            toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.lima_color_pink));

            // On Lollipop and newer the status bar is also recolored. Older versions keep the
            // theme's status bar.
            if (VersionUtils.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
                getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.darker_gray_border));
            }
        }

        registerActionReceiver();

        // The same string is passed twice, as both the screen name and its second argument.
        AnalyticsTracker.trackScreen(this, getString(R.string
                .screen_activity_settings_cleanup), getString(R.string
                .screen_activity_settings_cleanup));
    }

    private void readExtras() {
        Bundle bundle = getIntent().getExtras();
        // Without a "folder_path" extra, node and previousFolderTitle stay null. folderPath then
        // equals the root string, so onCreate takes the branch that never touches node.
        if (bundle != null && bundle.containsKey("folder_path")) {
            folderPath = bundle.getString("folder_path");
            node = bundle.getParcelable("node");
            previousFolderTitle = bundle.getString("previous_folder_title");
        } else {
            folderPath = getResources().getString(R.string.default_root_path);
        }
    }

    /**
     * The receiver is built with this activity and listens only for the two pin actions. onDestroy
     * unregisters it, which avoids leaking the registration.
     */
    private void registerActionReceiver() {
        actionReceiver = new ActionBroadcastReceiver(this);
        IntentFilter filters = new IntentFilter();
        filters.addAction("com.fennelin.CoreActionService.PIN");
        filters.addAction("com.fennelin.CoreActionService.PIN_FOLDER");
        registerReceiver(actionReceiver, filters);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is inflated, but returning true still lets the options menu display.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            // The close item and the home button do the same thing: finish with the slide-out
            // animation pair.
            case R.id.close:
                finish();
                overridePendingTransition(R.anim.transition_out_to_left, R
                        .anim.transition_out_to_right);
                break;
            case android.R.id.home:
                finish();
                overridePendingTransition(R.anim.transition_out_to_left, R
                        .anim.transition_out_to_right);
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void setToolbarTitle(final String forParent, final String forChild) {
        // The pink background is reapplied after every title change, so each call ends with that
        // color.
        super.setToolbarTitle(forParent, forChild);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        if (toolbar != null) {
            toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.lima_color_pink));
        }
    }

    @Override
    protected void onDestroy() {
        // The null check covers destruction before registerActionReceiver ran.
        if (actionReceiver != null) {
            unregisterReceiver(actionReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void addNodes(ArrayList<LINode> nodes) {
        // Nodes reported as added are passed to the fragment's removeNodes.
        folderFragment.removeNodes(nodes);
    }

    @Override
    public void removeNodes(ArrayList<LINode> nodes) {
    }

    @Override
    public void addNodesAt(ArrayList<LINode> nodes, int index) {
        // The index is ignored; the fragment simply reloads.
        folderFragment.refresh();
    }

    @Override
    public void sharePaths(ArrayList<String> paths) {
    }
}
