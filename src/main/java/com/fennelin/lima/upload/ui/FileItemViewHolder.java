/*
 * Holds the views of one row in the upload file list and fills them from an LIFile: a type icon,
 * the name with extension, a 0–100 progress bar, and a camera badge. The badge is shown when the
 * file's path contains the mobile upload folder name. bind refreshes the whole row when it is
 * bound or rebound. animateProgress moves only the bar, from its current value to a new fraction,
 * so both methods share the bar's state.
 */
package com.fennelin.lima.upload.ui;

import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.mediarouter.R;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fennelin.lima.models.LIFile;
import com.fennelin.lima.models.LINode;
import com.fennelin.lima.views.ProgressBarAnimation;

class FileItemViewHolder extends RecyclerView.ViewHolder {
    private ImageView icon;
    private TextView fileName;
    private ProgressBar progressBar;
    private ImageView badge;

    FileItemViewHolder(View itemView) {
        super(itemView);
        icon = (ImageView) itemView.findViewById(R.id.icon);
        fileName = (TextView) itemView.findViewById(com.limatechnology.lima.android.R.id.file_name);
        progressBar = (ProgressBar) itemView.findViewById(com.limatechnology.lima.android.R.id.upload_progress);
        badge = (ImageView) itemView.findViewById(com.limatechnology.lima.android.R.id.badge);
    }

    public void bind(LIFile file, boolean progressEnabled) {
        int iconResource = LINode.getIconResource(file);
        Drawable image = ContextCompat.getDrawable(itemView.getContext(), iconResource);
        icon.setImageDrawable(image);
        fileName.setText(file.getNameWithExtension());
        // Progress arrives as a fraction and the cast truncates: 0.42 becomes 42, and 0.999
        // becomes 99.
        int progress = (int) (file.getDownloadProgress() * 100);
        progressBar.setEnabled(progressEnabled);
        progressBar.setProgress(progress);
        progressBar.setMax(100);
        // This is a substring test on the whole path, so the badge appears whenever the folder
        // name occurs anywhere in it.
        if (file.getPath().contains(itemView.getResources().getString(com.limatechnology.lima.android.R.string.mobile_upload_folder_name))) {
            badge.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), com.limatechnology.lima.android.R.drawable.ic_camera_alt_black));
            badge.setVisibility(View.VISIBLE);
        } else {
            // Holders are recycled, so the badge must be hidden explicitly; otherwise a row that
            // last showed it would keep it.
            badge.setVisibility(View.GONE);
        }
    }

    /**
     * Animate the progress indicator of the item
     */
    void animateProgress(float progress) {
        int progressValue = (int) (progress * 100);
        // The animation starts from the bar's present value, not the last bound one, so an update
        // arriving mid-animation continues from where the bar is. For example, 0.5 followed by 0.8
        // animates from 50 to 80 over 300 ms.
        ProgressBarAnimation anim = new ProgressBarAnimation(progressBar, progressBar.getProgress(), progressValue);
        anim.setInterpolator(new DecelerateInterpolator(1));
        anim.setDuration(300);
        progressBar.startAnimation(anim);
        // This enables the bar even if bind disabled it for a paused upload.
        progressBar.setEnabled(true);
    }
}
