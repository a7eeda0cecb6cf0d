package com.crashlytics.android.ndk;

import io.fabric.sdk.android.Kit;

// Stand-in for the Crashlytics NDK kit: native crashes are not caught here.
public class CrashlyticsNdk extends Kit {
}
