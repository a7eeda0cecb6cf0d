/*
 * Builds the settings screen as a RecyclerView list whose entries are either section header
 * strings or PreferenceItem rows, each row pairing a ChangeListener that runs on tap with a
 * SummaryProvider that supplies its subtitle. refreshItems rebuilds the whole list, and it runs on
 * create, on configuration changes and whenever SharedPrefs reports a change to a key that a shown
 * row uses. Logout and device dissociation post a CoreEvent on the EventBus and show a progress
 * dialog; their flags are saved in the instance state so a recreated screen shows the dialog
 * again, and onEventMainThread closes it when code 50 or 51 arrives. Cache clearing is started
 * through CoreActionService and tracked in fields that the clear-cache summary and the cache event
 * codes read and reset together.
 */
package com.fennelin.lima.activity.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.NavUtils;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import com.bumptech.glide.Glide;
import com.crashlytics.android.Crashlytics;
import com.fennelin.lima.LimaApplication;
import com.fennelin.lima.activity.BaseActivity;
import com.fennelin.lima.adapters.SettingsAdapter;
import com.fennelin.lima.diagnose.ui.DiagnoseActivity;
import com.fennelin.lima.dialog.HelpDialogs;
import com.fennelin.lima.dialog.ListDialogFragment;
import com.fennelin.lima.events.CoreEvent;
import com.fennelin.lima.managers.NetworkStateNotifier;
import com.fennelin.lima.managers.TempFileManager;
import com.fennelin.lima.preferences.CacheSizePreference;
import com.fennelin.lima.preferences.ClearCachePreference;
import com.fennelin.lima.preferences.PreferenceItem;
import com.fennelin.lima.preferences.PreferenceItem.ChangeListener;
import com.fennelin.lima.preferences.PreferenceItem.SummaryProvider;
import com.fennelin.lima.preferences.SharedPrefs;
import com.fennelin.lima.service.CoreActionService;
import com.fennelin.lima.util.AnalyticsTracker;
import com.fennelin.lima.util.CustomTypefaceSpan;
import com.fennelin.lima.util.FormatUtils;
import com.fennelin.lima.util.Logger;
import com.fennelin.lima.util.StorageUtils;
import com.fennelin.lima.util.VersionUtils;
import com.limatechnology.lima.android.R;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.msgpack.template.Templates;
import org.msgpack.type.Value;
import org.msgpack.unpacker.Converter;

public class PreferencesActivity extends BaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Tag used by onItemChanged when logging changed rows.
	 */
	private static final String TAG = "core." + PreferencesActivity.class.getSimpleName();
	private Toolbar toolbar;
	/**
	 * Mixed list in which String entries become section headers and PreferenceItem entries become
	 * rows; refreshItems replaces it with a new list each time, and hasKey scans it.
	 */
	private List<Object> items = new ArrayList<>();
	private RecyclerView recyclerView;
	private LinearLayoutManager layoutManager;
	/**
	 * Held so onEventMainThread can reset the clear-cache row; it is assigned in refreshItems,
	 * which onCreate runs before any event can use it.
	 */
	private ClearCachePreference cacheCleanItem;
	/**
	 * At most one dialog at a time: showProgress creates one only while this is null, onStop
	 * dismisses and nulls it, and dismissProgress dismisses it but keeps the reference.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Cache size in bytes from the last summary read; set to -1 when the cache attributes carry no
	 * "stat" entry, and checked by the clear-cache tap handler against the range 0 to 1000.
	 */
	private long cacheSize = 0;
	/**
	 * True from the moment a clear is started, or from a forced first check, until code 44 or -44
	 * arrives; while it is true, taps only show the "already in progress" snackbar.
	 */
	private boolean cacheClearing = false;
	/**
	 * Lets the clear-cache summary apply its state and forced checks only on its first run.
	 */
	private boolean firstCacheCheck = true;
	/**
	 * Set by code 44 so the summary keeps showing the empty-cache message even if the stats still
	 * report 1000 bytes or more; it is cleared once a size under 1000 is read.
	 */
	private boolean cacheEmpty = false;
	private boolean mobileDataEnabled = false;
	/**
	 * Saved across recreation together with dissociating, so refreshItems can show the progress
	 * dialog again.
	 */
	private boolean loggingOut = false;
	private boolean dissociating = false;


	/**
	 * Logs the row and notifies NetworkStateNotifier; only the data usage, mobile data and
	 * autoupload toggles call it.
	 */
	private static void onItemChanged(final Activity act, PreferenceItem item) {
		Logger.log(Log.INFO, TAG, "item changed: " + item.getTitle());
		NetworkStateNotifier.onNetworkChanged(act);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preferences);
		// The flags are restored before refreshItems runs below, so a logout or dissociation that
		// was under way shows its progress dialog again.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("isLoggingOut")) {
				loggingOut = savedInstanceState.getBoolean("isLoggingOut");
			}
			if (savedInstanceState.containsKey("isDissociating")) {
				dissociating = savedInstanceState.getBoolean("isDissociating");
			}
		}
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setTitle(R.string.title_activity_settings);
		}
		// Sets the toolbar title again, this time wrapped in a custom typeface span, and wires the
		// navigation click to finish().
		setupToolbar(getString(R.string.title_activity_settings));
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Registered before the first refresh and removed in onDestroy; every matching change
		// triggers refreshItems.
		SharedPrefs.getPrefs(this).registerOnSharedPreferenceChangeListener(this);
		refreshItems();

	}

	@Override
	protected void onStop() {
		super.onStop();
		// The field is nulled after dismissing so a later showProgress builds a fresh dialog; the
		// loggingOut and dissociating flags stay set.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		SharedPrefs.getPrefs(this).unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public View getCoordinatorLayout() {
		return findViewById(R.id.view_activity_preferences_root);
	}

	@Override
	public void onBackPressed() {
		// Back presses are ignored while the progress dialog shows, so the screen cannot be left
		// during logout or dissociation.
		if (progressDialog == null || !progressDialog.isShowing()) {
			super.onBackPressed();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Rebuilds the rows for the new configuration; refreshItems keeps the scroll position.
		refreshItems();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Reports that a menu exists without inflating any items.
		return true;
	}

	@Override
	public void onEventMainThread(CoreEvent ev) {
		super.onEventMainThread(ev);
		// Code 44 resets the clearing flag and the row's in-progress value, and marks the cache
		// empty for the summary.
		if (ev.getCode() == 44) {
			Logger.log(Log.DEBUG, "dialog", "finish clear core");
			cacheClearing = false;
			cacheCleanItem.setValue(false);
			cacheEmpty = true;
		}

		// Code -44 resets the clearing state but leaves cacheEmpty unchanged, so the summary falls
		// back to the reported size.
		if (ev.getCode() == -44) {
			Logger.log(Log.ERROR, "dialog", "Fail clear core");
			cacheCleanItem.setValue(false);
			cacheClearing = false;
		}

		// Either code ends the logout or dissociation flow: the progress dialog is closed and
		// redirectToLogin is called.
		if (ev.getCode() == 51 || ev.getCode() == 50) {
			Logger.log(Log.INFO, "dialog", "Finish Core Event " + ev.getCode());
			dismissProgress();
			redirectToLogin();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean r;
		// The home arrow navigates up within the task; any other item goes to the base handling.
		if (item.getItemId() == android.R.id.home) {
			NavUtils.navigateUpFromSameTask(this);
			r = true;
		} else {
			r = super.onOptionsItemSelected(item);
		}
		return r;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Only these two flags are persisted; the cache fields start from their defaults after
		// recreation.
		outState.putBoolean("isLoggingOut", loggingOut);
		outState.putBoolean("isDissociating", dissociating);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Changes to keys that no row uses are ignored. For a shown key, the full rebuild also
		// adds or drops rows that depend on other keys, such as the cache size row gated by
		// automatic_cache and the data usage row gated by data_usage.
		if (hasKey(key)) {
			refreshItems();
		}
	}

	/**
	 * Confirmation for dissociation: the positive button calls unbindCoreService and the negative
	 * button only dismisses.
	 */
	private AlertDialog createDissociateDialog() {
		final AlertDialog.Builder dissociateDialog = new AlertDialog.Builder(this);
		dissociateDialog
				.setTitle(R.string.pref_title_dissociate_your_device)
				.setMessage(R.string.pref_title_dissociate_your_device_dialog_content)
				.setPositiveButton(R.string.pref_title_dissociate_your_device_dialog_positive, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						unbindCoreService();
					}
				})
				.setNegativeButton(R.string.pref_title_dissociate_your_device_dialog_negative, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		// create alert dialog
		return dissociateDialog.create();
	}

	/**
	 * Confirmation for logout: the positive button calls startLogout and the negative button only
	 * dismisses.
	 */
	private AlertDialog createLogoutDialog() {
		final AlertDialog.Builder logoutDialog = new AlertDialog.Builder(this);
		logoutDialog
				.setTitle(R.string.pref_title_logout)
				.setMessage(R.string.pref_logout_dialog_content)
				.setPositiveButton(R.string.pref_logout_dialog_positive,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								startLogout();
							}
						}).setNegativeButton(R.string.pref_logout_dialog_negative,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
		// create alert dialog
		return logoutDialog.create();
	}

	/**
	 * Posts CoreEvent(-1) and sets the flag before showing progress, so the dialog survives
	 * recreation until code 50 or 51 closes it.
	 */
	private void unbindCoreService() {
		//unbind core service
		EventBus.getDefault().post(new CoreEvent(-1));
		dissociating = true;
		showProgress(getString(R.string.pref_title_dissociate_your_device));
	}

	/**
	 * Dismisses without clearing the field, so showProgress on this instance will not create
	 * another dialog.
	 */
	private void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Header strings are skipped; the method returns true if any row has this key, and duplicate
	 * keys are harmless because the loop only sets the flag.
	 */
	private boolean hasKey(String key) {
		boolean containsKey = false;
		for (Object item : items) {
			if (item instanceof PreferenceItem && ((PreferenceItem) item).getKey().equals(key)) {
				containsKey = true;
			}
		}
		return containsKey;
	}

	/**
	 * Same pattern as unbindCoreService, but with CoreEvent(-3) and the loggingOut flag.
	 */
	private void startLogout() {
		//Logout action
		EventBus.getDefault().post(new CoreEvent(-3));
		loggingOut = true;
		showProgress(getString(R.string.pref_title_logout));
	}

	/**
	 * Delegates to ListDialogFragment and passes 0 together with the caller's click listener.
	 */
	private void showChoiceDialog(String title, String[] choices, android.content.DialogInterface.OnClickListener onClickListener) {
		ListDialogFragment.show(getSupportFragmentManager(), title, choices, 0, onClickListener);
	}

	private void refreshItems() {
		// A fresh list is built each time; the old adapter keeps the previous list until
		// setAdapter is called at the end.
		items = new ArrayList<>();

		items.add(getResources().getString(R.string.pref_header_account));
		items.add(new PreferenceItem(
				this,
				R.drawable.icon_settings_account,
				R.string.pref_general_email_title,
				"login",
				getString(R.string.pref_general_email_default),
				new ChangeListener() {
					@Override
					public void onChanged(PreferenceItem preference) {
					}
				},
				new SummaryProvider() {
					@Override
					public String provideSummary(PreferenceItem preference) {
						return preference.getValue().toString();
					}
				}));

		// Shows progress again after recreation; showProgress does nothing if a dialog is already
		// held.
		if (loggingOut) {
			showProgress(getString(R.string.pref_title_logout));
		}

		if (dissociating) {
			showProgress(getString(R.string.pref_title_dissociate_your_device));
		}

		items.add(new PreferenceItem(
				this,
				R.drawable.icon_settings_logout,
				R.string.pref_title_logout,
				"logout",
				"",
				new ChangeListener() {
					@Override
					public void onChanged(final PreferenceItem preference) {
						createLogoutDialog().show();
					}
				},
				new SummaryProvider() {
					@Override
					public String provideSummary(PreferenceItem preference) {
						return getString(R.string.pref_logout_subtitle);
					}
				}));


		items.add(new PreferenceItem(
				this,
				R.drawable.ic_phonelink_erase_black_24dp,
				R.string.pref_title_dissociate_your_device,
				"login",
				getString(R.string.pref_general_email_default),
				new ChangeListener() {
					@Override
					public void onChanged(PreferenceItem preference) {
						createDissociateDialog().show();
					}
				},
				new SummaryProvider() {
					@Override
					public String provideSummary(PreferenceItem preference) {
						return getString(R.string.pref_summary_dissociate_your_device);
					}
				}));

		items.add(getResources().getString(R.string.pref_header_network));
		// Built here but only added under the autoupload header, and only while mobile data is
		// enabled.
		final PreferenceItem dataUsageItem = new PreferenceItem(
				this,
				R.drawable.icon_settings_transfer,
				R.string.pref_autoupload_network_options,
				"autoupload_data_usage",
				false,
				new ChangeListener() {
					@Override
					public void onChanged(PreferenceItem preference) {
						preference.setValue(!(Boolean) preference.getValue());
						onItemChanged(PreferencesActivity.this, preference);
					}
				},
				new SummaryProvider() {
					@Override
					public String provideSummary(PreferenceItem preference) {
						return ((Boolean) preference.getValue() ? getString(R.string.wifi_and_data) : getString(R.string.wifi_only));
					}
				});
		// Read before the rows are built because it decides whether dataUsageItem is added; it
		// defaults to true.
		mobileDataEnabled = SharedPrefs.getBoolean(this, "data_usage", true);
		items.add(new PreferenceItem(
				this,
				R.drawable.ic_signal_cellular_off,
				R.string.pref_title_mobile_data,
				"data_usage",
				true,
				new ChangeListener() {
					@Override
					public void onChanged(PreferenceItem preference) {
						// Records the new value, which is the negation of the current one, before
						// the row itself is flipped.
						mobileDataEnabled = !(Boolean) preference.getValue();
						preference.setValue(!(Boolean) preference.getValue());
						onItemChanged(PreferencesActivity.this, preference);
					}
				},
				new SummaryProvider() {
					@Override
					public String provideSummary(PreferenceItem preference) {
						return ((Boolean) preference.getValue() ? getString(R.string.wifi_and_data) : getString(R.string.pref_default_string_mobile_data_wifi_only));
					}
				}));

		items.add(getResources().getString(R.string.pref_header_autoupload));
		PreferenceItem onOffPreference = new PreferenceItem(
				this,
				R.drawable.ic_settings_camera,
				R.string.pref_autoupload_files_title,
				"autoupload",
				true,
				new ChangeListener() {
					@Override
					public void onChanged(PreferenceItem preference) {
						preference.setValue(!(Boolean) preference.getValue());
						onItemChanged(PreferencesActivity.this, preference);
					}
				},
				new SummaryProvider() {
					@Override
					public String provideSummary(PreferenceItem preference) {
						return ((Boolean) preference.getValue() ? getString(R.string.enabled) : getString(R.string.disabled));
					}
				});
		items.add(onOffPreference);
		// For example, if data_usage reads false, the network option row is left out entirely.
		if (mobileDataEnabled) {
			items.add(dataUsageItem);
		}
		items.add(getResources().getString(R.string.pref_header_memory));
		items.add(new PreferenceItem(
				this,
				0,
				R.string.pref_title_automatic_cache,
				"automatic_cache",
				true,
				new ChangeListener() {
					@Override
					public void onChanged(PreferenceItem preference) {
						preference.setValue(!(Boolean) preference.getValue());
					}
				},
				new SummaryProvider() {
					@Override
					public String provideSummary(PreferenceItem preference) {
						return ((Boolean) preference.getValue() ? getString(R.string.pref_title_automatic_cache_true) + ", " + getString(R.string.pref_title_automatic_cache_description)
								: getString(R.string.pref_title_automatic_cache_false));
					}
				}));
		// The manual size row appears only while automatic_cache is false.
		if (!SharedPrefs.getBoolean(this, "automatic_cache", true)) {
			// Minimum in MB, taken as the max cache size in bytes divided by 1048576; for example,
			// 2147483648 bytes gives 2048.
			final int minSizeMb = (int) (TempFileManager.getMaxCacheSize() / 1048576L);
			CacheSizePreference setCacheSizeItem = new CacheSizePreference(
					this,
					R.string.pref_title_set_cache_size,
					"manual_cache_size",
					500L,
					new ChangeListener() {
						@Override
						public void onChanged(PreferenceItem preference) {

						}
					},
					new SummaryProvider() {
						@Override
						public String provideSummary(PreferenceItem preference) {
							// The size is held in MB and converted to bytes for formatting.
							return FormatUtils.formatBytes(((CacheSizePreference) preference).getSize() * 1048576L, true, 1073741824L);
						}
					},
					minSizeMb,
					(int) (StorageUtils.getTotalExternalBytes() / 1048576L),
					(int) (SharedPrefs.getLong(this, "manual_cache_size", 500L) / 1048576L),
					new CacheSizePreference.SizeChangeListener() {
						@Override
						public void onSizeChanged(CacheSizePreference preference) {
							// Maps the raw slider value through easedSquareValue, raises it to
							// minSizeMb if it falls below, and stores the result in bytes; for
							// example, 300 with a minimum of 512 stores 512 × 1048576 = 536870912.
							long progressMb = FormatUtils.easedSquareValue(preference.getMaxSize(), preference.getSize());
							if (progressMb < minSizeMb) {
								progressMb = minSizeMb;
							}
							preference.setValue(progressMb * 1048576L);
						}
					});
			items.add(setCacheSizeItem);
		}

		cacheCleanItem = new ClearCachePreference(
				this,
				R.string.clear_cache_title,
				"last_manual_cache_clean",
				false,
				new ChangeListener() {
					@Override
					public void onChanged(PreferenceItem preference) {
						// A cacheSize from 0 to 1000 bytes, or a clear already under way, shows a
						// snackbar instead of clearing; -1 (no stats) falls through and starts a
						// clear. For example, 800 bytes gives the empty-cache message.
						if ((cacheSize <= 1000 && cacheSize >= 0)
								|| cacheClearing) {
							if (cacheClearing) {
								Snackbar.make(getCoordinatorLayout(), R.string.clear_cache_already_in_progress, Snackbar.LENGTH_SHORT).show();
							} else {
								Snackbar.make(getCoordinatorLayout(), R.string.cache_size_empty, Snackbar.LENGTH_SHORT).show();
							}
						} else {
							// Clears Glide's memory cache, starts the service clear, then sets the
							// row value to true so its summary reads as in progress.
							Glide.get((Context) PreferencesActivity.this).clearMemory();
							CoreActionService.startClearCache(getApplicationContext());
							cacheClearing = true;
							preference.setValue(true);
						}
					}
				},
				new SummaryProvider() {
					@Override
					public String provideSummary(PreferenceItem preference) {
						String cacheSizeMessage = getString(R.string.clear_cache_summary);
						// A true row value means a clear is in progress.
						if ((Boolean) preference.getValue()) {
							cacheSizeMessage = getString(R.string.clear_cache_in_progress);
						}
						try {
							final Map<String, Value> result = LimaApplication.getSharedManager().getCacheAttributes();
							// Stats are read only when a "stat" entry exists; any exception here
							// is logged to Crashlytics and the message built so far is returned.
							if (result != null && result.containsKey("stat")) {
								int state = result.get("state_int").asIntegerValue().getInt();
								boolean forced = result.get("force").asBooleanValue().getBoolean();
								// On the first summary only, a state of 1 clears the in-progress
								// value, so the size branch below runs.
								if (state == 1 && firstCacheCheck) {
									preference.setValue(false);
								}
								// "stat" is itself a packed map, converted to a String-to-Value
								// map before "cache_size" is looked up.
								Converter conv = new Converter(result.get("stat"));
								Map<String, Value> stat = conv.read(Templates.tMap(Templates.TString, Templates.TValue));
								conv.close();
								if (!(Boolean) preference.getValue() && stat.containsKey("cache_size")) {
									final Long size = stat.get("cache_size").asIntegerValue().getLong();
									cacheSize = size;
									// A forced clear seen on the first check with a size under
									// 1000 marks clearing as under way, so taps report "already in
									// progress".
									if (firstCacheCheck && forced && size < 1000) {
										cacheClearing = true;
									}

									// For example, size 500 gives the empty message and resets
									// cacheEmpty; size 2048 after code 44 still shows empty;
									// otherwise the formatted size is shown.
									if (size < 1000) {
										cacheEmpty = false;
										cacheSizeMessage = getResources().getString(R.string.cache_size_empty);
									} else if (cacheEmpty) {
										cacheSizeMessage = getResources().getString(R.string.cache_size_empty);
									} else {
										cacheSizeMessage = getResources().getString(R.string.cache_size, FormatUtils.formatBytes(size));
									}

								} else {
									cacheSizeMessage = getString(R.string.clear_cache_in_progress);
								}
							} else {
								// -1 lies outside the 0 to 1000 range the tap handler checks, so a
								// tap still starts a clear.
								cacheSize = -1;
							}
						} catch (Exception e) {
							Crashlytics.logException(e);
						}
						// Cleared after the first run, even when reading failed.
						firstCacheCheck = false;
						return cacheSizeMessage;
					}
				});
		items.add(cacheCleanItem);
		items.add(new PreferenceItem(this, R.drawable.icon_keep_local, R.string.pref_offline_files_title, "offline_pin", getString(R.string.pref_offline_files_default), new ChangeListener() {
			@Override
			public void onChanged(PreferenceItem preference) {
				Intent intent = new Intent(PreferencesActivity.this, DeleteSettingsActivity.class);
				startActivity(intent);
			}
		}, new SummaryProvider() {
			@Override
			public String provideSummary(PreferenceItem preference) {
				return getString(R.string.pref_offline_files_default);
			}
		}));

		items.add(getResources().getString(R.string.pref_header_video));
		// The toggle records an analytics event only when it is switched on.
		items.add(new PreferenceItem(this, R.drawable.ic_play_circle_outline, R.string.video_category_title, "improve_videoplayer", getResources().getBoolean(R.bool.improve_videoplayer_default), new ChangeListener() {
			@Override
			public void onChanged(PreferenceItem preference) {
				preference.setValue(!(Boolean) preference.getValue());
				if ((Boolean) preference.getValue()) {
					AnalyticsTracker.trackEvent(getApplicationContext(), getResources().getString(R.string.key_use_vlc));
				}
			}
		}, new SummaryProvider() {
			@Override
			public String provideSummary(PreferenceItem preference) {
				return ((Boolean) preference.getValue() ? getString(R.string.improved_video_player_summary_true) : getString(R.string.improved_video_player_summary_false));
			}
		}));

		items.add(getResources().getString(R.string.pref_header_about));
		items.add(new PreferenceItem(this, R.drawable.icon_settings_flag, R.string.pref_title_help, "feedback", 0, new ChangeListener() {
			@Override
			public void onChanged(PreferenceItem preference) {
				HelpDialogs.showHelpDialog(PreferencesActivity.this, getSupportFragmentManager());
			}
		}, new SummaryProvider() {
			@Override
			public String provideSummary(PreferenceItem preference) {
				return getString(R.string.pref_help_summary);
			}
		}));
		items.add(new PreferenceItem(this, R.drawable.icon_info, R.string.pref_title_more, "about", 0, new ChangeListener() {
			@Override
			public void onChanged(PreferenceItem preference) {
				// This local array shadows the items field and holds the three choices in index
				// order.
				final String items[] = new String[]{getString(R.string.pref_title_privacy), getString(R.string.pref_title_termofuse), getString(R.string.pref_title_send_diagnostic)};
				showChoiceDialog(getString(R.string.pref_title_more), items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int choice) {
						// Index 2 opens DiagnoseActivity, 0 opens the privacy link, and any other
						// index opens the terms link; only the link branches dismiss the dialog.
						if (choice == 2) {
							Intent intent = new Intent(PreferencesActivity.this, DiagnoseActivity.class);
							startActivity(intent);
						} else {
							String url = "";
							if (choice == 0) {
								url = getString(R.string.privacy_link);
							} else {
								url = getString(R.string.terms_of_use_link);
							}
							Intent i = new Intent(Intent.ACTION_VIEW);
							i.setData(Uri.parse(url));
							startActivity(i);
							dialog.dismiss();
						}
					}
				});
			}
		}, new SummaryProvider() {
			@Override
			public String provideSummary(PreferenceItem preference) {
				return getString(R.string.pref_summary_more);
			}
		}));

		// Open Source Licences
		items.add(new PreferenceItem(this, R.drawable.ic_prefs_open_source, R.string.pref_title_licences, "licences", "", new ChangeListener() {
			@Override
			public void onChanged(PreferenceItem preference) {
				String url = getString(R.string.oss_link);
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			}
		}, new SummaryProvider() {
			@Override
			public String provideSummary(PreferenceItem preference) {
				return getString(R.string.tap_to_open);
			}
		}));

		// Version Name
		items.add(new PreferenceItem(this, R.drawable.icon_lima, R.string.pref_version, "version", "0.0.0", new ChangeListener() {
			@Override
			public void onChanged(PreferenceItem preference) {
			}
		}, new SummaryProvider() {
			@Override
			public String provideSummary(PreferenceItem preference) {
				// "0.0.0" is returned if the package lookup fails.
				String version = "0.0.0";
				try {
					PackageInfo pInfo = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
					version = pInfo.versionName;
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				return version;
			}
		}));
		// Captures the first visible position and its top offset before swapping adapters, then
		// restores both; for example, index 5 with top -40 becomes scrollToPositionWithOffset(5,
		// -40). Without a view, it scrolls to the index alone.
		if (recyclerView.getAdapter() != null && layoutManager != null) {
			int index = layoutManager.findFirstVisibleItemPosition();
			View v = layoutManager.findViewByPosition(index);

			recyclerView.setAdapter(new SettingsAdapter(items, this));

			if (v != null) {
				int position = v.getTop();
				layoutManager.scrollToPositionWithOffset(index, position);
			} else {
				layoutManager.scrollToPosition(index);
			}
		} else {
			// On the first build there is no adapter yet and nothing to restore.
			recyclerView.setAdapter(new SettingsAdapter(items, this));
		}
	}

	private void setupToolbar(String text) {
		// The navigation click finishes the activity, while the home menu item navigates up
		// instead.
		if (Build.VERSION.SDK_INT >= 9) {
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});

			SpannableString s = new SpannableString(text);
			s.setSpan(new CustomTypefaceSpan(this, getString(R.string.font_regular)), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			toolbar.setTitle(s);

			if (VersionUtils.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
				// Lollipop and later also get a colored status bar.
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
				getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.darker_gray_border));
			}
		}
	}

	private void showProgress(String message) {
		// A second call while a dialog is held does nothing, so calls from refreshItems and the
		// confirm buttons do not stack dialogs.
		if (progressDialog == null) {
			progressDialog = ProgressDialog.show(this, message, "");
			progressDialog.setIndeterminate(true);
		}
	}

}
