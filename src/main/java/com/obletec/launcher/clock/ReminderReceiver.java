package com.obletec.launcher.clock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** An alarm or a medicine went off: notify, and schedule it again for the next day. */
public class ReminderReceiver extends BroadcastReceiver {

    /**
     * Each alarm fires only once, so scheduling it again here is what makes a reminder repeat
     * daily.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Reminders reminders = new Reminders(context, intent.getStringExtra("key"));
        String reminder = intent.getStringExtra("reminder");
        reminders.showNotification(reminder);
        reminders.schedule(reminder);
    }
}
