/*
 * Opens the home list screen and chooses a start-up path from two stored flags. When allset is
 * false, it marks setup finished, starts the desktop check and shows the all-set dialog. On a
 * first launch it shows the media-upload dialog once and starts the check; on any other launch it
 * runs the launch check and starts the initial photo upload. Discovery events with status -2 or 4
 * later close the all-set dialog and run the same launch check and media dialog.
 */
package com.fennelin.lima.activity;

import android.Manifest;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.fennelin.lima.dialog.AllSetDialogFragment;
import com.fennelin.lima.dialog.MediaUploadDialogFragment;
import com.fennelin.lima.events.DiscoveryEvent;
import com.fennelin.lima.service.CheckLimaService;
import com.fennelin.lima.service.InstallationService;
import com.fennelin.lima.service.PhotoUploadService;
import com.fennelin.lima.util.AnalyticsTracker;
import com.fennelin.lima.util.VersionUtils;
import com.limatechnology.lima.android.R;

public class HomeActivity extends ListFileFragmentActivity {

    private AllSetDialogFragment allSetDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Because of these defaults, a device with neither key stored takes the plain-launch
        // branch: allset reads true and isFirstLaunch reads false.
        final boolean allset = prefs.getBoolean("allset", true);
        final boolean isFirstLaunch = prefs.getBoolean("isFirstLaunch", false);

        if (!allset) {
            // Show all set dialog
            prefs.edit().putBoolean("isFirstLaunch", false).apply();
            InstallationService.startCheckForDesktopForFinished(this);
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("allset", true).apply();
            FragmentManager fm = getSupportFragmentManager();
            allSetDialog = new AllSetDialogFragment();
            allSetDialog.show(fm, "fragment_allset");

            AnalyticsTracker.trackScreen(getApplicationContext(), getString(R.string.screen_install_allset), getString(R.string.screen_install_allset));

        } else if (isFirstLaunch) {
            // First Launch
            prefs.edit().putBoolean("isFirstLaunch", false).apply();
            showMediaUploadDialog();
            CheckLimaService.startCheck(getApplicationContext());

        } else {
            // Launch
            runLaunchCheck();
            PhotoUploadService.startInitialUpload(getApplicationContext());
        }

        AnalyticsTracker.trackScreen(this, getString(R.string.screen_activity_home), getString(R.string.screen_activity_home));

        // READ_EXTERNAL_STORAGE exists from JELLY_BEAN on, so earlier versions skip the request.
        if (VersionUtils.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN)) {
            requestStoragePermission(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
    }

    private void showMediaUploadDialog() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The dialog is shown at most once: the flag defaults to true and is written false right
        // after showing.
        boolean show = prefs.getBoolean("showdialogmedia", true);

        if (show) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog_upload");
            // Any earlier dialog under the same tag is removed in the same transaction, so two
            // copies are never stacked.
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);
            // Create and show the dialog.
            MediaUploadDialogFragment newFragment = new MediaUploadDialogFragment();
            newFragment.show(ft, "dialog_upload");
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("showdialogmedia", false).apply();
        }
    }

    private void runLaunchCheck() {
        CheckLimaService.startLaunchCheck(getApplicationContext());
    }

    @Override
    protected void onStop() {
        de.greenrobot.event.EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Called on the main thread by greenrobot EventBus for each posted DiscoveryEvent while this
     * activity is registered. Statuses -2 and 4 are handled identically, and other statuses are
     * ignored.
     */
    public void onEventMainThread(DiscoveryEvent event) {
        switch (event.getStatus()) {
            case -2: {
                if (allSetDialog != null) {
                    allSetDialog.dismiss();
                    // After dismissing, the back stack is popped and the field cleared, so a later
                    // matching event skips this block and only reruns the check and the media
                    // dialog, whose own flag keeps it from showing twice.
                    getSupportFragmentManager().popBackStack();
                    allSetDialog = null;
                }
                runLaunchCheck();
                showMediaUploadDialog();
                break;
            }
            case 4: {
                if (allSetDialog != null) {
                    allSetDialog.dismiss();
                    getSupportFragmentManager().popBackStack();
                    allSetDialog = null;
                }
                runLaunchCheck();
                showMediaUploadDialog();
                break;
            }
        }
    }
}
