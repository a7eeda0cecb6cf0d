/*
 * Builds and posts the playback notification with collapsed and expanded custom layouts showing
 * track text, album art and playback controls. The constructor stores the text and posts at once;
 * the setters only update fields, so show must be called again for a change to reach the
 * notification. Each control sends a broadcast with one of the receiver action strings, and Glide
 * loads the track's thumbnail into both layouts asynchronously, updating the same fixed
 * notification id. cancel stops pending image loads and removes the notification.
 */
package com.fennelin.lima.musicplayer;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.NotificationTarget;
import com.fennelin.lima.LimaApplication;
import com.fennelin.lima.activity.MusicPlayerActivity;
import com.fennelin.lima.models.LITrack;
import com.fennelin.lima.util.VersionUtils;
import com.fennelin.lima.util.glide.ThumbnailKeyLoader;
import com.limatechnology.lima.android.R;

class MusicNotification {
    public static final String TAG = MusicNotification.class.getSimpleName();
    /**
     * Last built notification; replaced on each show and returned by getNotification.
     */
    private Notification notification;
    private NotificationManager notificationManager;
    private String title, artist, album, extra;
    private Context context;
    private Bitmap albumArt;
    /**
     * Starts true; it selects the small icon and the play/pause button image on the next build.
     */
    private boolean playing = true;
    private LITrack track;
    /**
     * Glide targets from the last build, kept so the next build or cancel can clear their pending
     * loads.
     */
    private NotificationTarget expandedTarget, collapsedTarget;

    public MusicNotification(Context context,
                             String title,
                             String artist,
                             String album,
                             String extra) {
        this.context = context;
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.extra = extra;
        notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Posts straight away, so the first notification uses the defaults: playing true and no
        // track set yet.
        show();
    }

    void show() {
        buildNotification(title, artist, album, extra);
    }

    @SuppressLint("NewApi")
    private void buildNotification(String title, String artist, String album,
                                   String extra) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                context);
        builder.setSmallIcon(getSmallIconResource());
        builder.setContentTitle(title);
        // fullText joins title and artist with " - " when artist is present, for example "Song -
        // Band"; otherwise it is the title alone.
        String fullText=title;
            if (artist != null) {
                fullText = title + " - " + artist;
            }
            builder.setTicker(title);
        builder.setContentText(artist);
            builder.setContentInfo("info");
        // Public visibility lets the full content show on the lock screen.
        builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        builder.setPriority(Notification.PRIORITY_DEFAULT);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(fullText));

        Intent closeIntent = new Intent();
        closeIntent.setAction("com.fennelin.MusicIntentReceiver.AUDIO_RECEIVER_CLOSE");
        closeIntent.putExtra("NOTIFICATION_CLOSE", "close");
        // Swiping the notification away sends the same close broadcast as the close button, using
        // the same request code 1.
        builder.setDeleteIntent(PendingIntent.getBroadcast(context, 1, closeIntent, 0 ));

        Intent notificationIntent = new Intent(context, MusicPlayerActivity.class);
        // Tapping the notification body opens MusicPlayerActivity.
        builder.setContentIntent(PendingIntent.getActivity(context, 0, notificationIntent, 0));

        RemoteViews rvCollapsed = new RemoteViews(context.getPackageName(),
                R.layout.notification_music);
        rvCollapsed.setTextViewText(R.id.track_title, fullText);
        rvCollapsed.setTextViewText(R.id.track_artist, artist);
        // Below API 16 the collapsed layout hides play/pause, next and close and skips binding
        // images; the expanded layout is attached only from API 16, and older versions mark the
        // notification ongoing instead.
        if (android.os.Build.VERSION.SDK_INT < 16) {
            rvCollapsed.setViewVisibility(R.id.play_pause, View.GONE);
            rvCollapsed.setViewVisibility(R.id.next, View.GONE);
            rvCollapsed.setViewVisibility(R.id.close, View.GONE);
        } else {
            bindImages(rvCollapsed);
        }

        RemoteViews rvExpanded = new RemoteViews(context.getPackageName(),
                R.layout.notification_music_big);
        rvExpanded.setTextViewText(R.id.track_title, fullText);
        rvExpanded.setTextViewText(R.id.track_artist, artist);
        bindImages(rvExpanded);

        bindPrimaryActions(rvCollapsed);
        bindSecondaryActions(rvExpanded);

        notification = builder.build();
        // Custom views are set after build so they replace the builder's standard content.
        notification.contentView = rvCollapsed;
        if (android.os.Build.VERSION.SDK_INT >= 16) {
            notification.bigContentView = rvExpanded;
        }

        if (android.os.Build.VERSION.SDK_INT < 16) {
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
        }
        try {
            // Clearing the previous target cancels its load, so a thumbnail for an earlier build
            // cannot land after this one; the new target redraws the image view and re-posts under
            // the same id when the bitmap arrives.
            if (expandedTarget != null) Glide.clear(expandedTarget);
            // The target binds to the track_image view of the expanded layout and to this
            // notification object.
            NotificationTarget target = new NotificationTarget(context, rvExpanded, R.id.track_image, notification, getNotificationId());
            expandedTarget = target;
            Glide.with(context.getApplicationContext())
                    .using(new ThumbnailKeyLoader(LimaApplication.getInstance()))
                    .load(track)
                    .asBitmap()
                    .centerCrop()
                    .placeholder(R.color.dark_gray)
                    .into(target);
        } catch (IllegalStateException e) {
            e.getStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        }

        try {
            if (collapsedTarget != null) Glide.clear(collapsedTarget);
            // Same load for the collapsed layout, with its own target so each layout's image
            // updates independently.
            NotificationTarget target = new NotificationTarget(context, rvCollapsed, R.id.track_image, notification, getNotificationId());
            collapsedTarget = target;
            Glide.with(context.getApplicationContext())
                    .using(new ThumbnailKeyLoader(LimaApplication.getInstance()))
                    .load(track)
                    .asBitmap()
                    .centerCrop()
                    .placeholder(R.color.dark_gray)
                    .into(target);
        } catch (IllegalStateException e) {
            e.getStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        }

        try {
            // Posting uses the fixed id, so each build replaces the previous notification instead
            // of adding another.
            notificationManager.notify(getNotificationId(), notification);
        } catch (IllegalStateException e) {
            e.getStackTrace();
        }
    }

    private int getSmallIconResource() {
        return playing ? R.drawable.ic_action_play
                : R.drawable.ic_action_pause;
    }

    private void bindImages(RemoteViews views) {
        int playPause;
        if (!playing) {
            // API 21 and above use the black and music icon drawables, older versions the white
            // ones; the play/pause image follows the playing flag.
            playPause = VersionUtils.isSdkAtLeast(21) ?
                    R.drawable.ic_play_arrow_black_24dp : R.drawable.icon_player_play_white;
        } else {
            playPause = VersionUtils.isSdkAtLeast(21) ?
                    R.drawable.ic_pause_black_24dp : R.drawable.icon_player_pause_white;
        }

        int next = R.drawable.ic_skip_next_white_36dp;
        int prev = R.drawable.ic_skip_previous_white_36dp;
        int close = R.drawable.ic_clear_white_24dp;
        if (VersionUtils.isSdkAtLeast(21)) {
            next = R.drawable.icon_music_next;
            prev = R.drawable.icon_music_prev;
            close = R.drawable.ic_clear_black_24dp;
        }

        views.setImageViewResource(R.id.play_pause, playPause);
        views.setImageViewResource(R.id.next, next);
        views.setImageViewResource(R.id.previous, prev);
        views.setImageViewResource(R.id.close, close);
    }

    /**
     * The collapsed layout gets play/pause, close and next; previous is wired only in the expanded
     * layout. Request codes 0, 1 and 2 together with distinct actions keep the three
     * PendingIntents apart.
     */
    private void bindPrimaryActions(RemoteViews views) {
        Intent notificationIntent = new Intent();
        notificationIntent
                .setAction("com.fennelin.MusicIntentReceiver.AUDIO_RECEIVER_SWITCH");
        notificationIntent.putExtra("NOTIFICATION_PAUSE", "pause");
        views.setOnClickPendingIntent(R.id.play_pause, PendingIntent.getBroadcast(context,
                0, notificationIntent, 0));

        Intent closeIntent = new Intent();
        closeIntent
                .setAction("com.fennelin.MusicIntentReceiver.AUDIO_RECEIVER_CLOSE");
        closeIntent.putExtra("NOTIFICATION_CLOSE", "close");
        views.setOnClickPendingIntent(R.id.close, PendingIntent
                .getBroadcast(context, 1, closeIntent, 0));

        Intent nextIntent = new Intent();
        nextIntent
                .setAction("com.fennelin.MusicIntentReceiver.AUDIO_RECEIVER_NEXT");
        nextIntent.putExtra("NOTIFICATION_NEXT", "next");
        views.setOnClickPendingIntent(R.id.next, PendingIntent.getBroadcast(context,
                2, nextIntent, 0));
    }

    /**
     * Previous shares request code 0 with play/pause but has its own action, so the two resolve to
     * different PendingIntents; the other three match those in bindPrimaryActions.
     */
    private void bindSecondaryActions(RemoteViews views) {
        Intent previousIntent = new Intent();
        previousIntent
                .setAction("com.fennelin.MusicIntentReceiver.AUDIO_RECEIVER_PREVIOUS");
        previousIntent.putExtra("NOTIFICATION_PREVIOUS", "previous");
        views.setOnClickPendingIntent(R.id.previous, PendingIntent.getBroadcast(context,
                0, previousIntent, 0));

        Intent notificationIntent = new Intent();
        notificationIntent
                .setAction("com.fennelin.MusicIntentReceiver.AUDIO_RECEIVER_SWITCH");
        notificationIntent.putExtra("NOTIFICATION_PAUSE", "pause");
        views.setOnClickPendingIntent(R.id.play_pause, PendingIntent.getBroadcast(context,
                0, notificationIntent, 0));

        Intent closeIntent = new Intent();
        closeIntent
                .setAction("com.fennelin.MusicIntentReceiver.AUDIO_RECEIVER_CLOSE");
        closeIntent.putExtra("NOTIFICATION_CLOSE", "close");
        views.setOnClickPendingIntent(R.id.close, PendingIntent
                .getBroadcast(context, 1, closeIntent, 0));

        Intent nextIntent = new Intent();
        nextIntent
                .setAction("com.fennelin.MusicIntentReceiver.AUDIO_RECEIVER_NEXT");
        nextIntent.putExtra("NOTIFICATION_NEXT", "next");
        views.setOnClickPendingIntent(R.id.next, PendingIntent.getBroadcast(context,
                2, nextIntent, 0));
    }

    public Notification getNotification() {
        return notification;
    }

    public int getNotificationId() {
        // One fixed id is shared by notify, cancel and both Glide targets, so all of them address
        // the same notification.
        return 1111;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    void setExtra(String extra){ this.extra = extra; }

    public void setAlbumArt(Bitmap albumArt) { this.albumArt = albumArt; }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }
    
    /**
     * The track is the model Glide loads through ThumbnailKeyLoader on the next show.
     */
    public void setTrack(LITrack track){ this.track = track; }

    public void cancel() {
        // Clearing the targets first keeps a late thumbnail load from re-posting the notification
        // after it is cancelled.
        if (expandedTarget != null) Glide.clear(expandedTarget);
        if (collapsedTarget != null) Glide.clear(collapsedTarget);
        notificationManager.cancel(getNotificationId());
    }
}
