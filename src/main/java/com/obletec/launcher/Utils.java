/*
 * Static helpers shared across the launcher: building the app list from launchable activities,
 * loading icons on demand or in the background, starting apps or pending notification intents,
 * comparing the saved home grid, choosing bundled icons, keyboard control, short date and time
 * text, contact name lookup and analytics events. getAppsList fills App objects whose info field
 * holds either a LauncherActivityInfo or a ResolveInfo, depending on which path built them, and
 * loadAppIcon picks its loader from that type. Labels are cached in Preferences under
 * "label-<package>-<activity>", so once a label is stored it is read back instead of being asked
 * from the system.
 */
package com.obletec.launcher;

import android.app.ActivityOptions;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.UserHandle;
import android.provider.ContactsContract;
import android.text.format.DateFormat;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obletec.launcher.clock.ClockActivity;
import com.obletec.launcher.medicine.MedicineActivity;
import com.obletec.messages.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Utils {

    /**
     * On Android O and later, lists launchable activities from every user profile through
     * LauncherApps. It records each profile index so that openRegularApp can start the activity in
     * the same profile. If the service is missing, or on older versions, it falls back to
     * PackageManager for the current user only. Both paths skip this launcher's own MainActivity.
     * Both mark an app as not removable if it is this package, one of the two sibling packages
     * named, or a system or updated system app.
     */
    public static ArrayList<App> getAppsList(Context context, Preferences preferences) {

        String thisPackageName = context.getPackageName();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            LauncherApps launcher = context.getSystemService(LauncherApps.class);
            if (launcher != null) {

                List<UserHandle> profiles = launcher.getProfiles();

                ArrayList<App> apps = new ArrayList<>();
                for (int userProfileIndex = 0; userProfileIndex < profiles.size(); userProfileIndex++) {

                    // A null package name asks for the launchable activities of all packages in
                    // that profile.
                    for (LauncherActivityInfo launcherActivityInfo : launcher.getActivityList(null, profiles.get(userProfileIndex))) {

                        ApplicationInfo ai = launcherActivityInfo.getApplicationInfo();

                        if (ai.packageName.equals(thisPackageName) && launcherActivityInfo.getName().equals(MainActivity.class.getName()))
                            continue;//Skip our launcher

                        App app = new App();
                        app.packageName = ai.packageName;
                        app.activityName = launcherActivityInfo.getName();
                        app.info = launcherActivityInfo;
                        String nameInPreferencesKey = "label-" + app.packageName + "-" + app.activityName;
                        // A cached label wins over the system label, so a later change to an app's
                        // label is not seen while its key is stored.
                        app.name = preferences.getString(nameInPreferencesKey, null);
                        if (app.name == null) {
                            app.name = launcherActivityInfo.getLabel().toString();
                            preferences.putString(nameInPreferencesKey, app.name);
                        }
                        // An empty label, whether stored or fresh, is replaced only for display;
                        // the empty string stays in preferences.
                        if (app.name.length() == 0) //Could happen.
                            app.name = context.getString(R.string.app_without_name);
                        // This is the position in getProfiles() order, which openRegularApp reads
                        // again at launch time.
                        app.userProfileIndex = userProfileIndex;
                        app.canBeRemoved = true;
                        // FLAG_SYSTEM marks apps on the system image, and FLAG_UPDATED_SYSTEM_APP
                        // marks such apps after an update; both are kept out of removal.
                        if (app.packageName.equals(thisPackageName) || app.packageName.equals("com.obletec.phone") || app.packageName.equals("com.obletec.messages")
                                || (ai.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM
                                || (ai.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)
                            app.canBeRemoved = false;
                        apps.add(app);
                    }
                }
                return apps;
            }
        }

        Intent main = new Intent(Intent.ACTION_MAIN, null);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> unfilteredResove = pm.queryIntentActivities(main, 0);

        ArrayList<App> apps = new ArrayList<>();
        for (ResolveInfo info : unfilteredResove) {

            ApplicationInfo ai = info.activityInfo.applicationInfo;

            if (ai.packageName.equals(thisPackageName) && info.activityInfo.name.equals(MainActivity.class.getName()))
                continue;//Skip our launcher

            App app = new App();
            app.packageName = ai.packageName;
            app.activityName = info.activityInfo.name;
            app.info = info;
            String nameInPreferencesKey = "label-" + app.packageName + "-" + app.activityName;
            app.name = preferences.getString(nameInPreferencesKey, null);
            if (app.name == null) {
                app.name = info.loadLabel(pm).toString();
                preferences.putString(nameInPreferencesKey, app.name);
            }
            if (app.name.length() == 0) //Could happen.
                app.name = context.getString(R.string.app_without_name);
            // The fallback path sees only the current user, so every entry gets profile 0.
            app.userProfileIndex = 0;
            app.canBeRemoved = true;
            if (app.packageName.equals(thisPackageName) || app.packageName.equals("com.obletec.phone") || app.packageName.equals("com.obletec.messages")
                    || (ai.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM
                    || (ai.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)
                app.canBeRemoved = false;
            apps.add(app);
        }
        return apps;
    }

    /**
     * Sets app.icon and shows it in iconImage when one is given. With a null iconImage it only
     * fills the cache, which is how the background loaders call it. The "sos" entry uses a bundled
     * drawable, ResolveInfo entries load through the PackageManager, and LauncherActivityInfo
     * entries request the icon at density 400. If no icon is produced the view is cleared, and a
     * null info is logged as an analytics event.
     */
    public static void loadAppIcon(Context context, App app, ImageView iconImage, PackageManager packageManager) {

        if (app.activityName.equals("sos")) {
            app.icon = context.getResources().getDrawable(R.drawable.ic_medical_services_white_24dp);
            if (app.icon != null && iconImage != null) {
                iconImage.setImageDrawable(app.icon);
                return;
            }
        } else if (app.info instanceof ResolveInfo) {
            app.icon = ((ResolveInfo) app.info).loadIcon(packageManager);
            if (app.icon != null && iconImage != null) {
                iconImage.setImageDrawable(app.icon);
                return;
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (app.info == null) {
                sendEvent(context, "nullLauncherActivityInfo" + app.packageName + app.activityName);
            } else {
                // Any info that is not a ResolveInfo is treated as the LauncherActivityInfo that
                // getAppsList stores on its LauncherApps path.
                app.icon = ((LauncherActivityInfo) app.info).getIcon(400);
                if (app.icon != null && iconImage != null) {
                    iconImage.setImageDrawable(app.icon);
                    return;
                }
            }
        }

        if (iconImage != null)
            iconImage.setImageDrawable(null);
    }

    /**
     * Fills missing icons on the shared AsyncTask background executor without blocking the caller.
     * Views pick the icons up the next time they read app.icon.
     */
    public static void loadIconsInBackground(final Context context, final ArrayList<App> apps) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                PackageManager packageManager = context.getPackageManager();
                for (App app : apps) {
                    if (app.icon == null)
                        loadAppIcon(context, app, null, packageManager);
                }
            }
        });
    }

    /**
     * Grid variant of the loader above; empty cells are null and are skipped.
     */
    public static void loadIconsInBackground(final Context context, final App[][] apps) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                PackageManager packageManager = context.getPackageManager();
                for (int row = 0; row < apps.length; row++) {
                    for (int column = 0; column < apps[row].length; column++) {
                        App app = apps[row][column];
                        if (app != null && app.icon == null)
                            loadAppIcon(context, apps[row][column], null, packageManager);
                    }
                }
            }
        });
    }

    /**
     * Tries three ways in order: a pending notification intent stored on the app;
     * LauncherApps.startMainActivity on Android M and later, in the saved profile on O and later
     * or the current user before that; then a plain explicit intent. Each stage returns on
     * success. A SecurityException or ActivityNotFoundException is logged as an event and not
     * rethrown. Apps in this package skip LauncherApps and go straight to the explicit intent.
     */
    public static void openRegularApp(Context context, App app) {

        if (app.notificationIntent != null) {
            if (openNotificationIntent(app.notificationIntent)) {
                // The intent is cleared whether or not the send succeeds, so a notification intent
                // is sent at most once.
                app.notificationIntent = null;
                return;
            } else
                app.notificationIntent = null;//Try once
        }

        String thisPackageName = context.getPackageName();
        if (!app.packageName.equals(thisPackageName) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            LauncherApps launcherApps = context.getSystemService(LauncherApps.class);
            if (launcherApps != null) {

                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        List<UserHandle> profiles = launcherApps.getProfiles();
                        launcherApps.startMainActivity(new ComponentName(app.packageName, app.activityName), profiles.get(app.userProfileIndex), null, null);
                    } else {
                        launcherApps.startMainActivity(new ComponentName(app.packageName, app.activityName), android.os.Process.myUserHandle(), null, null);
                    }
                    return;
                } catch (SecurityException error) {
                    sendEvent(context, "startMainActivitySecurityException" + app.packageName + app.activityName);
                }
            }
        }

        Intent i = new Intent();
        i.setComponent(new ComponentName(app.packageName, app.activityName));
        try {
            context.startActivity(i);
        } catch (ActivityNotFoundException error) {
            sendEvent(context, "startMainActivityActivityNotFoundException" + app.packageName + app.activityName);
        }
    }

    /**
     * Uses FLAG_ACTIVITY_NEW_TASK so the start also works from a context that is not an Activity.
     */
    private static void openActivity(Context context, App app) {
        Intent i = new Intent();
        i.setComponent(new ComponentName(app.packageName, app.activityName));
        i.setAction(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    /**
     * Returns true if the pending intent was sent and false if it was cancelled. On Android 14 and
     * later the send passes options that opt in to starting an activity from the background.
     */
    public static boolean openNotificationIntent(PendingIntent pendingIntent) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                ActivityOptions options = ActivityOptions.makeBasic();
                options.setPendingIntentBackgroundActivityStartMode(ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
                pendingIntent.send(options.toBundle());
            } else {
                pendingIntent.send();
            }
            return true;
        } catch (PendingIntent.CanceledException error) {
            error.printStackTrace();
            return false;
        }
    }

    /**
     * Returns true as soon as any cell differs from the id saved under "action-<row>-<column>",
     * and "none" stands in for keys never saved. For example, a cell holding "none" with no saved
     * key counts as unchanged. Each cell is dereferenced, so none may be null.
     */
    public static boolean checkAppGridChanged(String[][] apps, Preferences preferences) {
        for (int row = 0; row < apps.length; row++) {
            for (int column = 0; column < apps[row].length; column++) {
                String app = apps[row][column];
                String appInPreferencesKey = "action-" + row + "-" + column;
                String appInPreferences = preferences.getString(appInPreferencesKey, "none");
                if (app.equals(appInPreferences) == false)
                    return true;
            }
        }
        return false;
    }

    /**
     * Maps a grid preference id to a bundled icon for built-in entries. Activity ids have the form
     * <package>-<activity class>-0, for example this package's ClockActivity. Any other id returns
     * null.
     */
    public static Drawable getIcon(Context context, Resources resources, String preference) {
        String thisPackageName = context.getPackageName();
        if (preference.equals("sos")) {
            return resources.getDrawable(R.drawable.ic_medical_services_white_24dp);
        } else if (preference.equals(thisPackageName + "-" + ClockActivity.class.getName() + "-0")) {
            return resources.getDrawable(R.drawable.ic_baseline_schedule_24);
        } else if (preference.equals("photos")) {
            return resources.getDrawable(R.drawable.ic_baseline_image_24);
        } else if (preference.equals(thisPackageName + "-" + MedicineActivity.class.getName() + "-0")) {
            return resources.getDrawable(R.drawable.ic_pill);
        } else if (preference.equals("com.obletec.messages-com.obletec.messages.MessagesActivity-0")) {
            return resources.getDrawable(R.drawable.ic_baseline_mail_outline_24);
        } else if (preference.equals("com.obletec.phone-com.obletec.phone.PhoneActivity-0")) {
            return resources.getDrawable(R.drawable.ic_baseline_phone_24);
        }
        return null;
    }

    public static void openKeyboard(Context context, EditText editText) {
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The field is focused first so that the keyboard opened with SHOW_FORCED sends its input
        // to editText.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    public static void closeKeyboard(Context context, EditText editText) {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * The date is always month/day with no year and no padding, while the time follows the
     * device's 12/24-hour setting. For example, the result could be "3/7 14:05".
     */
    public static String getShortDateAndTime(Context context, long timeInMillis) {
        CharSequence dateString = DateFormat.format("M/d", timeInMillis);
        String timeString = DateFormat.getTimeFormat(context).format(timeInMillis);
        return dateString + " " + timeString;
    }

    public static String getShortTime(Context context, long timeInMillis) {
        return DateFormat.getTimeFormat(context).format(timeInMillis);
    }

    /**
     * Builds today's date at the given hour and minute with seconds zeroed, so it can reuse the
     * millisecond formatter.
     */
    public static String getShortTime(Context context, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return getShortTime(context, calendar.getTimeInMillis());
    }

    /**
     * Integer.parseInt throws NumberFormatException for non-numeric text, and nothing here catches
     * it.
     */
    public static String getShortTime(Context context, String hour, String minute) {

        int hourInt = Integer.parseInt(hour);
        int minuteInt = Integer.parseInt(minute);

        return getShortTime(context, hourInt, minuteInt);
    }

    /**
     * Returns the display name of the first contact that PhoneLookup matches to the number. It
     * returns null for a null or empty number, no match, a null cursor, or an
     * IllegalArgumentException from the query, which is logged as an event.
     */
    public static String getContactNameOfPhoneNumber(Context context, String phoneNumber) {

        if (phoneNumber == null || phoneNumber.length() == 0)
            return null;

        // define the columns I want the query to return
        String[] projection = new String[]{ContactsContract.Contacts.DISPLAY_NAME};
        try {
            // encode the phone number and build the filter URI
            Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));

            // query time
            Cursor cursor = context.getContentResolver().query(contactUri, projection, null, null, null);

            if (cursor == null)
                return null;

            String contactName = null;
            if (cursor.moveToFirst()) {
                contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            }
            cursor.close();
            return contactName;
        } catch (IllegalArgumentException exception) {
            sendEvent(context, "IllegalArgumentException2");
            return null;
        }
    }

    /**
     * A package counts as installed when getPackageInfo finds it; NameNotFoundException means it
     * is not installed.
     */
    public static boolean isAppInstalled(PackageManager packageManager, String packageName) {
        try {
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException ignored) {}
        return false;
    }

    /**
     * The message itself becomes the event name, and the bundle is empty. Several callers append
     * package and activity names to it.
     */
    public static void sendEvent(Context context, String message) {
        Bundle bundle = new Bundle();
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
        analytics.logEvent(message, bundle);
    }
}
