/*
 * Stores the reminders of one kind (ALARMS or MEDICINES) and keeps AlarmManager in step with them:
 * add writes the set and schedules, and remove writes it and cancels. schedule is also the path
 * ReminderReceiver takes to rearm a reminder after it fires. A reminder's own string is its stored
 * value and, together with the key, the identity of its PendingIntent, so remove cancels exactly
 * what add scheduled. Notification ids and channels are per kind, so at most one notification per
 * kind shows at a time.
 */
package com.obletec.launcher.clock;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.obletec.launcher.MainActivity;
import com.obletec.launcher.Preferences;
import com.obletec.launcher.Utils;
import com.obletec.launcher.medicine.MedicineActivity;
import com.obletec.messages.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

/**
 * The alarms and the medicines, kept in Preferences as "hour:minute" (alarms) or "hour:minute:name" (medicines)
 * and each scheduled daily with AlarmManager; ReminderReceiver posts the notification when one goes off.
 */
public class Reminders {

    public static final String ALARMS = "alarms";
    public static final String MEDICINES = "medicines";

    Context context;
    /**
     * Storage key and kind switch at once; any value other than ALARMS is treated as medicines.
     */
    String key;
    Preferences preferences;

    public Reminders(Context context, String key) {
        this.context = context;
        this.key = key;
        preferences = new Preferences(context);
    }

    boolean isAlarms() {
        return key.equals(ALARMS);
    }

    /**
     * One fixed id per kind, so a new notification replaces the previous one of the same kind and
     * dismissNotification can cancel it.
     */
    int getNotificationId() {
        return isAlarms() ? MainActivity.ALARM_NOTIFICATION_ID : MainActivity.MEDICINE_NOTIFICATION_ID;
    }

    /**
     * Copies the stored set into a list and sorts it by time of day, because the set has no order.
     */
    public ArrayList<String> getList() {
        ArrayList<String> list = new ArrayList<>(preferences.getStringSet(key, new HashSet<String>()));
        Collections.sort(list, new Comparator<String>() {
            @Override
            public int compare(String reminder1, String reminder2) {
                // A limit of 3 keeps colons inside a medicine name in the third part: "8:0:Vit: D"
                // keeps the name "Vit: D".
                String[] parts1 = reminder1.split(":", 3);
                String[] parts2 = reminder2.split(":", 3);
                // Times are compared as minutes of the day because the strings are unpadded: "7:5"
                // is 425 and "12:0" is 720, while plain string order would put "12:0" first.
                int minutes1 = Integer.parseInt(parts1[0]) * 60 + Integer.parseInt(parts1[1]);
                int minutes2 = Integer.parseInt(parts2[0]) * 60 + Integer.parseInt(parts2[1]);
                // Equal times, such as two medicines at 8:00, fall back to string order so the
                // list order stays stable.
                return minutes1 != minutes2 ? minutes1 - minutes2 : reminder1.compareTo(reminder2);
            }
        });
        return list;
    }

    public void add(String reminder) {
        // Works on a copy of the stored set and writes the whole set back; an identical string
        // already present leaves the set unchanged.
        Set<String> reminders = new HashSet<>(preferences.getStringSet(key, new HashSet<String>()));
        reminders.add(reminder);
        preferences.putStringSet(key, reminders);
        // Scheduling follows the write, so the stored list and the armed alarms agree.
        schedule(reminder);
    }

    public void remove(String reminder) {
        Set<String> reminders = new HashSet<>(preferences.getStringSet(key, new HashSet<String>()));
        reminders.remove(reminder);
        // Cancelling needs a PendingIntent equal to the scheduled one; getPendingIntent rebuilds
        // the same data URI for the same string, which makes them match.
        preferences.putStringSet(key, reminders);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(getPendingIntent(reminder));
    }

    /** Schedules the reminder at its next time after now: later today, or tomorrow. */
    void schedule(String reminder) {
        // Parses the hour and minute only; any name after them does not affect the time.
        String[] parts = reminder.split(":", 3);
        Calendar calendar = Calendar.getInstance();
        long now = calendar.getTimeInMillis();
        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0]));
        calendar.set(Calendar.MINUTE, Integer.parseInt(parts[1]));
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Uses <= so that a reminder rescheduled by ReminderReceiver while its own minute is still
        // running moves to tomorrow instead of firing again the same day; e.g. at 14:30 the
        // reminder "7:5" is set for 07:05 tomorrow.
        if (calendar.getTimeInMillis() <= now)
            calendar.add(Calendar.DAY_OF_MONTH, 1);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Without exact-alarm permission the inexact call is used, which the system may deliver
        // later than the set time.
        if (canScheduleExactAlarms())
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), getPendingIntent(reminder));
        else
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), getPendingIntent(reminder));
    }

    /** Before Android 12 every app may; from then on only once the user allows it. */
    boolean canScheduleExactAlarms() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).canScheduleExactAlarms();
    }

    /**
     * The request code is always 0, so PendingIntents are told apart by their data URI; extras do
     * not take part in Intent matching.
     */
    PendingIntent getPendingIntent(String reminder) {
        Intent intent = new Intent(context, ReminderReceiver.class);
        // The key and the reminder string together make the URI unique per reminder, e.g.
        // "reminder:alarms:7:5".
        intent.setData(Uri.fromParts("reminder", key + ":" + reminder, null));
        intent.putExtra("key", key);
        intent.putExtra("reminder", reminder);
        // Passing an explicit mutability flag is required from Android 12; UPDATE_CURRENT
        // refreshes the extras of a matching existing PendingIntent.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static String getTime(Context context, String reminder) {
        String[] parts = reminder.split(":", 3);
        // Passes the raw unpadded hour and minute strings to the shared time formatter.
        return Utils.getShortTime(context, parts[0], parts[1]);
    }

    public static String getName(String reminder) {
        String[] parts = reminder.split(":", 3);
        // Alarms have only two parts, so their name is the empty string.
        return parts.length > 2 ? parts[2] : "";
    }

    void showNotification(String reminder) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // One channel per kind, so alarms and medicines keep separate sound and importance
        // settings.
        String channelId = key + "_channel";
        String appName = context.getString(isAlarms() ? R.string.app_name_alarms : R.string.app_name_medicine);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, appName, NotificationManager.IMPORTANCE_HIGH);
            AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build();
            // Both channels play with alarm usage, but alarms use the default alarm tone and
            // medicines the default notification tone.
            channel.setSound(RingtoneManager.getDefaultUri(isAlarms() ? RingtoneManager.TYPE_ALARM : RingtoneManager.TYPE_NOTIFICATION), audioAttributes);
            notificationManager.createNotificationChannel(channel);
        }

        Intent intent = new Intent(context, isAlarms() ? ClockActivity.class : MedicineActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The kind's notification id doubles as the request code, keeping the two kinds'
        // PendingIntents apart.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, getNotificationId(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Alarms are titled with the app name, medicines with the medicine name; the text is
        // always the formatted time.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(isAlarms() ? R.drawable.ic_baseline_schedule_24 : R.drawable.ic_pill)
                .setContentTitle(isAlarms() ? appName : getName(reminder))
                .setContentText(getTime(context, reminder))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(isAlarms() ? NotificationCompat.CATEGORY_ALARM : NotificationCompat.CATEGORY_REMINDER)
                .setContentIntent(pendingIntent);

        notificationManager.notify(getNotificationId(), builder.build());
    }

    void dismissNotification() {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(getNotificationId());
    }
}
