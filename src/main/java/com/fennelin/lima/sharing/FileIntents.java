package com.fennelin.lima.sharing;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;

import com.fennelin.lima.util.VersionUtils;

import java.io.File;

/**
 * Provide usefully intents for viewing / sharing
 * files using other applications
 *
 */
public class FileIntents {

    /**
     * Create an intent for displaying a file
     * with an application installed on the device.
     *
     * @param context Context
     * @param filePath File path to display
     * @return Intent object
     */
    public static Intent createViewIntent(
            Context context, String filePath, String type) {

        // Description of the filePath to share, as MimeType
        Intent   viewIntent = new Intent(Intent.ACTION_VIEW);
        Uri        fileUri;
        File fileToShare;

        // Returns null for a null path or context, a file that does not exist, or when no
        // installed app accepts the intent.
        if ((filePath == null) || context == null) {
            return null;
        } else {
            fileToShare = new File(filePath);
        }

        if (fileToShare.exists()) {
            // Creating URI...
            fileUri = FileProvider.getUriForFile(
                    context,
                    getAuthority(context),
                    fileToShare);
        } else {
            // The file does not exist
            return null;
        }

        if (type == null || type.isEmpty()) {
            type = "*/*";
        }

        // setDataAndTypeAndNormalize, available from API 16, lowercases the scheme and MIME type.
        // Calling setData and setType one after the other would not work, because each clears the
        // other.
        if (VersionUtils.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN)) {
            viewIntent.setDataAndTypeAndNormalize(fileUri, type);
        } else {
            viewIntent.setDataAndType(fileUri, type);
        }

        // Temp permission for receiving app to read the filePath.
        viewIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        // Lets the receiving app read the content URI without needing access to the file itself.
        viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        PackageManager pm = context.getPackageManager();
        // Query in case of misleading details :(
        if (pm.queryIntentActivities(viewIntent, 0).size() > 0) {
            // Create it
            viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            // Try for default mime type
            // Create it
            viewIntent = new Intent(Intent.ACTION_VIEW);
            if (VersionUtils.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN)) {
                viewIntent.setDataAndTypeAndNormalize(fileUri, "*/*");
            } else {
                viewIntent.setDataAndType(fileUri, "*/*");
            }

            // Temp permission for receiving app to read the filePath.
            viewIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
            viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // NEW_TASK lets the intent be started from a non-Activity context such as the
            // application context.
            viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Query in case of misleading details :(
            if (pm.queryIntentActivities(viewIntent, 0).size() == 0) {
                // No app installed for displaying this filePath
                viewIntent = null;
            }
        }

        return viewIntent;
    }

    @NonNull
    private static String getAuthority(Context context) {
        // Must match the authority of the FileProvider declared for this package, otherwise
        // getUriForFile fails.
        return context.getApplicationContext().getPackageName() + ".fileprovider";
    }

    /**
     * Create an intent for sharing a file
     * with an application installed on the device.
     *
     * @param context Context
     * @param filePath File path to share
     * @return Intent object
     */
    public static Intent createSendIntent(
            Context context, String filePath, String type) {

        // Description of the filePath to share, as MimeType
        Intent      sendIntent = new Intent(Intent.ACTION_SEND);
        Uri        fileUri;
        File fileToShare;

        if ((filePath == null) || (context == null)) {
            return null;
        } else {
            fileToShare = new File(filePath);
        }
        // Unlike createViewIntent, the file is not checked for existence before the URI is built.
        fileUri = FileProvider.getUriForFile(
                context,
                getAuthority(context),
                fileToShare);

        if (type == null || type.isEmpty()) {
            type = "*/*";
        }

        // Set mime-type and extra filePath
        sendIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        // Only a type is set; the file travels in EXTRA_STREAM, as ACTION_SEND expects.
        if (VersionUtils.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN)) {
            sendIntent.setTypeAndNormalize(type);
        } else {
            sendIntent.setType(type);
        }

        // Temp permission for receiving app to read the filePath.
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        PackageManager pm = context.getPackageManager();
        // Query in case of misleading details :(
        if (pm.queryIntentActivities(sendIntent, 0).size() > 0) {
            // Create it
            sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            // Try for default mime type
            // Create it
            sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
            if (VersionUtils.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN)) {
                sendIntent.setType("*/*");
            } else {
                sendIntent.setType("*/*");
            }

            // Temp permission for receiving app to read the filePath.
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // 2nd query in case of misleading details :(
            if (pm.queryIntentActivities(sendIntent, 0).size() == 0) {
                // No app installed for displaying this filePath
                sendIntent = null;
            }
        }

        return sendIntent;
    }

}
