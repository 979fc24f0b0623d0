/*
 * Handles a broadcast that carries a missed-call count and the last caller's number. A count of
 * zero, or no count extra at all, removes the missed-call notification. Otherwise the notification
 * channel is made sure to exist, and a single notification is posted under a fixed id. Its title
 * is singular or plural, and its text is the contact name or, failing that, the raw number.
 * Tapping it opens PhoneActivity in a new task.
 */
package com.obletec.phone;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.obletec.launcher.MainActivity;
import com.obletec.launcher.Utils;
import com.obletec.messages.R;

public class MissedCallNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // Number of missed calls
        int missedCalls = intent.getIntExtra("android.telecom.extra.NOTIFICATION_COUNT", 0);
        // getIntExtra returns 0 when the extra is absent, so a broadcast without a count also
        // clears the notification.
        if (missedCalls == 0) {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(MainActivity.MISSED_CALL_NOTIFICATION_ID);
            return;
        }

        // Number of the last caller
        String number = intent.getStringExtra("android.telecom.extra.NOTIFICATION_PHONE_NUMBER");

        // Contact name of the caller, null if the number is unknown
        String name = Utils.getContactNameOfPhoneNumber(context, number);

        // Intent to start the phone application
        Intent contentIntent = new Intent(context, PhoneActivity.class);
        contentIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with request code 0 for this
        // intent, so the tap target is rebuilt on each broadcast.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, contentIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);

        // Manager for notifications, with channels
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Create the notification channel, if it doesn't already exist
        Uri audio = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // On Android 8.0 and later, a notification posted to a channel that does not exist is not
        // shown, so the channel is created before notify. The id "calls_missed_channel_2" must
        // match the one passed to the builder.
        createNotificationChannel(context, notificationManager, audio);

        // Build the notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "calls_missed_channel_2")
            .setSmallIcon(R.drawable.ic_baseline_phone_24)
            .setContentTitle(missedCalls == 1 ? context.getString(R.string.phone_one_missed_call) : context.getString(R.string.phone_multiple_missed_calls, missedCalls))
            .setContentText(name == null ? number : name)
            // When on notification drawer
            .setPriority(NotificationCompat.PRIORITY_MAX)
            // On lock screen
            .setCategory("missed_call")
            .setAutoCancel(false)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setLocalOnly(true)

            // Tapping on the notification will launch the main activity
            .setContentIntent(pendingIntent);

        // Reuses the id cancelled above, so each broadcast updates one notification in place
        // instead of stacking new ones.
        notificationManager.notify(MainActivity.MISSED_CALL_NOTIFICATION_ID, builder.build());
    }

    private void createNotificationChannel(Context context, NotificationManager notificationManager, Uri audio) {

        // Notification channels exist only from API 26; on older versions the builder's priority
        // and visibility apply instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build();

            String description = context.getString(R.string.phone_notification_channel_description);
            NotificationChannel channel = new NotificationChannel("calls_missed_channel_2", context.getString(R.string.phone_notification_channel_name), NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(description);
            // On API 26 and later, the sound comes from the channel, so the default notification
            // tone is attached here rather than on the builder.
            channel.setSound(audio, audioAttributes);
            channel.enableVibration(true);
            channel.enableLights(true);
            channel.setBypassDnd(true);
            channel.setImportance(NotificationManager.IMPORTANCE_HIGH);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            notificationManager.createNotificationChannel(channel);
        }
    }
}
