package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

// Stand-in for Fabric (crash and event service): keeps the kits it was started with; nothing is sent.
public class Fabric {

    private static Fabric singleton;
    private final Map<Class<?>, Kit> kits = new HashMap<>();

    public static Fabric with(Context context, Kit... kits) {
        Fabric fabric = new Fabric();
        for (Kit kit : kits) {
            fabric.kits.put(kit.getClass(), kit);
        }
        singleton = fabric;
        Log.i("Fabric", "initialized with " + kits.length + " kits for " + context.getPackageName());
        return fabric;
    }

    public static boolean isInitialized() {
        return singleton != null;
    }

    public static <T extends Kit> T getKit(Class<T> type) {
        // Gives null before with() in this stub, where Fabric itself throws an
        // IllegalStateException.
        return singleton == null ? null : type.cast(singleton.kits.get(type));
    }
}
