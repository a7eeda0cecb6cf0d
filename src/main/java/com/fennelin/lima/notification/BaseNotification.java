/*
 * Shared base for notifications posted in one fixed slot. Every show and cancel uses the tag text
 * with its hash code as the id, so a newly shown notification from any subclass replaces the
 * current one, and cancel removes it. Subclasses keep their builder and their last built
 * notification in the two package-visible fields for later updates.
 */
package com.fennelin.lima.notification;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

class BaseNotification {
    /**
     * Set when a subclass starts a multi-stage notification; null means no stage has been built on
     * this instance.
     */
    NotificationCompat.Builder builder;
    Notification notification;

    @TargetApi(Build.VERSION_CODES.ECLAIR)
    public static void cancel(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Before the tag-aware call exists, only the id is used. Both branches use the same hash
        // id, so the slot matches the one show posts to.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            notificationManager.cancel("BaseNotification", "BaseNotification".hashCode());
        } else {
            notificationManager.cancel("BaseNotification".hashCode());
        }
    }

    @TargetApi(Build.VERSION_CODES.ECLAIR)
    static void show(Context context, Notification notification) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            notificationManager.notify("BaseNotification", "BaseNotification".hashCode(), notification);
        } else {
            notificationManager.notify("BaseNotification".hashCode(), notification);
        }
    }

    /**
     * Lets callers check whether a pending or ongoing stage was built, since the update methods do
     * nothing without one.
     */
    public boolean hasBuilder() {
        return builder != null;
    }

    /**
     * Null until a subclass stores a built notification.
     */
    public Notification getNotification() {
        return notification;
    }
}
