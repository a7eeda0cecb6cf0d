package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;

// Stand-in for LibVLC 2.1's LibVLC (a native renderer): holds the options a player is made with.
public class LibVLC {

    final Context context;
    final ArrayList<String> options;

    public LibVLC(Context context, ArrayList<String> options) {
        this.context = context;
        this.options = options;
    }

    public void release() {
    }
}
