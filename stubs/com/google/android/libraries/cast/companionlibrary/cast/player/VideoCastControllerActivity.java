/*
 * Shows only the title and a play/pause button; the library's activity also has a seek bar,
 * artwork and other playback controls.
 */
package com.google.android.libraries.cast.companionlibrary.cast.player;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;

// Stand-in for the Cast Companion Library's VideoCastControllerActivity: the title of what is cast
// and a play/pause button, for the stand-in device of VideoCastManager.
public class VideoCastControllerActivity extends Activity {

    private TextView title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        title = new TextView(this);
        Button playPause = new Button(this);
        playPause.setText("Play / Pause");
        playPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    VideoCastManager.getInstance().onPlayPauseClicked(v);
                } catch (Exception e) {
                    Log.w("VideoCastController", "play/pause failed", e);
                }
            }
        });
        root.addView(title);
        root.addView(playPause);
        setContentView(root);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            MediaInfo info = VideoCastManager.getInstance().getRemoteMediaInformation();
            title.setText(info == null || info.getMetadata() == null ? "" : info.getMetadata().getString(MediaMetadata.KEY_TITLE));
        } catch (Exception e) {
            finish();
        }
    }
}
