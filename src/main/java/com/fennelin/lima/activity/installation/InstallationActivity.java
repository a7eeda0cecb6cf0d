/*
 * Drives the device setup flow as a small state machine kept in installStep: searching, no Wi-Fi,
 * device found, importing and not found. startInstallation begins a search through
 * InstallationService or shows the no-Wi-Fi screen, and discovery results come back through
 * onEventMainThread, which moves to the found or not-found screen and records desktop status in
 * desktopFound, desktopReady and allSet. From the found screen the user opens
 * GettingStartedActivity for a result; its return starts the import step, and completeSetup later
 * stores allSet and opens HomeActivity. installStep is saved across recreation and resumeFromStep
 * redraws the matching screen, while the loader surface is attached in onResume and detached in
 * onPause.
 */
package com.fennelin.lima.activity.installation;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextSwitcher;
import android.widget.ViewSwitcher;

import com.fennelin.lima.activity.BaseActivity;
import com.fennelin.lima.activity.HomeActivity;
import com.fennelin.lima.dialog.InstallationAlertDialogFragment;
import com.fennelin.lima.events.DiscoveryEvent;
import com.fennelin.lima.parse.DeviceParser;
import com.fennelin.lima.models.ThemeColor;
import com.fennelin.lima.util.AppPreferences;
import com.fennelin.lima.util.AnalyticsTracker;
import com.fennelin.lima.util.Logger;
import com.fennelin.lima.util.NetworkUtils;
import com.fennelin.lima.service.InstallationService;
import com.fennelin.lima.views.FontView.TextViewFont;
import com.fennelin.lima.views.LimaDrawableView;
import com.fennelin.lima.views.LimaLoaderSurfaceView;
import com.limatechnology.lima.android.R;

public class InstallationActivity extends BaseActivity {


    private LimaLoaderSurfaceView loaderSurface;
    private ViewGroup rootView, connectWifiView, foundLimaView;
    private TextSwitcher statusSwitcher;
    private LimaDrawableView limaIconView;

    // 0 searching, 1 no wifi, 3 lima found, 4 importing, -3 lima not found
    private int installStep = 0;
    /**
     * Set only by the no-Wi-Fi screen's skip link; lets startInstallation search without a Wi-Fi
     * connection.
     */
    private boolean wifiSkipped = false;
    /**
     * True once the desktop reported ready or abort, or the stored install mode implied it; with
     * step 4 it makes unbindCoreService return true.
     */
    private boolean desktopReady = false;
    private boolean limaFound = false;
    private boolean desktopFound = false;
    /**
     * Stored as allset by completeSetup; true only after a desktop abort event or a stored install
     * mode of -2.
     */
    private boolean allSet = false;
    /**
     * Not saved in the instance state, so a recreated activity resumed at step 3 shows BLUE.
     */
    private ThemeColor limaColor = ThemeColor.BLUE;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_installation);

        rootView = (ViewGroup) findViewById(R.id.install_root);
        loaderSurface = (LimaLoaderSurfaceView) findViewById(R.id.loader_surface);
        foundLimaView = (ViewGroup) findViewById(R.id.found_lima);
        limaIconView = (LimaDrawableView) foundLimaView.findViewById(R.id.icon_lima);
        connectWifiView = (ViewGroup) findViewById(R.id.connect_wifi);
        connectWifiView.setVisibility(View.GONE);
        foundLimaView.setVisibility(View.GONE);

        // Create the TextView
        statusSwitcher = (TextSwitcher) findViewById(R.id.switcher);
        // Each view the switcher creates is a centered, white, 18-size text view in the regular
        // font, limited to two lines.
        statusSwitcher.setFactory(new ViewSwitcher.ViewFactory() {

            @Override
            public View makeView() {
                TextViewFont textView = new TextViewFont(InstallationActivity.this);
                textView.setFont(InstallationActivity.this, getString(R.string.font_regular));
                textView.setLayoutParams(new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
                textView.setGravity(Gravity.CENTER);
                textView.setTextSize(18);
                textView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                textView.setMaxLines(2);
                return textView;
            }
        });

        // Declare the in animation and initialize it
        Animation in_base = AnimationUtils.loadAnimation(this,
                R.anim.fadein);
        statusSwitcher.setInAnimation(in_base);
        // Only installStep survives recreation; the found and skipped flags restart false, so a
        // restored search again requires Wi-Fi.
        if (savedInstanceState != null) {
            installStep = savedInstanceState.getInt("state_step");
        } else {
            installStep = 0;
        }
        desktopFound = wifiSkipped = limaFound = false;
        resumeFromStep();

    }


    @Override
    protected void onResume() {
        super.onResume();
        loaderSurface.reset();
        // The surface is its holder's callback and keeps the screen on only while resumed; onPause
        // undoes both.
        loaderSurface.getHolder().addCallback(loaderSurface);
        loaderSurface.getHolder().setKeepScreenOn(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        loaderSurface.stop();
        loaderSurface.getHolder().removeCallback(loaderSurface);
        loaderSurface.getHolder().setKeepScreenOn(false);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onFileStateChanged() {
        super.onFileStateChanged();
        // Only at the no-Wi-Fi step does a file-state change rerun the search, which checks the
        // Wi-Fi connection again.
        if (installStep == 1) {
            startInstallation(false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        rootView.removeView(loaderSurface);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 99 is the GettingStartedActivity launch; the import starts whatever the
        // resultCode, and that activity finishes without setting a result.
        if (requestCode == 99) {
            startImport();
        }
    }

    /**
     * Moves to step 4 and restarts the loader over the device background, then derives the desktop
     * flags from the stored install mode.
     */
    private void startImport() {
        AnalyticsTracker.trackScreen(this, getString(R.string.screen_install_importing_content), getString(R.string.screen_install_importing_content));

        AppPreferences.markLimaOnlineLastTime(this);
        AppPreferences.resetOfflineCount(this);

        foundLimaView.clearAnimation();
        foundLimaView.setVisibility(View.GONE);
        connectWifiView.setVisibility(View.GONE);
        loaderSurface.setLimaDisplayed(false);
        loaderSurface.setDrawLoader(true);
        loaderSurface.setLimaBackground(true);
        loaderSurface.reset();
        installStep = 4;

        statusSwitcher.setVisibility(View.VISIBLE);
        statusSwitcher.setText(getString(R.string.importing_your_content));

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Mode trace: 3 sets only desktopFound; 2 sets desktopFound and desktopReady with allSet
        // false; -2 sets all three true; 0, the default, and any other value leave the flags as
        // earlier events set them.
        int installMode = sharedPreferences.getInt("install", 0);

        if (installMode == 3 || installMode == 2 || installMode == -2) {
            desktopFound = true;
        }
        if (installMode == -2) {
            desktopReady = true;
            allSet = true;
        }

        if (installMode == 2) {
            desktopReady = true;
            allSet = false;
        }

        // The ping starts here only while no desktop has been recorded, from the stored mode or an
        // earlier status-3 event; a status-3 event arriving later at step 4 starts it from
        // onEventMainThread.
        if (!desktopFound) {
            InstallationService.startCheckDesktopPing(getApplicationContext());
        }

    }

    @Override
    public void onBackPressed() {
        // At the not-found step, back restarts the search in place of the default back handling.
        if (installStep == -3) {
            startInstallation(false);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        // Only the step is saved; resumeFromStep rebuilds the screen from it in onCreate.
        state.putInt("state_step", installStep);
        super.onSaveInstanceState(state);
    }


    /**
     * Step 1 redraws the no-Wi-Fi screen without searching, step 4 reruns startImport, and unknown
     * values fall back to a new search like step 0.
     */
    private void resumeFromStep() {
        switch (installStep) {
            case 0:
                startInstallation(false);
                break;
            case 1:
                showNoWifi();
                break;
            case 3:
                showLimaFound(limaColor);
                break;
            case 4:
                startImport();
                break;
            case -3:
                showLimaNotFound();
                break;
            default:
                startInstallation(false);
                break;
        }
    }

    /**
     * Hides the loader and status text and shows the Wi-Fi prompt with two exits: the system
     * settings, or skipping Wi-Fi.
     */
    private void showNoWifi() {
        AnalyticsTracker.trackScreen(this, getString(R.string.screen_install_no_wifi), getString(R.string.screen_install_no_wifi));
        loaderSurface.setLimaDisplayed(false);
        loaderSurface.setLimaBackground(false);
        installStep = 1;
        connectWifiView.setVisibility(View.VISIBLE);
        foundLimaView.setVisibility(View.GONE);
        statusSwitcher.setVisibility(View.GONE);
        loaderSurface.setDrawLoader(false);
        findViewById(R.id.button_retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only opens the system wireless settings; nothing in this handler restarts the
                // search.
                startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));

            }
        });

        ((TextViewFont) findViewById(R.id.more)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag must be set first, because startInstallation would otherwise route
                // straight back to this screen without Wi-Fi.
                markWifiSkipped();
                startInstallation(false);
            }
        });
    }

    /**
     * retry picks between the check-again and first-check service calls; every call in this class
     * passes false.
     */
    public void startInstallation(boolean retry) {
        AnalyticsTracker.trackScreen(this, getString(R.string.screen_install_start), getString(R.string.screen_install_start));
        loaderSurface.setLimaDisplayed(false);
        loaderSurface.setLimaBackground(false);
        loaderSurface.reset();
        installStep = 0;
        foundLimaView.setVisibility(View.GONE);
        connectWifiView.setVisibility(View.GONE);
        loaderSurface.setDrawLoader(true);
        statusSwitcher.setVisibility(View.VISIBLE);
        String str_from = getResources().getString(R.string.connecting_to_your_lima);
        statusSwitcher.setText(str_from);

        //Here check the wifi connexion
        if (NetworkUtils.isWifiConnected(this) || wifiSkipped) {
            if (retry)
                InstallationService.startCheckLimaAgain(getApplicationContext());
            else
                InstallationService.startCheckLima(getApplicationContext());
        } else {
            showNoWifi();
        }

    }


    /**
     * The event's status is one of: 1 device found, -1 not found, 3 desktop found, 2
     * desktop ready, -2 desktop abort. For found events, the serial number holds the color data.
     */
    public void onEventMainThread(DiscoveryEvent installationEvent) {
        Logger.log(Log.DEBUG, "InstallationService", "Receive Event" + installationEvent.getSerialNumber());
        switch (installationEvent.getStatus()) {
            case 1:
                limaFound = true;
                Logger.log(Log.INFO, "InstallationActivity", "Lima Found");
                // An empty serial number keeps the previous color.
                if (!installationEvent.getSerialNumber().isEmpty()) {
                    // The serial number is parsed into the theme color used by both the loader and
                    // the found screen's icon.
                    limaColor = DeviceParser.parseColor(installationEvent.getSerialNumber());
                    loaderSurface.setLimaBackground(true);
                    loaderSurface.setLimaColor(limaColor);
                }
                // The found screen is shown only once the loader has progressed past 1; otherwise
                // limaFound stays true at step 0, which isLimaFoundAtStart reports.
                if (loaderSurface.getProgress() > 1) {
                    showLimaFound(limaColor);
                }
                break;
            case -1:
                Log.e("InstallationActivity", "Lima Not FOund");
                showLimaNotFound();
                break;
            case 3:
                Logger.log(Log.INFO, "InstallationActivity", "Desktop Found");
                desktopFound = true;
                // A desktop found at steps 0, 1 or -3 only sets the flag; at steps 3 and 4 it also
                // starts the desktop ping.
                if (installStep == 4 || installStep == 3) {
                    InstallationService.startCheckDesktopPing(getApplicationContext());
                }
                break;
            case 2:
                Logger.log(Log.INFO, "InstallationActivity", "Desktop Ok");
                desktopReady = true;
                // Ready and abort both set desktopReady; allSet is true only for abort, and
                // completeSetup stores it.
                allSet = false;
                break;
            case -2:
                AnalyticsTracker.trackScreen(this, getString(R.string.screen_install_abort), getString(R.string.screen_install_abort));
                Log.e("InstallationActivity", "Desktop Abort");
                desktopReady = true;
                allSet = true;
                break;
            default:
        }
    }


    /**
     * Starts the desktop search and swaps to the found screen through runOnUiThread; installStep
     * becomes 3 only when that runnable runs.
     */
    public void showLimaFound(final ThemeColor limaColor) {
        AnalyticsTracker.trackScreen(this, getString(R.string.screen_install_lima_found), getString(R.string.screen_install_lima_found));
        InstallationService.startCheckForDesktop(getApplicationContext());
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Cleared each time the found screen appears, so readiness must be reported again
                // by an event or the stored install mode.
                desktopReady = false;
                loaderSurface.setLimaDisplayed(true);
                foundLimaView.setVisibility(View.VISIBLE);
                // The found view fades in over 1 s after a 1 s offset and keeps its final opacity;
                // startImport clears this animation.
                AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
                fadeInAnimation.setDuration(1000);
                fadeInAnimation.setStartOffset(1000);
                fadeInAnimation.setFillAfter(true);
                foundLimaView.setAnimation(fadeInAnimation);
                connectWifiView.setVisibility(View.GONE);
                statusSwitcher.setVisibility(View.GONE);
                loaderSurface.setDrawLoader(false);
                String str_from = getResources().getString(R.string.lima_found_title);
                statusSwitcher.setText(str_from);
                limaIconView.setLimaColor(limaColor);
                findViewById(R.id.button_lima).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openGettingStarted();
                    }
                });
                installStep = 3;
            }
        });
    }

    private void showLimaNotFound() {
        AnalyticsTracker.trackScreen(this, getString(R.string.screen_install_lima_not_found), getString(R.string.screen_install_lima_not_found));

        loaderSurface.setLimaDisplayed(false);
        loaderSurface.setLimaBackground(false);
        loaderSurface.setDrawLoader(false);
        installStep = -3;

        FragmentManager fm = getSupportFragmentManager();

        // Create and show the dialog, unless a restored one is already shown.
        if (fm.findFragmentByTag("fragment_not_installed") == null) {
            InstallationAlertDialogFragment fragInstallNotInstalled = new InstallationAlertDialogFragment();
            fragInstallNotInstalled.show(fm, "fragment_not_installed");
        }

    }

    private void openGettingStarted() {
        Intent intent = new Intent(this, GettingStartedActivity.class);
        // 99 is the request code that onActivityResult turns into startImport.
        startActivityForResult(intent, 99);
    }

    public void completeSetup() {
        saveAllSetAndGoHome(allSet);
    }

    /**
     * Writes allset with apply(), which does not wait for the disk write, then opens HomeActivity
     * and finishes, all on the UI thread.
     */
    private void saveAllSetAndGoHome(final boolean allSet) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(InstallationActivity.this);
                SharedPreferences.Editor sharedPreferencesEdit = sharedPreferences.edit();
                sharedPreferencesEdit.putBoolean("allset", allSet);
                sharedPreferencesEdit.apply();
                startActivity(new Intent(InstallationActivity.this, HomeActivity.class));
                finish();
            }
        });
    }

    public void hideStatus() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (statusSwitcher != null)
                    statusSwitcher.setVisibility(View.GONE);
            }
        });
    }

    public boolean unbindCoreService() {
        // True only while importing after the desktop reported ready or abort, or the stored
        // install mode implied it.
        return desktopReady && installStep == 4;
    }

    public boolean isLimaFoundAtStart() {
        // True when a found event arrived before the loader passed progress 1, leaving the
        // activity still at step 0.
        return limaFound && installStep == 0;
    }


    private void markWifiSkipped() {
        // Once set it stays true for this instance; a recreated activity starts with it false
        // again.
        wifiSkipped = true;
    }

}
