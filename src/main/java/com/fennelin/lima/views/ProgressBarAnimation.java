/*
 * Animates a ProgressBar from startProgress to endProgress by setting a linearly interpolated
 * value on each animation frame.
 */
package com.fennelin.lima.views;

import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ProgressBar;

/**
 * ProgressBar Animation class defining a translation between two percentages.
 */
public class ProgressBarAnimation extends Animation {
	private ProgressBar progressBar;
	private float endProgress;
	private float startProgress;

	public ProgressBarAnimation(ProgressBar progressBar, float startProgress, float endProgress) {

		this.progressBar = progressBar;
		this.startProgress = startProgress;
		this.endProgress = endProgress;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		super.applyTransformation(interpolatedTime, t);

		// Linear blend: start 20 and end 80 at time 0.5 give 50. Values above 100 are capped, and
		// the cast truncates.
		float progress = startProgress - (startProgress - endProgress) * interpolatedTime;
		progress = progress > 100 ? 100 : progress;
		progressBar.setProgress((int) progress);
	}
}
