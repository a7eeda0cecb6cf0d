/*
 * Routes album and artist results from CoreActionService broadcasts to a LibraryCallback, choosing
 * a branch by the intent action and its "resultCode" extra. Codes 201 and 301 show a short toast
 * instead.
 */
package com.fennelin.lima.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.fennelin.lima.activity.LibraryCallback;
import com.limatechnology.lima.android.R;

import java.util.ArrayList;

public class ActionMusicBroadcastReceiver extends BroadcastReceiver {
    /**
     * Held strongly, so the callback stays reachable for as long as this receiver is.
     */
    private LibraryCallback activity;
    public ActionMusicBroadcastReceiver(LibraryCallback act) {
        activity = act;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        int code = intent.getIntExtra("resultCode", -1);
        ArrayList albums = null;
        ArrayList artists = null;

        Bundle extra = intent.getExtras();
        if(extra==null || action==null)
            return;
        if(extra.containsKey("albums"))
            albums = extra.getParcelableArrayList("albums");
        if(extra.containsKey("artists"))
            artists = extra.getParcelableArrayList("artists");
        if ( code != -1 ){// -1: the intent carries no result code

            // A list is shown only when its extra is present and the code is 100. A
            // PIN_SELECT_ALBUM broadcast with code 100 but no "albums" extra matches no branch and
            // is ignored.
            if(action.equals("com.fennelin.CoreActionService.PIN_SELECT_ALBUM") && albums!=null && code==100) {
                activity.showAlbums(albums);
            } else if(action.equals("com.fennelin.CoreActionService.PIN_SELECT_ARTIST") && artists!=null && code==100){
                activity.showArtists(artists);
            }else if(code==101 || code==102 ){
                activity.onItemCountChanged(code);
            }else if(code==201){
                Toast.makeText(context, context.getString( R.string.core_service_error),Toast.LENGTH_SHORT).show();
            }else if(code==301){
                Toast.makeText(context, context.getString(R.string.error_share_url),Toast.LENGTH_SHORT).show();
            }

        }
    }
}
