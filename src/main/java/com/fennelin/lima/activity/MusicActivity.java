/*
 * Base activity for browsing a music folder. It shows the folder's nodes through the
 * ListFileFragment presenter, drives playback through a bound MusicService and a mini player, and
 * follows a cast session through a cast manager. Subclasses call setupActivity from onCreate;
 * onResume then binds the music service and registers the cast consumer, and onPause undoes both.
 * Delete, move, unlink and rename change the presenter's list at once, but the CoreActionService
 * request is sent only when the confirming snackbar is dismissed without undo. The undoingMove and
 * undoingRename flags carry the undo choice from the snackbar action to its dismiss callback.
 */
package com.fennelin.lima.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.media.MediaRouter;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.fennelin.lima.LimaApplication;
import com.fennelin.lima.activity.settings.PreferencesActivity;
import com.fennelin.lima.dialog.HelpDialogs;
import com.fennelin.lima.events.CoreEvent;
import com.fennelin.lima.events.TransferEvent;
import com.fennelin.lima.fragments.ListFileFragment;
import com.fennelin.lima.fragment.BaseListFragment;
import com.fennelin.lima.managers.TempFileManager;
import com.fennelin.lima.models.LIArtist;
import com.fennelin.lima.models.LIFile;
import com.fennelin.lima.models.LIFolder;
import com.fennelin.lima.models.LIMusicAlbum;
import com.fennelin.lima.models.LINode;
import com.fennelin.lima.models.LITrack;
import com.fennelin.lima.musicplayer.MusicService;
import com.fennelin.lima.preferences.SharedPrefs;
import com.fennelin.lima.receiver.ActionBroadcastReceiver;
import com.fennelin.lima.service.CoreActionService;
import com.fennelin.lima.service.DownloadService;
import com.fennelin.lima.service.LIUploadIntentService;
import com.fennelin.lima.sharing.FileIntents;
import com.fennelin.lima.task.FolderTracksTask;
import com.fennelin.lima.upload.ui.UploadStatsActivity;
import com.fennelin.lima.util.AnalyticsTracker;
import com.fennelin.lima.util.BitmapUtils;
import com.fennelin.lima.util.CastMediaHelper;
import com.fennelin.lima.util.CrashReporter;
import com.fennelin.lima.util.FileUtils;
import com.fennelin.lima.util.Logger;
import com.fennelin.lima.util.QueueSnackbar;
import com.fennelin.lima.util.VersionUtils;
import com.fennelin.lima.views.AddMenuSheet;
import com.fennelin.lima.views.DialogHelper;
import com.fennelin.lima.views.MiniPlayerView;
import com.fennelin.lima.views.NodeActionsSheet;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumer;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.google.android.libraries.cast.companionlibrary.widgets.MiniController;
import com.limatechnology.lima.android.R;
import com.segment.analytics.Properties;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Serves as the callback target for the file list, node selection, the add menu sheet and the
 * per-node action sheet. Each callback turns a user action into a dialog, a service start or a
 * presenter update.
 */
public class MusicActivity extends BaseActivity implements NodeListCallback, ListFileFragment.Callbacks, BaseListFragment.NodeSelectionListener,
        AddMenuSheet.AddMenuListener, NodeActionsSheet.NodeActionListener {

	private static final String LOG_TAG = MusicActivity.class.getSimpleName();
	/**
	 * List fragment that holds the visible nodes; most file actions edit its list directly so the
	 * change shows before any service call finishes.
	 */
	ListFileFragment presenter;
	/**
	 * Starts as "/" and is replaced in readPathExtra by the intent's path with a separator
	 * appended.
	 */
	String currentPath = "/";

	private MiniPlayerView miniPlayer;
	private FloatingActionButton fab;
	private NodeActionsSheet bottomSheet;
	private ActionBroadcastReceiver actionReceiver;
	private Intent getContentIntent;
	boolean selectionMode;
	MusicService musicService;
	ServiceConnection musicServiceConnection;
	/**
	 * True only between bindService in onResume and unbindService in onPause, so unbindService
	 * runs once for each bind; onTrackSelected also needs it before it starts playback.
	 */
	private boolean serviceBound = false;
	BroadcastReceiver musicReceiver;

	/**
	 * Set once the presenter reports data through onDataChanged.
	 */
	boolean loaded = false;
	/**
	 * Set by the undo action of the move, remove and unlink snackbars and read by their
	 * onDismissed callbacks, which cancel the service call when it is true and then reset it.
	 */
	private boolean undoingMove = false;
	/**
	 * Same role as undoingMove, but only for the rename snackbar.
	 */
	private boolean undoingRename = false;

    VideoCastManager castManager;
    private VideoCastConsumer castConsumer;
    MenuItem mediaRouteButton;
    private MiniController miniController;
    /**
     * Returned by isCastConnected, which onOpenWith and onShare pass to needsDownload.
     */
    private boolean castConnected;

    @Override
	protected void onResume() {
		// Fetches the cast manager again on each resume. The consumer registration and the UI
		// counter increment are paired with the removal and decrement in onPause.
		castManager = LimaApplication.getCastManager(this);
		if (null != castManager) {
			castManager.addVideoCastConsumer(castConsumer);
			castManager.incrementUiCounter();
		}

		
		super.onResume();
		// Binds MusicService after the base resume so that onServiceConnected can refresh the mini
		// player.
		unbindCoreService();
	}

	@Override
	protected void onPause() {

		// Reverses the counter increment and consumer registration from onResume.
		castManager.decrementUiCounter();
		castManager.removeVideoCastConsumer(castConsumer);
		
		super.onPause();

		if (getSupportActionBar() != null) {
			getSupportActionBar().show();
		}
		// Drops the service binding, so musicService stays set but serviceBound becomes false
		// until the next resume.
		unbindMusicService();
	}

	@Override
	protected void onDestroy() {
		// Detaches the mini controller that initCastConsumer attached, and unregisters both
		// receivers that registerActionReceiver registered.
		if (castManager != null && miniController != null) {
			miniController.removeOnMiniControllerChangedListener(castManager);
			castManager.removeMiniController(miniController);
		}
		if (actionReceiver != null) {
			unregisterReceiver(actionReceiver);
		}
		if (musicReceiver != null) {
			unregisterReceiver(musicReceiver);
		}
		super.onDestroy();
	}

	@Override
	public void onSelectionModeChanged(boolean enabled) {
	}

	@Override
	public void onAddFolder() {

		// Shows a name dialog whose positive button stays disabled until the field has text.
		final EditText input = DialogHelper.createNameInput(this, false);
		final AlertDialog dialog = DialogHelper.buildNameDialog(this, input, "", R.drawable.ic_create_new_folder,
				R.string.add_folder_dialog_title, R.string.new_folder, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Removes trailing whitespace only, so "Songs  " becomes "Songs" while
						// leading spaces remain.
						String name = input.getEditableText().toString().replaceAll("\\s+$", "");
						// Builds the path used for the duplicate check: with rootPath "/" no
						// separator is inserted, giving "/Songs"; any other rootPath gets a
						// separator between it and the name.
						String path = FileUtils.stripTrailingSlash(rootPath) + (rootPath.equals("/") ? "" : File.separator)
								+ name;

						// If the presenter already lists a node at that path, it reports the clash
						// in the coordinator layout, or as a toast when that view is missing, and
						// sends no request.
						if (presenter.containsNode(path)) {
							View container = findViewById(R.id.coordinator_layout);
							if (container != null) {
								android.support.design.widget.Snackbar.make(container,
										getString(R.string.add_folder_already_exist), android.support.design.widget.Snackbar.LENGTH_SHORT).show();
							} else {
								Toast.makeText(MusicActivity.this, getString(R.string.add_folder_already_exist), Toast.LENGTH_SHORT).show();
							}

						} else {
							// Builds the target path for CoreActionService, always inserting a
							// separator after rootPath.
							String destinationPath = FileUtils.stripTrailingSlash(rootPath) + File.separator
									+ name;
							CoreActionService
									.startAddFolder(MusicActivity.this, destinationPath);
							dialog.dismiss();

                            String action = getString(R.string.key_track_add_folder);
                            Properties props = new Properties();
                            props.putValue(getString(R.string.key_track_node_action_from), getString(R.string.key_track_add_folder_from_folder_interface));
                            AnalyticsTracker.trackWithProperties(MusicActivity.this, action, props);
						}

					}
				}, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		// Turns the positive button on or off as the name field goes between empty and non-empty.
		input.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s.length() == 0) {
					dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
				} else {
					dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
				}
			}
		});

		dialog.show();
		// Disabled only after show(), because AlertDialog creates its buttons when it is shown; an
		// empty name therefore cannot be confirmed.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
	}

	@Override
	public void finishWithTransition() {
		Intent resultIntent = new Intent();
		// Returns the list/grid mode to the caller under "activity_list_mode", the same key that
		// onActivityResult reads for request code 4.
		resultIntent.putExtra("activity_list_mode", presenter.isListMode());
		setResult(RESULT_OK, resultIntent);

		finish();
		overridePendingTransition(R.anim.transition_out_to_left, R.anim.transition_out_to_right);
	}

	@Override
	public void onDelete(final LINode node) {

			
		// The "showDialogDelete" preference defaults to true; once it is false, nodes are removed
		// with no confirmation.
		if(SharedPrefs.getBoolean(getApplicationContext(), "showDialogDelete", true)){
			
			
			final CheckBox checkBox = new CheckBox(this);
	        checkBox.setText(R.string.dont_show_again);
			
					final AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.remove_title)
					.setMessage(getString(R.string.dialog_remove_message, node.getNameWithExtension())).setPositiveButton(R.string.dialog_remove_positive,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									removeNode(node);
									String action = (node instanceof LIFolder) ? getString(R.string.key_track_delete_folder) : getString(R.string.key_track_delete_file);
	                                AnalyticsTracker.trackNodeAction(MusicActivity.this, node, action);
	                                
	                                // The preference is saved only from the positive button, so a
	                                // checked box turns off later confirmations, but cancelling
	                                // does not save it.
	                                SharedPrefs.setBoolean(MusicActivity.this, "showDialogDelete", !checkBox.isChecked());
					
								}
							}).setNegativeButton(R.string.dialog_remove_negative, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							// Cancelling the delete also hides the mini player.
							hideMiniPlayer();
						}
					}).create();
			
			
		        // Places the checkbox with the same padding on the left, top and right and none at
		        // the bottom.
		        dialog.setView(checkBox, getResources().getDimensionPixelSize(R.dimen.add_folder_padding_side), getResources()
		                .getDimensionPixelSize(R.dimen.add_folder_padding_side), getResources().getDimensionPixelSize(
		                R.dimen.add_folder_padding_side), 0);
					
					dialog.show();
		}else{
			removeNode(node);
		}
	}


	@Override
	public void sharePaths(ArrayList<String> files) {
		shareItems(files);

	}

	@Override
	protected void handleFileEvent(TransferEvent fileTransferEvent) {
		super.handleFileEvent(fileTransferEvent);
		// For event types 40, 1, 2 and 3, it tells the presenter to skip its next reload.
		if (40 == fileTransferEvent.getType() || 1 == fileTransferEvent.getType()
				|| 2 == fileTransferEvent.getType() || 3 == fileTransferEvent.getType()) {
			presenter.setSkipReload(true);
		}

		if (11 == fileTransferEvent.getType()) {
			// For event type 11, it adds a node built from the event's name to the list.
			presenter.addNode(new LINode(fileTransferEvent.getName()));

		}
	}

	@Override
	public void onFileStateChanged() {
	}

	@Override
	public void onFolderPathChanged(String path) {
	}

	@Override
	public void onDataChanged() {
		loaded = true;
	}

	@Override
	public void onMove(LINode node) {

			// Opens ChooseFolderActivity for a single node. It passes that node's name and path,
			// the current folder path and title, and the parent folder's name; request code 3
			// returns to onActivityResult.
			Intent intent = new Intent(this, ChooseFolderActivity.class);
			Bundle args = new Bundle();
			args.putBoolean("choose_folder_mode", true);

			ArrayList<String> names = new ArrayList<>();
			names.add(node.getNameWithExtension());
			ArrayList<String> paths = new ArrayList<>();
			paths.add(node.getPath());
			args.putStringArrayList("extra_key_file_name", names);
			args.putStringArrayList("extra_key_file_path", paths);
			// Uses presenter.getFolder() without a null check, so a folder must be open before
			// this is called.
			args.putString("path", presenter.getFolder().getPath());
			args.putString("previous_folder_title",
					FileUtils.getFileName(FileUtils.getParentPath(presenter.getFolder().getPath())));
			args.putString("title", presenter.getFolder().getNameWithExtension());

			intent.putExtras(args);

			startActivityForResult(intent, 3);

	}

	@Override
	public void onRenameNodes(ArrayList<LINode> nodes) {
		Intent intent = new Intent(this, ChooseFolderActivity.class);
		Bundle args = new Bundle();
		args.putBoolean("choose_folder_mode", true);

		ArrayList<String> names = new ArrayList<>();
		ArrayList<String> paths = new ArrayList<>();
		// The names and paths lists stay index-aligned, one entry per node in the given order.
		for (LINode node : nodes) {
			names.add(node.getNameWithExtension());
			paths.add(node.getPath());
		}

		String path = "/";
		String folderTitle = "";

		// With no folder open, it falls back to "/" and an empty title; the parent name is then
		// derived from "/".
		if (presenter.getFolder() != null) {
			path = presenter.getFolder().getPath();
			folderTitle = presenter.getFolder().getNameWithExtension();
		}
		args.putStringArrayList("extra_key_file_name", names);
		args.putStringArrayList("extra_key_file_path", paths);
		args.putString("path", path);
		args.putString("previous_folder_title",
				FileUtils.getFileName(FileUtils.getParentPath(path)));
		args.putString("path", path);
		args.putString("title", folderTitle);

		intent.putExtras(args);

		startActivityForResult(intent, 3);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 4 carries a list mode, which is applied only when the open folder is a
		// pictures or movies folder.
		if (4 == requestCode && data != null && data.getExtras() != null) {
			boolean mode = data.getExtras().getBoolean("activity_list_mode", false);
			if (presenter != null && presenter.getFolder() != null
					&& (presenter.getFolder().isPicturesFolder() || presenter.getFolder().isMoviesFolder())) {
				presenter.setListMode(mode);
			}

		} else if (2 == requestCode) {
			switch (resultCode) {
			case RESULT_OK:

				handleUploadIntent(data);


				// Posts sticky CoreEvent(-7), which pairs with the CoreEvent(7) that onUploadFile
				// posts before it launches the picker.
				de.greenrobot.event.EventBus.getDefault().postSticky(
						new CoreEvent(-7));

				break;
			case RESULT_CANCELED:

				break;
			default:

				// Any result other than OK or CANCELED is logged and reported as an error toast.
				Log.e("dialog", "" + resultCode);
				Toast.makeText(this, R.string.error, Toast.LENGTH_LONG).show();
				break;
			}
		} else if (3 == requestCode && resultCode == RESULT_OK && data.hasExtra("choosen_path")) {

			final String moveToPath = data.getStringExtra("choosen_path");
			final ArrayList<String> movePathList = data.getStringArrayListExtra("original_path");
			boolean newFolderCreated = data.getBooleanExtra("extra_folder_added", false);

			if (movePathList != null) {

				// When the chooser created a new folder, it reloads first so that folder appears.
				if (newFolderCreated) {
					onFilesChanged();
				}

				presenter.setSkipReload(false);

				// Removes every moved path from the list at once; the move request itself waits
				// for the snackbar to be dismissed.
				for (String movePath : movePathList) {

					LINode movedNode = new LINode(movePath);
					presenter.removeNode(movedNode);

				}

				// For more than one path the message shows a count, for example "2" for two paths;
				// for exactly one it names the file and the destination folder.
				String message = movePathList.size() > 1 ? getResources().getString(R.string.move_nodes, String.valueOf(movePathList.size())) : getResources()
						.getString(R.string.move_success, FileUtils.getFileName((movePathList.get(0))), FileUtils.getFileName(moveToPath));
				presenter.setLoading(false);

				android.support.design.widget.Snackbar.make(findViewById(R.id.coordinator_layout), message, android.support.design.widget.Snackbar.LENGTH_SHORT)
						.setCallback(new Snackbar.Callback() {
							@Override
							public void onDismissed(Snackbar snackbar, int event) {
								super.onDismissed(snackbar, event);
								snackbarShown = false;
								// The move is sent only when the snackbar closed without undo. The
								// flag is then reset so the next snackbar starts clean.
								if (!undoingMove) {
										CoreActionService.startMove(MusicActivity.this, movePathList, moveToPath);
										String action = getString(R.string.key_track_move_file);
										AnalyticsTracker.trackEvent(MusicActivity.this, action);
								}
								undoingMove = false;

								presenter.setLoading(false);

							}

							@Override
							public void onShown(Snackbar snackbar) {
								super.onShown(snackbar);
								snackbarShown = true;
							}
						}).setAction(R.string.rename_undo, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Undo sets the flag for onDismissed and reloads the folder, which
								// brings back the rows removed above.
								undoingMove = true;

								presenter.setLoading(false);
								onFilesChanged();
							}
						}).show();

			}
		}

	}

	@Override
	public void onBackPressed() {

		// Back first closes an open action sheet, then moves up one level in choose-folder mode
		// when not at root, and only then leaves the activity with the list mode as its result.
		if (bottomSheet != null && isBottomSheetVisible()) {
			bottomSheet.dismiss();
		} else if (null != presenter && presenter.isChooseFolderMode() && presenter.getFolder() != null && !presenter.getFolder().isRoot()) {
			presenter.navigateUp();
		} else {
			// allowsExitAnimation is an overridable hook; here it always returns true.
			if (allowsExitAnimation()) {
				overridePendingTransition(R.anim.transition_out_to_left, R.anim.transition_out_to_right);
			}
			setResultIntent();
			overridePendingTransition(R.anim.transition_out_to_left, R.anim.transition_out_to_right);
			super.onBackPressed();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.list_file_menu, menu);
		// Needs castManager to be set already; the media route item is kept in mediaRouteButton.
		mediaRouteButton = castManager.addMediaRouterButton(menu, R.id.media_route_menu_item);
		return true;
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isHandled = false;
        if (castManager.isConnected()) {
            // Volume keys change the cast volume; they only reach the system while playing
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_UP:
                    // Each key press changes the cast volume by 0.05, for example from 0.50 to
                    // 0.55, through adjustVolume.
                    adjustVolume(0.05);
                    if (castManager.getPlaybackStatus() == MediaStatus.PLAYER_STATE_PLAYING) {
                        isHandled = super.onKeyDown(keyCode, event);
                    } else {
                        isHandled = true;
                    }
                    break;
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    adjustVolume(-0.05);
                    if (castManager.getPlaybackStatus() == MediaStatus.PLAYER_STATE_PLAYING) {
                        isHandled = super.onKeyDown(keyCode, event);
                    } else {
                        isHandled = true;
                    }
                    break;
                default:
                    isHandled = super.onKeyDown(keyCode, event);
                    break;
            }
        } else {
            isHandled = super.onKeyDown(keyCode, event);
        }
        return isHandled;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Settings and help leave handled false, so super.onOptionsItemSelected still sees those
		// items after the screen opens.
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.settings:
			startActivity(new Intent(this, PreferencesActivity.class));
			break;
		case R.id.help:
			HelpDialogs.showHelpDialog(this, getSupportFragmentManager());
			break;
		case R.id.upload:
			startActivity(new Intent(this, UploadStatsActivity.class));
			handled = true;
			break;
		case android.R.id.home:
			// Home opens HomeActivity and finishes this one rather than navigating up.
			startActivity(new Intent(this, HomeActivity.class));
			finish();
			overridePendingTransition(R.anim.transition_out_to_left, R.anim.transition_out_to_right);
			handled = true;
			break;

		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;

	}

	@Override
	public void onOpenWith(LINode node) {
		// When needsDownload returns false, it reports the file as unavailable, naming the source
		// when the node has one, and starts nothing.
		if (!node.needsDownload(isCastConnected())) {

			String errorMessage = getResources().getString(R.string.file_not_available);
			if (node.getSource() != null) {
				errorMessage = getResources().getString(R.string.x_is_not_connected, node.getSource().getHumanName());
			}

			View container = getCoordinatorLayout();
			Snackbar.make(container, errorMessage, android.support.design.widget.Snackbar.LENGTH_SHORT).show();

		} else {
			// Recreates an empty temp file at the node's temporary path for DownloadService to
			// fill.
			File tempFile = new File(TempFileManager.getTemporaryFilePath(this, node.getPath()));
			// Starts true, so if createNewFile throws, the download is still tried.
			boolean result = true;

			try {
				if (tempFile.exists()) {
					tempFile.delete();
				}
				result = tempFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Only LIFile nodes with a created temp file are downloaded and opened; any other node
			// gets the cannot-open message.
			if (node instanceof LIFile && result == true) {
				DownloadService.startOpenWith(this, node.getPath(), TempFileManager.getTemporaryFilePath(this, node.getPath()),
						((LIFile) node).getMimeType());
				showDownloadDialog();
			} else {
				View container = getCoordinatorLayout();
				Snackbar.make(container, R.string.error_cant_open_file, Snackbar.LENGTH_LONG).show();
			}

		}
	}

	@Override
	public void onOpenDocument(LINode node) {

		// Unlike onOpenWith, no availability check is made and the node is cast to LIFile without
		// a type test, so callers must pass an LIFile.
		File tempFile = new File(TempFileManager.getTemporaryFilePath(this, node.getPath()));

		try {

			if (tempFile.exists()) {
				if (tempFile.delete()) {
					Logger.log(Log.DEBUG, LOG_TAG, "Temp file not deleted");
				}
			}
			if (tempFile.createNewFile()) {
				Logger.log(Log.ERROR, LOG_TAG, "Temp file not created");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

        String openMethod = "list";

        String action = getString(R.string.key_track_open_file);
        // Records the open with source "list" and the file's mime type before the download starts.
        AnalyticsTracker.trackWithProperties(this, action, new Properties().putValue("from", openMethod).putValue("mimetype", ((LIFile) node).getMimeType()));

        DownloadService.startOpenWith(this, node.getPath(), TempFileManager.getTemporaryFilePath(this, node.getPath()),
                    ((LIFile) node).getMimeType());
	    // The download dialog appears only when the file is not already available offline.
	    if (!node.isOfflineAvailable())
			showDownloadDialog();

	}


	@Override
	public void onKeepOffline(LINode node) {
		ArrayList<LINode> item = new ArrayList<>();
		item.add(node);

		Intent intent = new Intent(MusicActivity.this, CoreActionService.class);
		intent.putExtra("cmd", "pin");
		intent.putExtra("nodes", item);
		// Asks CoreActionService to flip the pin: a pinned node is sent false, an unpinned one
		// true.
		intent.putExtra("pin_state", !item.get(0).isPinned());
		startService(intent);
	}

	@Override
	public void addNodes(ArrayList<LINode> nodes) {
	}

	@Override
	public void addNodesAt(ArrayList<LINode> nodes, int code) {
		// Code 102 shows the no-space dialog; the presenter's animation is toggled for every code.
		if (code == 102) {
			showNoSpaceDialog();
		}

		if (presenter != null) {
			presenter.toggleAnimation();
		}
	}

	@Override
	public void removeNodes(ArrayList<LINode> nodes) {

	}

	@Override
	public void onTrackSelected(ArrayList<LITrack> playlist, int position) {
		final int PRELOAD = 50;
		// Does nothing until the music service is bound, so a track tap before binding is ignored.
		if (serviceBound) {

			// If a queue is already running, it sends the switch broadcast before the new play
			// intent is delivered.
			if (hasQueue()) {
				sendBroadcast(new Intent("com.fennelin.MusicIntentReceiver.AUDIO_RECEIVER_SWITCH"));
			}

			Intent playIntent = new Intent();
			playIntent.setAction("com.fennelin.MusicService.ACTION_PLAY");

			// Long playlists are cut down to PRELOAD tracks around the selected one
			if (playlist.size() > 2 * PRELOAD) {
				// Only lists longer than 100 tracks are cut. With 300 tracks and position 120,
				// indices 70 to 169 are kept and the position becomes 50; with position 10,
				// indices 0 to 59 are kept and the position stays 10.
				ArrayList<LITrack> subList = new ArrayList<LITrack>(playlist.subList(
						Math.max(0, position - PRELOAD), 
						Math.min(playlist.size(), position + PRELOAD)
					));
				playlist = subList;
				position = position - Math.max(0, position - PRELOAD);
			}

			playIntent.putParcelableArrayListExtra("tracks", playlist);
			playIntent.putExtra("position", position);
			playIntent.setClass(this, MusicService.class);

			// Asks any running service instance to stop, then starts MusicService with the new
			// track list and position.
			stopService(playIntent);
			startService(playIntent);

			openMusicPlayer();

			// Makes the mini player visible at once, without waiting for a broadcast from the
			// service.
			miniPlayer.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onFolderOpened(LIFolder folder) {
	}

	@Override
	public void onFilesChanged() {
		super.onFilesChanged();
		if (presenter != null) {
			// Reloads the list after the base handling, if the presenter exists.
			presenter.reloadData();
		}
	}

	@Override
	public void onUnlinkNodes(final ArrayList<LINode> nodes) {
		// The message shows the node count, for example "3" for three nodes.
		final String messageResource = getString(R.string.remove_multiple_success, String.valueOf(nodes.size()));
		// Removes all nodes from the list at once and shows loading while the undo window is open.
		for (LINode node : nodes) {
			presenter.removeNode(node);
		}
		presenter.setLoading(true);
		android.support.design.widget.Snackbar snackbar = android.support.design.widget.Snackbar.make(findViewById(R.id.coordinator_layout), messageResource, android.support.design.widget.Snackbar.LENGTH_LONG)
				.setAction(R.string.remove_undo, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Undo sets the shared undoingMove flag and puts each node back in the
						// list.
						undoingMove = true;
						for (LINode item : nodes) {
							presenter.addNode(item);
						}

					}
				}).setCallback(new Snackbar.Callback() {
					@Override
					public void onDismissed(Snackbar snackbar, int event) {
						super.onDismissed(snackbar, event);
						snackbarShown = false;
						presenter.setLoading(false);
						// Only sends the remove request and records the node count when the
						// snackbar closed without undo.
						if (!undoingMove) {
							CoreActionService.startRemove(MusicActivity.this, nodes);
							String action = getString(R.string.key_track_delete_file);
							Properties props = new Properties();
							props.putValue(getString(R.string.key_track_node_action_quantity), nodes.size());
							AnalyticsTracker.trackWithProperties(MusicActivity.this, action, props);
						}
						undoingMove = false;
					}

					@Override
					public void onShown(Snackbar snackbar) {
						super.onShown(snackbar);
						snackbarShown = true;
					}
				});

		snackbar.show();

	}

	@Override
	public void onRename(final LINode file) {
		final EditText input = DialogHelper.createNameInput(this, file.isFile());
		final AlertDialog dialog = DialogHelper.buildNameDialog(this, input, file.getNameWithExtension(), R.drawable.ic_border_color_black, R.string.rename,
				R.string.rename, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {
						String name = input.getEditableText().toString();
						final String oldPath = file.getPath();
						// Replaces the last occurrence of the old name in the path with the typed
						// name.
						final String newPath = replaceLastName(file.getPath(), file.getNameWithExtension(), name);

						// renameNode returns false when the new path is taken, which shows a toast
						// and keeps the dialog's result unused.
						if (presenter.renameNode(file, newPath)) {
							dialog.dismiss();
							presenter.setLoading(true);
							android.support.design.widget.Snackbar.make(findViewById(R.id.coordinator_layout),
									getResources().getString(R.string.rename_success, FileUtils.getFileName(oldPath), FileUtils.getFileName(newPath)),
									android.support.design.widget.Snackbar.LENGTH_SHORT).setCallback(new Snackbar.Callback() {
										@Override
										public void onDismissed(Snackbar snackbar, int event) {
											super.onDismissed(snackbar, event);
											snackbarShown = false;
											presenter.setLoading(false);
											if (!undoingRename) {
												// The rename is sent to CoreActionService only after
												// the snackbar closes without undo.
												CoreActionService.startRename(MusicActivity.this, oldPath, newPath);
												String action = (file instanceof LIFolder) ? getString(R.string.key_track_rename_folder) : getString(R.string.key_track_rename_file);
                                                AnalyticsTracker.trackNodeAction(MusicActivity.this, file, action); 
											}
											undoingRename = false;
										}

										@Override
										public void onShown(Snackbar snackbar) {
											super.onShown(snackbar);
											snackbarShown = true;
										}
									}).setAction(R.string.rename_undo, new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											undoingRename = true;
											// Undo restores the path on the node object and in the
											// list before onDismissed runs.
											file.setPath(oldPath);
											presenter.renameNode(file, oldPath);
											presenter.setLoading(false);
										}
									}).show();

						} else {
							Toast.makeText(MusicActivity.this, R.string.rename_error_already_exist, Toast.LENGTH_SHORT).show();
						}
					}
				}, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		input.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s.length() == 0) {
					dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
				} else {
					dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
				}
			}
		});

		dialog.show();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
	}

	@Override
	public void onUploadFile() {
		// Builds the picker intent once and reuses it afterwards. KitKat and later ask for
		// openable content and allow multiple selection.
		if (getContentIntent == null) {
			if (VersionUtils.isSdkAtLeast(Build.VERSION_CODES.KITKAT)) {
				getContentIntent = new Intent();
				getContentIntent.setAction(Intent.ACTION_GET_CONTENT);
				getContentIntent.addCategory(Intent.CATEGORY_OPENABLE);
				getContentIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
			} else {
				getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);
			}

			getContentIntent.setType("*/*");
		}

		// Request code 2 is handled in onActivityResult through handleUploadIntent.
		startActivityForResult(getContentIntent, 2);
		de.greenrobot.event.EventBus.getDefault().postSticky(new CoreEvent(7));

	}

	@Override
	public void onShare(LINode node) {
		// Uses the same availability check and message as onOpenWith.
		if (!node.needsDownload(isCastConnected())) {

			String errorMessage = getResources().getString(R.string.file_not_available);
			if (node.getSource() != null) {
				errorMessage = getResources().getString(R.string.x_is_not_connected, node.getSource().getHumanName());
			}
			View container = getCoordinatorLayout();
			Snackbar.make(container, errorMessage, Snackbar.LENGTH_SHORT).show();
		} else {

			File tempFile = new File(TempFileManager.getTemporaryFilePath(this, node.getPath()));
			boolean result = true;

			try {
				if (tempFile.exists()) {
					tempFile.delete();
				}
				result = tempFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}

			if ((node instanceof LIFile) && result == true) {

				// The send intent serves only as a check that something can take this file; the
				// share itself is started by DownloadService once the file is downloaded.
				Intent intent = FileIntents.createSendIntent(MusicActivity.this, TempFileManager.getTemporaryFilePath(this, node.getPath()),
						((LIFile) node).getMimeType());
				if (intent != null) {
					DownloadService.startShare(this, node.getPath(), TempFileManager.getTemporaryFilePath(this, node.getPath()),
							((LIFile) node).getMimeType());
					showDownloadDialog();
				} else {
					View container = getCoordinatorLayout();
					Snackbar.make(container, R.string.error_cant_open_file, Snackbar.LENGTH_LONG).show();
				}
			} else {
				View container = getCoordinatorLayout();
				Snackbar.make(container, R.string.error_cant_open_file, Snackbar.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public void onNodeSelected(LINode node) {
		// A new sheet is created on each selection under the tag "bottom_file", which initViews
		// uses to find it again after the activity is recreated.
		bottomSheet = new NodeActionsSheet();
		// The share link entry follows the "has_ultra" preference, which defaults to true.
		bottomSheet.setShareLinkVisible(SharedPrefs.getBoolean(this, "has_ultra", true));
		bottomSheet.show(getSupportFragmentManager(), "bottom_file");
		bottomSheet.setListener(this);
		bottomSheet.bindNode(node);
	}

	@Override
	public void setNavVisible(boolean visible) {
		if (fab != null) {
			// The button is shown only when visibility is asked for and no snackbar is on screen.
			if (visible && !snackbarShown) {
				fab.show();
			} else {
				fab.hide();
			}
		}
	}

	void hideMiniPlayer() {
		// Clears the playing state and slides the mini player out with animation.
		setPlaying(false);
		animateMiniPlayer(false, true);
	}

	void readPathExtra() {
		Bundle bundle = getIntent().getExtras();
		if (bundle != null && bundle.containsKey("path")) {
			// Appends a separator to the given path, so "/Music" becomes "/Music/", and uses it
			// for both rootPath and currentPath.
			rootPath = bundle.getString("path") + File.separator;
			currentPath = rootPath;
		}
	}

	public void setPlaylist(ArrayList<LITrack> tracks) {
		// Needs a bound service, since musicService is used without a null check.
		musicService.addTracks(tracks);
	}

	public void addAlbum(final LIMusicAlbum album) {
		final boolean added = musicService.addAlbum(album);
		// The service call runs on the calling thread and only the snackbar is posted to the UI
		// thread, so this method may be called from a background task.
		runOnUiThread(new Runnable() {
			public void run() {
				QueueSnackbar.showQueueResult(getCoordinatorLayout(), album.getTitle(), added);
			}
		});

	}

	public void setNodePinned(final LINode node, final boolean pinned) {

		// A track is queued directly. A folder is handed to FolderTracksTask with its path, and no
		// snackbar is shown from here for it.
		if (node instanceof LITrack) {
			final boolean added = musicService.addTrack((LITrack) node, pinned);
			runOnUiThread(new Runnable() {
				public void run() {
					QueueSnackbar.showQueueResult(getCoordinatorLayout(), ((LITrack) node).getTitle(), added);
				}
			});
		}

		if (node instanceof LIFolder) {
			FolderTracksTask task = new FolderTracksTask(this);
			task.execute(node.getPath());
		}
	}

	public void setAlbumPinned(final LIMusicAlbum album, final boolean pinned) {
		final boolean added = musicService.addAlbumTracks(album, pinned);
		runOnUiThread(new Runnable() {
			public void run() {
				QueueSnackbar.showQueueResult(getCoordinatorLayout(), album.getTitle(), added);
			}
		});

	}

	public void setArtistPinned(final LIArtist artist, final boolean pinned) {
		final boolean added = musicService.addArtist(artist, pinned);
		runOnUiThread(new Runnable() {
			public void run() {
				QueueSnackbar.showQueueResult(getCoordinatorLayout(), artist.getName(), added);
			}
		});

	}

	public MusicService getMusicService() {
		return musicService;
	}

	/**
	 * Returns false while no service is bound.
	 */
	public boolean isAlbumPlaying(LIMusicAlbum album) {
		if (musicService != null)
			return musicService.isAlbumQueued(album);
		else
			return false;
	}

	/**
	 * A queue counts as present when the bound service reports it has started; it is false while
	 * unbound.
	 */
	public boolean hasQueue() {

		if (musicService != null)
			return musicService.isStarted();
		else
			return false;

	}

	public boolean isCastConnected() {
		return castConnected;
	}

	private static String replaceLastName(String path, String oldName, String newName) {
		// Example: path "/a/song/song.mp3", old name "song.mp3", new name "tune.mp3" gives index 8
		// and the result "/a/song/tune.mp3". If the old name is not found, the path is returned
		// unchanged.
		int index = path.lastIndexOf(oldName);
		if (index < 0) {
			return path;
		}
		return path.substring(0, index) + newName + path.substring(index + oldName.length());
	}

    public boolean isPlaying() {

        if (musicService != null)
            return musicService.isPlaying();
        else
            return false;

    }

    public void sendPauseBroadcast() {
            sendBroadcast(new Intent("com.fennelin.MusicIntentReceiver.AUDIO_RECEIVER_PAUSE"));
    }

    public void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    private void adjustVolume(double delta) {
        // Any exception from the cast manager is logged and shown through CastMediaHelper instead
        // of being thrown.
        if (null != castManager) {
            try {
                castManager.adjustVolume(delta);
            } catch (Exception e) {
                Log.e(LOG_TAG, "onVolumeChange() Failed to change volume", e);
                CastMediaHelper.showCastError(this, e);
            }
        }
    }

	private void removeNode(final LINode node) {
		// Removes the node from the list at once; the request waits for the snackbar.
		presenter.removeNode(node);
		presenter.setLoading(true);

		final String message = getString(R.string.remove_success, FileUtils.getFileName(node.getPath()));

		android.support.design.widget.Snackbar.make(findViewById(R.id.coordinator_layout), message, android.support.design.widget.Snackbar.LENGTH_LONG)
				.setAction(R.string.remove_undo, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Undo shares undoingMove with the move and unlink snackbars and puts the
						// node back.
						undoingMove = true;
						presenter.addNode(node);
						presenter.setLoading(false);
					}
				}).setCallback(new Snackbar.Callback() {

					@Override
					public void onDismissed(Snackbar snackbar, int event) {
						super.onDismissed(snackbar, event);
						snackbarShown = false;
						// The node is deleted and the action recorded only if undo was not
						// pressed; loading and the flag are then reset.
						if (!undoingMove) {
							ArrayList<LINode> items = new ArrayList<>();
							items.add(node);
							CoreActionService.startRemove(MusicActivity.this, items);
                            String action = (node instanceof LIFolder) ? getString(R.string.key_track_delete_folder) : getString(R.string.key_track_delete_file);
                            AnalyticsTracker.trackNodeAction(MusicActivity.this, node, action);
						}
						presenter.setLoading(false);
						undoingMove = false;
					}

					@Override
					public void onShown(Snackbar snackbar) {
						super.onShown(snackbar);
						snackbarShown = true;
					}
				}).show();
	}

	void setFabVisible(boolean visible) {
		if (visible) {
			fab.show();
		} else {
			fab.hide();
		}
	}

	void animateMiniPlayer(boolean visible, boolean animated) {
		// The duration applies only to hiding. Showing always takes 500 ms, and hiding slides the
		// view down by collapsed_music_height.
		int millis = animated ? 500 : 0;

		if (visible) {
			miniPlayer.animate().setDuration(500).translationY(0).start();
		} else {
			miniPlayer.animate().setDuration(millis).translationY(getResources().getDimensionPixelSize(R.dimen.collapsed_music_height)).start();
		}
	}

	void showMiniPlayer(boolean visible) {
		// Passes animated false, so hiding is instant while showing still animates.
		animateMiniPlayer(visible, false);
	}

	/**
	 * Binds MusicService through musicServiceConnection and marks it bound. It is called from onResume
	 * and undone by unbindMusicService in onPause. It does nothing until createServiceConnection
	 * has run.
	 */
	private void unbindCoreService() {

		if (musicServiceConnection != null) {
			bindService(new Intent(this, MusicService.class), musicServiceConnection, Context.BIND_AUTO_CREATE);
			serviceBound = true;
		}
	}

	private void unbindMusicService() {
		// Unbinds only when a bind was made, so a second pause cannot unbind twice.
		if (serviceBound) {
			unbindService(musicServiceConnection);
			serviceBound = false;
		}
	}

	private void initCastConsumer() {
		castManager = LimaApplication.getCastManager(this);
		// Needs the content view to be set, since the mini controller is looked up in the layout.
		miniController = (MiniController) findViewById(R.id.miniController);
		castManager.addMiniController(miniController);

		castConsumer = new VideoCastConsumerImpl() {

			@Override
			public void onCastAvailabilityChanged(boolean castPresent) {
				super.onCastAvailabilityChanged(castPresent);
				Logger.log(Log.DEBUG, LOG_TAG, "onCastAvailabilityChanged - castPresent = " + castPresent);
			}

			@Override
			public void onCastDeviceDetected(final MediaRouter.RouteInfo info) {
				super.onCastDeviceDetected(info);
				Logger.log(Log.DEBUG, LOG_TAG, "onCastDeviceDetected");
			}

			@Override
			public void onConnected() {
				super.onConnected();
				Logger.log(Log.DEBUG, LOG_TAG, "onConnected");
			}

			@Override
			public void onConnectionSuspended(int cause) {
				super.onConnectionSuspended(cause);
				Logger.log(Log.DEBUG, LOG_TAG, "onConnectionSuspended() was called with cause: " + cause);
				CastMediaHelper.showToast(MusicActivity.this, getString(R.string.connection_temp_lost));
			}

			@Override
			public void onConnectivityRecovered() {
				super.onConnectivityRecovered();
				// Hold is set when cast connectivity recovers and cleared on disconnect, on
				// failure, and when the remote player goes idle.
				coreService.setHold(true);
				CastMediaHelper.showToast(MusicActivity.this, getString(R.string.connection_recovered));

			}

			@Override
			public void onDisconnected() {
				super.onDisconnected();
				Logger.log(Log.DEBUG, LOG_TAG, "onDisconnected");
				coreService.setHold(false);
			}

			@Override
			public void onFailed(int resourceId, int statusCode) {

				super.onFailed(resourceId, statusCode);
				coreService.setHold(false);

			}

			@Override
			public void onRemoteMediaPlayerStatusUpdated() {
				super.onRemoteMediaPlayerStatusUpdated();
				// Clears hold when the remote player is idle because it finished, failed, was
				// interrupted or was cancelled; other idle reasons leave hold as it was.
				if (null != coreService) {
					if (castManager.getMediaStatus().getIdleReason() == MediaStatus.IDLE_REASON_FINISHED || castManager.getMediaStatus().getIdleReason() == MediaStatus.IDLE_REASON_ERROR
							|| castManager.getMediaStatus().getIdleReason() == MediaStatus.IDLE_REASON_INTERRUPTED || castManager.getMediaStatus().getIdleReason() == MediaStatus.IDLE_REASON_CANCELED) {
						coreService.setHold(false);
					}
				}
				Logger.log(Log.INFO, LOG_TAG, "media status=" + castManager.getMediaStatus());
			}
		};

	}

	void setSelectionMode(boolean mode) {
		selectionMode = mode;

		// Rebuilds the options menu so it reflects the new selection mode.
		supportInvalidateOptionsMenu();

	}

	private void initMiniPlayer() {

		miniPlayer = (MiniPlayerView) findViewById(R.id.drag_view);
		miniPlayer.setOnMiniPlayerChangedListener(new MiniPlayerView.MiniPlayerListener() {

			@Override
			public void onNext() {
				// Next and previous set state 4 first, broadcast the command and refresh the title
				// from the service, then set state 2 if the service reports playing.
				setDownloadProgress(4);
				Intent intent = new Intent("com.fennelin.MusicIntentReceiver.AUDIO_RECEIVER_NEXT");
				sendBroadcast(intent);
				updateMiniPlayerFromService();
				if (musicService.isPlaying()) {
					setDownloadProgress(2);
				}
			}

			@Override
			public void onOpen() {
				openMusicPlayer();
			}

			@Override
			public void onPlayPause(View pause) {
				// Play/pause only broadcasts the switch; the mini player is updated later by the
				// service's broadcasts.
				Intent intent = new Intent("com.fennelin.MusicIntentReceiver.AUDIO_RECEIVER_SWITCH");
				sendBroadcast(intent);

			}

			@Override
			public void onPrevious() {
				setDownloadProgress(4);
				Intent intent = new Intent("com.fennelin.MusicIntentReceiver.AUDIO_RECEIVER_PREVIOUS");
				sendBroadcast(intent);
				updateMiniPlayerFromService();
				if (musicService.isPlaying()) {
					setDownloadProgress(2);
				}
			}

		});

	}

	void initViews() {
		initMiniPlayer();
		fab = (FloatingActionButton) findViewById(R.id.fab);
		if (fab != null)
			fab.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showAddMenu();
				}
			});

		// After recreation the fragment manager restores the sheet without its listener, so the
		// listener and share-link visibility are set again.
		if (getSupportFragmentManager().findFragmentByTag("bottom_file") != null) {
			bottomSheet = (NodeActionsSheet) getSupportFragmentManager().findFragmentByTag("bottom_file");
			bottomSheet.setListener(this);
			bottomSheet.setShareLinkVisible(SharedPrefs.getBoolean(this, "has_ultra", true));
		}
	}

	private void handleUploadIntent(Intent data) {
		try {
			// A multi-item result arrives as ClipData and is uploaded as a list of URIs into
			// rootPath.
			if (VersionUtils.isSdkAtLeast(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) && data.getClipData() != null) {
				ClipData clipData = data.getClipData();
				ArrayList<Uri> uris = new ArrayList<>();
				for (int i = 0; i < clipData.getItemCount(); i++) {
					ClipData.Item item = clipData.getItemAt(i);
					Uri uri = item.getUri();
					uris.add(uri);
				}
				LIUploadIntentService.startUploadMultiple(this, uris, rootPath, false);

			} else {

				// A single item is uploaded from a file path when the URI can be resolved to one,
				// and from the URI itself otherwise.
				String realPath = BitmapUtils.getPathFromUri(this, data.getData());
				if (realPath == null) {
					LIUploadIntentService.startUploadFromUri(this, data.getData(), rootPath);
				} else {
					LIUploadIntentService.startUploadFile(this, realPath, rootPath);
				}
			}
		} catch (NullPointerException e) {
			CrashReporter.logException(this, e);
			Toast.makeText(this, getString(R.string.error_cant_add_folder), Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			CrashReporter.logException(this, e);
			Toast.makeText(this, getString(R.string.add_file_error), Toast.LENGTH_SHORT).show();
		}

	}

	private void openMusicPlayer() {
		Intent intent = new Intent(this, MusicPlayerActivity.class);
		startActivity(intent);
		// Slides the player screen in from the bottom.
		overridePendingTransition(R.anim.transition_in_from_bottom, R.anim.transition_out_to_top);
	}

	void registerActionReceiver() {
		// Registers the music receiver too, so both receivers are registered together and
		// onDestroy unregisters both.
		registerMusicReceiver();
		this.actionReceiver = new ActionBroadcastReceiver(this);
		IntentFilter actionFilter = new IntentFilter();
		actionFilter.addAction("com.fennelin.CoreActionService.REMOVE");
		actionFilter.addAction("com.fennelin.CoreActionService.PIN");
		actionFilter.addAction("com.fennelin.CoreActionService.PIN_FOLDER");
		actionFilter.addAction("com.fennelin.CoreActionService.GET_SEND_URL");

		registerReceiver(actionReceiver, actionFilter);

	}

	void registerMusicReceiver() {
		// Listens for the six MusicService broadcasts that PlaybackReceiver handles.
		this.musicReceiver = new PlaybackReceiver();

		IntentFilter musicFilter = new IntentFilter();
		musicFilter.addAction("com.fennelin.MusicService.CLOSE_SERVICE");
		musicFilter.addAction("com.fennelin.MusicService.SET_PLAYING");
		musicFilter.addAction("com.fennelin.MusicService.PLAYLIST_UPDATED");
		musicFilter.addAction("com.fennelin.MusicService.TRACK_PREPARED");
		musicFilter.addAction("com.fennelin.MusicService.TRACK_INFO_UPDATED");
		musicFilter.addAction("com.fennelin.MusicService.PLAYBACK_STATUS");

		registerReceiver(musicReceiver, musicFilter);
	}

	private void showAddMenu() {
		// Opens the add menu only when no node action sheet is showing.
		if (!isBottomSheetVisible()) {
			AddMenuSheet bottomSheet = new AddMenuSheet();
			bottomSheet.setListener(MusicActivity.this);
			bottomSheet.show(getSupportFragmentManager(), "bottom_sheet_add");
		}
	}

	private void updateMiniPlayer(LITrack track) {
		// A null track leaves the mini player as it is.
		if (track != null) {
			miniPlayer.setTitle(track.getTitle());
			miniPlayer.setSubtitle(track.getArtist());
			miniPlayer.setCover(track);
		}
	}

	private void updateMiniPlayerFromService() {
		// Needs musicService to be bound.
		updateMiniPlayer(musicService.getCurrentTrack());
	}

	void createServiceConnection() {
		musicServiceConnection = new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {

				Logger.log(Log.DEBUG, LOG_TAG, "service connected");
				MusicService.LocalBinder binder = (MusicService.LocalBinder) service;
				// Reads the service through its local binder.
				musicService = binder.getService();

				// If the service has started, the mini player slides in with the current track and
				// gets state 2 when playing or 3 when paused; otherwise it is hidden instantly.
				if (musicService.isStarted()) {
					animateMiniPlayer(true, true);
					updateMiniPlayer(musicService.getCurrentTrack());
					setDownloadProgress(musicService.isPlaying() ? 2 : 3);
				} else {
					showMiniPlayer(false);
				}

			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				Logger.log(Log.DEBUG, LOG_TAG, "service disconnected");
				// Clears the reference; callers that check musicService for null then fall back to
				// their unbound results.
				musicService = null;
			}
		};
	}

	private class PlaybackReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Logger.log(Log.DEBUG, "onReceive", action);

			// The checks are separate ifs, but an intent carries one action, so only one branch
			// runs.
			if (action.equals("com.fennelin.MusicService.CLOSE_SERVICE")) {
				hideMiniPlayer();
			}
			if (action.equals("com.fennelin.MusicService.SET_PLAYING")) {
				if (intent.hasExtra("isPlaying")) {
					animateMiniPlayer(true, true);
					// Runs only when the "isPlaying" extra is present; it then sets state 2 when
					// playing and 3 when not.
					setDownloadProgress(intent.getBooleanExtra("isPlaying", false) ? 2 : 3);

				}

			}
			if (action.equals("com.fennelin.MusicService.PLAYBACK_STATUS")) {
				if (musicService != null) {
					if (intent.getExtras().containsKey("status")) {
						// The status arrives as a long and is narrowed to int before it goes to
						// the mini player.
						int status = (int) intent.getLongExtra("status", 0);
						setDownloadProgress(status);
					}
				}
			}
			if (action.equals("com.fennelin.MusicService.TRACK_INFO_UPDATED") && musicService != null) {
				showMiniPlayer(true);
				LITrack track = musicService.getCurrentTrack();
				// A missing current track hides the mini player again right after it was shown.
				if (track != null) {
					updateMiniPlayer(track);
				} else {
					hideMiniPlayer();
				}
			}
			if (action.equals("com.fennelin.MusicService.TRACK_PREPARED") && musicService != null) {
				showMiniPlayer(true);
				LITrack track = musicService.getCurrentTrack();
				updateMiniPlayer(track);
					// Sets state 3 when the service is not playing and 2 when it is.
					setDownloadProgress(!musicService.isPlaying() ? 3 : 2);
			}
		}
	}

	boolean isSelectionMode() {
		return selectionMode;
	}

	boolean isBottomSheetVisible() {
		return (bottomSheet != null) && bottomSheet.isVisible();
	}

	/**
	 * Subclasses call this from onCreate in place of super.onCreate. The order matters.
	 * readPathExtra sets rootPath before any path is built. createServiceConnection must run
	 * before onResume binds with musicServiceConnection. initCastConsumer needs the content view for
	 * the mini controller, and it must run before onResume registers castConsumer and before
	 * onCreateOptionsMenu uses castManager.
	 */
	void setupActivity(Bundle savedInstanceState, int layoutId) {
		super.onCreate(savedInstanceState);
		setContentView(layoutId);

		// Looks up the toolbar using the id from the play services R class.
		setSupportActionBar((Toolbar) findViewById(com.google.android.gms.R.id.toolbar));
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayShowTitleEnabled(false);
		}

		readPathExtra();
		createServiceConnection();
		initViews();
		initCastConsumer();
		registerActionReceiver();

		supportInvalidateOptionsMenu();

	}

	boolean allowsExitAnimation() {
		return true;
	}

	void setDownloadProgress(int progress) {

		// The value sets the mini player state only; setPlaying follows the service's own playing
		// state, not this value.
		miniPlayer.setState(progress);
		if (musicService != null && musicService.isPlaying()) {
			setPlaying(true);
		} else {
			setPlaying(false);
		}
	}

	void setResultIntent() {
		// Sets a result only when a presenter exists.
		if (presenter != null) {
			Intent resultIntent = new Intent();
			resultIntent.putExtra("activity_list_mode", presenter.isListMode());
			setResult(RESULT_OK, resultIntent);
		}
	}

	/**
	 * Does nothing here; hideMiniPlayer and setDownloadProgress call it.
	 */
	void setPlaying(boolean play) {
	}

}
