package com.instabug.library;

import android.app.Activity;
import android.app.Application;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.instabug.library.flow.InvocationDispatcher;
import com.instabug.library.invocation.InstabugInvocationEvent;
import com.instabug.library.invocation.InstabugInvocationMode;
import com.instabug.library.invocation.InvocationRequest;

// Stand-in for Instabug 4.x (a hosted bug-report service): invoke() prepares a report of the resumed
// activity through InvocationDispatcher and writes it to the Android log; nothing is sent.
public class Instabug {

    private static final String TAG = "Instabug";
    private static Activity currentActivity;
    private static boolean chatEnabled;
    private static boolean inspectHierarchy;
    private static String userData;
    private static Uri fileAttachment;

    public static void invoke() {
        Activity activity = currentActivity;
        if (activity == null) {
            Log.w(TAG, "invoke: no activity is resumed");
            return;
        }
        InvocationRequest request = new InvocationRequest(InstabugInvocationMode.PROMPT_OPTION,
                new InvocationRequest.Features(chatEnabled, true), new InvocationRequest.Trigger(true), inspectHierarchy);
        InvocationDispatcher.handle(activity, request, new InvocationDispatcher.InvocationCallback() {
            @Override
            public void onRequestReady(InvocationRequest request) {
                Log.i(TAG, "report ready: screenshot " + request.getScreenshotUri() + ", attachment " + fileAttachment
                        + ", user data " + userData + ", view hierarchy " + request.getViewHierarchy());
            }

            @Override
            public void onError(Throwable error) {
                Log.e(TAG, "report failed", error);
            }
        });
    }

    public static void setUserData(String data) {
        userData = data;
    }

    public static void setFileAttachment(Uri uri, String fileName) {
        fileAttachment = uri;
        Log.i(TAG, "attachment " + fileName + ": " + uri);
    }

    public static void reportException(Throwable throwable) {
        Log.e(TAG, "reportException", throwable);
    }

    /**
     * Always gives the light theme here; the library gives the theme the app set.
     */
    public static InstabugColorTheme getTheme() {
        return InstabugColorTheme.InstabugColorThemeLight;
    }

    public static class Builder {
        private final Application application;
        private Feature.State inAppMessagingState = Feature.State.ENABLED;
        private Feature.State trackingUserStepsState = Feature.State.ENABLED;

        /**
         * The token is ignored here; the library uses it to identify the app its reports go to.
         */
        public Builder(Application application, String token) {
            this.application = application;
        }

        /**
         * This and the other setters that only return this have no effect in this stub, unlike the
         * library, which applies each setting.
         */
        public Builder setInvocationEvent(InstabugInvocationEvent event) {
            return this;
        }

        public Builder setIntroMessageEnabled(boolean enabled) {
            return this;
        }

        public Builder setCommentFieldRequired(boolean required) {
            return this;
        }

        public Builder setWillSkipScreenshotAnnotation(boolean skip) {
            return this;
        }

        public Builder setEmailFieldRequired(boolean required) {
            return this;
        }

        public Builder setInAppMessagingState(Feature.State state) {
            inAppMessagingState = state;
            return this;
        }

        public Builder setTrackingUserStepsState(Feature.State state) {
            trackingUserStepsState = state;
            return this;
        }

        public Builder setUserDataState(Feature.State state) {
            return this;
        }

        public Builder setCrashReportingState(Feature.State state) {
            return this;
        }

        public Builder setShouldPlayConversationSounds(boolean play) {
            return this;
        }

        public Instabug build() {
            chatEnabled = inAppMessagingState == Feature.State.ENABLED;
            inspectHierarchy = trackingUserStepsState == Feature.State.ENABLED;
            // the resumed activity is the one a report is made of
            application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                public void onActivityResumed(Activity activity) {
                    currentActivity = activity;
                }

                public void onActivityPaused(Activity activity) {
                    if (currentActivity == activity) currentActivity = null;
                }

                public void onActivityCreated(Activity activity, Bundle state) {
                }

                public void onActivityStarted(Activity activity) {
                }

                public void onActivityStopped(Activity activity) {
                }

                public void onActivitySaveInstanceState(Activity activity, Bundle state) {
                }

                public void onActivityDestroyed(Activity activity) {
                }
            });
            return new Instabug();
        }
    }
}
