/*
 * Posts a status-bar notification as soon as it is constructed, with the given icon, ticker, title
 * and text; tapping it opens the given activity and removes the notification.
 */
package com.selvavel.module.alert;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class NotificationHelper {
    public NotificationHelper(Context context, int iconResource, String ticker, String title, String text, Class<? extends Activity> activityClass) {
        long when = System.currentTimeMillis();
        Intent notificationIntent = new Intent(context, activityClass);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
        Notification notification = new Notification(iconResource, ticker, when);
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notification.setLatestEventInfo(context, title, text, contentIntent);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 1 makes each new notification from here replace the one already shown.
        notificationManager.notify(1, notification);
    }
}
