/*
 * Declares the two sides of the upload status screen. View2 lists the display states a presenter
 * can switch the screen into and, through ResultCallback2, can receive its presenter. Presenter
 * adds a single toggleUpload action to ActionCallback.
 */
package com.fennelin.lima.upload.ui;

import com.fennelin.lima.ActionCallback;
import com.fennelin.lima.ResultCallback2;
import com.fennelin.lima.models.LIFile;
import com.fennelin.lima.upload.api.UploadStats;

import java.util.List;

interface UploadContract {

    interface View2 extends ResultCallback2 {

        void showStats(UploadStats stats);

        void showFiles(List<LIFile> files);

        void clearStats();

        void unbindCoreService();

        void hideContent();

        void showError();

        void showLoadFailure();

        void showSyncing();

        void hideProgress();

        void showUploadInfo();

        void showPausedLowBattery();

        void showPausedOffline();

        void showPausedNetworkOff();

        void showPausedWifiOff();

        void showRunning();

        void showFetching();
    }

    interface Presenter extends ActionCallback {
        void toggleUpload();
    }
}
