/*
 * Base activity that ties each screen to CoreService and to app-wide events. onCreate builds a
 * ServiceConnection and binds to the service. onStart rebinds if needed and registers with
 * EventBus and ConnectionMonitor, and onStop undoes all three and drops the connection so the next
 * start builds a fresh one. Event handlers turn device, download, transfer, selection, permission
 * and core events into alert activities, dialogs, snackbars or navigation, and the paused flag
 * makes most of them drop UI work between onPause and onResume. Subclasses refresh their content
 * by overriding the empty onFileStateChanged and onFilesChanged hooks.
 */
package com.fennelin.lima.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.fennelin.lima.LimaApplication;
import com.fennelin.lima.activity.debug.DebugActivity;
import com.fennelin.lima.activity.error.AlertActivity;
import com.fennelin.lima.activity.error.PermissionActivity;
import com.fennelin.lima.activity.settings.DeleteSettingsActivity;
import com.fennelin.lima.activity.settings.PreferencesActivity;
import com.fennelin.lima.events.CoreEvent;
import com.fennelin.lima.events.DeviceEvent;
import com.fennelin.lima.events.DownloadEvent;
import com.fennelin.lima.events.PermissionInfo;
import com.fennelin.lima.events.SelectionEvent;
import com.fennelin.lima.events.TransferEvent;
import com.fennelin.lima.managers.ShareLinkOperation;
import com.fennelin.lima.models.LINode;
import com.fennelin.lima.notification.OfflineNotification;
import com.fennelin.lima.preferences.SharedPrefs;
import com.fennelin.lima.service.CoreService;
import com.fennelin.lima.service.DownloadService;
import com.fennelin.lima.service.LoginIntentService;
import com.fennelin.lima.service.PhotoUploadService;
import com.fennelin.lima.sharing.FileIntents;
import com.fennelin.lima.util.AnalyticsTracker;
import com.fennelin.lima.util.AppPreferences;
import com.fennelin.lima.util.ConnectionMonitor;
import com.fennelin.lima.util.CrashReporter;
import com.fennelin.lima.util.FileUtils;
import com.fennelin.lima.util.LimaHelper;
import com.fennelin.lima.util.Logger;
import com.fennelin.lima.util.NetworkUtils;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.limatechnology.lima.android.R;
import com.valrotor.core.exception.LimaErrorException;
import com.segment.analytics.Properties;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;

import java.util.ArrayList;

import de.greenrobot.event.EventBus;
import rx.Observable;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public abstract class BaseActivity extends RxAppCompatActivity {
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult;
     * changing it in one place alone means storage permission results are never handled.
     */
    private static final int STORAGE_PERMISSION_REQUEST_CODE = 10;

    /**
     * Null after onStop until initCoreConnection runs again; bindCoreService does nothing while it
     * is null.
     */
    ServiceConnection serviceConnection;
    /**
     * Set when bindService is called and cleared on unbind. It keeps unbindService from running on
     * a connection that was never bound, and it tells onStart whether to rebind.
     */
    boolean bound = false;
    /**
     * Filled in by onServiceConnected and cleared by onServiceDisconnected. Binding is
     * asynchronous, so this is null at least until the first connection callback and must be
     * null-checked by every user.
     */
    CoreService coreService;
    /**
     * Compared with contains() in handleFileEvent. With "/" any event path holding a slash
     * matches; for example "/photos/new" triggers onFilesChanged.
     */
    String rootPath = "/";
    /**
     * Kept up to date only by snackbarCallback, so it reflects only snackbars shown through
     * handleFileEvent.
     */
    boolean snackbarShown = false;
    /**
     * Null until showDownloadDialog first runs; the progress and dismiss helpers check for null,
     * so download events that arrive earlier are ignored.
     */
    private ProgressDialog progressDialog;
    /**
     * Holds share-link subscriptions. onPause calls clear(), which unsubscribes them but leaves
     * the composite usable for later shareLink calls.
     */
    private CompositeSubscription subscriptions = new CompositeSubscription();
    /**
     * True between onPause and onResume; event handlers, dialogs and shareItems check it so that
     * no UI is started while the activity is not in the foreground.
     */
    private boolean paused = false;
    /**
     * Attached to every snackbar that handleFileEvent shows, to keep snackbarShown current.
     */
    private Snackbar.Callback snackbarCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CrashReporter.initCrashlytics(getApplicationContext());
        initCoreConnection();
        bindCoreService();
        snackbarCallback = new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar snackbar, int event) {
                super.onDismissed(snackbar, event);
                snackbarShown = false;
            }

            @Override
            public void onShown(Snackbar snackbar) {
                super.onShown(snackbar);
                snackbarShown = true;
            }
        };
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!bound) {
            initCoreConnection();
            bindCoreService();
        }
        EventBus.getDefault().register(this);
        ConnectionMonitor.getInstance().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.log(Log.DEBUG, BaseActivity.class.getSimpleName(), "onResume");
        paused = false;
        // With an active cast session, mini controllers are shown only when the remote content
        // type contains "video": "video/mp4" gives true, "audio/mpeg" gives false. A missing
        // content type or any exception leaves it false.
        VideoCastManager castManager = LimaApplication.getCastManager(this);
        if (castManager.isConnected()) {
            boolean isVideo = false;

            try {
                MediaInfo mediaInfo = castManager.getRemoteMediaInformation();
                if (mediaInfo != null && mediaInfo.getContentType() != null) {
                    isVideo = mediaInfo.getContentType().contains("video");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            castManager.updateMiniControllersVisibility(isVideo);
        }
        // On the first resume coreService is usually still null because binding has not finished,
        // and onServiceConnected does the equivalent work instead. A ready but not running core
        // restores its session. Otherwise the service is started and a login requested, except on
        // the login and preferences screens.
        if (coreService != null && !coreService.isRunning()) {
            if (coreService.isReady()) {
                coreService.restoreSession();
            } else if (!(this instanceof LoginActivity) && !(this instanceof PreferencesActivity)) {
                startCoreService();
                LoginIntentService.requestLogin(this);
            }
        }
        // When the "data_usage" preference is off (it defaults to on) and Wi-Fi is not connected,
        // the core is suspended with the given tag.
        if (!SharedPrefs.getBoolean(this, "data_usage", true) && !NetworkUtils.isWifiConnected(this)) {
            CoreService.suspendCore("zvpn");
        }
    }

    @Override
    protected void onPause() {
        subscriptions.clear();
        super.onPause();
        paused = true;
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        unbindCoreService();
        serviceConnection = null;
        ConnectionMonitor.getInstance().unregister(this);
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handledEvent;
        switch (item.getItemId()) {
            case R.id.debug:
                startActivity(new Intent(this, DebugActivity.class));
                handledEvent = true;
                break;
            default:
                handledEvent = super.onOptionsItemSelected(item);
                break;
        }
        return handledEvent;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case STORAGE_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    PhotoUploadService.startInitialUpload(this);
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    SharedPrefs.setBoolean(this, "autoupload", false);
                    Intent permission = new Intent(this, PermissionActivity.class);
                    permission.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    startActivity(permission);
                    finish();
                }
                break;
        }
    }

    /**
     * Can return null before the service connects or after it disconnects.
     */
    public CoreService getCoreService() {
        return coreService;
    }

    /**
     * Returns null when the current layout has no coordinator_layout view. Every snackbar in this
     * class is anchored here, so subclass layouts must contain it.
     */
    public View getCoordinatorLayout() {
        return findViewById(R.id.coordinator_layout);
    }

    /**
     * Positions 1 and 3 only notify the file-state hook. Position 4 starts the initial photo
     * upload and then asks the subclass to reload its files. All other positions are ignored.
     */
    public void onEventMainThread(SelectionEvent event) {
        if (event.getPosition() == 1) {
            onFileStateChanged();
        }

        if (event.getPosition() == 3) {
            onFileStateChanged();
        }

        if (event.getPosition() == 4) {
            PhotoUploadService.startInitialUpload(this);
            onFilesChanged();
        }
    }

    /**
     * Events that arrive while paused are dropped, not queued, so an alert missed in the
     * background is not shown on resume.
     */
    public void onEventMainThread(DeviceEvent event) {
        if (!paused) {
            Resources res = getResources();
            // Types 2, 1 and 12 open AlertActivity with a fixed action. Type 5 offers to open
            // preferences. Types 3 and 4 report an unavailable device or drive. Type 11 shows
            // update advice. Type 10 forces the update screen. Other types are ignored.
            switch (event.getType()) {
                case 2:
                    Intent alertMessage = new Intent(this, AlertActivity.class);
                    alertMessage.setAction("check_no_storage");
                    startActivity(alertMessage);
                    break;
                case 1:
                    Intent message = new Intent(this, AlertActivity.class);
                    message.setAction("space_without_pinned");
                    startActivity(message);
                    break;
                case 12:
                    Intent messageWithPinned = new Intent(this, AlertActivity.class);
                    messageWithPinned.setAction("space_with_pinned");
                    startActivity(messageWithPinned);
                    break;
                case 5:
                    showChoiceDialog(res.getString(R.string.old_sync_title), res.getString(R.string.old_sync_description), res.getString(R.string.old_sync_negative), res.getString(R.string.old_sync_positive), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Intent intent = new Intent(BaseActivity.this, PreferencesActivity.class);
                            startActivity(intent);
                        }
                    });
                    break;
                case 3:
                    // The alert and the offline notification appear only when AppPreferences says
                    // a device error is due; otherwise the event does nothing.
                    if (AppPreferences.isLimaErrorDue(this)) {
                        Intent messageIntent = new Intent(this, AlertActivity.class);
                        messageIntent.setAction("check_lima_not_available");
                        messageIntent.putExtra("lima", event.getDevice());
                        startActivity(messageIntent);
                        OfflineNotification.showLimaOffline(this, LimaHelper.getLimaColorName(this, event.getDevice()));
                    }
                    break;
                case 4:
                    // The name "checking" keeps the default message. Any other name is turned into
                    // a resource name, for example "foo" becomes error_lima_hdd_foo, and looked up
                    // at runtime. Each such name must therefore match an existing string resource.
                    String message2 = getString(R.string.error_lima_hdd_default);
                    if (!event.getName().equals("checking")) {
                        message2 = getResources().getString(getResources().getIdentifier("error_lima_hdd_" + event.getName(), "string", getPackageName()));
                    }
                    // The alert activity depends on the due check, but the offline notification
                    // below is shown for every type 4 event.
                    if (AppPreferences.isHddErrorDue(this)) {
                        Intent messageIntent = new Intent(this, AlertActivity.class);
                        messageIntent.setAction("check_hdd_not_available");
                        messageIntent.putExtra("lima", event.getDevice());
                        messageIntent.putExtra("message", message2);
                        startActivity(messageIntent);
                    }
                    OfflineNotification.showHddOffline(this, message2, LimaHelper.getLimaColorName(this, event.getDevice()));
                    break;
                case 11:
                    // A non-empty event name replaces the default advice text. Both buttons record
                    // the dismissal, while cancelling the dialog with back does not.
                    String advice = res.getString(R.string.error_update_advice_message);
                    if (!event.getName().isEmpty()) {
                        advice = event.getName();
                    }
                    showChoiceDialog(res.getString(R.string.error_update_advice_title), advice, res.getString(R.string.error_update_advice_negative), res.getString(R.string.error_update_advice_positive), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AppPreferences.saveUpdateAdviceDismissed(BaseActivity.this);
                            dialog.dismiss();
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AppPreferences.saveUpdateAdviceDismissed(BaseActivity.this);
                            String appStoreUrl = getString(R.string.error_update_needed_url_update);
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(appStoreUrl));
                            startActivity(intent);
                        }
                    });
                    break;
                case 10:
                    // Uses the application context with FLAG_ACTIVITY_CLEAR_TOP, then finishes
                    // this activity so the update screen is left in front.
                    Intent alertMessage2 = new Intent(getApplicationContext(), AlertActivity.class);
                    alertMessage2.setAction("update_needed");
                    alertMessage2.putExtra("message", event.getName());
                    alertMessage2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(alertMessage2);
                    finish();
            }
        }
    }

    /**
     * Only id 1 starts the storage permission flow; any other id is ignored.
     */
    public void onEventMainThread(PermissionInfo event) {
        if (event.getId() == 1) {
            requestStoragePermission(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
    }

    /**
     * Type -1 reports a failed download. Type 4 updates progress. Types 2 and 3 close the dialog
     * and hand the downloaded file to another app, either through a chooser or directly to the app
     * named in the event, and then record an "open with" analytics event.
     */
    public void onEventMainThread(DownloadEvent event) {
        if (!paused) {
            switch (event.getType()) {
                case -1:
                    dismissDownloadDialog();
                    Snackbar.make(getCoordinatorLayout(), R.string.error_download, Snackbar.LENGTH_SHORT).show();
                    break;
                case 2:
                    dismissDownloadDialog();
                    // An empty package name opens a chooser titled "share"; a non-empty one sends
                    // the intent straight to its target.
                    Intent intent = FileIntents.createSendIntent(this, event.getPath(), event.getTarget());
                    String eventTracked = getString(R.string.key_track_open_with);
                    Properties properties = new Properties();
                    properties.putValue(getString(R.string.key_track_node_action_type), AnalyticsTracker.getFileTypeLabel(this, FileUtils.getFileType(event.getPath())));
                    properties.putValue(getString(R.string.key_track_node_action_mimetype), FileUtils.getMimeType(event.getPath()));
                    if (event.getPackageName().isEmpty()) {
                        startActivity(Intent.createChooser(intent, getString(R.string.share)));
                    } else {
                        Logger.log(Log.INFO, "PackageName", event.toString());
                        startActivity(intent);
                    }
                    AnalyticsTracker.trackWithProperties(this, eventTracked, properties);
                    break;
                case 4:
                    // The log line treats the progress value as a percentage, which matches the
                    // dialog's default range of 0 to 100.
                    setDownloadProgress(event.getProgress());
                    Logger.log(Log.INFO, "dialog", event.getPath() + " -> " + event.getProgress() + "%");
                    break;
                case 3:
                    dismissDownloadDialog();
                    // Same flow as type 2, but it builds a view intent and titles the chooser
                    // "open with".
                    intent = FileIntents.createViewIntent(this, event.getPath(), event.getTarget());
                    eventTracked = getString(R.string.key_track_open_with);
                    properties = new Properties();
                    properties.putValue(getString(R.string.key_track_node_action_type), FileUtils.getFileType(event.getPath()));
                    properties.putValue(getString(R.string.key_track_node_action_mimetype), FileUtils.getMimeType(event.getPath()));
                    if (event.getPackageName().isEmpty()) {
                        startActivity(Intent.createChooser(intent, getString(R.string.open_with)));
                    } else {
                        startActivity(intent);
                    }
                    AnalyticsTracker.trackWithProperties(this, eventTracked, properties);
                    break;
            }
        }
    }

    /**
     * Delegates to handleFileEvent, which subclasses can override.
     */
    public void onEventMainThread(TransferEvent event) {
        handleFileEvent(event);
    }

    /**
     * Codes 50 and 51 send the user to login. This handler does not check paused, so it also acts
     * while the activity is in the background.
     */
    public void onEventMainThread(CoreEvent event) {
        if (event.getCode() == 51 || event.getCode() == 50) {
            Logger.log(Log.INFO, "dialog", "Finish Core Event " + event.getCode());
            redirectToLogin();
        }
    }

    /**
     * File state has changed
     */
    public void onFileStateChanged() {
    }

    /**
     * Requires toolbar, current, previous and arrow views in the layout, plus a non-null title;
     * the logo view is optional. An empty title, the default root path or the app name shows only
     * the logo. Any other title shows the current label, and the previous label and arrow appear
     * only when previousTitle is non-empty.
     */
    public void setToolbarTitle(String previousTitle, String title) {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        TextView current = (TextView) findViewById(R.id.current);
        TextView previous = (TextView) findViewById(R.id.previous);
        ImageView arrow = (ImageView) findViewById(R.id.arrow);
        ImageView logo = (ImageView) findViewById(R.id.app_icon);

        if (title.isEmpty() || title.equals(getResources().getString(R.string.default_root_path)) || title.equals(getResources().getString(R.string.lima))) {
            current.setText(getResources().getString(R.string.lima));
            arrow.setVisibility(View.GONE);
            current.setVisibility(View.GONE);
            previous.setVisibility(View.GONE);
            if (logo != null) {
                logo.setVisibility(View.VISIBLE);
            }
        } else {
            current.setText(title);
            current.setVisibility(View.VISIBLE);
            if (logo != null) {
                logo.setVisibility(View.GONE);
            }
            if (previousTitle == null || previousTitle.isEmpty()) {
                arrow.setVisibility(View.GONE);
                previous.setVisibility(View.GONE);
            } else {
                arrow.setVisibility(View.VISIBLE);
                previous.setVisibility(View.VISIBLE);
                previous.setText(previousTitle);
            }
            // Tapping the previous label closes this screen with the exit animation.
            previous.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finishWithTransition();
                }
            });
        }
    }

    /**
     * Does nothing when no action bar is installed, for example before setToolbarTitle has set the
     * toolbar.
     */
    public void setHomeUpEnabled(boolean enabled) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(enabled);
        }
    }

    /**
     * The link is fetched on the io scheduler and delivered on the main thread. The subscription
     * is added to subscriptions, so pausing cancels it and no result is shown on a paused screen.
     */
    public void shareLink(LINode node) {
        AnalyticsTracker.trackNodeAction(this, node, getString(R.string.key_track_node_share_link));
        Observable<String> shareOp = ShareLinkOperation.getInstance().getShareLink(node);
        subscriptions.add(shareOp.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<String>() {
            @Override
            public void onNext(String link) {
                showLink(link);
            }

            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                // Errors are classified by e.getCause(), not by e itself. A ShareLinkException
                // replaces the default message. A LimaErrorException appends a reason chosen by
                // its code to the default message. Anything else keeps the default message and is
                // logged and sent to Crashlytics.
                String msg = getResources().getString(R.string.share_link_error_default);
                if (e.getCause() instanceof ShareLinkOperation.ShareLinkException) {
                    msg = getResources().getString(R.string.share_link_error_already_in_use);
                } else if (e.getCause() instanceof LimaErrorException) {
                    switch (((LimaErrorException) e.getCause()).getCode()) {
                        case -1:
                            msg += getString(R.string.share_link_error_path_permission);
                            break;
                        case -2:
                            msg += getString(R.string.share_link_error_path_not_found);
                            break;
                        case -8301:
                            msg += getString(R.string.share_link_error_path_no_lima_available);
                            break;
                        case -8302:
                            msg += getString(R.string.share_link_error_path_not_persisted);
                            break;
                        case -8303:
                            msg += getString(R.string.share_link_error_path_no_lima_online);
                            break;
                        case -8304:
                            msg += getString(R.string.share_link_error_path_lima_failure);
                            break;
                        default:
                            // Unknown codes are appended as a number; code -42 gives the default
                            // message followed by "-42".
                            msg += ((LimaErrorException) e.getCause()).getCode();
                            break;
                    }
                    Logger.log(Log.ERROR, BaseActivity.class.getSimpleName(), msg);
                } else {
                    Logger.log(Log.ERROR, BaseActivity.class.getSimpleName(), e.getMessage());
                    Crashlytics.logException(e);
                }
                Snackbar.make(getCoordinatorLayout(), msg, Snackbar.LENGTH_LONG).show();
            }

            // An empty link shows an error snackbar instead of a share chooser. A non-empty link
            // is sent as text with a subject through a chooser.
            public void showLink(String link) {
                if (!link.isEmpty()) {
                    Intent name = new Intent(Intent.ACTION_SEND);
                    name.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_link_subject));
                    name.putExtra(Intent.EXTRA_TEXT, link);
                    name.setType("*/*");
                    name.setAction(Intent.ACTION_SEND);
                    startActivity(Intent.createChooser(name, getString(R.string.share_link)));
                } else {
                    Snackbar.make(getCoordinatorLayout(), getString(R.string.share_link_error_empty_link), Snackbar.LENGTH_LONG).show();
                }
            }
        }));
    }

    /**
     * Does nothing while paused. The dialog is cancelable, so back or a tap outside closes it
     * without calling either listener.
     */
    private void showChoiceDialog(String title, String message, String negative, String positive, DialogInterface.OnClickListener onNegative, DialogInterface.OnClickListener onPositive) {
        if (!paused) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(message)
                    .setTitle(title);
            builder.setNegativeButton(negative, onNegative);
            builder.setPositiveButton(positive, onPositive);
            builder.setCancelable(true);
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * The bound check keeps unbindService from being called on a connection that is not bound,
     * which the platform rejects.
     */
    private void unbindCoreService() {
        if (bound) {
            unbindService(serviceConnection);
            bound = false;
        }
    }

    /**
     * Ignored until showDownloadDialog has created the dialog; the value is on the dialog's 0 to
     * 100 scale.
     */
    private void setDownloadProgress(int progress) {
        if (progressDialog != null) {
            progressDialog.setProgress(progress);
        }
    }

    /**
     * Does nothing if the permission is already granted. If a rationale is due, PermissionActivity
     * opens without a history entry and this activity stays open. Otherwise the system prompt is
     * shown, and its answer arrives in onRequestPermissionsResult under
     * STORAGE_PERMISSION_REQUEST_CODE.
     */
    void requestStoragePermission(final String permission) {
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            // Should we show rationale for the permission?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                Logger.log(Log.INFO, "Permission", "shouldShowRequestPermissionRationale");
                Intent permissionActivity = new Intent(this, PermissionActivity.class);
                permissionActivity.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(permissionActivity);
            } else {
                // Request permission
                Logger.log(Log.INFO, "Permission", "requestPermissions");
                ActivityCompat.requestPermissions(this, new String[]{permission}, STORAGE_PERMISSION_REQUEST_CODE);
            }
        }
    }

    /**
     * Must follow initCoreConnection, because nothing is bound while serviceConnection is null.
     * bound marks that bindService was called, not that the connection is up; coreService stays
     * null until onServiceConnected.
     */
    void bindCoreService() {
        Logger.log(Log.DEBUG, BaseActivity.class.getSimpleName(), "bindCoreService");
        if (serviceConnection != null) {
            bindService(new Intent(this, CoreService.class), serviceConnection, BIND_AUTO_CREATE);
            bound = true;
        }
    }

    /**
     * overridePendingTransition runs right after finish so that the given animations replace the
     * default exit transition.
     */
    void finishWithTransition() {
        finish();
        overridePendingTransition(R.anim.transition_out_to_left, R.anim.transition_out_to_right);
    }

    void dismissDownloadDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * NEW_TASK together with CLEAR_TASK replaces the whole task with the login screen, so back
     * cannot return to this activity even though it does not call finish itself.
     */
    protected void redirectToLogin() {
        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        startActivity(intent);
    }

    /**
     * Shows a snackbar for the result of a file operation
     */
    void handleFileEvent(TransferEvent event) {
        if (event.getType() == 11) {
            Snackbar.make(findViewById(R.id.coordinator_layout), getResources().getQuantityString(R.plurals.add_file_start, 1, FileUtils.getFileName(event.getName())), Snackbar.LENGTH_INDEFINITE).setCallback(snackbarCallback).show();
        }

        if (event.getType() == 110) {
            // Type 110 carries a file count in getId, used both to choose the plural and as its
            // argument; an id of 3 gives the plural form for 3 with "3" filled in.
            Snackbar.make(findViewById(R.id.coordinator_layout), getResources().getQuantityString(R.plurals.add_file_start, event.getId(), event.getId()), Snackbar.LENGTH_INDEFINITE).setCallback(snackbarCallback).show();
        }

        if (event.getType() == 111) {
            onFilesChanged();
            Snackbar.make(findViewById(R.id.coordinator_layout), getResources().getQuantityString(R.plurals.add_file_success, event.getPaths().size(), event.getPaths().size()), Snackbar.LENGTH_LONG).setCallback(snackbarCallback).show();
        }

        if (event.getType() == 1) {
            onFilesChanged();
            Snackbar.make(findViewById(R.id.coordinator_layout), getResources().getQuantityString(R.plurals.add_file_success, 1, FileUtils.getFileName(event.getName())), Snackbar.LENGTH_LONG).setCallback(snackbarCallback).show();
        }

        if (event.getType() == -1) {
            Logger.log(Log.DEBUG, "dialog", "add file error");
            Snackbar.make(findViewById(R.id.coordinator_layout), getResources().getString(R.string.add_file_error), Snackbar.LENGTH_LONG).setCallback(snackbarCallback).show();
        }

        if (event.getType() == 2) {
            // The list is refreshed only when the new folder's path contains rootPath; the
            // snackbar is shown either way.
            if (event.getPath().contains(rootPath)) {
                onFilesChanged();
            }
            Snackbar.make(findViewById(R.id.coordinator_layout), getResources().getString(R.string.add_folder_success, FileUtils.getFileName(event.getPath())), Snackbar.LENGTH_LONG).setCallback(snackbarCallback).show();
        }

        if (event.getType() == -2) {
            Snackbar.make(findViewById(R.id.coordinator_layout), getResources().getString(R.string.add_folder_error, FileUtils.getFileName(event.getPath())), Snackbar.LENGTH_LONG).setCallback(snackbarCallback).show();
        }

        if (event.getType() == -3) {
            Snackbar.make(findViewById(R.id.coordinator_layout), getResources().getString(R.string.rename_error, FileUtils.getFileName(event.getName())), Snackbar.LENGTH_LONG).setCallback(snackbarCallback).show();
        }

        if (event.getType() == -5) {
            Snackbar.make(findViewById(R.id.coordinator_layout), getResources().getString(R.string.move_error, FileUtils.getFileName(event.getName())), Snackbar.LENGTH_LONG).setCallback(snackbarCallback).show();
        }

        // Needs at least one path. More than one shows the count, for example "5"; exactly one
        // shows that file's name.
        if (event.getType() == -40) {
            ArrayList<String> paths = event.getPaths();
            String message;
            if (paths.size() > 1) {
                message = getString(R.string.remove_multiple_error, String.valueOf(paths.size()));
            } else {
                message = getString(R.string.remove_error, FileUtils.getFileName(paths.get(0)));
            }
            Snackbar.make(findViewById(R.id.coordinator_layout), message, Snackbar.LENGTH_LONG).setCallback(snackbarCallback).show();
        }
    }

    /**
     * Must run before bindCoreService, because it creates the connection that bindService uses.
     */
    void initCoreConnection() {
        Logger.log(Log.DEBUG, BaseActivity.class.getSimpleName(), "initCoreConnection");
        serviceConnection= new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                Logger.log(Log.DEBUG, BaseActivity.class.getSimpleName(), "service connected");
                CoreService.LocalBinder binder = (CoreService.LocalBinder) service;
                // Starting the service as well as binding keeps it running after onStop unbinds.
                coreService = binder.getService();
                startCoreService();
                // A COLD core is left alone. Otherwise the refreshed state is compared by enum
                // order: below READY requests a login, exactly READY restores the session, and
                // above READY does nothing. The login and preferences screens skip both actions.
                if (CoreService.getCoreState() != CoreService.CoreState.ECORE_STATE_COLD) {
                    if (CoreService.refreshCoreState().ordinal() < CoreService.CoreState.ECORE_STATE_READY.ordinal() && !(BaseActivity.this instanceof LoginActivity)
                            && !(BaseActivity.this instanceof PreferencesActivity)) {
                        LoginIntentService.requestLogin(BaseActivity.this);
                    } else if (CoreService.refreshCoreState().ordinal() == CoreService.CoreState.ECORE_STATE_READY.ordinal() && !(BaseActivity.this instanceof LoginActivity)
                            && !(BaseActivity.this instanceof PreferencesActivity)) {
                        coreService.restoreSession();
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Logger.log(Log.DEBUG, BaseActivity.class.getSimpleName(), "service disconnected");
                // Called when the service is lost unexpectedly. bound stays true, so onStop will
                // still unbind this connection.
                coreService = null;
            }
        };
    }

    /**
     * Empty hook that subclasses override to reload their file list. It is called from
     * handleFileEvent success paths and SelectionEvent position 4.
     */
    void onFilesChanged() {

    }

    void showDownloadDialog() {
        // Each call creates a new dialog and replaces the reference, so later progress and dismiss
        // calls reach only the newest one.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.download_wait));
        progressDialog.setIndeterminate(false);
        progressDialog.setProgress(0);
        // The negative button cancels the download through DownloadService, while the positive
        // button only closes the dialog and lets the download continue.
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DownloadService.requestCancel(getApplicationContext());
                dialog.dismiss();
            }
        });
        progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.go_background_task), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
        progressDialog.show();
    }

    /**
     * Does nothing while paused. The positive button opens DeleteSettingsActivity so the user can
     * free space.
     */
    void showNoSpaceDialog() {
        if (!paused) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.error_dialog_pin_no_space_message)
                    .setTitle(R.string.error_dialog_pin_no_space_title);
            builder.setNegativeButton(R.string.error_dialog_pin_no_space_negative, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setPositiveButton(R.string.error_dialog_pin_no_space_positive, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    Intent intent = new Intent(BaseActivity.this, DeleteSettingsActivity.class);
                    startActivity(intent);
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Shares the paths as plain text, not as file attachments. Each path is preceded by a newline:
     * ["/a", "/b"] gives "\n/a\n/b", and an empty list gives empty text.
     */
    void shareItems(ArrayList<String> paths) {
        if (!paused) {
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_subject));
            String text = "";
            for (String path : paths) {
                text = text + "\n" + path;
            }
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
            startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_dialog_title)));
        }
    }

    /**
     * Sends an explicit "start" intent using the application context. It runs on every service
     * connection and on some resumes, so the service must tolerate repeated start requests.
     */
    void startCoreService() {
        Intent intent = new Intent();
        intent.setAction("start");
        intent.setClass(getApplicationContext(), CoreService.class);
        startService(intent);
    }
}
