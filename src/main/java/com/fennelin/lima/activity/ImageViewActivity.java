/*
 * Shows a full-screen, swipeable viewer for a list of pictures, with toolbar actions and casting.
 * onCreate reads the start position from the intent extras and takes the list from
 * PictureListHolder, then builds a pager whose adapter inflates one page per picture and loads it
 * with Glide. Still images load a thumbnail and then the full image; GIFs load as bytes into a
 * GifDrawable. Each time a page becomes primary, the title, menu, node watcher and cast target
 * follow it, and two handlers get delayed messages that later show progress or re-send the cast.
 * castState and lastCastPath decide whether a page is sent to the cast device.
 */
package com.fennelin.lima.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.crashlytics.android.Crashlytics;
import com.fennelin.lima.LimaApplication;
import com.fennelin.lima.events.EmptyEvent;
import com.fennelin.lima.events.SelectionEvent;
import com.fennelin.lima.managers.DataManager;
import com.fennelin.lima.managers.NodeWatcher;
import com.fennelin.lima.managers.TempFileManager;
import com.fennelin.lima.models.LIFile;
import com.fennelin.lima.models.LIFolder;
import com.fennelin.lima.models.LIMedia;
import com.fennelin.lima.models.LINode;
import com.fennelin.lima.models.LIPicture;
import com.fennelin.lima.preferences.SharedPrefs;
import com.fennelin.lima.receiver.ActionBroadcastReceiver;
import com.fennelin.lima.service.CoreActionService;
import com.fennelin.lima.service.DownloadService;
import com.fennelin.lima.sharing.FileIntents;
import com.fennelin.lima.util.AnalyticsTracker;
import com.fennelin.lima.util.CastMediaHelper;
import com.fennelin.lima.util.CastMediaHelper.SourceType;
import com.fennelin.lima.util.CustomTypefaceSpan;
import com.fennelin.lima.util.LayoutUtils;
import com.fennelin.lima.util.Logger;
import com.fennelin.lima.util.NetworkUtils;
import com.fennelin.lima.util.PictureListHolder;
import com.fennelin.lima.util.SystemUiController;
import com.fennelin.lima.util.glide.CacheKeyProvider;
import com.fennelin.lima.util.glide.ThumbnailKeyLoader;
import com.fennelin.lima.util.transformers.PageTransformer;
import com.fennelin.lima.views.CustomViewPager;
import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.limatechnology.lima.android.R;
import com.valrotor.core.exception.LimaErrorException;
import com.segment.analytics.Properties;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import pl.droidsonroids.gif.GifDrawable;
import rx.Observable;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageViewActivity extends BaseActivity implements NodeListCallback, NodeWatcher.NodeWatcherListener {
 private static final String logTag = ImageViewActivity.class.getSimpleName();
 /**
  * Gets a delayed message from setPrimaryItem about 500 ms after a page becomes primary, so that
  * page is cast again once a swipe settles.
  */
 private final MediaHandler mediaHandler = new MediaHandler(this);
 /**
  * Gets a delayed message about 1500 ms after a page becomes primary and shows the shared progress
  * bar if that picture is still loading.
  */
 private final ProgressHandler progressHandler = new ProgressHandler(this);
 private SystemUiController fullscreenController;
 private Toolbar toolbar;
 /**
  * Set only by the fullscreen callback, from whether the system UI is visible.
  */
 private boolean controlsHidden = false;
 private CustomViewPager viewPager;
 private View progressBar;
 private PicturePagerAdapter pagerAdapter;
 /**
  * Shared with the adapter, which keeps the same list reference, so pin and modification updates
  * made here show on the pages.
  */
 private ArrayList<LIPicture> pictures = null;
 private int currentPosition;
 /**
  * Assigned only in loadCastMedia, which setPrimaryItem calls, so it stays null until a page first
  * becomes primary.
  */
 private LIMedia currentMedia = null;
 private VideoCastConsumerImpl castConsumer;
 private VideoCastManager castManager;
 /**
  * Path of the last picture handed to the cast device; loadCastMedia skips a file with this path
  * so the same picture is not loaded twice.
  */
 private String lastCastPath = "";
 private ActionBroadcastReceiver actionReceiver;
 /**
  * Read by isBusy and written by setLoading, not by any edit code shown here.
  */
 private boolean editsMade = false;
 private NodeWatcher infoController;
 /**
  * Starts as LOCAL; setupCast and the cast consumer callbacks switch it between LOCAL and REMOTE.
  */
 private SourceType castState = SourceType.LOCAL;

 /**
  * setupCast runs before the layout is set, so castState and the consumer exist before any page
  * can call loadCastMedia. The start page is applied twice, once in setupPager and once through
  * mapPosition, which returns its input unchanged.
  */
 @Override
 protected void onCreate(Bundle savedInstanceState) {
  super.onCreate(savedInstanceState);
  setupCast();

  setContentView(R.layout.activity_image_view);

  progressBar = findViewById(R.id.progress_bar);
  viewPager = (CustomViewPager) findViewById(R.id.view_pager);
  // Keeps up to two pages on each side of the current one, so their Glide loads start early.
  viewPager.setOffscreenPageLimit(2);
  viewPager.setPagingEnabled(true);
  viewPager.setPageTransformer(true, new PageTransformer());
  readArguments(getIntent().getExtras());
  setupPager();
  viewPager.setCurrentItem(mapPosition(currentPosition));

  toolbar = (Toolbar) findViewById(R.id.toolbar);
  if (toolbar != null) {
   setSupportActionBar(toolbar);
  }

  fullscreenController = SystemUiController.create(this, viewPager, View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
  fullscreenController.attach();
  // Fades the toolbar over 300 ms each time the system bars show or hide, then pads and offsets it
  // again for the current rotation.
  fullscreenController.setCallback(new SystemUiController.FullscreenCallback() {
   @Override
   public void onVisibilityChanged(boolean show) {
    controlsHidden = !show;
    toolbar.animate().alpha(show ? 1f : 0f).setInterpolator(new AccelerateInterpolator()).setDuration(300).start();
    updateToolbarLayout();
   }
  });
  if (getSupportActionBar() != null) {
   getSupportActionBar().setDisplayHomeAsUpEnabled(true);
  }
  // The viewer opens with the system UI hidden; a tap on a page calls toggleControls to bring it
  // back.
  fullscreenController.hideSystemUi();
  registerActionReceiver();

  AnalyticsTracker.trackScreen(this, getString(R.string.screen_activity_picture_player),
   getString(R.string.screen_activity_picture_player));

  // currentMedia may still be null here; onResume and setPrimaryItem give the watcher a node
  // later.
  infoController = new NodeWatcher(this, getCurrentMedia());
 }

 /**
  * The watcher starts only once a current media exists. The cast consumer is added and the UI
  * counter increased here, and onPause undoes both.
  */
 @Override
 protected void onResume() {
  super.onResume();

  if (getCurrentMedia() != null) {
   infoController.setNode(getCurrentMedia());
   infoController.start();
  }

  if (castManager != null) {
   castManager.addVideoCastConsumer(castConsumer);
   castManager.incrementUiCounter();
  }
 }

 /**
  * Stops the watcher without checking for a node, and removes the cast consumer that onResume
  * added.
  */
 @Override
 protected void onPause() {
  super.onPause();
  infoController.stop();
  if (castManager != null) {
   castManager.decrementUiCounter();
   castManager.removeVideoCastConsumer(castConsumer);
  }
 }

 /**
  * Unregisters the receiver from registerActionReceiver and detaches the adapter before it is
  * dropped.
  */
 @Override
 protected void onDestroy() {
  unregisterReceiver(actionReceiver);
  if (viewPager != null) {
   viewPager.setAdapter(null);
  }
  if (pagerAdapter != null) {
   pagerAdapter.notifyDataSetChanged();
   pagerAdapter = null;
  }
  super.onDestroy();
 }

 /**
  * The root view is where openOrShareFile shows its Snackbar.
  */
 @Override
 public View getCoordinatorLayout() {
  return viewPager.getRootView();
 }

 @Override
 public void sharePaths(ArrayList<String> paths) {
  shareItems(paths);
 }

 /**
  * Reports the flag that setLoading sets, so busy means a load was signalled through the callback.
  */
 @Override
 public boolean isBusy() {
  return editsMade;
 }

 @Override
 public void setLoading(boolean load) {
  editsMade = load;
 }

 @Override
 public boolean canRefresh() {
  return true;
 }

 /**
  * The result intent is set before super finishes the activity, so the caller gets it.
  */
 @Override
 public void onBackPressed() {
  setEditsResult();
  super.onBackPressed();
 }

 /**
  * Both menu files are inflated before the cast button is added, because addMediaRouteButton
  * attaches to R.id.media_route_menu_item.
  */
 @Override
 public boolean onCreateOptionsMenu(Menu menu) {
  super.onCreateOptionsMenu(menu);
  getMenuInflater().inflate(R.menu.image_view, menu);
  getMenuInflater().inflate(R.menu.menu_actions, menu);
  addMediaRouteButton(menu);
  return true;
 }

 /**
  * Only a selection event with position 5 rebuilds the pager; every other position is handled by
  * the base class alone.
  */
 @Override
 public void onEventMainThread(SelectionEvent selectionEvent) {
  super.onEventMainThread(selectionEvent);
  if (selectionEvent.getPosition() == 5) {
   resetAdapter();
  }
 }

 /**
  * Takes the node at the pager's current index. With an empty list node stays null, so every item,
  * Home included, goes to the base class.
  */
 @Override
 public boolean onOptionsItemSelected(MenuItem item) {
  int id = item.getItemId();
  int selection = viewPager.getCurrentItem();
  LINode node = null;

  if (!pictures.isEmpty()) {
   node = pictures.get(selection);
  }

  if (node != null) {
   switch (id) {
    case android.R.id.home:
     setEditsResult();
     ImageViewActivity.this.finish();
     return true;
    case R.id.pin:
     pinCurrentNode();
     supportInvalidateOptionsMenu();
     return true;
    case R.id.open_with:
     openOrShareFile(node, false);
     supportInvalidateOptionsMenu();
     return true;
    case R.id.share:
     openOrShareFile(node, true);
     supportInvalidateOptionsMenu();
     return true;
    case R.id.share_link:
     shareLink(node);
     return true;
   }
  }
  return super.onOptionsItemSelected(item);
 }

 /**
  * Both pin branches make pin, share and open-with visible; only the pin icon changes with the
  * pinned state. If the selection is out of range, mime stays empty and the cast button's
  * visibility comes from testing that empty string.
  */
 @Override
 public boolean onPrepareOptionsMenu(Menu menu) {
  super.onPrepareOptionsMenu(menu);
  MenuItem pinItem = menu.findItem(R.id.pin);
  MenuItem openwiteItem = menu.findItem(R.id.open_with);
  MenuItem shareItem = menu.findItem(R.id.share);

  int selection = viewPager.getCurrentItem();
  String mime = "";

  if (pinItem != null) {
   pinItem.setVisible(true);
   boolean pinned = false;
   if (pictures != null && pictures.size() > selection) {
    pinned = pictures.size() > 0 && pictures.get(selection).isPinned();
    mime = pictures.get(selection).getMimeType();
   }

   if (pinned) {
    pinItem.setVisible(true);
    shareItem.setVisible(true);
    openwiteItem.setVisible(true);
    pinItem.setIcon(R.drawable.icon_keep_online_white);
   } else {
    pinItem.setVisible(true);
    shareItem.setVisible(true);
    openwiteItem.setVisible(true);
    pinItem.setIcon(R.drawable.icon_keep_local_white);
   }
  }

  MenuItem item = menu.findItem(R.id.media_route_menu_item);
  if (item != null && pictures != null) {
   if (CastMediaHelper.isMimeTypeOfFileType(mime, LIFile.FileType.FileTypePictures)) {
    item.setVisible(true);
   } else {
    item.setVisible(false);
   }
  }

  MenuItem shareLinkItem = menu.findItem(R.id.share_link);
  if (shareLinkItem != null) {
   // The share-link item shows when the "has_ultra" preference is true, and a missing preference
   // counts as true.
   shareLinkItem.setVisible(SharedPrefs.getBoolean(this, "has_ultra", true));
  }

  return true;
 }

 /**
  * Matches each incoming node to the pictures by equals and copies its pinned state across. If the
  * match is the current page, the menu is rebuilt so the pin icon updates; the adapter is notified
  * once per incoming node.
  */
 @Override
 public void addNodes(ArrayList<LINode> nodes) {
  for (LINode node : nodes) {
   for (LINode photo : pictures) {
    if (photo.equals(node)) {
     photo.setPinned(node.isPinned());

     if (photo instanceof LIMedia) {
      int pos = pictures.indexOf(photo);
      pictures.get(pos).setPinned(node.isPinned());

      if (pos == viewPager.getCurrentItem()) {
       supportInvalidateOptionsMenu();
      }
     }
    }
   }
   pagerAdapter.notifyDataSetChanged();
  }
 }

 @Override
 public void addNodesAt(ArrayList<LINode> nodes, int index) {
 }

 @Override
 public void removeNodes(ArrayList<LINode> nodes) {
 }

 /**
  * Acts only when the modified path is the current media's. It sets the same page again and stores
  * the new modification time on the picture at that index.
  */
 @Override
 public void onModified(String path, Long modificationTime) {
  int selection = viewPager.getCurrentItem();
  if (path.equals(getCurrentMedia().getPath())) {
   viewPager.setCurrentItem(selection);
   pictures.get(selection).setModificationTime(modificationTime);
  }
 }

 /**
  * An empty event only makes the adapter take the list's current size again.
  */
 public void onEventMainThread(EmptyEvent emptyEvent) {
  refreshPager();
 }

 /**
  * One progress bar serves every page, so a request from a page that is not current is ignored.
  * For example, a page two slots away finishing its load cannot hide the bar of the page on
  * screen.
  */
 public void setProgressVisible(LIMedia item, boolean visible) {
  if (progressBar != null && item.getPath().equals(getCurrentMedia().getPath())) {
   progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
  }
 }

 /**
  * The position comes from the extras and defaults to 0. The list always comes from the shared
  * holder, even when there are no extras.
  */
 private void readArguments(Bundle input) {
  if (input != null) {
   currentPosition = input.getInt("position", 0);
  }

  pictures = PictureListHolder.getInstance().getPictures();
 }

 private LIMedia getCurrentMedia() {
  return currentMedia;
 }

 /**
  * Listens for the remove, pin, pin-folder and send-URL actions from CoreActionService, plus the
  * base action; onDestroy unregisters it.
  */
 private void registerActionReceiver() {
  actionReceiver = new ActionBroadcastReceiver(this);
  IntentFilter filter = new IntentFilter("com.fennelin.lima");
  filter.addAction("com.fennelin.CoreActionService.REMOVE");
  filter.addAction("com.fennelin.CoreActionService.PIN");
  filter.addAction("com.fennelin.CoreActionService.PIN_FOLDER");
  filter.addAction("com.fennelin.CoreActionService.GET_SEND_URL");
  registerReceiver(actionReceiver, filter);
 }

 /**
  * Sets the first castState from whether the manager is already connected; without a cast manager
  * there is no consumer and casting stays off.
  */
 private void setupCast() {
  castManager = LimaApplication.getCastManager(this);
  if (castManager != null) {
   castState = CastMediaHelper.toSourceType(castManager.isConnected());
   createCastConsumer();
  }
 }

 private void addMediaRouteButton(Menu menu) {
  if (castManager != null) {
   castManager.addMediaRouterButton(menu, R.id.media_route_menu_item);
  }
 }

 /**
  * Makes a fresh empty temp file for the node and hands the real transfer to DownloadService.
  * check selects share (true) or open-with (false). The service starts only when an intent could
  * be built and check1 holds, where check1 is the result of createNewFile; otherwise the Snackbar
  * shows that the file type is unsupported. The node is cast to LIFile for its MIME type.
  */
 private void openOrShareFile(LINode item, boolean check) {
  boolean check1 = true;
  File file = new File(TempFileManager.getTemporaryFilePath(ImageViewActivity.this, item.getPath()));
  try {
   // An old temp file is deleted first, so createNewFile finds no file and can return true.
   if (file.exists()) {
    file.delete();
   }
   check1 = file.createNewFile();
  } catch (IOException e) {
   e.printStackTrace();
  }


  Properties props = new Properties();

  props.putValue("from", "list");
  props.putValue("mimetype", ((LIFile) item).getMimeType());


  AnalyticsTracker.trackWithProperties(ImageViewActivity.this,
   getString(R.string.key_track_open_file),
   props);


  Intent intent;
  if (!check) {
   intent = FileIntents.createViewIntent(ImageViewActivity.this, TempFileManager.getTemporaryFilePath(ImageViewActivity.this, item.getPath()), ((LIFile) item).getMimeType());
  } else {
   intent = FileIntents.createSendIntent(ImageViewActivity.this, TempFileManager.getTemporaryFilePath(ImageViewActivity.this, item.getPath()), ((LIFile) item).getMimeType());
  }

  if (intent != null && check1) {
   if (!check) {
    DownloadService.startOpenWith(ImageViewActivity.this, item.getPath(), TempFileManager.getTemporaryFilePath(ImageViewActivity.this, item.getPath()), ((LIFile) item).getMimeType());
   } else {
    DownloadService.startShare(ImageViewActivity.this, item.getPath(), TempFileManager.getTemporaryFilePath(ImageViewActivity.this, item.getPath()), ((LIFile) item).getMimeType());
   }

   showDownloadDialog();
   String action = getString(R.string.open_with);
   if (check) {
    action = getString(R.string.share);
   }
  } else {
   Snackbar.make(getCoordinatorLayout(), R.string.unsuported_files, Snackbar.LENGTH_LONG).show();
  }
 }

 /**
  * Sends the current picture alone to CoreActionService with command "pin", so its position list
  * holds just index 0. The tracked value is the negated pinned state, the state being asked for.
  */
 private void pinCurrentNode() {
  int selection = viewPager.getCurrentItem();

  Intent intent = new Intent(this, CoreActionService.class);
  ArrayList<Integer> positions = new ArrayList<>();
  ArrayList<LINode> nodes = new ArrayList<LINode>();

  positions.add(0);
  nodes.add(pictures.get(selection));

  intent.putExtra("positions", positions);
  intent.putExtra("cmd", "pin");
  intent.putExtra("nodes", nodes);
  startService(intent);

  String type = "file";
  if (nodes.get(0) instanceof LIFolder) {
   type = "folder";
  }

  AnalyticsTracker.trackWithProperties(this,
   getString(R.string.key_track_pin),
   new Properties()
    .putValue(getString(R.string.key_track_pin_properties_from), "toolbar")
    .putValue(getString(R.string.key_track_pin_properties_type), type)
    .putValue(getString(R.string.key_track_pin_properties_value), !nodes.get(0).isPinned()));
 }

 private int mapPosition(int input) {
  return input;
 }

 /**
  * The adapter keeps its own count, so it must be given the list size again before
  * notifyDataSetChanged, or pages added to or removed from the list would not show.
  */
 private void refreshPager() {
  if (pagerAdapter != null && pictures != null) {
   pagerAdapter.setCount(pictures.size());
   pagerAdapter.notifyDataSetChanged();
  }
 }

 /**
  * Re-attaches the adapter while keeping the current page.
  */
 private void resetAdapter() {
  // The base class handles the file change first; setting the adapter again makes the pager
  // rebuild its pages, and the saved index then restores the page.
  super.onFilesChanged();
  int location = viewPager.getCurrentItem();
  viewPager.setAdapter(pagerAdapter);
  viewPager.setCurrentItem(location);
 }

 /**
  * Applies the regular custom font to the whole title string before setting it on the action bar.
  */
 private void setTitleText(String text) {
  SpannableString spannableString = new SpannableString(text);
  spannableString.setSpan(new CustomTypefaceSpan(this, getString(R.string.font_regular)), 0,
   spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
  ActionBar actionBar = getSupportActionBar();
  if (actionBar != null) {
   actionBar.setTitle(spannableString);
  }
 }

 /**
  * Always reports RESULT_OK with "edits" false, whatever happened in the viewer.
  */
 private void setEditsResult() {
  Intent returnIntent = new Intent();
  returnIntent.putExtra("edits", false);
  setResult(Activity.RESULT_OK, returnIntent);
 }

 /**
  * In 90 and 270 degree rotations the toolbar gets right padding equal to the navigation bar
  * height; otherwise the padding is cleared. The move down by the status bar height has zero
  * duration, so it happens at once.
  */
 private void updateToolbarLayout() {
  WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
  int rotation = wm.getDefaultDisplay().getRotation();
  if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
   toolbar.setPadding(0, 0, LayoutUtils.getNavigationBarHeight(getApplicationContext()), 0);
  } else {
   toolbar.setPadding(0, 0, 0, 0);
  }

  toolbar.animate()
   .translationY(LayoutUtils.getStatusBarHeight(getResources()))
   .setDuration(0)
   .start();
 }

 /**
  * Connecting to the receiver app switches to REMOTE and casts the current picture at once; either
  * kind of disconnect goes back to LOCAL. A suspended or recovered connection only shows a toast.
  */
 private void createCastConsumer() {
  castConsumer = new VideoCastConsumerImpl() {
   @Override
   public void onApplicationConnected(ApplicationMetadata appMetadata, String sessionId,
                                      boolean wasLaunched) {
    castState = SourceType.REMOTE;
    loadCastMedia(currentMedia);
   }

   @Override
   public void onDisconnected() {
    castState = SourceType.LOCAL;
   }

   @Override
   public void onRemoteMediaPlayerMetadataUpdated() {
   }

   @Override
   public void onConnectionSuspended(int cause) {
    CastMediaHelper.showToast(ImageViewActivity.this, getString(R.string.connection_temp_lost));
   }

   @Override
   public void onConnectivityRecovered() {
    CastMediaHelper.showToast(ImageViewActivity.this, getString(R.string.connection_recovered));
   }

   @Override
   public void onFailed(int resourceId, int statusCode) {

   }

   @Override
   public void onApplicationDisconnected(int statusCode) {
    castState = SourceType.LOCAL;
   }
  };
 }

 /**
  * A null list is logged to Crashlytics and the activity finishes, since there is nothing to page
  * through.
  */
 private void setupPager() {
  if (pictures != null) {
   pagerAdapter = new PicturePagerAdapter(pictures);
   pagerAdapter.setCount(pictures.size());
   viewPager.setAdapter(pagerAdapter);
   viewPager.setCurrentItem(currentPosition);
  } else {
   Crashlytics.logException(new LimaErrorException(5, "mMedia List is null"));
   finish();
  }
 }

 private void toggleControls() {
  fullscreenController.toggleSystemUi();
 }

 /**
  * currentMedia is assigned before the early return, so it tracks the primary page even when
  * nothing is cast. The method casts only when REMOTE, with a file whose path differs from
  * lastCastPath. For example, after a swipe from A to B, setPrimaryItem casts B and sets
  * lastCastPath to B, so the handler's call 500 ms later returns here.
  */
 private void loadCastMedia(LIMedia file) {
  currentMedia = file;

  if (!castState.equals(SourceType.REMOTE) || file == null || file.getPath().equals(lastCastPath)) {
   return;
  }

  VideoCastManager castManager = LimaApplication.getCastManager(getApplicationContext());

  try {
   if (castManager != null) {
    String origin = LimaApplication.getSharedManager().getOpenUrlWithMime(file.getPath(), file.getMimeType(), NetworkUtils.getWifiIpAddress(getApplicationContext()));
    // An empty URL from the shared manager means there is nothing to send, so nothing is cast or
    // tracked.
    if (!origin.isEmpty()) {
     AnalyticsTracker.trackEvent(this, getString(R.string.key_track_cast_picture));
     MediaInfo selectedMedia = CastMediaHelper.buildMediaInfo(file, origin);

     try {
      if (selectedMedia != null) {
       if (castManager.getRemoteMediaInformation() == null) {
        Logger.log(Log.DEBUG, logTag, "getRemoteMediaInformation is null");
       } else {
        Logger.log(Log.DEBUG, logTag, "getRemoteMediaInformation is " + castManager.getRemoteMediaInformation().getContentId());
        Logger.log(Log.DEBUG, logTag, "contentid is " + selectedMedia.getContentId());
       }

       Logger.log(Log.DEBUG, logTag, "Chromecast Connected = " + String.valueOf(castManager.isConnected()));

       // Loads only when the receiver has no media or has content with a different content ID. Any
       // playing media is stopped first, and a failed stop is only printed. The new media
       // autoplays from position 0.
       if (castManager.getRemoteMediaInformation() == null ||
        !castManager.getRemoteMediaInformation().getContentId().equals(selectedMedia.getContentId())) {
        if (castManager.getRemoteMediaPlayer() != null) {
         try {
          castManager.stop();
         } catch (Exception e) {
          e.printStackTrace();
         }
        }
        castManager.loadMedia(selectedMedia, true, 0);
        castManager.updateMiniControllersVisibility(false);
        // Recorded only after loadMedia returns; if it throws, lastCastPath keeps its old value
        // and a later call tries again.
        lastCastPath = file.getPath();
       } else {
        Logger.log(Log.DEBUG, logTag, "content id is equal");
       }
      }
     } catch (Exception e) {
      CastMediaHelper.showCastError(this.getApplicationContext(), e);
     }
    }
   }
  } catch (LimaErrorException e) {
   e.printStackTrace();
  }
 }

 /**
  * Holds the activity weakly, so a delayed message left in the queue does not keep a finished
  * activity alive; once it is collected, the message is dropped.
  */
 private static class ProgressHandler extends Handler {
  private final WeakReference<ImageViewActivity> activityRef;

  public ProgressHandler(ImageViewActivity activity) {
   activityRef = new WeakReference<ImageViewActivity>(activity);
  }

  @Override
  public void handleMessage(Message msg) {
   ImageViewActivity activity = activityRef.get();
   if (activity != null) {
    String path = msg.getData().getString("path", "");
    // A message for a page the user has already swiped past no longer matches the current path and
    // is ignored.
    if (path.equals(activity.getCurrentMedia().getPath())) {

     if (activity.getCurrentMedia() instanceof LIPicture) {
      // The bar is shown only while the picture is neither liked (set once loading is done) nor
      // disliked (set when a load fails).
      if (!((LIPicture) activity.getCurrentMedia()).isLiked() && !((LIPicture) activity.getCurrentMedia()).isDisliked()) {
       activity.setProgressVisible(activity.getCurrentMedia(), true);
      }
     }

    }
   }
  }
 }

 /**
  * Like ProgressHandler, holds the activity weakly and acts only if the message path is still the
  * current media. It then calls loadCastMedia again, which returns early if that path was already
  * cast.
  */
 private static class MediaHandler extends Handler {
  private final WeakReference<ImageViewActivity> activityRef;

  public MediaHandler(ImageViewActivity activity) {
   activityRef = new WeakReference<ImageViewActivity>(activity);
  }

  @Override
  public void handleMessage(Message msg) {
   ImageViewActivity activity = activityRef.get();
   if (activity != null) {
    String path = msg.getData().getString("path", "");
    if (path.equals(activity.getCurrentMedia().getPath())) {
     activity.loadCastMedia(activity.getCurrentMedia());
    }
   }
  }
 }

 /**
  * Pages through the shared picture list. count is kept apart from the list size and changes only
  * through the constructor and setCount, so callers must call setCount before notifying the pager
  * of a change.
  */
 class PicturePagerAdapter extends PagerAdapter {
  private ArrayList<LIPicture> pictures;
  private WeakReference<LayoutInflater> inflater;
  private int count;

  PicturePagerAdapter(ArrayList<LIPicture> pictures) {
   this.pictures = pictures;
   this.inflater = new WeakReference<LayoutInflater>(LayoutInflater.from(ImageViewActivity.this));
   this.count = this.pictures.size();
  }

  /**
   * The object returned by instantiateItem is the page view itself, so it can be removed directly.
   */
  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
   container.removeView((View) object);
  }

  @Override
  public int getCount() {
   return count;
  }

  @Override
  public Object instantiateItem(final ViewGroup container, int position) {
   final LIPicture picture = pictures.get(position);

   int layout = R.layout.item_imageview;
   boolean isGif = false;
   // Only the extension "gif" selects the GIF layout. Its view is not treated as a
   // PhotoView, so taps use a click listener and no zoom lock on paging applies.
   if (picture.getExtension().equals("gif")) {
    isGif = true;
    layout = R.layout.item_imageview_gif;
   }

   View itemImageView = inflater.get().inflate(layout, container, false);
   final ImageView imageView = (ImageView) itemImageView.findViewById(R.id.image);
   final TextView availability = (TextView) itemImageView.findViewById(R.id.availability);

   // An offline picture hides the shared bar right away; the bar is not tied to this page.
   if (picture.isOfflineAvailable()) {
    progressBar.setVisibility(View.GONE);
   }

   if (!isGif) {
    ((PhotoView) imageView).setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
     @Override
     public void onPhotoTap(View view, float v, float v1) {
      toggleControls();
     }
    });

    ((PhotoView) imageView).setOnMatrixChangeListener(new PhotoViewAttacher.OnMatrixChangedListener() {
     @Override
     public void onMatrixChanged(RectF rectF) {
      // While zoomed past scale 1, paging is off so drags pan the image; at scale 1 or below,
      // swipes change pages again.
      if (((PhotoView) imageView).getScale() > 1.0f) {
       viewPager.setPagingEnabled(false);
      } else {
       viewPager.setPagingEnabled(true);
      }
     }
    });
   } else {

    imageView.setOnClickListener(new View.OnClickListener() {
     @Override
     public void onClick(View v) {
      toggleControls();
     }
    });
   }

   // A second loader, built with the extra true argument, serves as the thumbnail request for
   // still images.
   DrawableTypeRequest thumbnailRequest =
    Glide.with(ImageViewActivity.this).using(new ThumbnailKeyLoader(ImageViewActivity.this, true))
     .load(picture);

   if (!isGif) {
    Glide.with(ImageViewActivity.this).using(new ThumbnailKeyLoader(ImageViewActivity.this))
     .load(picture).thumbnail(thumbnailRequest)
     .crossFade(0)
     .priority(Priority.HIGH)
     .listener(new RequestListener<CacheKeyProvider, GlideDrawable>() {
      @Override
      public boolean onException(Exception e, CacheKeyProvider model, Target<GlideDrawable> target,
                                     boolean isFirstResource) {
       if (e != null)
        e.printStackTrace();
       // The code treats isFirstResource as the thumbnail case. A failed thumbnail only shows
       // progress if the picture is still loading, while a failed full image is marked disliked
       // and shows a message chosen by source state. Returning true tells Glide the failure is
       // handled.
       if (!isFirstResource) {
        Logger.log(Log.WARN, logTag, ((LIPicture) model).getPath() + " not loaded");
        String message = getResources().getString(R.string.error_loading_default);
        // A missing source with a known source object names that source as disconnected; a missing
        // source without one reports that the full file is not available; otherwise the default
        // error is shown.
        if (!picture.isAvailableSource() && picture.getSource() != null) {
         message =
          getResources().getString(R.string.x_is_not_connected, picture.getSource().getHumanName());
        } else if (!picture.isAvailableSource()) {
         message = getResources().getString(R.string.full_file_not_available);
        }
        picture.setDisliked();
        availability.setVisibility(View.VISIBLE);
        availability.setText(message);
        setProgressVisible(picture, false);
       } else {
        Logger.log(Log.WARN, logTag, ((LIPicture) model).getPath() + " thumbnail not loaded");
        if (!picture.isLiked() && !picture.isDisliked()) {
         setProgressVisible(picture, true);
        }
       }
       return true;
      }

      @Override
      public boolean onResourceReady(GlideDrawable resource, CacheKeyProvider model, Target<GlideDrawable> target,
                                     boolean isFromMemoryCache, boolean isFirstResource) {
       // The full image stops any animation, then marks the picture liked and hides progress.
       // Returning false lets Glide set the drawable as usual.
       if (!isFirstResource) {
        Logger.log(Log.DEBUG, logTag, ((LIPicture) model).getPath() + " loaded");
        if (resource.isAnimated()) {
         resource.stop();
        }
        picture.setLiked(true);
        setProgressVisible(picture, false);
       } else {
        Logger.log(Log.DEBUG, logTag, ((LIPicture) model).getPath() + " thumbnail" + " loaded");

        // After the thumbnail, and before the full image is liked, the preview path is checked on
        // the IO scheduler and the result comes back on the main thread. If the check throws
        // IOException, the map still returns true.
        if (!picture.isLiked()) {
         Observable.just(picture.getPreviewFilePath())
          .map(new Func1<String, Boolean>() {
           @Override
           public Boolean call(String path) {
            try {
             return DataManager.requireInstance().pathExists(path);
            } catch (IOException e) {
             Observable.error(e);
            }
            return true;
           }
          }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
           .subscribe(new Observer<Boolean>() {
            @Override
            public void onNext(Boolean o) {
             onExistsChecked(o);
            }

            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
             if (!picture.isLiked()) {
              picture.setLiked(true);
              setProgressVisible(picture, false);
             }
            }

            // Skipped if the full image was liked in the meantime. Otherwise existence decides
            // both: if the preview exists, the picture stays un-liked and the bar shows; if not,
            // it is liked and the bar hides.
            public void onExistsChecked(Boolean o) {
             Logger.log(Log.DEBUG, logTag, " thumbnail loaded exit");
             if (!picture.isLiked()) {
              picture.setLiked(!o);
              setProgressVisible(picture, o);
             }
            }
           });
        }
       }
       return false;
      }
     }).into(imageView);
   } else {
    // GIFs load as raw bytes so the GifDrawable library can decode them, not Glide. The listener
    // returns false so the bytes still reach the SimpleTarget.
    Glide.with(ImageViewActivity.this).using(new ThumbnailKeyLoader(ImageViewActivity.this))
     .load(picture).asGif().toBytes().listener(new RequestListener<CacheKeyProvider, byte[]>() {
     @Override
     public boolean onException(Exception e, CacheKeyProvider model, Target<byte[]> target,
                                    boolean isFirstResource) {
      setProgressVisible(picture, false);
      picture.setDisliked();
      String message = getResources().getString(R.string.error_loading_default);
      availability.setVisibility(View.VISIBLE);
      availability.setText(message);
      return false;
     }

     @Override
     public boolean onResourceReady(byte[] resource, CacheKeyProvider model,
                                    Target<byte[]> target, boolean isFromMemoryCache, boolean isFirstResource) {
      setProgressVisible(picture, false);
      return false;
     }
    }).into(new SimpleTarget<byte[]>() {

     @Override
     public void onResourceReady(byte[] resource, GlideAnimation<? super byte[]> glideAnimation) {
      try {
       // If decoding throws, the picture is not marked liked and the page stays without an image.
       GifDrawable gifDrawable = new GifDrawable(resource);
       imageView.setImageDrawable(gifDrawable);
       picture.setLiked(true);
       setProgressVisible(picture, false);
      } catch (IOException e) {
       e.printStackTrace();
      }
     }
    });

   }

   // Runs after the loads have started: a MIME type that does not match the picture's type
   // replaces the image with the black drawable and names the extension as unsupported.
   if (!CastMediaHelper.isMimeTypeOfFileType(picture.getMimeType(), picture.getType())) {
    availability.setVisibility(View.VISIBLE);
    imageView.setImageDrawable(ContextCompat.getDrawable(ImageViewActivity.this, R.drawable.full_black));

    availability.setText(getString(R.string.format_not_supported,
     picture.getExtension()));
   }

   container.addView(itemImageView);
   return itemImageView;
  }

  @Override
  public boolean isViewFromObject(View view, Object object) {
   return view == object;
  }

  /**
   * Each call schedules both delayed messages, so whichever page is primary when they arrive gets
   * progress and casting. The progress message is skipped for a picture that already failed. The
   * watcher moves to this page, and the shared bar is hidden until ProgressHandler shows it again.
   */
  @Override
  public void setPrimaryItem(ViewGroup container, int position, Object object) {

   if (pictures != null && pictures.size() > position) {
    supportInvalidateOptionsMenu();
    setTitleText(pictures.get(position).getName());
    loadCastMedia(pictures.get(position));

    Message message = new Message();
    Bundle bundle = new Bundle();
    bundle.putString("path", pictures.get(position).getPath());
    message.setData(bundle);
    mediaHandler.sendMessageDelayed(message, 500);
    if (!pictures.get(position).isDisliked()) {
     Message messageProgress = new Message();
     Bundle bundleProgress = new Bundle();
     bundleProgress.putString("path", pictures.get(position).getPath());
     messageProgress.setData(bundleProgress);
     progressHandler.sendMessageDelayed(messageProgress, 1500);
    }
   }

   infoController.stop();
   infoController.setNode(pictures.get(position));
   infoController.start();
   super.setPrimaryItem(container, position, object);
   progressBar.setVisibility(View.GONE);
  }

  /**
   * Sets the page count the pager reports; refreshPager and setupPager set it from the list size.
   */
  public void setCount(int cnt) {
   count = cnt;
  }

 }
}
