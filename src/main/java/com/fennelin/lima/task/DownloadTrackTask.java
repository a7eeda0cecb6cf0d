/*
 * Downloads each given library path in turn: the data manager maps the path to a URL, the body is
 * streamed while percent progress is published, and a music player event with the current path is
 * posted when a file completes and again when the whole run ends. The loop stops when the context
 * is collected, the task is cancelled, or the volatile stopped flag is set by cancel() or by the
 * cancel callbacks on the main thread.
 */
package com.fennelin.lima.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.fennelin.lima.events.MusicPlayerEvent;
import com.fennelin.lima.managers.DataManager;
import com.valrotor.core.exception.LimaErrorException;

import de.greenrobot.event.EventBus;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class DownloadTrackTask extends AsyncTask<String, Integer, Boolean> {

    private WeakReference<Context> contextRef;

    private long lastUpdate;
    private ArrayList<String> paths;
    private String currentPath;
    private volatile boolean stopped = false;

    public DownloadTrackTask(Context context, ArrayList<String> paths) {
        super();
        this.contextRef = new WeakReference<>(context);
        this.paths = paths;
        this.currentPath = "";
        // Starting the throttle clock at construction means no progress event is posted during the
        // first second.
        this.lastUpdate = System.currentTimeMillis();
    }

    @Override
    protected Boolean doInBackground(String... params) {
        if (contextRef.get() == null) {
            return false;
        }
        else {
            for (String path : paths) {
                if (contextRef.get() == null || stopped) break;

                try {
                    String url = DataManager.obtainInstance().openUrl(path);
                    // Set only after a successful URL lookup, so events name the last path that
                    // actually started downloading; a failed lookup skips that path and keeps the
                    // previous value.
                    currentPath = path;

                    downloadFile(url);

                } catch (LimaErrorException e) {
                    e.printStackTrace();
                }
            }
            return true;
        }
    }

    private void downloadFile(String url) {
        InputStream input = null;
        HttpURLConnection connection = null;
        try {
            if (url != null && !url.isEmpty()) {
                // Create a URL for the desired page
                int total = 0;

                URL u = new URL(url);

                // Setup connection
                connection = (HttpURLConnection) u.openConnection();
                int response = connection.getResponseCode();
                if (response != HttpURLConnection.HTTP_OK) {
                    Log.w("DownloadTrack", "Error " + response + " while retrieving file from " + url);
                } else {

                    input = new BufferedInputStream(connection.getInputStream());

                    byte buffer[] = new byte[1024];
                    int read = 0;
                    while ((read = input.read(buffer)) != -1) {
                        // Returning here skips the completion event, while the finally block still
                        // closes the stream and the connection.
                        if (isCancelled() || stopped)
                            return;


                        total += read;
                        // Guards against an unknown (-1) or zero length; the long multiply avoids
                        // int overflow, since 30,000,000 bytes times 100 exceeds
                        // Integer.MAX_VALUE, and with 512,000 of 1,024,000 bytes read the value is
                        // 50.
                        if (connection.getContentLength() > 0)
                            publishProgress((int) (total * 100L / connection.getContentLength()));
                    }

                    Log.i("DownloadTrack", "ok for " + url);

                    // Publish event for the finished loading
                    EventBus.getDefault().post(new MusicPlayerEvent(currentPath));

                }


            }
        } catch (Exception e) {
            // Any failure, such as a malformed URL or a network error, is logged and the loop
            // moves on to the next path.
            e.printStackTrace();
            Log.e("DownloadTrack", "Something went wrong while retrieving file from " + url + e.toString());
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // True whenever the context was alive at the start, even if single files failed or the
        // loop was stopped.
        if (result) {
            Log.i("DownloadTrack", "Download Track End");
            EventBus.getDefault().post(new MusicPlayerEvent(currentPath)); // mark as finished
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        // Throttled by the time of the last posted update
        if (new org.joda.time.DateTime(lastUpdate).plusSeconds(1).isBeforeNow()) {
            // Sticky so a subscriber that registers later still gets the latest progress; it posts
            // only when more than one second has passed since the last post.
            EventBus.getDefault().postSticky(new MusicPlayerEvent(progress[0], currentPath));
            lastUpdate = System.currentTimeMillis();
        }
    }

    @Override
    protected void onCancelled(Boolean result) {
        super.onCancelled(result);
        stopped = true;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        stopped = true;
    }

    public void cancel() {
        stopped = true;
    }
}
