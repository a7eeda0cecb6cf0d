/*
 * Turns system media broadcasts into the app's own playback broadcasts: audio becoming noisy sends
 * pause and noisy, and media button presses map to previous, pause, play, next and play/pause. A
 * single headset hook press toggles playback and a double press within half a second skips ahead,
 * counted through shared static state and a delayed check.
 */
package com.fennelin.lima.musicplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;

import com.fennelin.lima.util.Logger;

public class MusicIntentReceiver extends BroadcastReceiver {
    /**
     * Static so the count survives between presses, since each broadcast may be handled by a new
     * receiver instance.
     */
    private static int clickCount = 0;

	@Override
	public void onReceive(final Context context, Intent intent) {
        Logger.log(Log.INFO, "MusicIntentReceiver", "Music Intent Receiver");
		if (intent.getAction().equals(
				android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
            // Both broadcasts go out for one noisy event: a pause request and a separate noisy
            // notice.
            Intent local = new Intent("com.fennelin.MusicIntentReceiver.AUDIO_RECEIVER_PAUSE");  context.sendBroadcast(local);
            Intent localn = new Intent("com.fennelin.MusicIntentReceiver.AUDIO_RECEIVER_NOISY");  context.sendBroadcast(localn);
        } else
		if (intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON) && (intent.getExtras() != null)) {
			KeyEvent keyEvent = (KeyEvent) intent.getExtras().get(Intent.EXTRA_KEY_EVENT);
            // Each press delivers a down and an up event; only the down is handled so one press
            // counts once.
            if (keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
                return;
            }
            switch (keyEvent.getKeyCode()) {
                case KeyEvent.KEYCODE_HEADSETHOOK:{
                    // One click toggles playback, two clicks within the delay skip to the next track
                    clickCount++;
                    // The handler posts to the looper of the thread running onReceive.
                    Handler handler = new Handler();
                    Runnable r = new Runnable()
                    {
                        public void run()
                        {
                            if (clickCount == 1) {
                                Intent local = new Intent("com.fennelin.MusicIntentReceiver.AUDIO_RECEIVER_SWITCH");context.sendBroadcast(local);

                            }
                            if (clickCount == 2) {
                                Intent local = new Intent("com.fennelin.MusicIntentReceiver.AUDIO_RECEIVER_NEXT");context.sendBroadcast(local);

                            }
                            clickCount = 0;
                        }
                    };
                    // Only the first click schedules the check, so a second click within 500 ms
                    // raises the count to 2 without another check. Traces: one click gives 1 and
                    // SWITCH; two give 2 and NEXT; three give 3, which sends nothing before the
                    // reset to 0.
                    if (clickCount == 1) { handler.postDelayed(r, 500); }
                }
                break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    Logger.log(Log.DEBUG, "MusicIntentReceiver", "previous");
                    Intent localpr = new Intent("com.fennelin.MusicIntentReceiver.AUDIO_RECEIVER_PREVIOUS");context.sendBroadcast(localpr);
                    break;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    Logger.log(Log.DEBUG, "MusicIntentReceiver", "pause");
                    Intent localp = new Intent("com.fennelin.MusicIntentReceiver.AUDIO_RECEIVER_PAUSE");context.sendBroadcast(localp);
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    Logger.log(Log.DEBUG, "MusicIntentReceiver", "play");
                    Intent locala = new Intent("com.fennelin.MusicIntentReceiver.AUDIO_RECEIVER_PLAY");context.sendBroadcast(locala);
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    Logger.log(Log.DEBUG, "MusicIntentReceiver", "next");
                    Intent localn = new Intent("com.fennelin.MusicIntentReceiver.AUDIO_RECEIVER_NEXT");context.sendBroadcast(localn);
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    Logger.log(Log.DEBUG, "MusicIntentReceiver", "playPause");
                    Intent localpp = new Intent("com.fennelin.MusicIntentReceiver.AUDIO_RECEIVER_SWITCH");context.sendBroadcast(localpp);
                    break;
                default:
                    break;
            }
        }
	}

}
