/*
 * Holds one launchable app entry: labels, icon, profile index, notification intent and removal
 * flag.
 */
package com.obletec.launcher;

import android.app.PendingIntent;
import android.graphics.drawable.Drawable;

public class App{

    String name, packageName, activityName;
    Drawable icon;
    int userProfileIndex;
    PendingIntent notificationIntent;
    Object info;
    boolean canBeRemoved;

}
