/*
 * Settings list adapter over a mixed list: strings become subheaders, ClearCachePreference items
 * get a progress row, CacheSizePreference items get a seek bar row, and every other item is cast
 * to PreferenceItem and gets an optional switch. getItemViewType chooses by instanceof checks in
 * that order, and onCreateViewHolder and onBindViewHolder follow the same four cases. Clicks on
 * switch and progress rows call notifyChanged on their preference, while the seek bar row saves
 * its progress through setSize.
 */
package com.fennelin.lima.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fennelin.lima.managers.TempFileManager;
import com.fennelin.lima.preferences.CacheSizePreference;
import com.fennelin.lima.preferences.ClearCachePreference;
import com.fennelin.lima.preferences.PreferenceItem;
import com.fennelin.lima.util.DrawableTinter;
import com.fennelin.lima.util.FormatUtils;
import com.limatechnology.lima.android.R;

import java.util.List;

public class SettingsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * View type codes returned by getItemViewType and matched in onCreateViewHolder's switch.
	 */
	private final int TYPE_ITEM = 0;
	private final int TYPE_SUBHEADER = 1;
	private final int TYPE_PROGRESS = 2;
	private final int TYPE_SEEKBAR = 3;

	private List<Object> items;
	private Context context;

	public SettingsAdapter(List<Object> items, Context context) {
		super();
		this.items = items;
		this.context = context;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder holder;
		switch (viewType) {
			case TYPE_SUBHEADER:
				View headerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_settings_subheader, parent, false);
				holder = new SubheaderHolder(headerView);
				break;
			case TYPE_PROGRESS:
				View progressView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_preference_progress, parent, false);
				holder = new ProgressHolder(progressView);
				break;
			case TYPE_SEEKBAR:
				View seekView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_preference_seekbar, parent, false);
				holder = new SeekBarHolder(seekView);
				break;
			default:
				View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_preference_switch, parent, false);
				holder = new SwitchHolder(view);
				break;
		}
		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		if (getItemViewType(position) == TYPE_ITEM) {
			SwitchHolder switchHolder = (SwitchHolder) holder;
			PreferenceItem pref = (PreferenceItem) items.get(position);
			// Rows whose preference has no change listener are made not clickable.
			switchHolder.itemView.setClickable(pref.hasChangeListener());
			switchHolder.iconView.setImageDrawable(DrawableTinter.tintDrawable(context, pref.getIcon(), context.getResources().getColor(R.color.lima_blue)));
			switchHolder.titleView.setText(pref.getTitle());
			switchHolder.summaryView.setText(pref.getSummary());
			// The switch appears only for preferences whose default value is a Boolean and then
			// shows the current value; other preferences hide it.
			if (pref.getDefaultValue() instanceof Boolean) {
				switchHolder.switchView.setVisibility(View.VISIBLE);
				switchHolder.switchView.setChecked((Boolean) pref.getValue());
			} else {
				switchHolder.switchView.setVisibility(View.GONE);
			}
		} else if (getItemViewType(position) == TYPE_PROGRESS) {
			ProgressHolder progressHolder = (ProgressHolder) holder;
			PreferenceItem pref = (PreferenceItem) items.get(position);
			progressHolder.itemView.setClickable(pref.hasChangeListener());
			progressHolder.iconView.setImageDrawable(DrawableTinter.tintDrawable(context, pref.getIcon(), context.getResources().getColor(R.color.lima_blue)));
			progressHolder.titleView.setText(pref.getTitle());
			progressHolder.summaryView.setText(pref.getSummary());
			// The bar appears only while a Boolean preference is true; the short-circuit keeps the
			// Boolean cast from running on other value types.
			if (pref.getDefaultValue() instanceof Boolean && (Boolean) pref.getValue()) {
				progressHolder.progressBar.setVisibility(View.VISIBLE);
			} else {
				progressHolder.progressBar.setVisibility(View.GONE);
			}
		} else if (getItemViewType(position) == TYPE_SEEKBAR) {
			SeekBarHolder seekHolder = (SeekBarHolder) holder;
			CacheSizePreference pref = (CacheSizePreference) items.get(position);
			seekHolder.itemView.setClickable(pref.hasChangeListener());
			seekHolder.titleView.setText(pref.getTitle());
			seekHolder.seekBar.setMax(pref.getMaxSize());
			seekHolder.seekBar.setEnabled(true);
			// The stored size is passed through easedSqrtValue with the maximum before it becomes
			// the bar position, rather than being used directly.
			seekHolder.seekBar.setProgress((int) FormatUtils.easedSqrtValue(pref.getMaxSize(), pref.getSize()));
			seekHolder.summaryView.setText(pref.getSummary());
		} else if (getItemViewType(position) == TYPE_SUBHEADER) {
			SubheaderHolder subheaderHolder = (SubheaderHolder) holder;
			subheaderHolder.titleView.setText((String) items.get(position));
		}
	}

	@Override
	public int getItemViewType(int position) {
		// Order matters: String is tested first, then ClearCachePreference before
		// CacheSizePreference, and anything else falls to TYPE_ITEM.
		return items.get(position) instanceof String ? TYPE_SUBHEADER :
				(items.get(position) instanceof ClearCachePreference ? TYPE_PROGRESS :
						((items.get(position) instanceof CacheSizePreference) ? TYPE_SEEKBAR : TYPE_ITEM));
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	public class SwitchHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		ImageView iconView;
		TextView titleView;
		TextView summaryView;
		SwitchCompat switchView;
		View itemView;

		public SwitchHolder(View view) {
			super(view);
			iconView = (ImageView) view.findViewById(android.R.id.icon);
			titleView = (TextView) view.findViewById(android.R.id.text1);
			summaryView = (TextView) view.findViewById(android.R.id.text2);
			switchView = (SwitchCompat) view.findViewById(R.id.switch_option);

			itemView = view;
			view.setOnClickListener(this);
		}

		@Override
		public void onClick(View view) {
			// The item is looked up by the holder's position at click time, so the listener set
			// once in the constructor still works after the holder is rebound to another row.
			int pos  = getPosition();
			PreferenceItem preference = (PreferenceItem) items.get(pos);
			preference.notifyChanged();
		}
	}

	public class ProgressHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		ImageView iconView;
		TextView titleView;
		TextView summaryView;
		ProgressBar progressBar;
		View itemView;

		public ProgressHolder(View view) {
			super(view);
			iconView = (ImageView) view.findViewById(android.R.id.icon);
			titleView = (TextView) view.findViewById(android.R.id.text1);
			summaryView = (TextView) view.findViewById(android.R.id.text2);
			progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
			itemView = view;
			view.setOnClickListener(this);
		}

		@Override
		public void onClick(View view) {
			int pos  = getPosition();
			// Same lookup as the switch row; the item is cast to PreferenceItem, as in
			// onBindViewHolder.
			PreferenceItem preference = (PreferenceItem) items.get(pos);
			preference.notifyChanged();
		}
	}

	public class SubheaderHolder extends RecyclerView.ViewHolder {
		TextView titleView;
		public SubheaderHolder(View view) {
			super(view);
			// The inflated subheader layout's root view is itself the text view.
			titleView = (TextView) view;
		}
	}

	public class SeekBarHolder extends RecyclerView.ViewHolder implements SeekBar.OnSeekBarChangeListener {

		TextView titleView;
		TextView summaryView;
		SeekBar seekBar;
		View itemView;

		// True while the user is dragging the seek bar
		boolean tracking = false;

		public SeekBarHolder(View view) {
			super(view);
			titleView = (TextView) view.findViewById(android.R.id.text1);
			summaryView = (TextView) view.findViewById(android.R.id.text2);
			seekBar = (SeekBar) view.findViewById(R.id.seekbar);
			seekBar.setOnSeekBarChangeListener(this);
			itemView = view;
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// easedSquareValue maps the bar progress against its maximum, and the result is
			// multiplied by 1048576 (1024 × 1024), so a value of 512 gives 536870912 bytes.
			long size = FormatUtils.easedSquareValue(seekBar.getMax(), progress) * 1048576L;

			// The shown size never drops below TempFileManager.getMaxCacheSize(), which acts as a
			// floor here.
			if (size < TempFileManager.getMaxCacheSize()) {
				size = TempFileManager.getMaxCacheSize();
			}

			summaryView.setText(FormatUtils.formatBytes(size, true, 1073741824L));
			// During a drag only the label updates and onStopTrackingTouch saves the final value;
			// user changes made without a drag are saved right away.
			if (fromUser && !tracking) {
				int pos = getAdapterPosition();
				CacheSizePreference preference = (CacheSizePreference) items.get(pos);
				// The raw bar progress is stored, not the byte size shown in the summary.
				preference.setSize(progress);
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			tracking = true;
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			tracking = false;
			// The position is read when the drag ends, so the preference in the holder's current
			// row receives the final progress.
			int pos  = getAdapterPosition();
			CacheSizePreference preference = (CacheSizePreference) items.get(pos);
			preference.setSize(seekBar.getProgress());
		}
	}

}
