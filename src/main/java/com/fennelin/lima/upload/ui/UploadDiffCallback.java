package com.fennelin.lima.upload.ui;

import android.support.annotation.Nullable;
import android.support.v7.util.DiffUtil;

import com.fennelin.lima.models.LIFile;

import java.util.List;

/**
 * Rows match by path. Their contents match by download progress only, so a changed row gets its
 * new progress as a payload and only its bar is animated.
 */
class UploadDiffCallback extends DiffUtil.Callback {

    private List<LIFile> mNewList;
    private List<LIFile> mOldList;

    /**
     * Diff callback comparing upload file lists by path and progress.
     * @param oldList previous reference of list
     * @param newList new reference of list
     */
    UploadDiffCallback(List<LIFile> oldList, List<LIFile> newList) {
        this.mNewList = newList;
        this.mOldList = oldList;
    }

    @Override
    public int getOldListSize() {
        return mOldList.size();
    }

    @Override
    public int getNewListSize() {
        return mNewList.size();
    }

    /**
     * Compares the paths of both items
     * @param oldItemPosition old index
     * @param newItemPosition new index
     * @return if the items are the same
     */
    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        // A null path on an old item throws here, during the background diff.
        return mOldList.get(oldItemPosition).getPath().equals(mNewList.get(newItemPosition).getPath());
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        float oldProgress = mOldList.get(oldItemPosition).getDownloadProgress();
        float newProgress = mNewList.get(newItemPosition).getDownloadProgress();
        // Exact float equality, so any change in progress counts as a change. A row whose name
        // changes but whose path and progress do not is never redrawn.
        return oldProgress == newProgress;
    }

    @Nullable
    @Override
    public Object getChangePayload(int oldItemPosition, int newItemPosition) {
        // The payload is a boxed Float, which bindItemWithPayload casts back.
        return mNewList.get(newItemPosition).getDownloadProgress();
    }
}
