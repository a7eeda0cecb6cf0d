package com.crashlytics.android.answers;

import android.util.Log;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

// Stand-in for Answers (event service): writes each custom event to the Android log.
public class Answers extends Kit {

    public static Answers getInstance() {
        return Fabric.getKit(Answers.class);
    }

    public void logCustom(CustomEvent event) {
        Log.i("Answers", event.toString());
    }
}
