/*
 * Turns an incoming push broadcast into a notification that opens MainActivity with the message
 * and broadcast id as extras. Each push replaces the previous one, and the receiver also records
 * in shared preferences that a notification is waiting.
 */
package com.sydavia.camejovenjabcg.gcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.sydavia.camejovenjabcg.MainActivity;
import com.sydavia.camejovenjabcg.R;

/**
 * Shows a push message as notification 0, which opens MainActivity with the message and its
 * broadcast id; the pendingNotification flag lets a new launch show it too.
 */
public class PushMessageReceiver extends BroadcastReceiver {

    private static final String CHANNEL_ID = "alerts";

    @Override
    public void onReceive(Context context, Intent intent) {
        String message = intent.getStringExtra("message");

        Intent openIntent = new Intent(context, MainActivity.class);
        // With SINGLE_TOP, a MainActivity already at the top gets the message through onNewIntent
        // instead of a new instance.
        openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        openIntent.putExtra("gcm_message", message);
        openIntent.putExtra("broadcastId", intent.getStringExtra("broadcastId"));
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent, so its extras are
        // overwritten by the latest message and broadcast id.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created on every push; creating a channel that already exists with the
        // same id keeps the existing one.
        notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                context.getString(R.string.action_targeted), NotificationManager.IMPORTANCE_DEFAULT));
        Notification notification = new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(message)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();
        // The fixed id 0 replaces any earlier notification, so only the latest message is shown.
        notificationManager.notify(0, notification);

        // commit writes at once, so the flag is stored before onReceive returns.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("pendingNotification", true).commit();
    }
}
