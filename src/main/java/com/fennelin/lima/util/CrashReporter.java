/*
 * Wraps Crashlytics exception logging and Answers custom events behind Fabric. Both logging
 * methods initialize Fabric first when needed, so callers need no setup call, and initCrashlytics
 * does nothing once Fabric is running.
 */
package com.fennelin.lima.util;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import io.fabric.sdk.android.Fabric;

public class CrashReporter {

    public static void logException(Context context, Throwable exception) {
        if (!Fabric.isInitialized()) {
            initCrashlytics(context);
        }

        Crashlytics.logException(exception);
    }

    public static void initCrashlytics(Context context) {
        if (!Fabric.isInitialized()) {
            Crashlytics crasheInit = new Crashlytics.Builder()
                    .disabled(false)
                    .build();
            // The application context is passed so Fabric holds no shorter-lived context; the NDK
            // kit and Answers are registered with Crashlytics.
            Fabric.with(context.getApplicationContext(), crasheInit, new CrashlyticsNdk(), new Answers());
        }
    }

    static void logCustomEvent(Context context, CustomEvent event) {
        if (!Fabric.isInitialized()) {
            initCrashlytics(context);
        }

        Answers.getInstance().logCustom(event);
    }

}
