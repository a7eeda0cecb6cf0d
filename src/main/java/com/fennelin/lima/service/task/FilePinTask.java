/*
 * Pin task for a single file, polled every second, whose progress comes from the fork cache and
 * whose weight is that progress as a whole percent.
 */
package com.fennelin.lima.service.task;

import android.content.Context;

import com.fennelin.lima.managers.FileForkCache;
import com.fennelin.lima.models.LIFile;

public class FilePinTask extends PinTask {

    private LIFile file;

    public FilePinTask(Context context, PinListener listener, int position, LIFile file) {
        super(context, listener, position);
        this.file = file;
    }

    @Override
    public long getWeight() {
        float downloadProgress = file.getDownloadProgress();
        if(downloadProgress == 1){
            downloadProgress = 1f;
        }
        return (long) (downloadProgress * 100);
    }

    @Override
    public float getProgress() {

        // The first value is overwritten by the fork cache value, which is stored on the file for
        // getWeight to read. A persisted file counts as cancelled, which ends the polling loop.
        float percentage = file.getDownloadProgress(true, getContext());
        percentage = FileForkCache.getInstance().getForkValue(file);
        file.setDownloadProgress(percentage);

        if(file.isPersisted()){
            setCancelled(true);
        }else {
            setCancelled(false);
        }
        return percentage;
    }

    @Override
    protected int getPollInterval() {
        return 1000;
    }
}
