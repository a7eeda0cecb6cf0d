package com.fennelin.lima.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Names, local paths and bitmaps of the content URIs shared with or picked in the app.
 */
public final class BitmapUtils {

    private BitmapUtils() {
    }

    /**
     * The readable local file behind the URI, or null when it has none (the caller then reads the
     * URI itself).
     */
    public static String getRealPath(Context context, Uri uri) {
        String path = null;
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            path = uri.getPath();
        } else if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            path = queryColumn(context, uri, MediaStore.MediaColumns.DATA);
        }
        return path != null && new File(path).canRead() ? path : null;
    }

    public static String getPathFromUri(Context context, Uri uri) {
        return getRealPath(context, uri);
    }

    /**
     * The name the providing app shows for the URI, else its last path segment.
     */
    public static String getFileName(Context context, Uri uri) {
        String name = null;
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            name = queryColumn(context, uri, OpenableColumns.DISPLAY_NAME);
        }
        return name != null ? name : uri.getLastPathSegment();
    }

    public static String resolveDisplayName(Context context, Uri uri) {
        return getFileName(context, uri);
    }

    public static String resolveUriName(Context context, Uri uri) {
        return getFileName(context, uri);
    }

    /**
     * A text file named after the subject of shared text, without the path separator.
     */
    public static String buildTextFileName(Context context, String subject) {
        return subject.trim().replace('/', '_') + ".txt";
    }

    public static Bitmap getBitmapFromUri(Context context, Uri uri) throws IOException {
        InputStream input = context.getContentResolver().openInputStream(uri);
        if (input == null) {
            return null;
        }
        try {
            return BitmapFactory.decodeStream(input);
        } finally {
            input.close();
        }
    }

    private static String queryColumn(Context context, Uri uri, String column) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{column}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(column);
                return index >= 0 ? cursor.getString(index) : null;
            }
            return null;
        } catch (IllegalArgumentException e) {
            // The provider has no such column.
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
