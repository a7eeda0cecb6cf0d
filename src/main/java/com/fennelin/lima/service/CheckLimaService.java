/*
 * Runs background checks on the service's worker thread, choosing the work by the action string of
 * each start intent: device discovery, app update advice, cache size limits, a low-space warning
 * for pinned files, upload progress stats and refreshing of local metadata databases. The static
 * start helpers send the actions "check_start", "check_launch" and "devices", while onHandleIntent
 * also handles "check_meta", "update_needed", "check_db" and "check_all". Results reach the UI
 * through EventBus events and notifications. Some results persist in shared preferences, such as
 * has_ultra and the per-database fork ids. Most device work runs only while CoreService reports
 * the core as running.
 */
package com.fennelin.lima.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.jaredrummler.android.device.DeviceName;
import com.fennelin.lima.events.SelectionEvent;
import com.fennelin.lima.events.DeviceEvent;
import com.fennelin.lima.events.DevicesEvent;
import com.fennelin.lima.managers.DataManager;
import com.fennelin.lima.managers.TempFileManager;
import com.fennelin.lima.models.CoreStatus;
import com.fennelin.lima.models.LIDevice;
import com.fennelin.lima.models.LIDeviceLima;
import com.fennelin.lima.models.LIFolder;
import com.fennelin.lima.notification.OfflineNotification;
import com.fennelin.lima.notification.UploadNotification;
import com.fennelin.lima.preferences.SharedPrefs;
import com.fennelin.lima.updater.UpdateChecker;
import com.fennelin.lima.updater.UpdateInfo;
import com.fennelin.lima.util.AppPreferences;
import com.fennelin.lima.util.CacheInfoBuilder;
import com.fennelin.lima.util.CrashReporter;
import com.fennelin.lima.util.FileUtils;
import com.fennelin.lima.util.FormatUtils;
import com.fennelin.lima.util.Logger;
import com.fennelin.lima.util.NetworkUtils;
import com.fennelin.lima.util.StorageUtils;
import com.instabug.library.Instabug;
import com.instabug.library.R;
import com.valrotor.core.CoreUtils;
import com.valrotor.core.exception.LimaErrorException;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import de.greenrobot.event.EventBus;

import org.msgpack.template.Templates;
import org.msgpack.type.RawValue;
import org.msgpack.type.Value;
import org.msgpack.unpacker.Converter;

/**
 * Service providing meta information updates such as devices, data bases and so on.
 */
public class CheckLimaService extends IntentService {

   /**
    * Used both as the log tag and as the wake lock tag in onHandleIntent.
    */
   private static final String TAG = CheckLimaService.class.getSimpleName();

   /**
    * The system creates the service through this no-argument constructor; the name only labels the
    * IntentService worker thread.
    */
   public CheckLimaService() {
      super("CheckLimaService");
   }

   public CheckLimaService(String name) {
      super(name);
   }

   /**
    * Will start the check all for devices and updates
    *
    * @param context the context
    */
   public static void startCheck(Context context) {
      // "check_start" runs the update check, the device check and the stats import without first
      // checking the core state.
      Intent intent = new Intent(context, CheckLimaService.class);
      intent.setAction("check_start");
      context.startService(intent);
   }

   /**
    * Will start the check all for devices and updates
    *
    * @param context the context
    */
   public static void startLaunchCheck(Context context) {
      // "check_launch" runs the full check sequence when the core is running, and clears temporary
      // files in every case.
      Intent intent = new Intent(context, CheckLimaService.class);
      intent.setAction("check_launch");
      context.startService(intent);
   }

   /**
    * Start device checking
    *
    * @param context the context
    */
   public static void startDeviceCheck(Context context) {
      Logger.log(Log.INFO, TAG, "Checking devices...");
      Intent intent = new Intent(context, CheckLimaService.class);
      // "devices" refreshes devices, the cache limit, the databases and the stats, then starts the
      // initial photo upload, but only while the core is running.
      intent.setAction("devices");
      context.startService(intent);
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      // A partial wake lock keeps the CPU awake while the blocking checks run. The 60,000 ms
      // timeout frees it on its own if the work takes longer.
      PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
      PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
      wakeLock.acquire(60 * 1000L);


      // Every action is tested in its own if, not an else-if chain. An action that matches two
      // blocks, as "check_launch" does, runs both of them in order.
      if (intent.getAction().equals("check_meta")) {
         checkPinnedFiles();
      }

      if (intent.getAction().equals("update_needed")) {
         checkForUpdate();
      }


      if (intent.getAction().equals("devices")) {
         if (CoreService.getCoreState() == CoreService.CoreState.ECORE_STATE_RUNNING) {

            checkDevices();

            applyCacheLimit();
            refreshMetaDatabases();

            importStats();
            // The cache report is rebuilt after applyCacheLimit, so the user data attached to
            // Instabug reflects the limit that was just set.
            Instabug.setUserData(CacheInfoBuilder.buildCacheReport(this, DataManager.requireInstance()));

            // The upload starts only after the device list and the cache limit have been refreshed
            // in this same pass.
            PhotoUploadService.startInitialUpload(this);

         }
      }

      if (intent.getAction().equals("check_db")) {
         refreshMetaDatabases();
      }

      if (intent.getAction().equals("check_start")) {
         checkForUpdate();
         checkDevices();
         importStats();
      }
      // Devices are checked before the update and database steps, so /.lima is already pinned when
      // refreshMetaDatabases stats files under it.
      if (intent.getAction().equals("check_all") || intent.getAction().equals("check_launch")) {
         if (CoreService.getCoreState() == CoreService.CoreState.ECORE_STATE_RUNNING) {

            checkDevices();
            checkForUpdate();
            refreshMetaDatabases();
            applyCacheLimit();
            checkPinnedFiles();
            importStats();

            // core.log in the app's files directory is attached to Instabug reports only when the
            // file is present; otherwise only a warning is logged.
            File logFile = new File(FileUtils.getFilesDirPath(this) + "/core.log");

            if (logFile.exists()) {
               Logger.log(Log.DEBUG, "Instabug", "Log file exist");
               Instabug.setFileAttachment(Uri.fromFile(logFile), "core.log");
            } else {
               Logger.log(Log.WARN, "Instabug", "Log file doesn't exist");
            }


            Instabug.setUserData(CacheInfoBuilder.buildCacheReport(this, DataManager.requireInstance()));

         }
      }

      // Runs after the check_all/check_launch block and does not depend on the core state, so
      // temporary files are cleared on every launch check.
      if (intent.getAction().equals("check_launch")) {
         TempFileManager.clearTemporaryFiles(this);
      }

      // The 60-second timeout may already have freed the lock, so release is called only while the
      // lock is still held.
      if (wakeLock.isHeld()) {
         wakeLock.release();
      }
   }


   /**
    * Acts only when external storage has at most 50,000,000 bytes free. It reads
    * st_total_pin_file_count from the root stat, treating a missing, null or non-integer entry as
    * 0. It posts a sticky DeviceEvent with code 12 when pinned files exist and code 1 otherwise.
    * The events are sticky, so subscribers that register later still receive the last one. When
    * the stat is null, nothing is posted.
    */
   private void checkPinnedFiles() {

      if (StorageUtils.getAvailableExternalBytes() <= 50000000L) {
         Map<String, Value> _stat = DataManager.obtainInstance().statPath("/");

         if(_stat != null){
            int pinfiles = 0;
            if (_stat.containsKey("st_total_pin_file_count") &&
                    _stat.get("st_total_pin_file_count") != null &&
                    _stat.get("st_total_pin_file_count").isIntegerValue()) {
               pinfiles = (int) _stat.get("st_total_pin_file_count").asIntegerValue().getInt();
            }

            // We have pin files but we don't have enough free space
            if(pinfiles>0){
               EventBus.getDefault().postSticky(new DeviceEvent(12, "event"));
            } else {
               EventBus.getDefault().postSticky(new DeviceEvent(1, "event"));
            }
         }
      }

   }

   /**
    * Sends the installed versionName, the channel "MASTER" and the SDK level to UpdateChecker.
    * FORCE_UPDATE always posts event code 10 with the server message. CRITICAL posts code 11 only
    * when AppPreferences allows update advice. Any other level posts nothing. The posts are not
    * sticky, so only subscribers registered at that moment receive them.
    */
   private void checkForUpdate() {
      try {
         PackageInfo packageInfo = getApplication().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
         String version = packageInfo.versionName;
         UpdateInfo update = UpdateChecker.fetchUpdate(version, "MASTER", String.valueOf(Build.VERSION.SDK_INT));
         if (update != null) {
            Logger.log(Log.DEBUG, CheckLimaService.class.getSimpleName(), update.getMessage());

            // Force update
            if (update.getLevel() == UpdateChecker.CriticityLevel.FORCE_UPDATE) {
               EventBus.getDefault().post(new DeviceEvent(10, update.getMessage()));
            }
            // Critical update and advise user to upgrade
            else if (update.getLevel() == UpdateChecker.CriticityLevel.CRITICAL && AppPreferences.shouldShowUpdateAdvice(this)) {
               EventBus.getDefault().post(new DeviceEvent(11, update.getMessage()));
            }
         } else {
            Logger.log(Log.DEBUG, CheckLimaService.class.getSimpleName(), "response is null");
         }

      } catch (PackageManager.NameNotFoundException e) {
         e.printStackTrace();
      }

   }

   /**
    * Collect information about Lima devices on the network and fires a Lima event in case of
    * modifying states of the devices.
    */
   private void checkDevices() {
      // Detect user device and update its desc
      boolean isTablet = getResources().getBoolean(R.bool.isTablet);
      // The marketing device name from the DeviceName library becomes part of the current device
      // description sent at the end.
      String DEFAULT_DEVICE_NAME = DeviceName.getDeviceName();

      DataManager dataManager = DataManager.obtainInstance();

      try {
         // Let's pin .lima to see what's going on and report it
         Logger.log(Log.INFO, "Check Devices", "Pin /.lima");
         // Pinning comes first. Any LimaErrorException from this call or from the ones after it
         // skips the rest of the device check for this pass.
         dataManager.setPinned(new LIFolder("/.lima"), true);

         // Getting core status difference
         CoreStatus statusBefore = dataManager.getStatus();

         // Saving the availability before call
         long availabilityTagBefore = dataManager.getAvailabilityTag();
         // Fetching the devices anyway
         Map<String, LIDevice> devices = dataManager.getDevices();

         // Telling everyone that we found some
         EventBus.getDefault().post(new DevicesEvent(devices));

         // We had different availability state
         if (availabilityTagBefore != dataManager.getAvailabilityTag()) {
            // Forcing a refresh on file list to make sure the user can browse
            EventBus.getDefault().postSticky(new SelectionEvent(3));
         }


         // Receives the same map that was just posted in DevicesEvent, so listeners and the status
         // logic see identical data.
         checkDeviceStatus(devices);

         // Update current device desc
         if (statusBefore != null && statusBefore.isAvailable()) {
            // The status is the one captured before getDevices. The description is updated only if
            // the core was available before the refresh, and it uses that earlier URI as the host.
            String hostUri = statusBefore.getUri();
            dataManager.updateCurrentDeviceDesc(isTablet, DEFAULT_DEVICE_NAME, hostUri, "1.4.1", CoreUtils.coreVersionNumber());
         }
      } catch (LimaErrorException e) {
         e.printStackTrace();
      }
   }

   /**
    * Does nothing when last_manual_cache_clean is true. In automatic mode (the default), the limit
    * is the cache_percentage resource applied to the free external bytes; for example, 20 with
    * 10,000,000,000 bytes free gives 2,000,000,000. In manual mode the stored manual_cache_size is
    * used, falling back to 104,857,600 bytes.
    */
   private void applyCacheLimit() {
      // SetCache Size
      if (!SharedPrefs.getBoolean(this, "last_manual_cache_clean", false)) {
         long cacheSize;
         if (SharedPrefs.getBoolean(this, "automatic_cache", true)) {
            // Dividing by 100f keeps the fraction in floating point, so 20/100f is 0.2 instead of
            // the integer result 0.
            cacheSize = (long) (StorageUtils.getAvailableExternalBytes() * (getResources().getInteger(com.limatechnology.lima.android.R.integer.cache_percentage) / 100f));
         } else {
            cacheSize = SharedPrefs.getLong(this, "manual_cache_size", 104857600L);
            Logger.log(Log.INFO, TAG, "Set cache size with user value to " + FormatUtils.formatBytes(cacheSize));
         }

         // A limit of zero, for example when no external space is free, is never sent to the core.
         if (cacheSize > 0) {
            try {
               DataManager.obtainInstance().setMaxCacheSize(cacheSize);
            } catch (LimaErrorException e) {
               e.printStackTrace();
            }
         }
      }
   }

   /**
    * Download meta data bases only if ForkID has been updated
    */
   private void refreshMetaDatabases() {
      // refreshDatabase catches its own exceptions, so a failure on movies.db still lets musics.db
      // refresh.
      refreshDatabase("/.lima/meta1/indexes/movies.db.gz", "movies.db");
      refreshDatabase("/.lima/meta1/indexes/musics.db.gz", "musics.db");

   }

   /**
    * Reads the cache attributes once and uses them for two independent steps: a cache clear driven
    * by the collection timestamp, and an upload progress notification built from the nested "stat"
    * map.
    */
   private void importStats() {

      try {

         // Reading the cache attrs
         Map<String, Value> cache_attrs = DataManager.getInstance(this).getCacheAttributes();

         // If available checking some stuff
         if (cache_attrs != null) {

            if (cache_attrs.containsKey("last_complete_collection")) {
               // The timestamp is subtracted from System.currentTimeMillis(). Any gap above 30
               // clears the cache unless "force" is true; "force" defaults to false when it is
               // absent.
               long last_complete_collect = cache_attrs.get("last_complete_collection").asIntegerValue().getLong();
               boolean force_cc_collect = false;
               if (cache_attrs.containsKey("force")) {
                  force_cc_collect = cache_attrs.get("force").asBooleanValue().getBoolean();
               }
               if (((System.currentTimeMillis() - last_complete_collect) > 30) && !force_cc_collect) {
                  DataManager.requireInstance().clearCache();
                  Logger.log(Log.INFO, "CC Collect", "CC collect force");
               }
            }

            long non_persisted_size = 0;
            // Defaults to 1 rather than 0, so a stat without non_persisted_local_size still passes
            // the positive local-size test below.
            long non_persisted_local_size = 1;
            long persisted_size = 0;


            if (cache_attrs.containsKey("stat")) {
               // The "stat" value is itself msgpack data, so it is converted into a
               // String-to-Value map. An IOException from this read goes to CrashReporter instead
               // of the LimaErrorException handler.
               Converter converter = new Converter(cache_attrs.get("stat"));
               Map<String, Value> map = converter
                       .read(Templates.tMap(Templates.TString, Templates.TValue));
               converter.close();


               if (map.containsKey("non_persisted_size")) {
                  non_persisted_size = map.get("non_persisted_size").asIntegerValue().getLong();
               }
               if (map.containsKey("persisted_size")) {
                  persisted_size = map.get("persisted_size").asIntegerValue().getLong();
               }
               if (map.containsKey("non_persisted_local_size")) {
                  non_persisted_local_size = map.get("non_persisted_local_size").asIntegerValue().getLong();
               }

               // The notification appears only above 100,000,000,000 non-persisted bytes with
               // positive local bytes. Its progress is persisted out of persisted plus
               // non-persisted. The last flag is true when local bytes are fewer than
               // non-persisted bytes. Example: persisted 5e10, non-persisted 2e11, local 1e11
               // shows 5e10 of 2.5e11 with the last flag true.
               if (non_persisted_size > 0 && non_persisted_size>100000000000L && non_persisted_local_size > 0) {
                  UploadNotification.showUploadProgress(this, persisted_size, persisted_size + non_persisted_size, non_persisted_local_size > 0, non_persisted_local_size >= non_persisted_size ? false : true);
               } else {
                  Logger.log(Log.INFO, "CheckLima Importing to Lima", "non_persisted_size = " + non_persisted_size);
               }

            }
         }
      } catch (LimaErrorException e) {
         Logger.log(Log.ERROR, "CheckLima", "can't load stats");
         e.printStackTrace();
      } catch (IOException e) {
         CrashReporter.logException(getApplicationContext(), e);
      }
   }

   /**
    * Checks the status of a device to take specific actions if needed.
    *
    * @param devices the array of Lima device.
    */
   private void checkDeviceStatus(Map<String, LIDevice> devices) {

      // checkDevices also runs from "check_start" without a core-state check, so this method
      // re-checks connectivity and the core state itself.
      Logger.log(Log.INFO, CheckLimaService.class.getSimpleName(), "Checking Lima Device Status");

      // Check if data connection available.
      if (!NetworkUtils.isOnlineAllowed(getApplicationContext())) {
         // No internet connection available
         return;
      }
      if (CoreService.getCoreState() != CoreService.CoreState.ECORE_STATE_RUNNING) {
         // Core isn't running
         return;
      }

      // The flag starts true and is ANDed with isAlertLimaDown for each LIMA device. It therefore
      // stays true when there are no LIMA devices at all, including an empty map.
      boolean everyLengOffLimaHasMailSent = true;
      ArrayList<LIDeviceLima> listLimaDeviceNeedToSendMail = new ArrayList<LIDeviceLima>();
      boolean hasUltra = false;
      for (Map.Entry<String, LIDevice> entry : devices.entrySet()) {
         LIDevice value = entry.getValue();
         if(value.getType().equals(LIDevice.DeviceType.LIMA) && value instanceof LIDeviceLima) {
            everyLengOffLimaHasMailSent &= ((LIDeviceLima)value).isAlertLimaDown();
            if (((LIDeviceLima)value).isAlertLimaDown()){
               listLimaDeviceNeedToSendMail.add((LIDeviceLima)value);
            }
         } else {
            // A device whose LIMA type and LIDeviceLima class disagree is logged and reported to
            // Crashlytics, but it is left out of the alert logic.
            if ((value.getType().equals(LIDevice.DeviceType.LIMA)&& !(value instanceof LIDeviceLima)) ||
               (!value.getType().equals(LIDevice.DeviceType.LIMA) && (value instanceof LIDeviceLima))){

                  Logger.log(Log.ERROR, "Device type wrong", value.toString());
                  Crashlytics.logException(new LimaErrorException(3,"Device type is wrong"));
            }
         }

         // Once any device reports LIMA_HD or LIMA_GENERIC, hasUltra stays true for the rest of
         // the loop. The stored has_ultra is rewritten on every run, so it can become false again.
         hasUltra = value.getOs() == LIDevice.DeviceOs.LIMA_HD
             || value.getOs() == LIDevice.DeviceOs.LIMA_GENERIC ? true : hasUltra;
      }

      SharedPrefs.setBoolean(this, "has_ultra",hasUltra);

      // When every LIMA device is alerting, each one gets a DeviceEvent and the offline count is
      // incremented. With no LIMA devices, only the increment happens.
      if(everyLengOffLimaHasMailSent) {
         for (LIDeviceLima device : listLimaDeviceNeedToSendMail) {
            // Do nothing if device is null
            if (device == null) {
               continue;
            }
            EventBus.getDefault().post(new DeviceEvent(device));
         }
         // Increase offline count
         AppPreferences.incrementOfflineCount(this);
      } else {
         // At least one LIMA device is not alerting, so the offline count and the offline
         // notification are reset before the disk state is inspected.
         AppPreferences.resetOfflineCount(this);
         OfflineNotification.cancelLima(this);
         if (!devices.isEmpty()) {
            for (Map.Entry<String, LIDevice> entry : devices.entrySet()) {
               LIDevice value = entry.getValue();
               // The map's iteration order decides which device is reported. The first LIMA device
               // with a detected disk cancels the HDD notification. The first one with a disk
               // error other than "checking" posts that error. Either case ends the method.
               if(value.getType().equals(LIDevice.DeviceType.LIMA) && value instanceof LIDeviceLima) {
                  // The disk hdd of Lima device is detected.
                  if(((LIDeviceLima)value).isDiskDetected()) {
                     // Logging message to know Lima HDD is available
                     Logger.log(Log.INFO, "checkLimaDevice", "Lima Hdd is Ok");
                     // Cancel HDD notification if needed
                     OfflineNotification.cancelHdd(this);
                     return;
                  } else {
                     // Get the hdd error
                     String err = "default";
                     // An empty disk error is reported as "default", so the event always carries a
                     // non-empty error string.
                     if (!((LIDeviceLima) value).getDiskError().isEmpty()) {
                        err = ((LIDeviceLima) value).getDiskError();
                     }
                     // While the disk is still being checked, look at the next device
                     if (!err.equals("checking")) {
                        // Logging message to know Lima HDD is not available
                        Logger.log(Log.INFO, "checkLimaDevice", "Lima Hdd is not available");
                        EventBus.getDefault().post(new DeviceEvent(err, (LIDeviceLima) value));
                        return;
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Re-downloads a gzipped database only when the hex of its st_default_forkid differs from the
    * preference "forkid_<name>" and the core is not using a local fork fallback. On first run the
    * stored value is "", so a download follows. The database file is decompressed and written to
    * getDatabasePath(name). The preference is written at the end on every path.
    */
   private void refreshDatabase(String dbPath, String name) {

      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
      String key_forkid = "forkid_"+name;

      // forkid starts as the stored value. Any skipped step or caught exception therefore writes
      // the old id back unchanged, and the next run tries the download again.
      String oldForkId = prefs.getString(key_forkid, "");
      String forkid = oldForkId;
      try {
         Map<String, Value> objectInfo = DataManager.requireInstance().statPath(dbPath);

         if (objectInfo != null) {

            // The entry is read without a containsKey check. If it is missing, the generic
            // Exception handler below catches the error and logs "can't get database".
            RawValue defaultForkRawVal = objectInfo.get("st_default_forkid").asRawValue();
            String defaultForkValue = FormatUtils.bytesToHex(defaultForkRawVal.getByteArray());

            boolean fallback = false;
            if (objectInfo.containsKey("st_local_default_fork_fallback")
                    && objectInfo.get("st_local_default_fork_fallback").isBooleanValue()) {
               fallback = objectInfo.get("st_local_default_fork_fallback").asBooleanValue().getBoolean();
            }

            if (!fallback && !oldForkId.equals(defaultForkValue)) {

               // readFile returns the whole compressed file in memory, and the loop below inflates
               // it byte by byte into a second in-memory buffer.
               byte[] db_content_gzip = DataManager.requireInstance().readFile(dbPath);

               // Preparing buffers for GZIP inflaters
               ByteArrayInputStream bios = new ByteArrayInputStream(db_content_gzip);
               GZIPInputStream gis = new GZIPInputStream(new BufferedInputStream(bios));
               ByteArrayOutputStream bos = new ByteArrayOutputStream();


               // Inflating the stream, this may take a while on movies.db.
               int abyte = 0;
               while (abyte != -1) {
                  abyte = gis.read();
                  if (abyte != -1) {
                     bos.write(abyte);
                  }
               }
               gis.close();
               bos.close();


               // The DB is built. Let's save it to the local database file.
               File local_db = getDatabasePath(name);


               // Replaces any existing database file at that path. The stream is closed in finally
               // even if the write fails.
               OutputStream fos = new FileOutputStream(local_db);
               try {
                  fos.write(bos.toByteArray(), 0, bos.size());
               } finally {
                  fos.close();
               }

               // Save new forkid

               defaultForkRawVal = DataManager.requireInstance().statPath(dbPath).get("st_default_forkid").asRawValue();
               // The path is stat'ed again after the download. If the fork changed meanwhile, the
               // newer id is the one stored.
               forkid = FormatUtils.bytesToHex(defaultForkRawVal.getByteArray());


               Logger.log(Log.DEBUG, "MetaDataBase", "refresh metadatabase" + name + " -- oldForkId = " + defaultForkValue + " forkid=" + forkid);

            } else {
               // Metadabase are up-to-date
               Logger.log(Log.VERBOSE, "MetaDataBase", "Metadata base are up-to-date");
            }
         } else {
            Logger.log(Log.DEBUG, "GetDatabase", "can't get database");
         }
      } catch (LimaErrorException e) {
         e.printStackTrace();
      } catch (Exception e) {
         // Covers non-Lima failures such as IO or GZIP errors while decompressing or writing, as
         // well as a missing stat entry.
         e.printStackTrace();
         Logger.log(Log.DEBUG, "GetDatabase", "can't get database");
      }

      // Make sure to update forkid preference
      prefs.edit().putString(key_forkid, forkid).apply();
   }
}
