/*
 * Asks an update service whether this app version should be updated and how urgently. fetchUpdate
 * normalizes the version, builds a GET URL with version, channel and Android version parameters,
 * and reads the body only on HTTP 200. It parses criticity_level and user_message into an
 * UpdateInfo. Network, HTTP and JSON failures are printed, sent to Crashlytics when Fabric is
 * initialized, and end in a null result. The call blocks on the network, so it belongs off the
 * main thread.
 */
package com.fennelin.lima.updater;

import android.net.Uri;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.fennelin.lima.util.Logger;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateChecker {

    /**
     * Maps the service's numeric level: 0 LOW, 1 NORMAL, 2 CRITICAL, 3 FORCE_UPDATE. Any other
     * number gives OK.
     */
    public enum CriticityLevel {
        OK,
        LOW,
        NORMAL,
        CRITICAL,
        FORCE_UPDATE
    }

    /**
     * @return the update info, or null if the request or its parsing failed
     */
    public static UpdateInfo fetchUpdate(String version, String channel, String androidVersion){
        try {
            version = normalizeVersion(version);

            //Build URL
            Uri.Builder b = new Uri.Builder();
            // Uri.Builder percent-encodes the query values, so channel or version strings with
            // spaces or symbols stay valid.
            b.scheme("https")
                    .authority("update.api.example")
                    .appendPath("android")
                    .appendQueryParameter("lima_app_version", version)
                    .appendQueryParameter("channel", channel)
                    .appendQueryParameter("android_version", androidVersion);

            String urlString = b.build().toString();

            Logger.log(Log.DEBUG, "UpdaterRequest", urlString);

            URL url = new URL(urlString);

            // Opening the connection sends nothing; getResponseCode below performs the request.
            HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();

            // Any status other than 200 disconnects and throws an IOException carrying the status
            // message. The outer catch turns that into a null result.
            if(urlConnection.getResponseCode() == 200){
                //Read result
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                StringBuilder responseBody = new StringBuilder();
                String rawResult;
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));

                try {
                    // Lines are rejoined with "\n", so the parsed text matches the body apart from
                    // line endings.
                    while ((rawResult = reader.readLine()) != null) {
                        responseBody.append(rawResult).append("\n");
                    }
                } finally {
                    // Closing in finally releases the stream and connection even if reading fails
                    // midway.
                    reader.close();
                    urlConnection.disconnect();
                }

                String result = responseBody.toString();

                //Parse result
                try {
                    JSONObject json = new JSONObject(result);
                    CriticityLevel level;

                    // A missing or non-numeric criticity_level throws JSONException, and the whole
                    // result becomes null instead of defaulting to OK.
                    switch (json.getInt("criticity_level")){
                        case 1:
                            level = CriticityLevel.NORMAL;
                            break;
                        case 2:
                            level = CriticityLevel.CRITICAL;
                            break;
                        case 3:
                            level = CriticityLevel.FORCE_UPDATE;
                            break;
                        case 0:
                            level = CriticityLevel.LOW;
                            break;
                        default:
                            level = CriticityLevel.OK;
                            break;

                    }

                    String message = json.getString("user_message");

                    Logger.log(Log.DEBUG, "UpdaterRequest", "message=" + message);

                    UpdateInfo info = new UpdateInfo(level, message);

                    return info;
                } catch (JSONException jex) {
                    if (Fabric.isInitialized()) {
                        Crashlytics.logException(jex);
                    }
                    jex.printStackTrace();
                }
            }
            else{
                Logger.log(Log.DEBUG, "UpdaterRequest", "IOException");
                urlConnection.disconnect();
                throw new IOException(urlConnection.getResponseMessage());
            }
        } catch (IOException e) {
            if (Fabric.isInitialized()) {
                Crashlytics.logException(e);
            }
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Pads by length alone: "2" becomes "2.0.0" and "2.1" becomes "2.1.0". Anything other than 1
     * or 3 characters, such as "2.10" or "2.1.3", is returned unchanged.
     */
    private static String normalizeVersion(String version){
        // Pads short versions ("x" or "x.x") to the "x.x.x" form
        if(version.length() != 5){

            if(version.length() == 3){
                version += ".0";
            }

            if(version.length() == 1){
                version += ".0.0";
            }
        }
        return version;
    }
}
