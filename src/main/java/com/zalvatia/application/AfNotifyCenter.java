/*
 * Builds and posts the app's status-bar notifications. getNotification wraps the caller's intent
 * in a PendingIntent with a fresh request code and picks sound from AfAppSettings. From API 26 on,
 * it routes sound through one of two channels, which channel() creates on first use; on older
 * versions it sets the default sound on the builder. notify then posts the result under a
 * caller-chosen id.
 */
package com.zalvatia.application;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Status-bar notifications of the app (plain android.app.Notification): its logo and name, the
 * given text, opening the given intent; with sound when AfAppSettings says so.
 */
public class AfNotifyCenter {

    private static final String CHANNEL_SOUND = "af_notify_sound";
    private static final String CHANNEL_SILENT = "af_notify_silent";
    /** A distinct request code per notification, so each keeps its own intent extras. */
    private static final AtomicInteger sRequestCode = new AtomicInteger();

    private AfNotifyCenter() {
    }

    public static Notification getNotification(String content, Intent intent) {
        AfApplication app = AfApplication.getApp();
        boolean sound = AfAppSettings.getInstance().isNotifySound();
        // The intent is started from the application context rather than an activity, so it needs
        // a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // FLAG_IMMUTABLE exists only from API 23, so older versions keep just
            // FLAG_UPDATE_CURRENT.
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // Each call takes the next code (1, 2, 3, …), so FLAG_UPDATE_CURRENT never overwrites the
        // extras of an earlier notification's intent.
        PendingIntent pending = PendingIntent.getActivity(app, sRequestCode.incrementAndGet(), intent, flags);

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Here the chosen channel alone decides the sound, so no builder defaults are set.
            builder = new Notification.Builder(app, channel(app, sound));
        } else {
            builder = new Notification.Builder(app);
            if (sound) {
                builder.setDefaults(Notification.DEFAULT_SOUND);
            }
        }
        builder.setSmallIcon(app.getLogoId())
                .setContentTitle(app.getAppName())
                .setContentText(content)
                .setTicker(content)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentIntent(pending);
        return builder.build();
    }

    public static void notify(Notification notification, int id) {
        NotificationManager manager = (NotificationManager) AfApplication.getApp()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting again with the same id replaces the earlier notification.
        manager.notify(id, notification);
    }

    /** Sound is a property of the channel from API 26 on: one channel with it, one without. */
    private static String channel(Context context, boolean sound) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String id = sound ? CHANNEL_SOUND : CHANNEL_SILENT;
        // A channel that already exists is reused unchanged, so it keeps the sound setting it was
        // created with.
        if (manager.getNotificationChannel(id) == null) {
            NotificationChannel channel = new NotificationChannel(id,
                    sound ? "消息通知" : "消息通知（静音）", NotificationManager.IMPORTANCE_DEFAULT);
            if (!sound) {
                // A new channel plays the default sound unless its sound is cleared here.
                channel.setSound(null, null);
            }
            manager.createNotificationChannel(channel);
        }
        return id;
    }
}
