/*
 * Keeps a process-wide snapshot of the active status-bar notifications and announces each change
 * with a broadcast. Connection, posting and removal callbacks all replace the snapshot first and
 * then send NOTIFICATIONS_LIST_CHANGED, so receivers calling getNotifications see the refreshed
 * array.
 */
package com.obletec.launcher;

import android.content.Intent;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

public class MainNotificationListener extends NotificationListenerService {

    public static final String NOTIFICATIONS_LIST_CHANGED = "notifications_list_changed";

    /**
     * Starts as an empty array and is replaced wholesale on each refresh, never edited in place.
     */
    static StatusBarNotification[] notifications = new StatusBarNotification[0];

    private void updateCurrentNotifications(){
        try {
            notifications = getActiveNotifications();
        }
        catch (Exception e){
            e.printStackTrace();
            notifications = new StatusBarNotification[0];
        }
    }

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        updateCurrentNotifications();
        sendBroadcast(new Intent(NOTIFICATIONS_LIST_CHANGED));
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        updateCurrentNotifications();
        sendBroadcast(new Intent(NOTIFICATIONS_LIST_CHANGED));
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        updateCurrentNotifications();
        sendBroadcast(new Intent(NOTIFICATIONS_LIST_CHANGED));
    }

    public static StatusBarNotification[] getNotifications() {
        return notifications;
    }
}
