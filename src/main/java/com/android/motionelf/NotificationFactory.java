/*
 * Builds the gamepad connection notification and posts it under one fixed ID, so each call to show
 * replaces the previous notice instead of adding another. On Android 8.0 and newer, a
 * low-importance channel is created before the builder that needs its ID.
 */
package com.android.motionelf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.tormeren.float_window.R;

/**
 * The notification telling whether the gamepad is connected.
 */
public class NotificationFactory {

    private static final String CHANNEL_ID = "device_connection";
    private static final int NOTIFICATION_ID = 1001;

    /**
     * @param connected 1 connected, 0 disconnected
     */
    public static Notification buildNotification(Context context, int connected) {
        Notification.Builder builder;
        // Channels exist only from API 26; older builders take no channel ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.device_connection_channel), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        return builder.setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                .setContentTitle(context.getString(connected == 1 ? R.string.device_connected_notice : R.string.device_disconnected_notice))
                .build();
    }

    public static void show(Context context, Notification notification) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
    }
}
