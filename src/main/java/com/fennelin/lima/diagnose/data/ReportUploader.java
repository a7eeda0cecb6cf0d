package com.fennelin.lima.diagnose.data;

import android.util.Log;

import com.fennelin.lima.util.FileUtils;
import com.fennelin.lima.util.Logger;

import java.io.File;
import java.io.IOException;

import okhttp3.s;
import okhttp3.t;
import okhttp3.u;
import okhttp3.x;
import okhttp3.y;
import okhttp3.z;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a zip as a multipart form with a "platform" field and the file under the "report" part.
 */
class ReportUploader {

    private static final String UPLOAD_BASE_URL = "https://reports.example";

    static boolean upload(String path) {

        boolean sent = false;

        t requestBody = new t.a_2()
                .a(t.e)
                .a("platform", "android")
                .a("report", FileUtils.getFileName(path), y.a(s.a("application/zip"), new File(path)))
                .a();

        String TAG = ReportUploader.class.getSimpleName();

        Logger.log(Log.VERBOSE, TAG, requestBody.toString());

        x request = new x.a_2()
                .a(UPLOAD_BASE_URL)
                .a(requestBody)
                .a();

        u client = new u();

        try {

            z response = client.a(request).a();
            JSONObject object = new JSONObject(response.f().f());

            // The upload counts as sent only when the reply is a JSON object with at least one
            // key. An empty object, unparsable text or an IOException all return false.
            if (object.length() > 0) {
                sent = true;
            }

        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }

        return sent;
    }

}
