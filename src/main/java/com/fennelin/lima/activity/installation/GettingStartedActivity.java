/*
 * Runs a three-page onboarding walkthrough on a ViewPager whose pages are views already present in
 * the activity layout. The Next button acts on the page shown: page 0 just advances, page 1 walks
 * a demo of pinning a sample file through currentStep 1 to 4, and page 2 saves the auto-upload
 * choice and checks storage read permission before finishing. Previous and the system back key
 * share handleBackNavigation, which steps back a page and resets currentStep to 1. The adapter's
 * setPrimaryItem relabels both buttons per page, starts the hint and upload animations, and wires
 * the auto-upload switch whose state is kept in autoUpload.
 */
package com.fennelin.lima.activity.installation;

import android.Manifest;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.fennelin.lima.activity.BaseActivity;
import com.fennelin.lima.models.LIFile;
import com.fennelin.lima.preferences.SharedPrefs;
import com.fennelin.lima.util.VersionUtils;
import com.fennelin.lima.util.Logger;
import com.fennelin.lima.views.CustomViewPager;
import com.fennelin.lima.views.PinOverlay;
import com.fennelin.lima.views.NodeActionsSheet;
import com.limatechnology.lima.android.R;
import com.nineoldandroids.animation.ArgbEvaluator;
import com.nineoldandroids.animation.ObjectAnimator;

public class GettingStartedActivity extends BaseActivity {

    // Sub-step of the pinning demo shown on the second page
    private int currentStep = 1;

    private ImageView uploadAnimationView;

    private Button nextButton, previousButton;

    private CustomViewPager pager;

    private TextView titleView, subtitleView, pinSubtitleView;

    private NodeActionsSheet bottomFileDialog;

    /**
     * Mirrors the auto-upload switch on page 2; it starts true, so Finish saves true if the switch
     * listener never fired.
     */
    private boolean autoUpload = true;

    private PinOverlay pinOverlay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_getting_started);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (null != toolbar)
            setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        OnboardingPagerAdapter adapter = new OnboardingPagerAdapter();

        pager = (CustomViewPager) findViewById(R.id.pager);
        // With three pages, an offscreen limit of 3 keeps every page instantiated, so the pager
        // never has to call destroyItem, which the adapter does not override and whose
        // PagerAdapter default throws.
        pager.setOffscreenPageLimit(3);
        pager.setAdapter(adapter);
        pager.setPagingEnabled(true);
        // Starting at 1 means the first Next on page 2 shows the pinning text, the same as after
        // back navigation resets it to 1.
        currentStep = 1;

        nextButton =(Button) findViewById(R.id.next_slide);
        previousButton = (Button) findViewById(R.id.previous_slide);
        bottomFileDialog = new NodeActionsSheet();
        uploadAnimationView = (ImageView) findViewById(R.id.upload_animation);
        titleView = (TextView) findViewById(R.id.gs2_title);
        subtitleView = (TextView) findViewById(R.id.gs2_subtitle);

        // The pin badge starts pinned at full progress with transparent circle and progress
        // colors, so only its drawable shows; step 3 of the demo hides it.
        pinOverlay = (PinOverlay) findViewById(R.id.pin);
        pinOverlay.setVisibility(View.VISIBLE);
        pinOverlay.setPinned(true);
        pinOverlay.setUnpinnedDrawable(ContextCompat.getDrawable(this, R.drawable.ic_badge_downloading));
        pinOverlay.setPinnedDrawable(ContextCompat.getDrawable(this, R.drawable.ic_badge_online));
        pinOverlay.setCircleColor(ContextCompat.getColor(this, android.R.color.transparent));
        pinOverlay.setProgressColor(ContextCompat.getColor(this, android.R.color.transparent));
        pinOverlay.setProgress(100);

        TextView title = null;
        // The sample file row's title lives inside item_list_file_container; it is filled with the
        // sample node's name at the end of onCreate.
        View view = findViewById(R.id.item_list_file_container);
        title = (TextView) view.findViewById(R.id.title);

        pinSubtitleView = (TextView) findViewById(R.id.subtitle_pin);
        ((ImageView) findViewById(R.id.icon_type_file)).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_file_picture));

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Next acts on the page currently shown; only page 1 also consults currentStep.
                switch (pager.getCurrentItem()){
                    case 0:

                        pager.setCurrentItem(1,true);

                        break;

                    case 1:
                        // Step 4 is reached only after step 3 has shown the pinned texts; this
                        // click leaves the demo for page 2 and resets the counter so returning to
                        // page 1 replays it from the start.
                        if (currentStep == 4){
                            pager.setCurrentItem(2,true);
                            currentStep = 1;
                            break;
                        }

                        // Trace: step 1 shows the pinning text, step 2 opens the file sheet, step
                        // 3 closes it and shows the pinned state, and each click then increments
                        // currentStep, so four clicks on page 1 go 1 to 2 to 3 to 4 and then move
                        // to page 2.
                        switch (currentStep){
                            case 1:
                                titleView.setText(getResources().getString(R.string.gs_page2_title_pinning));
                                subtitleView.setText(getResources().getString(R.string.gs_page2_subtitle_pinning));

                                break;
                            case 2:
                                showBottomFileDialog();

                                break;
                            case 3:
                                // The sheet may already be closed when this runs from its own
                                // dismiss callback, so it is dismissed only while visible.
                                if (bottomFileDialog.isVisible()){
                                    bottomFileDialog.dismiss();
                                }
                                pinSubtitleView.setText(getResources().getString(R.string.available_when_offline));
                                pinSubtitleView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_pinned,0,0,0);

                                titleView.setText(getResources().getString(R.string.gs_page2_title_pinned));
                                subtitleView.setText(getResources().getString(R.string.gs_page2_subtitle_pinned));
                                pinOverlay.setVisibility(View.GONE);
                                break;
                        }
                        currentStep++;
                        break;

                    case 2:

                        saveAutoUploadPreference(autoUpload);

                        // Starts at 0, which equals PackageManager.PERMISSION_GRANTED, so below
                        // Jelly Bean the check is skipped and the activity finishes directly.
                        int permissionState = 0;

                        if (VersionUtils.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN)) {
                            permissionState = ContextCompat.checkSelfPermission(GettingStartedActivity.this,
                                    Manifest.permission.READ_EXTERNAL_STORAGE);
                        }

                        if (permissionState != PackageManager.PERMISSION_GRANTED) {
                            Logger.log(Log.ERROR, "GettingStarted", "permission not granted");
                            if (VersionUtils.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
                                // Request code 10 is the one onRequestPermissionsResult matches;
                                // the activity finishes from there once the user answers.
                                ActivityCompat.requestPermissions(GettingStartedActivity.this,
                                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 10);
                            }
                        } else {
                            Logger.log(Log.INFO, "GettingStarted", "permission granted");
                            finish();
                        }
                        break;
                }
            }
        });

        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                handleBackNavigation();
            }
        });

        final String onlineFileTitle = getString(R.string.getting_started_page_2_node2_title);
        // A sample picture node, named from a string resource with a .jpg name and root path, is
        // bound to the file sheet so step 2 can show the sheet for it.
        final LIFile dummyNode = new LIFile(onlineFileTitle, onlineFileTitle + ".jpg", "/" + onlineFileTitle + ".jpg", false, true,
                null, LIFile.FileType.FileTypePictures, "image/jpeg");
        dummyNode.setUnknownTotalSize();

        bottomFileDialog.bindNode(dummyNode);

        title.setText(dummyNode.getName());

        // The row first shows the not-yet-pinned subtitle and icon; step 3 swaps in the
        // offline-available text and pin icon.
        pinSubtitleView.setText(getResources().getString(R.string.available));
        pinSubtitleView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_localize,0,0,0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only request code 10, sent from the Finish click on page 2, is handled.
        switch (requestCode) {
            case 10:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length <= 0
                        || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    // Permission denied: turn auto upload off.
                    SharedPrefs.setBoolean(this, "autoupload", false);
                }

                // The activity finishes whether or not permission was granted; a denial only adds
                // a write of autoupload false through SharedPrefs.
                finish();
                break;
        }
    }

    /**
     * Called from step 2 of the demo, after which the caller raises currentStep to 3.
     */
    private void showBottomFileDialog(){

        bottomFileDialog.show(getSupportFragmentManager(),"bottom_file");

        bottomFileDialog.enableEntryAnimation();

        // The passed interface's dismiss() clicks Next; since currentStep is 3 by then, that click
        // runs the pinned step and advances to 4, so closing the sheet completes the demo without
        // another button press.
        bottomFileDialog.onDismiss(new DialogInterface() {
            @Override
            public void cancel() {

            }

            @Override
            public void dismiss() {
                nextButton.performClick();


            }
        });
    }

    /**
     *  Save the selected preference
     */
    private void saveAutoUploadPreference(boolean autoUpload){
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor sharedPreferencesEdit = sharedPreferences.edit();
        // Also clears showdialogmedia in the same edit; apply() writes asynchronously, so the
        // finish that may follow does not wait for the disk write.
        sharedPreferencesEdit.putBoolean("autoupload", autoUpload);sharedPreferencesEdit.putBoolean("showdialogmedia", false);
        sharedPreferencesEdit.apply();
    }

    private void handleBackNavigation(){
        // Shared by Previous and the system back key, so both behave the same on every page.
        switch (pager.getCurrentItem()){
            case 0:
                // On the first page Previous reads Skip, so back leaves the onboarding entirely;
                // setCurrentItem(0) there changes nothing.
                pager.setCurrentItem(0, true);
                currentStep = 1;
                finish();
                break;
            case 1:
                pager.setCurrentItem(0,true);
                currentStep = 1;
                // Restores the page-1 texts shown before the demo started, and relabels Previous
                // for page 0 right away.
                titleView.setText(getResources().getString(R.string.gs_page2_title_not_pinned));
                subtitleView.setText(getResources().getString(R.string.gs_page2_subtitle_not_pinned));
                previousButton.setText(getResources().getString(R.string.skip));
                break;

            case 2:
                if (bottomFileDialog.isVisible()){
                    bottomFileDialog.dismiss();
                }
                // Returning from page 2 shows the pinning texts with currentStep back at 1, so the
                // following Next repeats step 1 before the sheet opens again.
                titleView.setText(getResources().getString(R.string.gs_page2_title_pinning));
                subtitleView.setText(getResources().getString(R.string.gs_page2_subtitle_pinning));
                pager.setCurrentItem(1,true);
                currentStep = 1;
                break;
        }
    }

    @Override
    public void onBackPressed() {
        handleBackNavigation();
    }

    /**
     * Pages are existing views in the activity layout, looked up by id instead of inflated, so the
     * adapter only picks which view to return and configures the buttons as pages become primary.
     */
    class OnboardingPagerAdapter extends PagerAdapter {

        boolean firstPage;

        @Override
        public int getCount() {

            int numPagesPref = 3;

            return numPagesPref;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key object, so an identity
            // comparison is enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // getCount is 3, so only positions 0 to 2 reach the switch below.
            int resId = 0;
            switch (position) {
                case 0:

                    resId = R.id.page_one;
                    firstPage = true;
                    break;
                case 1:

                    resId = R.id.page_two;

                    // bind an example node
                    View connectView = GettingStartedActivity.this.findViewById(R.id.page_two);
                    ImageView imgin = (ImageView) connectView.findViewById(R.id.picture);

                    imgin.setImageDrawable(ContextCompat.getDrawable(GettingStartedActivity.this, R.drawable.example_file));

                    PinOverlay pinOverlay = (PinOverlay) connectView.findViewById(R.id.picture_grid_item).findViewById(R.id.pin);
                    pinOverlay.setVisibility(View.VISIBLE);

                    break;
                case 2:

                    resId = R.id.page_three;
                    break;
            }

            return GettingStartedActivity.this.findViewById(resId);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            firstPage = false;

            // Position 0 labels Previous as Skip because back on that page finishes the activity.
            if (position == 0){
                previousButton.setText(getResources().getString(R.string.skip));
            }else {
                previousButton.setText(getResources().getString(R.string.previous));
            }

            if (position == 1){

                final ImageView img = (ImageView) container.findViewById(R.id.more);

                // The hint flashes only before the file sheet has been opened; from step 3 on it
                // is no longer animated.
                if (currentStep < 3){
                    ObjectAnimator animator = ObjectAnimator.ofInt(img, "backgroundColor", new int[]{ContextCompat.getColor(GettingStartedActivity.this, R.color.white), ContextCompat.getColor(GettingStartedActivity.this, R.color.lima_blue_lighten)});
                    animator.setDuration(500L);
                    animator.setStartDelay(1000L);
                    animator.setEvaluator(new ArgbEvaluator());
                    // Repeat mode 2 reverses each cycle, and a repeat count of 5 gives six 500 ms
                    // runs after the 1 s delay, so the background goes white to blue and back
                    // three times, about 4 s in all.
                    animator.setRepeatMode(2);
                    animator.setRepeatCount(5);
                    animator.start();

                }

               // Tapping the hint sets step 2 and clicks Next, which opens the file sheet and
               // leaves currentStep at 3, the same as pressing Next at step 2.
               img.setOnClickListener(new View.OnClickListener() {
                   @Override
                   public void onClick(View v) {
                       currentStep = 2;
                       nextButton.performClick();
                   }
               });
            }

            if (position == 2){

                // The upload animation is loaded through Glide into the page-2 image view each
                // time this runs with position 2.
                GlideDrawableImageViewTarget imageViewTarget = new GlideDrawableImageViewTarget(uploadAnimationView);

                Glide.with(GettingStartedActivity.this)
                        .load(Integer.valueOf(R.raw.photo_upload_animation)).into(imageViewTarget);

                nextButton.setText(getResources().getString(R.string.finish));

                SwitchCompat autoUploadSwitch = (SwitchCompat) findViewById(R.id.switch_option_upload);
                // The listener only updates autoUpload and the switch label; nothing is saved
                // until Finish calls saveAutoUploadPreference.
                autoUploadSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        autoUpload = isChecked;

                        if (isChecked){
                            buttonView.setText(getResources().getString(R.string.media_upload_permission_checkbox));
                        }else {
                            buttonView.setText(getResources().getString(R.string.media_upload_permission_checkbox_negative));
                        }
                    }
                });

            }else {
                // Every page other than the last labels Next as Next again, undoing the Finish
                // label after moving back from page 2.
                nextButton.setText(getResources().getString(R.string.next));
            }


        }

    }

}
