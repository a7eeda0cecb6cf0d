package org.videolan.libvlc.util;

import android.net.Uri;
import android.os.Build;

import java.io.File;

// Stand-in for LibVLC 2.1's util.AndroidUtil.
public class AndroidUtil {

    public static boolean isKitKatOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static Uri PathToUri(String path) {
        return Uri.fromFile(new File(path));
    }
}
