/*
 * Base fragment for screens that show live pin progress for their rows. Subclasses start the
 * animation in startPinAnimation, which runs on resume and whenever the page becomes visible.
 * Hiding the page, going offline or destroying the fragment stops the service through
 * stopPinAnimation. Progress arrives through a PinProgressReceiver registered on
 * LocalBroadcastManager for the service's progress action suffixed with this fragment's hashCode.
 * The onResult array methods pass each reported node on to the subclass hooks, and
 * updatePinProgress turns one progress value into a row's subtitle text.
 */
package com.fennelin.lima.fragments;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fennelin.lima.receiver.PinProgressReceiver;
import com.fennelin.lima.service.PinAnimationService;
import com.fennelin.lima.util.Logger;
import com.fennelin.lima.util.NetworkUtils;
import com.fennelin.lima.views.PermissionCallback;
import com.limatechnology.lima.android.R;

public abstract class PinAnimationFragment extends Fragment implements PermissionCallback {

	protected View view;

	/**
	 * Created in onCreateView with this fragment's hashCode, the same value that suffixes the
	 * action it is registered for.
	 */
	protected PinProgressReceiver progressReceiver;
	/**
	 * Tracks registration so unregister is only called for a registered receiver and register
	 * never adds it twice.
	 */
	private boolean receiverRegistered;
	/**
	 * While this is null, stopPinAnimation does nothing at all, not even unregistering the
	 * receiver.
	 */
	protected Intent serviceIntent;
	private boolean visibleToUser;

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			this.visibleToUser = true;
			startPinAnimation();
		} else {
			this.visibleToUser = false;
			stopPinAnimation();
		}
	}

	public abstract void startPinAnimation();

	protected void stopPinAnimation() {
		// Sends a stop broadcast through the global sendBroadcast, not LocalBroadcastManager, and
		// then stops the service; the receiver is unregistered even when the fragment is detached.
		if (serviceIntent != null) {
			if (getActivity() != null) {
				Logger.log(Log.DEBUG, "PinAnimationFragment", "Stop Pin Animation Service");
				Intent intent = new Intent();
				intent.setAction("stop");
				getActivity().sendBroadcast(intent);
				getActivity().stopService(serviceIntent);
			}
			unregisterProgressReceiver();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Built before onResume runs startPinAnimation; registerProgressReceiver registers nothing
		// while this is null.
		progressReceiver = new PinProgressReceiver(this, hashCode());
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so the animation restarts after each pause.
		startPinAnimation();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Only the receiver is dropped on pause; the service keeps running until hiding, an
		// offline check or onDestroy stops it.
		unregisterProgressReceiver();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		stopPinAnimation();
	}

	protected void toggleAnimation() {
		if (isUnavailable()) {
			stopPinAnimation();
		} else {
			startPinAnimation();
		}
	}

	protected boolean isUnavailable() {
		// Unavailable means attached and without a usable network, so a detached fragment counts
		// as available.
		return (getActivity() != null && !NetworkUtils.isNetworkUsable(getActivity()));
	}

	protected boolean isVisibleToUser() {
		return visibleToUser;
	}

	protected void setViewVisible(boolean visible) {
		if (view != null) {
			if (visible) {
				view.setVisibility(View.VISIBLE);
			} else {
				view.setVisibility(View.GONE);
			}
		}
	}

	boolean isReceiverRegistered() {
		return receiverRegistered;
	}

	@Override
	public void onResult(int[] nodeHashCodes, int[] progresses) {
		// The two arrays are read in parallel by index, and the loop length comes from
		// nodeHashCodes, so progresses must be at least as long. When offline, the run ends
		// through onPinFinished and the service is stopped instead of reporting.
		if (!isUnavailable()) {
			for (int i = 0; i < nodeHashCodes.length; i++) {
				onResult(nodeHashCodes[i], progresses[i]);
			}
		} else {
			onPinFinished();
			stopPinAnimation();
		}
	}

	@Override
	public void onResult(int[] nodeHashCodes, int[] progresses, String[] protocolAlias) {
		if (!isUnavailable()) {
			for (int i = 0; i < nodeHashCodes.length; i++) {
				int nodeHashCode = nodeHashCodes[i];
				int progress = progresses[i];
				String alias = protocolAlias[i];
				// An empty alias reports plain node progress; any other alias goes to
				// onPinProgressUpdate along with the progress.
				if (alias.isEmpty()) {
					onResult(nodeHashCode, progress);
				} else {
					onPinProgressUpdate(nodeHashCode, progress, alias);
				}
			}
		} else {
			onPinFinished();
			stopPinAnimation();
		}
	}

	@Override
	public abstract void onResult(int nodeHashCode, int progress);

	/**
	 * Empty hook for subclasses, called just before the service is stopped for lack of network.
	 */
	public void onPinFinished() {
	}

	protected abstract void onPinProgressUpdate(int nodeHashCode, int progress, String alias);

	/**
	 * Update PIN text progress
	 *
	 * @param progress    int
	 * @param adapterView android view
	 */
	public void updatePinProgress(int progress, View adapterView) {
		if (adapterView != null) {
			TextView textView = (TextView) adapterView.findViewById(R.id.subtitle_pin);
			if (textView != null) {
				// 100 or more hides the line, 0 shows the queued text, and any value between is
				// formatted into percentage_pinned; for example, 42 fills that format with 42.
				if (progress >= 100) {
					textView.setVisibility(View.GONE);
				} else {
					textView.setVisibility(View.VISIBLE);
					if (progress == 0) {
						textView.setText(getResources().getString(R.string.queue_for_download));
					} else {
						String string = String.format(getResources().getString(R.string.percentage_pinned), progress);
						textView.setText(string);
					}
				}
			}
		}
	}

	public void unregisterProgressReceiver() {
		if (receiverRegistered) {
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(progressReceiver);
			receiverRegistered = false;
		}
	}

	public void registerProgressReceiver() {
		// Unregistering first means repeated calls leave a single registration for the current
		// filter.
		unregisterProgressReceiver();
		IntentFilter filter = new IntentFilter();
		// The action must match the one the service broadcasts for this fragment; the hashCode
		// suffix keeps updates for different fragments apart.
		filter.addAction(PinAnimationService.progressAction + hashCode());
		if (progressReceiver != null) {
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(progressReceiver, filter);
			receiverRegistered = true;
		}
	}
}
