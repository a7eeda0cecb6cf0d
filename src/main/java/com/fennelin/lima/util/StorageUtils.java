/*
 * Reports the free and total byte counts of the primary external storage volume, each found by
 * multiplying a StatFs block count by the block size. Both public methods first ask
 * isExternalStorageMounted whether the state is mounted, and return -1 when it is not.
 */
package com.fennelin.lima.util;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class StorageUtils {

    public static long getAvailableExternalBytes() {
        // -1 stays the result when storage is not mounted or StatFs throws, so callers must treat
        // a negative value as unknown.
        long availableBytes = -1;

        if (isExternalStorageMounted()) {
            // Get available bytes of external storage
            try {
                StatFs external = new StatFs(Environment.getExternalStorageDirectory().getPath());

                long externalAvailableBlocks = external.getAvailableBlocks();
                long externalBlockSize = external.getBlockSize();
                // Both operands are long, so the product does not wrap: 1,000 free blocks of 4,096
                // bytes give 4,096,000 bytes.
                availableBytes = externalAvailableBlocks * externalBlockSize;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return availableBytes;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        boolean mExternalStorageAvailable = state.equals(Environment.MEDIA_MOUNTED);
        return mExternalStorageAvailable;
    }

    public static long getTotalExternalBytes() {
        long bytes = -1;

        if (isExternalStorageMounted()) {
            File mExternalStorageDirectory = Environment.getExternalStorageDirectory();

            // Unlike the free-space path, a StatFs failure here is not caught and reaches the
            // caller.
            StatFs stat = new StatFs(mExternalStorageDirectory.getPath());

            long blockSize = stat.getBlockSize();
            long totalBlocks = stat.getBlockCount();
            bytes = totalBlocks * blockSize;
        }
        return bytes;
    }
}
