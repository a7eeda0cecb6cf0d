// Stand-in for the native client's loader: it brings up the core's process-wide part, here the
// device stand-in's local file server (com.valrotor.core.stub).
package com.core.loader;

import android.content.Context;

import com.valrotor.core.stub.NativeCore;

public class Core {

    public static boolean isRunning(Context context) {
        return NativeCore.isLoaded();
    }

    public static void start(Context context) {
        NativeCore.load();
    }
}
