/*
 * Polls the upload repository for upload statistics and for the file list, each on an IO thread
 * with results delivered on the main thread, and turns them into view states. onConfirm starts
 * both polling loops and onCancel stops them; toggleUpload only asks the view to show upload
 * information. The stats loop derives a status code from battery level, connectivity, the
 * cellular-upload preference and the offline file count. It also sets the shared uploading flag,
 * which the file-list loop checks before showing anything. The constructor hands the presenter to
 * the view through onResult.
 */
package com.fennelin.lima.upload.ui;

import android.content.Context;
import android.support.annotation.NonNull;

import com.crashlytics.android.Crashlytics;
import com.fennelin.lima.LimaApplication;
import com.fennelin.lima.models.LIFile;
import com.fennelin.lima.preferences.SharedPrefs;
import com.fennelin.lima.upload.api.UploadRepository;
import com.fennelin.lima.upload.api.UploadStats;
import com.fennelin.lima.util.AppPreferences;
import com.fennelin.lima.util.BatteryUtils;
import com.fennelin.lima.util.NetworkUtils;
import com.limatechnology.lima.android.R;

import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

class UploadStatusPresenter implements UploadContract.Presenter{

    private UploadRepository uploadRepository;
    private UploadContract.View2 view;
    /**
     * Set true by every stats emission whose stats are known and false when they are not;
     * handleFiles reads it, so file lists stay hidden until known stats have arrived.
     */
    private boolean uploading = false;
    private Subscription uploadSubscription;
    private Subscription listSubscription;

    UploadStatusPresenter(@NonNull UploadRepository uploadRepository,
                          @NonNull UploadContract.View2 view){
        this.uploadRepository = uploadRepository;
        this.view = view;
        this.view.onResult(this);
    }

    public void observeUploadStatus() {
        view.showFetching();
        // Each time observeStats completes, repeatWhen subscribes to it again one second later, so
        // this becomes a polling loop that lasts until uploadSubscription is unsubscribed; an
        // error is not repeated and ends the loop through onError.
        uploadSubscription = uploadRepository.observeStats()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .repeatWhen(new Func1<Observable<? extends Void>, Observable<?>>() {
                    @Override
                    public Observable<?> call(Observable<? extends Void> observable) {
                        return observable.delay(1, TimeUnit.SECONDS);
                    }
                })
                .subscribe(new Observer<UploadStats>(){
                    @Override
                    public void onNext(UploadStats uploadStats) {
                        handleStats(uploadStats);
                    }
                    @Override
                    public void onCompleted() {
                        view.clearStats();
                    }
                    @Override
                    public void onError(Throwable e) {
                        Crashlytics.logException(e);
                        view.showError();
                        view.hideProgress();
                    }

                    // Runs on the main thread because of observeOn, and re-reads the cellular
                    // preference (defaulting to a boolean resource), the battery threshold and
                    // connectivity on every tick, so setting or network changes show within about
                    // a second.
                    void handleStats(UploadStats uploadStats) {
                        Context context = LimaApplication.getInstance();
                        boolean uploadViaCellular = SharedPrefs.getBoolean(context, "autoupload_data_usage", context.getResources().getBoolean(R.bool.mobile_photo_upload));
                        int minBatteryLevel = context.getResources().getInteger(R.integer.min_battery_for_upload);
                        boolean batteryOK = BatteryUtils.isBatteryAboveOrCharging(context, minBatteryLevel);
                        boolean wifiConnected = NetworkUtils.isWifiConnected(context);
                        boolean networkAvailable = NetworkUtils.isMobileConnected(context);
                        boolean hasOfflineFiles = AppPreferences.getOfflineCount(context) >= 1;

                        // Checks are ordered: unknown stats first, then low battery, then network
                        // rules. Example: battery fine, Wi-Fi off, cellular upload allowed, mobile
                        // connected and an offline count of 2 gives 3 (showPausedOffline); with
                        // cellular disallowed it gives 2 (showPausedWifiOff); cellular allowed but
                        // no mobile connection gives 1.
                        int uploadState;
                        if(!uploadStats.isKnown()){
                            uploadState = -1;
                        }else if(!batteryOK){
                            uploadState = 4;
                        }else if(wifiConnected || uploadViaCellular){
                            if(networkAvailable || wifiConnected){
                                if(hasOfflineFiles){
                                    uploadState = 3;
                                }else{
                                    uploadState = 0;
                                }
                            }else{
                                uploadState = 1;
                            }
                        }else{
                            uploadState = 2;
                        }
                        // The code is stored on the stats object before showStats hands that
                        // object to the view.
                        uploadStats.setStatus(uploadState);

                        view.hideProgress();
                        // Known stats with a current count of zero clear the view and unbind the
                        // core service instead of showing counts; either way uploading opens the
                        // file-list path.
                        if(uploadStats.isKnown()){
                            if(uploadStats.getCurrentCount() == 0){
                                view.clearStats();
                                view.unbindCoreService();
                            }else{
                                view.showStats(uploadStats);
                            }
                            uploading = true;
                        }

                        // Code 0 reaches the default branch and shows running; -1 hides the
                        // content and closes the file-list gate again.
                        switch(uploadState){
                            case -1:
                                view.hideContent();
                                uploading = false;
                                break;
                            case 4:
                                view.showPausedLowBattery();
                                break;
                            case 2:
                                view.showPausedWifiOff();
                                break;
                            case 3:
                                view.showPausedOffline();
                                break;
                            case 1:
                                view.showPausedNetworkOff();
                                break;
                            default:
                                view.showRunning();
                                break;
                        }
                    }
                });
    }

    public void observeFiles() {
        view.showSyncing();
        // Polls observeFiles with the same one-second repeat; this loop runs independently of the
        // stats loop and meets it only through the uploading flag.
        listSubscription = uploadRepository.observeFiles()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .repeatWhen(new Func1<Observable<? extends Void>, Observable<?>>() {
                    @Override
                    public Observable<?> call(Observable<? extends Void> observable) {
                        return observable.delay(1, TimeUnit.SECONDS);
                    }
                })
                .subscribe(new Observer<List<LIFile>>() {
                    @Override
                    public void onNext(List<LIFile> items) {
                        handleFiles(items);
                    }
                    @Override
                    public void onCompleted() {
                    }
                    @Override
                    public void onError(Throwable e) {
                        Crashlytics.logException(e);
                        view.showError();
                        view.hideProgress();
                    }

                    // Does nothing until the stats loop has set uploading; an empty list then
                    // unbinds the core service instead of showing files.
                    void handleFiles(List<LIFile> items) {
                        if(uploading){
                            view.hideProgress();//stop refresh spin
                            if(items.isEmpty()){
                                view.unbindCoreService();
                            }else{
                                view.showFiles(items);
                            }
                        }
                    }
                });
    }

    @Override
    public void toggleUpload(){
        view.showUploadInfo();
    }

    @Override
    public void onConfirm() {
        // Starts both polling loops, which keep running until onCancel unsubscribes them.
        observeUploadStatus();
        observeFiles();
    }

    @Override
    public void onCancel() {
        // onConfirm must have run first, because both subscriptions are assigned only there.
        uploadSubscription.unsubscribe();
        listSubscription.unsubscribe();
    }
}
