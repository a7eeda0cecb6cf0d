/*
 * Gets an invocation request ready before handing it back to the caller, first capturing a
 * screenshot and inspecting the current activity's view hierarchy when needed. handle chooses the
 * path: chat modes, or requests with both chat and bug features off, go straight to the callback.
 * A trigger that needs a screenshot the request lacks captures one, then may go on to inspection.
 * Each step writes its result into the same request object that finally reaches the callback.
 */
package com.instabug.library.flow;

import android.app.Activity;
import android.app.ProgressDialog;
import android.net.Uri;

import com.instabug.library.Instabug;
import com.instabug.library.InstabugColorTheme;
import com.instabug.library.R;
import com.instabug.library.flow.inspection.ViewHierarchyInspector;
import com.instabug.library.invocation.InstabugInvocationMode;
import com.instabug.library.invocation.InvocationRequest;
import com.instabug.library.util.InstabugSDKLogger;

import org.json.JSONObject;

public class InvocationDispatcher {

    /**
     * Synchronized on the class, so only one thread at a time chooses a path and starts capture or
     * inspection.
     */
    public static synchronized void handle(final Activity activity, final InvocationRequest request, final InvocationCallback callback) {
        // Chat invocations and requests with no chat or bug feature enabled never get a screenshot
        // or view hierarchy.
        if ((request.getMode() != null && request.getMode() == InstabugInvocationMode.NEW_CHAT) || (request.getMode() != null && request.getMode() == InstabugInvocationMode.CHATS_LIST) || (!request.getFeatures().isChatEnabled() && !request.getFeatures().isBugEnabled())) {
            callback.onRequestReady(request);
        } else if (request.getTrigger().isScreenshotRequired() && request.getScreenshotUri() == null) {
            captureInitialScreenshot(activity, request, callback);
        } else if (request.shouldInspectHierarchy()) {
            inspectViewHierarchy(activity, request, callback);
        } else {
            callback.onRequestReady(request);
        }
    }

    private static void captureInitialScreenshot(final Activity activity, final InvocationRequest request, final InvocationCallback callback) {
        ScreenshotCapturer.capture(activity, new ScreenshotCapturer.Listener() {
            @Override
            public void onCapture(Uri screenshotUri) {
                InstabugSDKLogger.v(InvocationDispatcher.class, "capture initial screenshot done successfully, screenshotUri :" + screenshotUri.getPath() + ", time in MS: " + System.currentTimeMillis());
                // The URI is stored as a string before any inspection, so the ready request holds
                // both the screenshot and the hierarchy.
                request.setScreenshotUri(screenshotUri.toString());
                if (request.shouldInspectHierarchy()) {
                    inspectViewHierarchy(activity, request, callback);
                } else {
                    callback.onRequestReady(request);
                }
            }

            @Override
            public void onError(Throwable error) {
                InstabugSDKLogger.e(InvocationDispatcher.class, "initial screenshot capturing got error: " + error.getMessage() + ", time in MS: " + System.currentTimeMillis(), error);
                callback.onError(error);
            }
        });
    }

    private static void inspectViewHierarchy(final Activity activity, final InvocationRequest request, final InvocationCallback callback) {
        // 2 and 3 are the holo dark and holo light dialog themes
        final ProgressDialog progressDialog = new ProgressDialog(activity, Instabug.getTheme() == InstabugColorTheme.InstabugColorThemeDark ? 2 : 3);
        // Not cancelable, so the user cannot dismiss it mid-inspection; each of the two inspector
        // outcomes below dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.setMessage(activity.getResources().getString(R.string.instabug_str_dialog_message_preparing));
        progressDialog.show();
        ViewHierarchyInspector.inspect(activity, new ViewHierarchyInspector.Callback() {
            @Override
            public void onInspected(JSONObject activityViewHierarchyJsonObject) {
                InstabugSDKLogger.v(InvocationDispatcher.class, "current activity view hierarchy inspected successfully, activityViewHierarchyJsonObject :" + activityViewHierarchyJsonObject.toString() + ", time in MS: " + System.currentTimeMillis());
                request.setViewHierarchy(activityViewHierarchyJsonObject.toString());
                // The caller gets the request before the dialog is dismissed; the isShowing check
                // avoids dismissing a dialog that is no longer shown.
                callback.onRequestReady(request);
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onError(Throwable error) {
                InstabugSDKLogger.e(InvocationDispatcher.class, "inspect current activity got error" + error.getMessage() + ", time in MS: " + System.currentTimeMillis(), error);
                // On failure the request is not passed on, and only the error reaches the caller.
                callback.onError(error);
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    /**
     * onRequestReady receives the request given to handle, possibly filled in with a screenshot
     * URI and view hierarchy JSON. onError receives the capture or inspection failure.
     */
    public interface InvocationCallback {
        void onRequestReady(InvocationRequest request);
        void onError(Throwable error);
    }


}
