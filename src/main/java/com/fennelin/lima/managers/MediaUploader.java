/*
 * Static helpers that put local content into the core's file tree through DataManager and attach
 * media metadata. uploadFile copies from a content Uri, uploadFilePath from a local path, and
 * copyFileToUniqueName through writeStringToPath. Each can first pick a free name with
 * resolveUniqueName. When the copy throws IOException, the partly written node is deleted and the
 * exception rethrown. Thumbnails are JPEG bytes written as fork data under a picture or video key
 * taken from string resources. generateThumbnail also removes the file from
 * MediaMetaDataUploadQueue's waiting list once the thumbnail is stored, or when the local file no
 * longer exists.
 */
package com.fennelin.lima.managers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.fennelin.lima.models.LIFile;
import com.fennelin.lima.models.LIVideo;
import com.fennelin.lima.service.MediaMetaDataUploadQueue;
import com.fennelin.lima.util.BitmapUtils;
import com.fennelin.lima.util.CrashReporter;
import com.fennelin.lima.util.FileUtils;
import com.fennelin.lima.util.Logger;
import com.limatechnology.lima.android.R;
import com.valrotor.core.exception.LimaErrorException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

public class MediaUploader {

    private final static String logTag  = MediaUploader.class.getSimpleName();

    // region upload with file
    public static boolean uploadFile(Context context, DataManager dataManager, final Uri pictureUri, final String nodePath, final boolean uniqueName) throws LimaErrorException, IOException {
        // The name is resolved before anything is written, so the copy and its thumbnail land on
        // the same path.
        String path = nodePath;
        if(uniqueName) {
            path = resolveUniqueName(dataManager, path);
        }

        boolean isSuccessful;

        try {
            Logger.log(Log.DEBUG, logTag, "Upload " + pictureUri + " to " + path);
            // The copy's boolean becomes the return value; the thumbnail is still attempted when
            // it is false.
            isSuccessful = dataManager.copyUriToPath(context, pictureUri, path);

            Bitmap originalBitmap = null;

            try {
                // Any decode failure is only printed, which leaves the bitmap null and skips the
                // thumbnail.
                originalBitmap = BitmapUtils.getBitmapFromUri(context, pictureUri);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (originalBitmap != null) {

                // The key is chosen from the destination path's type, defaulting to the video key
                // for anything not recognised as an image.
                String key = context.getResources().getString(R.string.thumbnail_key_video);

                if (FileUtils.isImage(path)) {
                    key = context.getResources().getString(R.string.thumbnail_key_picture);
                }


                try {
                    // The whole decoded bitmap is compressed here, unlike uploadFilePath, which
                    // scales to about 320 pixels first.
                    dataManager.writeForkData(path, compressToJpeg(originalBitmap), key);
                } catch (LimaErrorException e) {
                    Logger.log(Log.ERROR, logTag, "Can't create thumbnail");
                    CrashReporter.logException(context.getApplicationContext(), e);
                    e.printStackTrace();
                } finally {
                    // Recycled in finally so the full-size bitmap's pixel memory is released
                    // whether or not the fork write succeeded.
                    if (!originalBitmap.isRecycled()) {
                        originalBitmap.recycle();
                    }
                }
            }
        } catch (IOException ioEx) {
            // Only an IOException triggers this cleanup; a LimaErrorException passes through and
            // leaves the node in place.
            dataManager.deleteNode(new LIFile(path));
            ioEx.printStackTrace();
            throw ioEx;
        }

        return isSuccessful;
    }

    /**
     * Probes the path and then suffixed variants until pathExists returns false. Example: if
     * "/a/photo.jpg" exists, the next try is "/a/photo_2.jpg", then "/a/photo_3.jpg". Any
     * exception from the probe ends the loop and returns the candidate being tested.
     */
    private static String resolveUniqueName(DataManager dataManager, String uploadNode) {
        String nodePath = uploadNode;

        boolean alreadyExists = true;
        int counter = 0;
        while(alreadyExists) {
            try {

                alreadyExists = dataManager.pathExists(nodePath);
                if(alreadyExists) {
                    counter++;
                    // The base name is always derived from the original path, so the suffixes
                    // replace one another rather than pile up.
                    String fileName = FileUtils.getFileNameWithoutExtension(uploadNode);

                    nodePath = appendCounterSuffix(uploadNode, fileName, counter);
                }

            } catch(Exception ex) {
                alreadyExists = false;
            }
        }

        return nodePath;
    }

    private static String appendCounterSuffix(final String uploadNode, final String fileName, final int counter) {
        if(counter > 0){
            // end is the index just past the base name. For "/a/photo.jpg" with fileName "photo",
            // the last '/' is at 2, so end is 3 + 5 = 8. The result is "/a/photo" + "_2" + ".jpg",
            // because the suffix is counter + 1 and the first duplicate gets _2.
            int end = uploadNode.lastIndexOf('/') + 1 + fileName.length();
            return uploadNode.substring(0, end) + "_" + (counter+1) + uploadNode.substring(end);
        }
        else{
            return uploadNode;
        }
    }



    // endregion

    // region upload with filePath

    public static boolean uploadFilePath(Context context, DataManager dataManager, final String localFile, final String nodePath, boolean uniqueName) throws LimaErrorException, IOException {
        String path = nodePath;
        boolean isSuccessful;

        if(uniqueName){
            path = resolveUniqueName(dataManager, path);
        }

        try{
            Logger.log(Log.DEBUG, logTag, "Upload " + localFile + " to " + path);
            // The thumbnail below runs after any upload that did not throw, even one that returned
            // false.
            isSuccessful = dataManager.uploadLocalFile(localFile, path);
        } catch (IOException ioEx) {
            dataManager.deleteNode(new LIFile(path));
            ioEx.printStackTrace();
            throw ioEx;
        }

        generateThumbnail(context, dataManager, localFile, path);

        return isSuccessful;
    }

    /**
     * Public so metadata can be generated again for a file whose upload already happened. A
     * missing local file is dropped from the waiting list without a thumbnail.
     */
    public static void generateThumbnail(Context context, DataManager dataManager, String localFile, String path) {
        File file = new File(localFile);
        if (file.exists()) {
            Bitmap thumb = null;

            if (FileUtils.isImage(localFile)) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // This first decode reads only the dimensions without allocating pixels. An
                // outWidth or outHeight of -1 means the file could not be decoded.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(localFile, options);

                if (options.outWidth != -1 && options.outHeight != -1) {
                    final int originalSize = (options.outHeight > options.outWidth) ? options.outHeight : options.outWidth;
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    // The sample size is the longest side divided by 320. For a 4000x3000 image
                    // that is 12, which BitmapFactory rounds down to the power of two 8, giving a
                    // 500x375 thumbnail. Images under 320 pixels get 0, which the decoder treats
                    // as 1.
                    opts.inSampleSize = originalSize / 320;
                    thumb = BitmapFactory.decodeFile(localFile, opts);
                }
            } else if (FileUtils.isVideo(localFile)) {
                thumb = ThumbnailUtils.createVideoThumbnail(localFile, MediaStore.Video.Thumbnails.MINI_KIND);
            }

            // A null bitmap is still passed on so storeThumbnail can report it.
            storeThumbnail(context, dataManager, localFile, path, thumb);
        } else {
            MediaMetaDataUploadQueue.removeFromWaitingList(context, localFile, path);
        }
    }

    /**
     * The waiting-list entry is removed only after a successful write. On a null bitmap or a
     * NullPointerException it stays queued and the failure goes to CrashReporter.
     */
    private static void storeThumbnail(Context context, DataManager dataManager, String localFile, String path, Bitmap thumb) {
        if (thumb != null) {
            try {
                writeThumbnailMetadata(context, dataManager, localFile, path, thumb);
                thumb.recycle();
                Logger.log(Log.INFO, logTag, "Meta Thumbnail wrote for " + localFile);
                MediaMetaDataUploadQueue.removeFromWaitingList(context, localFile, path);
            } catch (NullPointerException e) {
                Logger.log(Log.ERROR, logTag, "Can't create thumbnail fail " + localFile);
                CrashReporter.logException(context.getApplicationContext(), e);
            }
        } else {
            Logger.log(Log.ERROR, logTag, "Can't create thumbnail bitmap is null" + localFile);
            CrashReporter.logException(context.getApplicationContext(), new LimaErrorException(2, "Bitmap is null"));
        }
    }

    /**
     * For videos, the duration metadata is written before the thumbnail. A failed duration write
     * is logged and does not stop the thumbnail write.
     */
    private static void writeThumbnailMetadata(Context context, DataManager dataManager, String localFile, String path, Bitmap thumb) {
        byte[] bytes = compressToJpeg(thumb);

        String key = context.getResources().getString(R.string.thumbnail_key_picture);

        if (FileUtils.isVideo(localFile)) {
            key = context.getResources().getString(R.string.thumbnail_key_video);
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            String time;
            try {
                retriever.setDataSource(localFile);

                time = retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION);
            } finally {
                try {
                    // Released in finally so the retriever's native resources are freed even if
                    // setDataSource throws.
                    retriever.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The duration comes back as a string of milliseconds; "12500" becomes 12.5 seconds.
            // If no duration is found, Double.valueOf throws NullPointerException, which
            // storeThumbnail catches, so nothing is written for that file.
            Double duration = Double.valueOf(time) / 1000;

            try {
                dataManager.writeMetadata(path, LIVideo.createDurationMap(duration.doubleValue()));
            } catch (LimaErrorException e) {
                e.printStackTrace();
                Logger.log(Log.ERROR, logTag, "Can't create duration");
                CrashReporter.logException(context.getApplicationContext(), e);
            }
        }

        try {
            dataManager.writeForkData(path, bytes, key);
        } catch (LimaErrorException e) {
            Logger.log(Log.ERROR, logTag, "Can't create thumbnail");
            CrashReporter.logException(context.getApplicationContext(), e);
            e.printStackTrace();
        }
    }

    private static byte[] compressToJpeg(Bitmap thumb) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Quality 100 in an in-memory stream; the whole JPEG is held as one byte array.
        thumb.compress(Bitmap.CompressFormat.JPEG, 100, bos);
        return bos.toByteArray();
    }



    // endregion

    public static void copyFileToUniqueName(Context context, DataManager dataManager, String localFile, String nodePath) throws LimaErrorException, IOException {
        // Unlike the upload methods, this one always resolves a unique name, with the same cleanup
        // on IOException.
        String path = resolveUniqueName(dataManager, nodePath);

        try{
            dataManager.writeStringToPath(context, localFile, path);
        } catch (IOException ioEx) {
            dataManager.deleteNode(new LIFile(path));
            ioEx.printStackTrace();
            throw ioEx;
        }
    }

    public static boolean setFilePermissions(DataManager dataManager, String path){
        // "0775" is parsed as octal, giving 509 decimal, the rwxrwxr-x mode passed to
        // makeDirectory for this path.
        boolean isSuccessful = dataManager.makeDirectory(path, Short.parseShort("0775", 8));
        return isSuccessful;
    }

}
