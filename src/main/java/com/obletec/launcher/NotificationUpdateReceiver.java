/*
 * Relays the notification-change broadcast to MainActivity; because of the cast, it works only
 * when registered with a MainActivity as its context.
 */
package com.obletec.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationUpdateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent.getAction().equals(MainNotificationListener.NOTIFICATIONS_LIST_CHANGED)){
            ((MainActivity)context).updateNotifications();
        }
    }
}
