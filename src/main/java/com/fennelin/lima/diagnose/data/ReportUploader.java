/*
 * Posts a finished zip archive to the report server as a multipart form and reports whether the
 * server answered with a non-empty JSON object. CoreDiagnoseIntentService calls it synchronously
 * from its worker thread.
 */
package com.fennelin.lima.diagnose.data;

import android.util.Log;

import com.fennelin.lima.util.FileUtils;
import com.fennelin.lima.util.Logger;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

class ReportUploader {

    private static final String UPLOAD_BASE_URL = "https://reports.example";

    /**
     * Success is judged from the response body alone: a JSON object with at least one key counts
     * as sent. An empty object, a body that isn't JSON, or a network error returns false.
     */
    static boolean upload(String path) {

        boolean sent = false;

        // The form has two parts: a platform field, and the zip itself under "report", using the
        // file's name and an application/zip type.
        MultipartBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("platform", "android")
                .addFormDataPart("report", FileUtils.getFileName(path), RequestBody.create(MediaType.parse("application/zip"), new File(path)))
                .build();

        String TAG = ReportUploader.class.getSimpleName();

        Logger.log(Log.VERBOSE, TAG, requestBody.toString());

        Request request = new Request.Builder()
                .url(UPLOAD_BASE_URL)
                .post(requestBody)
                .build();

        OkHttpClient client = new OkHttpClient();

        try {

            // execute blocks until the response arrives, so this must not run on the main thread.
            Response response = client.newCall(request).execute();
            JSONObject object = new JSONObject(response.body().string());

            if (object.length() > 0) {
                sent = true;
            }

        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }

        return sent;
    }

}
