/*
 * Performs a blocking HTTP GET and parses the whole response body as one JSON object, so it must
 * not run on the Android main thread.
 */
package com.fennelin.lima.util;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonFetcher {

    public static JSONObject fetchJson(String _webservice_address) throws JSONException {

        JSONObject json = null;
        try {
            URL url = new URL(_webservice_address);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            try {
            // disables http keep-alive
            urlConnection.setRequestProperty("Connection", "close");
            // Only a 200 response is read; any other code, or any I/O failure including a
            // malformed URL, returns null, while a body that is not a JSON object throws
            // JSONException to the caller.
            if (urlConnection.getResponseCode() == 200) {
                BufferedInputStream stream = new BufferedInputStream(urlConnection.getInputStream());

                StringBuilder builder = new StringBuilder();

                BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                try {

                String inputString;
                while ((inputString = reader.readLine()) != null) {
                    builder.append(inputString).append("\n");
                }
                } finally {
                    reader.close();
                }

                String result = builder.toString();

                json = new JSONObject(result);
            }
            } finally {
                // This finally block releases the connection on every path, including a JSON parse
                // failure.
                urlConnection.disconnect();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        return json;

    }

}
