/*
 * Base class for the list row holders, built on the multiselector library's SwappingHolder. It
 * adds helpers that subclasses call while binding: a status line describing a node's sync, cache,
 * upload and download state, setters for a TextView's left icon, styling for active and inactive
 * rows, and an offline check based on NetworkUtils.
 */
package com.fennelin.lima.adapter.viewholder;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bignerdranch.android.multiselector.MultiSelector;
import com.fennelin.lima.models.LIFile;
import com.fennelin.lima.models.LINode;
import com.fennelin.lima.util.DeviceIcons;
import com.fennelin.lima.util.NetworkUtils;
import com.fennelin.lima.util.VersionUtils;
import com.limatechnology.lima.android.R;

import java.text.NumberFormat;

abstract class BaseViewHolder extends com.bignerdranch.android.multiselector.SwappingHolder {

    BaseViewHolder(View itemView, MultiSelector tracker) {
        super(itemView, tracker);
    }

    /**
     * Picks one status from an ordered if-chain, and the first matching branch wins. Sync errors
     * come first, then corrupted uploads, then pinned nodes, then cached nodes, then the online or
     * fully downloaded cases, and finally a partial download that is offline or has no source.
     */
    void bindStatusText(LINode node, TextView tvStatus){
        Context context = itemView.getContext();
        // Network state is read once, so every branch below sees the same value.
        boolean isOffline = !NetworkUtils.isNetworkUsable(context);
        if (node.hasSyncError()) {
            tvStatus.setVisibility(View.VISIBLE);
            // Codes 1 and 3 have their own strings, and any other code shows the no-space message.
            switch (node.getSyncError()) {
                case 1:
                    tvStatus.setText(context.getResources().getString(R.string.sync_error_not_available));
                    break;
                case 3:
                    tvStatus.setText(context.getResources().getString(R.string.sync_error));
                    break;
                default:
                    tvStatus.setText(context.getResources().getString(R.string.sync_error_no_space));
                    break;
            }
            setLeftIconRes(tvStatus, R.drawable.ic_sync_error);
        } else if ((node instanceof LIFile) && ((LIFile) node).isForkCorrupted()) {
            tvStatus.setVisibility(View.VISIBLE);
            tvStatus.setText(context.getResources().getString(R.string.upload_file_corrupted));
            setLeftIconRes(tvStatus, R.drawable.ic_sync_error);
        } else if (!node.isFolder() && node.isPinned()) {
            tvStatus.setVisibility(View.VISIBLE);
            tvStatus.setText(context.getResources().getString(R.string.available_when_offline));
            setLeftIconRes(tvStatus, R.drawable.ic_pinned);
        } else if (node.isFolder() && node.isPinned()) {
            tvStatus.setVisibility(View.VISIBLE);
            tvStatus.setText(context.getResources().getString(R.string.available_when_offline));
            setLeftIconRes(tvStatus, R.drawable.ic_pinned);
        } else if (node.isOfflineAvailable() && !node.isPinned()) {
            tvStatus.setVisibility(View.VISIBLE);
            String statusText = context.getResources().getString(R.string.on_cache);
            // A pending upload below full progress gets the upload icon even while offline; only
            // the text below depends on the network.
            if (node instanceof LIFile && ((LIFile) node).isPendingUpload() && ((LIFile) node).getDownloadProgress() < 1) {
                setLeftIconRes(tvStatus, R.drawable.ic_upload);
            } else {
                setLeftIconRes(tvStatus, R.drawable.ic_localize);
            }

            if (!isOffline && (node instanceof LIFile && ((LIFile) node).isPendingUpload() && ((LIFile) node).getDownloadProgress() < 1)) {
                statusText = context.getResources().getString(R.string.uploading_to_lima);
                float uploadProgress = ((LIFile) node).getDownloadProgress();

                // A negative progress leaves just the "uploading" text; otherwise it is shown as a
                // whole percent, so 0.427 becomes 43% in an English locale.
                if (uploadProgress >= 0 && uploadProgress <= 1) {
                    NumberFormat percentageFormat = NumberFormat.getPercentInstance();
                    percentageFormat.setMaximumFractionDigits(0);
                    statusText += " - " + percentageFormat.format(uploadProgress);
                }
            } else if (node instanceof LIFile && node.isDownloading() && node.isPersisted()) {
                statusText = context.getResources().getString(R.string.only_on_my_lima);
            }
            tvStatus.setText(statusText);
        } else if ((!isOffline && node.isAvailableSource()) || !node.isPartiallyDownloaded()) {
            if (node.isPartiallyDownloaded()) {
                tvStatus.setVisibility(View.VISIBLE);
                int percentage;
                if (node instanceof LIFile && node.isDownloading() && !((LIFile) node).isProgressKnown()) {
                    tvStatus.setText(context.getResources().getString(R.string.downloading));
                } else {
                    // The cast truncates, so progress 0.999 shows 99 and anything below 0.01 gives
                    // 0, which shows the queued text.
                    percentage = (int) (node.getDownloadProgress(false, context) * 100);

                    if (percentage == 0) {
                        tvStatus.setText(context.getResources().getString(R.string.queue_for_download));
                    } else {
                        tvStatus.setText(String.format(context.getResources()
                                .getString(R.string.percentage_pinned), percentage));
                    }
                }
                // The online download icon is used when the node is persisted, has a reachable
                // source or is a folder; otherwise the offline variant is used.
                if (node.isPersisted() || node.isAvailableSource() || node.isFolder()) {
                    setLeftIconRes(tvStatus, R.drawable.ic_download);
                } else {
                    setLeftIconRes(tvStatus, R.drawable.ic_download_offline);
                }
            } else if (!node.isFolder() && node.isAvailableSource() && node.isNotPersisted() && !node.isOfflineAvailable()) {
                tvStatus.setVisibility(View.VISIBLE);
                // Uses the default source label when the source is null or its human name is
                // empty.
                String searcher = node.getSource() != null && !node.getSource().getHumanName().isEmpty()
                        ? node.getSource().getHumanName() : context.getString(R.string.source_default);
                String statusText = context.getResources().getString(R.string.available_via,
                        searcher);

                if(node.getSource() != null){
                    setLeftIcon(tvStatus, DeviceIcons
                            .getDeviceIcon(context, node.getSource(), true));
                }else{
                    setLeftIconRes(tvStatus, R.drawable.ic_localize);
                }

                tvStatus.setText(statusText);
            } else if (!node.isFolder() && node.isPersisted() && !node.isPinned()) {
                tvStatus.setVisibility(View.VISIBLE);
                if (node.isAvailableSource()) {
                    setLeftIconRes(tvStatus, R.drawable.ic_localize);
                    tvStatus.setText(context.getResources().getString(R.string.only_on_my_lima));
                }else {
                    setLeftIconRes(tvStatus, R.drawable.ic_localize_offline);
                    tvStatus.setText(context.getResources().getString(R.string.available_when_online));
                }
            } else if (!node.isFolder() && !node.isAvailableSource()) {
                // The source is unreachable here, so ", unreachable" is appended to the "available
                // via" text whether or not a source object exists.
                tvStatus.setVisibility(View.VISIBLE);
                String searcher = node.getSource() != null && !node.getSource().getHumanName().isEmpty()
                        ? node.getSource().getHumanName() : context.getString(R.string.source_default);
                String statusText = context.getResources()
                        .getString(R.string.available_via, searcher);

                if (node.getSource() != null) {
                    setLeftIcon(tvStatus, DeviceIcons
                            .getDeviceIcon(context, node.getSource(), false));
                    statusText += ", " + context.getResources().getString(R.string.unreachable);
                } else {
                    setLeftIconRes(tvStatus, R.drawable.ic_device_laptop_mini_offline);
                    statusText += ", " + context.getResources().getString(R.string.unreachable);
                }

                tvStatus.setText(statusText);
            } else if((node.isFolder() && !node.isPinned()) || !node.isPinned()) {
                tvStatus.setVisibility(View.GONE);
                setLeftIconRes(tvStatus, R.drawable.ic_localize);
            } else if(node.isFolder() && node.getBytes() == 0L){
                tvStatus.setVisibility(View.GONE);
            } else {
                tvStatus.setVisibility(View.VISIBLE);
                tvStatus.setText(context.getResources().getString(R.string.available_when_offline));
                setLeftIconRes(tvStatus, R.drawable.ic_pinned);
            }
        } else {
            tvStatus.setVisibility(View.VISIBLE);
            // A partial download that is offline or has no source shows "paused" if it is
            // downloading and "queued" if not.
            if (node.isDownloading()) {
                tvStatus.setText(context.getResources().getString(R.string.download_paused));
            } else {
                tvStatus.setText(context.getResources().getString(R.string.queue_for_download));
            }
            setLeftIconRes(tvStatus, R.drawable.ic_download_offline);
        }
    }

    void setLeftIconRes(TextView tv, @DrawableRes int resId) {
        // Setting a left drawable this way also clears the top, right and bottom drawables, and 0
        // clears all four.
        if (resId == 0) {
            tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        } else {
            tv.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
        }
    }


    void setLeftIcon(TextView tv, Drawable drawable){
        if(drawable == null){
            tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }else {
            // The drawable is placed at its intrinsic size, and null clears all four positions.
            tv.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        }
    }

    /**
     * Active rows get the main text colour and full image opacity; inactive rows get the secondary
     * colour and 0.3 opacity. Below SDK 12, as reported by VersionUtils, only the colour changes.
     */
    void applyTextState(TextView title, ImageView imageView, final boolean activeState) {
        if (activeState) {
            title.setTextColor(itemView.getResources().getColor(R.color.main_text));
            if (VersionUtils.isSdkAtLeast(12)) {
                imageView.setAlpha(1f);
            }
        } else {
            title.setTextColor(itemView.getResources().getColor(R.color.text_secondary));
            if (VersionUtils.isSdkAtLeast(12)) {
                imageView.setAlpha(0.3f);
            }
        }
    }

    boolean isOffline(){
        return !NetworkUtils.isNetworkUsable(itemView.getContext());
    }
}
