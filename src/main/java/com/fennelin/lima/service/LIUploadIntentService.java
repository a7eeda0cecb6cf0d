/*
 * Uploads data into Lima storage as queued background work. Static starters pack a source into an
 * intent: a file path, a content Uri, text content or a list of Uris. They add a destination
 * folder, an optional file name and an external flag. onHandleIntent handles one intent at a time
 * and chooses a branch by action. Each branch shows notifications, posts sticky TransferEvent
 * progress codes and hands the data to MediaUploader along with DataManager.requireInstance().
 * After a successful single upload, the new node is stat'ed to add file details to an analytics
 * event.
 */
package com.fennelin.lima.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.fennelin.lima.events.CoreEvent;
import com.fennelin.lima.events.TransferEvent;
import com.fennelin.lima.notification.AddToLimaNotification;
import com.fennelin.lima.managers.MediaUploader;
import com.fennelin.lima.managers.DataManager;
import com.fennelin.lima.models.LIFile;
import com.fennelin.lima.models.LINode;
import com.fennelin.lima.parse.NodeParser;
import com.fennelin.lima.util.AnalyticsTracker;
import com.fennelin.lima.util.BitmapUtils;
import com.fennelin.lima.util.FileUtils;
import com.limatechnology.lima.android.R;
import com.valrotor.core.exception.LimaErrorException;
import com.segment.analytics.Properties;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class LIUploadIntentService extends IntentService{

    /**
     * Constructor the system uses to create the service; the name labels the IntentService worker
     * thread.
     */
    public LIUploadIntentService() {
        super("LIUploadIntentService");
    }

    public LIUploadIntentService(String name) {
        super(name);
    }

    /**
     * Sets external to false and gives no "filename" extra, so onHandleIntent derives the name
     * from the path.
     */
    public static void startUploadFile(Context context, String filePath,String folderDestinationPath) {
        Intent intent = new Intent(context, LIUploadIntentService.class);
        intent.setAction("com.fennelin.lima.service.action.UPLOAD");
        intent.putExtra("path", filePath);
        intent.putExtra("external", false);
        intent.putExtra("folder_destination_path", folderDestinationPath);
        context.startService(intent);
    }

    /**
     * No file name is passed, so onHandleIntent resolves one from the Uri through
     * BitmapUtils.resolveUriName.
     */
    public static void startUploadFromUri(Context context, Uri sourceUri,String folderDestinationPath) {
        Intent intent = new Intent(context, LIUploadIntentService.class);
        intent.setAction("com.fennelin.lima.service.action.UPLOAD_FROM_URI");
        intent.putExtra("uri",sourceUri);
        intent.putExtra("external", false);
        intent.putExtra("folder_destination_path",folderDestinationPath);
        context.startService(intent);
    }

    /**
     * Uses the same action as startUploadFile. The given name replaces the one derived from the
     * path, and external=true is recorded in analytics.
     */
    public static void startExternalUploadFile(Context context, String filePath, String folderDestinationPath, String fileName) {
        Intent intent = new Intent(context, LIUploadIntentService.class);
        intent.setAction("com.fennelin.lima.service.action.UPLOAD");
        intent.putExtra("path", filePath);
        intent.putExtra("filename", fileName);
        intent.putExtra("external", true);
        intent.putExtra("folder_destination_path",folderDestinationPath);
        context.startService(intent);
    }

    public static void startExternalUploadFromUri(Context context, Uri sourceUri,String folderDestinationPath, String fileName) {
        Intent intent = new Intent(context, LIUploadIntentService.class);
        intent.setAction("com.fennelin.lima.service.action.UPLOAD_FROM_URI");
        intent.putExtra("uri",sourceUri);
        intent.putExtra("filename", fileName);
        intent.putExtra("external", true);
        intent.putExtra("folder_destination_path",folderDestinationPath);
        context.startService(intent);

    }

    /**
     * No "external" extra is set, so these uploads are tracked with external false. The file name
     * is used as given, with no fallback.
     */
    public static void startUploadFromContent(Context context, String fileContent,String folderDestinationPath, String fileName) {
        Intent intent = new Intent(context, LIUploadIntentService.class);
        intent.setAction("com.fennelin.lima.service.action.UPLOAD_FROM_CONTENT");
        intent.putExtra("content", fileContent);
        intent.putExtra("filename", fileName);
        intent.putExtra("folder_destination_path",folderDestinationPath);
        context.startService(intent);
    }

    /**
     * No "filename" extra is set, so onHandleIntent resolves each Uri's display name on its own.
     */
    public static void startUploadMultiple(Context context, ArrayList<Uri> datas, String folderDestinationPath, boolean external) {
        Intent intent = new Intent(context, LIUploadIntentService.class);
        intent.setAction("com.fennelin.lima.service.action.UPLOAD_FROM_MULTIPLE_DATAS");
        intent.putParcelableArrayListExtra("datas", datas);
        intent.putExtra("external", external);
        intent.putExtra("folder_destination_path", folderDestinationPath);
        context.startService(intent);
    }


    @Override
    protected void onHandleIntent(final Intent intent) {
        // success, nodePath and trackLabel are set by the branch and drive the analytics step
        // after the switch. nodePath stays empty for multiple uploads, so no stat is done for
        // them.
        AddToLimaNotification notification = new AddToLimaNotification();
        // CoreEvent 7 marks the start. Every normal way out of this method posts CoreEvent -7,
        // including the early returns in the multiple-upload branch.
        de.greenrobot.event.EventBus.getDefault().post(new CoreEvent(7));
        boolean success = false;
        String nodePath = "";
        String trackLabel = getString(R.string.key_track_add_file);
        String filename = "";
        Properties properties = new Properties();
        String folderDestinationPath = null;
        boolean external = false;

        // A null intent skips straight to the end, where only CoreEvent -7 is posted.
        if (intent != null) {
            final String action = intent.getAction();
            folderDestinationPath = intent.getStringExtra("folder_destination_path");
            if (intent.hasExtra("filename")){
                filename = intent.getStringExtra("filename");
            }
            if (intent.hasExtra("external")){
                external = intent.getBooleanExtra("external", false);
            }

            // There is no default case. An unmatched action uploads nothing and leaves success
            // false.
            switch (action) {
                case "com.fennelin.lima.service.action.UPLOAD": {
                    String filePath = intent.getStringExtra("path");
                    properties.putValue(getString(R.string.key_track_node_action_quantity), 1);
                    // With no given name, FileUtils.getFileName derives one from the source path.
                    // The destination name then matches the source's name.
                    if (filename.isEmpty()) {
                        filename = FileUtils.getFileName(filePath);
                    }
                    notification.showPending(this, filename);
                    try {
                        uploadFile(filePath, folderDestinationPath, filename);
                        notification.showFinished(this, filename, folderDestinationPath);
                        success = true;
                        // nodePath is only set after the upload returns, so a failed upload never
                        // reaches the stat below.
                        nodePath = FileUtils.stripTrailingSlash(folderDestinationPath) + File.separator + filename;
                    }catch (LimaErrorException error)
                    {
                        com.crashlytics.android.Crashlytics.logException(error);
                        notification.showFailed(this, filename, folderDestinationPath);
                    } catch (Exception exception){
                        notification.showFailed(this, filename, folderDestinationPath);
                        com.crashlytics.android.Crashlytics.logException(exception);
                    }
                }
                break;
                case "com.fennelin.lima.service.action.UPLOAD_FROM_URI": {
                    Uri sourceUri = intent.getParcelableExtra("uri");
                    if (filename.isEmpty()) {
                        filename = BitmapUtils.resolveUriName(this, sourceUri);
                    }
                    notification.showPending(this, filename);
                    try {
                        uploadFromUri(sourceUri, folderDestinationPath, filename);
                        notification.showFinished(this, filename, folderDestinationPath);
                        success = true;
                        nodePath = FileUtils.stripTrailingSlash(folderDestinationPath) + File.separator + filename;
                    } catch(Exception exception){
                        com.crashlytics.android.Crashlytics.logException(exception);
                        // Only this single-file branch posts a failure TransferEvent (-1) itself.
                        // The path and content branches show failure only through the
                        // notification.
                        de.greenrobot.event.EventBus.getDefault().postSticky(new TransferEvent((short) -1,filename,folderDestinationPath));
                        notification.showFailed(this, filename, folderDestinationPath);
                    }
                }
                break;
                case "com.fennelin.lima.service.action.UPLOAD_FROM_CONTENT": {
                    properties.putValue(getString(R.string.key_track_node_action_quantity), 1);
                    notification.showPending(this, filename);

                    String fileContent = intent.getStringExtra("content");
                    try {
                        uploadFromContent(fileContent, folderDestinationPath, filename);
                        notification.showFinished(this, filename, folderDestinationPath);
                        success = true;
                        nodePath = FileUtils.stripTrailingSlash(folderDestinationPath) + File.separator + filename;
                        // Only a successful content upload switches the analytics label to the
                        // add-content key.
                        trackLabel = getString(R.string.key_track_add_content);
                    }catch (LimaErrorException error)
                    {
                        com.crashlytics.android.Crashlytics.logException(error);
                        notification.showFailed(this, filename, folderDestinationPath);
                    } catch (Exception exception){
                        notification.showFailed(this, filename, folderDestinationPath);
                        com.crashlytics.android.Crashlytics.logException(exception);
                    }

                }
                break;
                case "com.fennelin.lima.service.action.UPLOAD_FROM_MULTIPLE_DATAS":{
                    ArrayList<Uri> sourceUris = intent.getParcelableArrayListExtra("datas");
                    // A missing list skips the whole branch and leaves success false.
                    if (sourceUris != null) {
                        ArrayList<String> paths = new ArrayList<String>();
                        properties.putValue(getString(R.string.key_track_node_action_quantity), sourceUris.size());
                        // The event is sticky, so a subscriber that registers later still learns
                        // how many files are coming.
                        de.greenrobot.event.EventBus.getDefault().postSticky(new TransferEvent(sourceUris.size()));
                        // The first pass resolves every destination path before anything is
                        // uploaded, so a name failure aborts with nothing uploaded. filename is
                        // cleared after each Uri, so a given name would only apply to the first
                        // one.
                        for (int i = 0; i< sourceUris.size(); i++) {
                            Uri uri = sourceUris.get(i);
                            if (filename.isEmpty()) {
                                try{
                                    filename = BitmapUtils.resolveDisplayName(this,uri);
                                } catch(SecurityException e){
                                    com.crashlytics.android.Crashlytics.logException(e);
                                    // A SecurityException gets its own code, -112, and other
                                    // failures get -1. Both paths post CoreEvent -7 before
                                    // returning, because returning skips the post at the end of
                                    // the method.
                                    de.greenrobot.event.EventBus.getDefault().postSticky(new TransferEvent((short) -112, paths));
                                    notification.showFailed(this, filename, folderDestinationPath);
                                    de.greenrobot.event.EventBus.getDefault().post(new CoreEvent(-7));
                                    return;
                                } catch (Exception e){
                                    com.crashlytics.android.Crashlytics.logException(e);
                                    de.greenrobot.event.EventBus.getDefault().postSticky(new TransferEvent((short) -1, paths));
                                    notification.showFailed(this, filename, folderDestinationPath);
                                    de.greenrobot.event.EventBus.getDefault().post(new CoreEvent(-7));
                                    return;
                                }
                            }
                            paths.add(FileUtils.stripTrailingSlash(folderDestinationPath) + File.separator + filename);
                            filename = "";
                        }
                        // The second pass uploads in list order, using the matching entry in
                        // paths. success only reflects the return value of the last upload.
                        for (int i = 0; i < sourceUris.size(); i++) {
                            Uri sourceUri = sourceUris.get(i);
                            try{
                                // filename is empty at this point after the first pass, so the
                                // notification relies on the count and the path list.
                                notification.showPendingFiles(this, filename, sourceUris.size(),paths);
                                success = MediaUploader.uploadFile(this,DataManager.requireInstance(),sourceUri, paths.get(i),true);
                            } catch (Exception e){
                                com.crashlytics.android.Crashlytics.logException(e);
                                try {
                                    // On failure this Uri's destination is deleted. Files uploaded
                                    // earlier in the list are kept, and no analytics are sent
                                    // because the method returns.
                                    DataManager.requireInstance().deleteFile(paths.get(i));
                                } catch (LimaErrorException ex) {
                                    ex.printStackTrace();
                                }
                                notification.showFailed(this, paths.get(i), folderDestinationPath);
                                de.greenrobot.event.EventBus.getDefault().postSticky(new TransferEvent((short) -1,filename,folderDestinationPath));
                                de.greenrobot.event.EventBus.getDefault().post(new CoreEvent(-7));
                                return;
                            }

                        }
                        notification.showFinishedFiles(this, "", folderDestinationPath, sourceUris.size(),paths);
                        // Code 111 with the full path list marks the whole batch as finished.
                        de.greenrobot.event.EventBus.getDefault().postSticky(new TransferEvent((short) 111, paths));
                    }
                    break;
            }
        }
        }

        // Analytics are only sent after success. The stat is best effort: if statPath or
        // NodeParser fails, the event still goes out, just without type, MIME type and size.
        if (success) {
            if (!nodePath.isEmpty()) {
                try {
                    LINode node = NodeParser.parseNode(DataManager.requireInstance().statPath(nodePath), nodePath);
                    // Only a node parsed as an LIFile adds type, MIME type and size.
                    if (node instanceof LIFile) {
                        properties.putValue(getString(R.string.key_track_node_action_type), AnalyticsTracker.getFileTypeLabel(this, (LIFile) node));
                        properties.putValue(getString(R.string.key_track_node_action_mimetype), ((LIFile) node).getMimeType());
                        properties.putValue(getString(R.string.key_track_node_action_size), node.getTotalSize());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            properties.putValue(getString(R.string.key_track_add_file_external), external);
            AnalyticsTracker.trackWithProperties(this, trackLabel, properties);
        }
        de.greenrobot.event.EventBus.getDefault().post(new CoreEvent(-7));
    }

    /**
     * Each helper builds the destination from the folder and name, then posts sticky TransferEvent
     * 11 before the transfer and 1 after it. If MediaUploader throws, only 11 has been posted, and
     * the exception reaches the catch in onHandleIntent.
     */
    private void uploadFile(String filePath, String folderDestinationPath, String fileName) throws LimaErrorException,IOException {
        com.fennelin.lima.util.Logger.log(Log.INFO, "LIUploadIntentService", "Upload file " + filePath + " to " + folderDestinationPath + fileName);
        String destinationPath = (FileUtils.stripTrailingSlash(folderDestinationPath) + File.separator + fileName);
        de.greenrobot.event.EventBus.getDefault().postSticky(new TransferEvent((short) 11,destinationPath,folderDestinationPath));
        MediaUploader.uploadFilePath(this, DataManager.requireInstance(), filePath, destinationPath, true);
        de.greenrobot.event.EventBus.getDefault().postSticky(new TransferEvent((short) 1,destinationPath,folderDestinationPath));
    }
    /**
     * Same sequence as uploadFile, but it reads the data through the content Uri with
     * MediaUploader.uploadFile.
     */
    private void uploadFromUri(Uri sourceUri, String folderDestinationPath, String fileName) throws LimaErrorException,IOException {
        String destinationPath = (FileUtils.stripTrailingSlash(folderDestinationPath) + File.separator + fileName);
        de.greenrobot.event.EventBus.getDefault().postSticky(new TransferEvent((short) 11,destinationPath,folderDestinationPath));
        MediaUploader.uploadFile(this, DataManager.requireInstance(), sourceUri, destinationPath, true);
        de.greenrobot.event.EventBus.getDefault().postSticky(new TransferEvent((short) 1,destinationPath,folderDestinationPath));
    }
    /**
     * Same sequence again, but it hands the text to MediaUploader.copyFileToUniqueName instead of
     * reading from a source file or Uri.
     */
    private void uploadFromContent(String fileContent, String folderDestinationPath, String fileName) throws LimaErrorException,IOException {
        String destinationPath = (FileUtils.stripTrailingSlash(folderDestinationPath) + File.separator + fileName);
        de.greenrobot.event.EventBus.getDefault().postSticky(new TransferEvent((short) 11,destinationPath,folderDestinationPath));
        MediaUploader.copyFileToUniqueName(this, DataManager.requireInstance(), fileContent, destinationPath);
        de.greenrobot.event.EventBus.getDefault().postSticky(new TransferEvent((short) 1,destinationPath,folderDestinationPath));
    }
}
