/*
 * Serves as a home screen: it draws a clock above a grid of shortcut buttons and two bottom
 * buttons, and each grid cell's target comes from the preference keys "action-r-c" and
 * "action-name-r-c". onCreate writes default cells on first run, parses each cell into an App, and
 * then setLayout places the views at positions computed from the Buttons measurements. While the
 * activity is visible, a clock receiver keeps the time current. If notification access is granted,
 * a receiver for the listener's change broadcast re-marks buttons whose app has a clearable
 * notification and stores that notification's intent. The SOS path finds an emergency number,
 * sometimes after a permission round trip, and opens a dialer.
 */
package com.obletec.launcher;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.LauncherApps;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.UserHandle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.telephony.emergency.EmergencyNumber;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.obletec.launcher.clock.ClockActivity;
import com.obletec.launcher.medicine.MedicineActivity;
import com.obletec.messages.R;

import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class MainActivity extends AppCompatActivity {
    /**
     * Request codes and notification ids are distinct public constants; findAppForNotification
     * matches notification ids 12, 13 and 16 against them, and this class's permission handler
     * reacts only to EMERGENCY_REQUEST_CODE.
     */
    public static final int READ_CALL_LOG_AND_READ_CONTACTS_REQUEST_CODE = 1;
    public static final int CALL_PHONE_REQUEST_CODE = 2;
    public static final int CHANGE_DEFAULT_DIALER_REQUEST_CODE = 3;
    public static final int WRITE_CONTACTS_AND_GET_ACCOUNTS_REQUEST_CODE = 4;
    public static final int CONTACT_ACTIVITY_REQUEST_CODE = 5;
    public static final int ALARM_ACTIVITY_REQUEST_CODE = 6;
    public static final int MESSAGES_ACTIVITY_REQUEST_CODE = 7;
    public static final int READ_SMS_REQUEST_CODE = 8;
    public static final int CHANGE_DEFAULT_SMS_APP_REQUEST_CODE = 9;
    public static final int COMPOSE_ACTIVITY_REQUEST_CODE = 10;
    public static final int SEND_SMS_REQUEST_CODE = 11;
    public static final int ALARM_NOTIFICATION_ID = 12;
    public static final int MEDICINE_NOTIFICATION_ID = 13;
    public static final int NEW_MESSAGE_NOTIFICATION_ID = 14;
    public static final int INCOMING_CALL_NOTIFICATION_ID = 15;
    public static final int MISSED_CALL_NOTIFICATION_ID = 16;
    public static final int UNINSTALL_APP_REQUEST_CODE = 17;
    public static final int READ_CONTACTS_REQUEST_CODE = 18;
    public static final int CHOOSE_CONTACT_ACTIVITY_REQUEST_CODE = 19;
    public static final int ALARM_DISMISS_REQUEST_CODE = 20;
    public static final int PHONE_DISMISS_CALL_REQUEST_CODE = 21;
    public static final int PHONE_ANSWER_CALL_REQUEST_CODE = 22;
    public static final int EMERGENCY_REQUEST_CODE = 23;
    public static final int POST_NOTIFICATIONS_REQUEST_CODE = 24;
    public static final int SCHEDULE_EXACT_ALARM_PERMISSION_REQUEST_CODE = 25;

    Buttons buttons;
    PocketProtection pocketProtection;
    /**
     * The four grid arrays share the shape numberOfRows by numberOfColumns and the same [r][c]
     * index: the raw action string, its label, its button view, and the parsed App, which stays
     * null for "none" or any action that is not recognised.
     */
    String[][] actions;
    App[][] apps;
    String[][] actionsNames;
    LinearLayout[][] actionsButtons;
    PackageManager packageManager;

    TextView clockTimeView = null;
    TextView clockDateView = null;
    NotificationUpdateReceiver notificationUpdateReceiver = null;
    /**
     * Filled when a notification from a gallery-category app is seen, and consumed or cleared by
     * openPhotosApp.
     */
    PendingIntent photosNotificationIntent = null;
    /**
     * Set once any answer to the emergency permission request is a denial, so that openSOSApp,
     * which is called again from the result handler, does not ask again in a loop.
     */
    boolean phoneStatePermissionDenied = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Slides in from the left; finish plays the mirrored slide-out.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);

        packageManager = getPackageManager();
        buttons = new Buttons(this);

        //initializing launcher for the first time:
        if (!buttons.preferences.getBoolean("initialized", false)) {
            String packageName = getPackageName();
            boolean supportsCalling = packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
            // Some devices lack the telephony feature flag but still report a radio type, so
            // either test is enough to count as able to make calls.
            if (!supportsCalling) {
                TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                boolean isPhone = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
                if (isPhone)
                    supportsCalling = true;
            }

            Preferences preferences = buttons.preferences;
            // A launcher cell is stored as "package-activity-profileIndex"; onCreate treats a
            // value as an app only when splitting it on "-" gives exactly three parts.
            preferences.putString("action-0-1", packageName + "-" + ClockActivity.class.getName() + "-0");
            preferences.putString("action-1-0", "photos");
            preferences.putString("action-1-1", packageName + "-" + MedicineActivity.class.getName() + "-0");
            // Without calling support, the SOS, messages and phone cells stay unset and later read
            // back as "none", which shows them as empty picker slots.
            if (supportsCalling) {
                preferences.putString("action-0-0", "sos");
                preferences.putString("action-2-0", "com.obletec.messages" + "-" + "com.obletec.messages.MessagesActivity" + "-0");
                preferences.putString("action-2-1", "com.obletec.phone" + "-" + "com.obletec.phone.PhoneActivity" + "-0");
            }

            preferences.putString("action-name-0-1", getString(R.string.app_name_alarms));
            preferences.putString("action-name-1-0", getString(R.string.app_name_photos));
            preferences.putString("action-name-1-1", getString(R.string.app_name_medicine));
            if (supportsCalling) {
                preferences.putString("action-name-0-0", getString(R.string.app_name_sos));
                preferences.putString("action-name-2-0", getString(R.string.app_name_messages));
                preferences.putString("action-name-2-1", getString(R.string.app_name_phone));
            }

            preferences.putBoolean("initialized", true);
        }

        List<UserHandle> profiles = null;
        LauncherApps launcher = null;
        // LauncherApps is used only from Android 8; the profiles list it returns is indexed by
        // each App's userProfileIndex.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            launcher = (LauncherApps) getSystemService(Context.LAUNCHER_APPS_SERVICE);
            profiles = launcher.getProfiles();
        }

        actions = new String[buttons.numberOfRows][];
        actionsNames = new String[buttons.numberOfRows][];
        actionsButtons = new LinearLayout[buttons.numberOfRows][];
        apps = new App[buttons.numberOfRows][];
        for (int r = 0; r < actions.length; r++) {
            actions[r] = new String[buttons.numberOfColumns];
            actionsNames[r] = new String[buttons.numberOfColumns];
            actionsButtons[r] = new LinearLayout[buttons.numberOfColumns];
            apps[r] = new App[buttons.numberOfColumns];
            for (int c = 0; c < actions[r].length; c++) {
                // A missing key reads as "none" with an empty label, which makes the cell an empty
                // slot.
                actions[r][c] = buttons.preferences.getString("action-" + r + "-" + c, "none");
                actionsNames[r][c] = buttons.preferences.getString("action-name-" + r + "-" + c, "");

                String[] actionParts = actions[r][c].split("-");
                // For example, "p.q-p.q.Main-0" splits into package "p.q", activity "p.q.Main" and
                // profile 0. The sos and photos tokens have no dashes, so they split into one part
                // and are checked below.
                if (actionParts.length == 3) { //it's a launcher intent
                    App a = new App();
                    a.packageName = actionParts[0];
                    a.activityName = actionParts[1];
                    a.name = actionsNames[r][c];
                    a.userProfileIndex = Integer.parseInt(actionParts[2]);

                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    // The explicit component decides the resolution; the action and category only
                    // complete the intent passed to the resolvers.
                    intent.addCategory(Intent.CATEGORY_HOME);
                    intent.setComponent(new ComponentName(a.packageName, a.activityName));
                    // From Android 8 the activity is resolved for the stored profile's user; older
                    // versions resolve through PackageManager, which ignores the profile index.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        if (launcher != null)
                            a.info = launcher.resolveActivity(intent, profiles.get(a.userProfileIndex));
                    } else
                        a.info = getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);

                    apps[r][c] = a;
                } else if (actions[r][c].equals("sos")) {
                    App a = new App();
                    a.packageName = getPackageName();
                    a.activityName = "sos";
                    apps[r][c] = a;
                } else if (actions[r][c].equals("photos")) {
                    App a = new App();
                    a.packageName = getPackageName();
                    a.activityName = "photos";
                    apps[r][c] = a;
                }
            }
        }

        // setLayout creates pocketProtection and the views that onResume and the receivers use, so
        // it must run in onCreate before the first resume.
        setLayout();
        Utils.loadIconsInBackground(this, apps);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with unregisterClockReceiver in onStop, so the clock updates only while the
        // activity is visible.
        registerClockReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        pocketProtection.onResume();
        buttons.onResume(this);

        // The wizard is launched on every resume until it stores "wizard-complete".
        if (!buttons.preferences.getBoolean("wizard-complete", false))
            startActivity(new Intent(this, WizardActivity.class));

        //check if the app grid changed - reload if so:
        if (Utils.checkAppGridChanged(actions, buttons.preferences)) {
            //reload layout
            finish();
            startActivity(getIntent());
        }

        // ACTION_TIME_TICK fires only at minute boundaries, so the clock is filled in right away.
        updateTime();

        //init notifications:
        if (hasNotificationsAccessPermission(this)) {
            notificationUpdateReceiver = new NotificationUpdateReceiver();
            // From Android 13 an export flag is passed; RECEIVER_EXPORTED lets the receiver accept
            // the change broadcast whatever its sender.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                registerReceiver(notificationUpdateReceiver, new IntentFilter(MainNotificationListener.NOTIFICATIONS_LIST_CHANGED), Context.RECEIVER_EXPORTED);
            else registerReceiver(notificationUpdateReceiver, new IntentFilter(MainNotificationListener.NOTIFICATIONS_LIST_CHANGED));

            // Brings the markers up to date at once instead of waiting for the next change
            // broadcast.
            updateNotifications();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        pocketProtection.onPause();
        if (notificationUpdateReceiver != null) {
            // An IllegalArgumentException from a receiver that is not registered is ignored, and
            // setting the field to null makes a repeated pause harmless.
            try {
                unregisterReceiver(notificationUpdateReceiver);
            } catch (IllegalArgumentException ignored) {
            }
            notificationUpdateReceiver = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterClockReceiver();
    }

    @Override
    public void onBackPressed() {
        //disable back button
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == EMERGENCY_REQUEST_CODE) {
            // An empty result means the dialog was cancelled, and SOS is not retried.
            if (grantResults.length == 0) return; //the request was cancelled
            for (int grantResult : grantResults) {
                // Any denial sets the flag, so the retry below uses the default number instead of
                // asking again.
                if (grantResult != PackageManager.PERMISSION_GRANTED) phoneStatePermissionDenied = true;
            }
            // Retried after the answer; with the permission granted, the number list can now be
            // read.
            openSOSApp();
        }
    }

    private void setLayout() {
        Resources resources = getResources();

        RelativeLayout rootLayout = new RelativeLayout(this);
        pocketProtection = new PocketProtection(this, rootLayout, buttons);
        rootLayout.setBackgroundResource(buttons.getThemeResource("background"));
        buttons.registerRootToHandleClicks(rootLayout);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        // The grid is anchored to the bottom, and y is worked out upward from the bottom bar. For
        // example, with height 1000, bottomHeight 100, clockHeight 80, cellDimension 200,
        // innerMargin 10 and 3 rows: 1000-100-80-200-210*2 = 200. The clock then spans 200 to 280,
        // and the rows start at 280, 490 and 700, so the last row ends at 900, the top of the
        // bottom bar.
        int y = buttons.height - buttons.bottomHeight - buttons.clockHeight - buttons.cellDimension - (buttons.cellDimension + buttons.innerMargin) * (actions.length - 1);

        // The clock row is split into two equal halves inside the side margins: the date goes on
        // the left and the time on the right.
        int clockDateWidth = (buttons.width - buttons.margin * 2) / 2;
        clockDateView = buttons.addText(this, rootLayout, buttons.margin, y, clockDateWidth, buttons.clockHeight, Gravity.LEFT | Gravity.CENTER_VERTICAL, buttons.textViewTextSize, "");
        clockDateView.setMaxLines(2);

        int clockTimeSize = buttons.textViewTextSizeLarge;
        // Text size settings 1 and 2 scale the time from the normal text size (1.9x and 1.4x);
        // every other setting keeps the large size.
        if (buttons.textSize == 1)
            clockTimeSize = (int) (buttons.textViewTextSize * 1.9f);
        else if (buttons.textSize == 2) {
            clockTimeSize = (int) (buttons.textViewTextSize * 1.4f);
        }

        clockTimeView = buttons.addText(this, rootLayout, clockDateWidth + buttons.margin, y, clockDateWidth, buttons.clockHeight, Gravity.RIGHT | Gravity.CENTER_VERTICAL, clockTimeSize, "");
        clockTimeView.setMaxLines(1);
        // Horizontal scrolling keeps a long time string on one line instead of wrapping it.
        clockTimeView.setHorizontallyScrolling(true);

        y += buttons.clockHeight;
        for (int r = 0; r < actions.length; r++) {
            // The row is centred. For example, with width 720, 3 columns, cell 200 and innerMargin
            // 10, the row is 620 wide, so x = 360 - 310 = 50.
            int x = buttons.width / 2 - (buttons.numberOfColumns * buttons.cellDimension + (buttons.numberOfColumns - 1) * buttons.innerMargin) / 2;

            for (int c = 0; c < actions[r].length; c++) {
                String action = actions[r][c];

                // These copies are final so that the click listener can capture this cell's
                // indices.
                final int finalR = r;
                final int finalC = c;
                actionsButtons[r][c] = buttons.addImageButton(this, rootLayout, x, y, buttons.cellDimension, buttons.cellDimension, 0, actionsNames[r][c], new OnClickListener() {
                    @Override
                    public void onClick(Context context) {
                        // An empty cell opens the app picker, passing this row and column so that
                        // the choice can be stored for this cell.
                        if (action.equals("none")) {
                            Intent i = new Intent(context, SettingsSelectAppsListActivity.class);
                            i.putExtra("row", finalR);
                            i.putExtra("column", finalC);
                            startActivity(i);
                        } else if (action.equals("photos")) {
                            openPhotosApp(actionsButtons[finalR][finalC]);
                        } else if (action.equals("sos") || apps[finalR][finalC].activityName.equals("sos")) {
                            openSOSApp();
                        } else {
                            App a = apps[finalR][finalC];

                            // The phone and messages targets are separate packages; if one is
                            // missing, the user is sent to InstallActivity (with "phone" true or
                            // false) and no launch is tried.
                            if (a.packageName.equals("com.obletec.phone")) {
                                if (!Utils.isAppInstalled(packageManager, a.packageName)) {
                                    Intent i = new Intent(context, InstallActivity.class);
                                    i.putExtra("phone", true);
                                    startActivity(i);
                                    return;
                                }
                            } else if (a.packageName.equals("com.obletec.messages")) {
                                if (!Utils.isAppInstalled(packageManager, a.packageName)) {
                                    Intent i = new Intent(context, InstallActivity.class);
                                    i.putExtra("phone", false);
                                    startActivity(i);
                                    return;
                                }
                            }

                            // Every other cell is opened through the parsed App.
                            Utils.openRegularApp(context, a);
                        }
                    }
                });

                // Cells without an App (empty slots) keep the button's default image.
                App a = apps[r][c];
                if (a != null) {
                    ImageView iconImageView = (ImageView) actionsButtons[r][c].getChildAt(0);
                    int iconPaddingValue = (int) (5 * buttons.density);

                    // Utils.getIcon gives a drawable for this action string when it has one, and
                    // the drawable is tinted with the theme colour unless the theme is "default".
                    // Otherwise the installed app's icon is loaded with different padding.
                    a.icon = Utils.getIcon(this, resources, action);

                    if (a.icon != null) {
                        iconImageView.setPadding(iconPaddingValue, iconPaddingValue * 2, iconPaddingValue, 0);
                        iconImageView.setImageDrawable(a.icon);
                        if (!buttons.theme.equals("default"))
                            iconImageView.setColorFilter(buttons.iconsColor);
                    } else {
                        iconImageView.setPadding(iconPaddingValue * 2, iconPaddingValue * 2, iconPaddingValue * 2, iconPaddingValue);
                        Utils.loadAppIcon(this, a, iconImageView, packageManager);
                    }
                }

                // Each step moves one cell plus the gap; for the example above, the cells start at
                // x = 50, 260 and 470.
                x += buttons.cellDimension + buttons.innerMargin;
            }

            y += buttons.cellDimension + buttons.innerMargin;
        }

        // The settings button sits at the bottom left and starts innerMargin below the top of the
        // bottom bar, leaving a gap under the last row.
        buttons.addImageHorizontalButton(this, rootLayout, buttons.margin, buttons.height - buttons.bottomHeight + buttons.innerMargin, buttons.bottomButtonsWidth, buttons.bottomHeight - buttons.innerMargin, false, R.drawable.ic_baseline_settings_24, getString(R.string.main_settings), new OnClickListener() {
            @Override
            public void onClick(Context context) {
                Intent i = new Intent(context, SettingsActivity.class);
                startActivity(i);
            }
        });

        // The app list button starts half a gap to the right of centre, mirroring the settings
        // button.
        buttons.addImageHorizontalButton(this, rootLayout, (buttons.width / 2) + (buttons.innerMargin / 2), buttons.height - buttons.bottomHeight + buttons.innerMargin, buttons.bottomButtonsWidth, buttons.bottomHeight - buttons.innerMargin, true, R.drawable.ic_baseline_arrow_forward_24, getString(R.string.main_apps), new OnClickListener() {
            @Override
            public void onClick(Context context) {
                Intent i = new Intent(context, AppsListActivity.class);
                startActivity(i);
            }
        });

        // The content view is set only after every child is placed; the root fills the window.
        setContentView(rootLayout, params);
    }


    /**
     * Listens for minute ticks, manual time changes and time zone changes, so the displayed clock
     * and date follow each of them.
     */
    private void registerClockReceiver() {
        IntentFilter clockIntentFilter = new IntentFilter();
        clockIntentFilter.addAction(Intent.ACTION_TIME_TICK);
        clockIntentFilter.addAction(Intent.ACTION_TIME_CHANGED);
        clockIntentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        registerReceiver(clockReceiver, clockIntentFilter);
    }

    /**
     * The receiver is created once with the activity, so the same instance is registered in
     * onStart and unregistered in onStop.
     */
    private final BroadcastReceiver clockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateTime();
        }
    };

    private void updateTime() {
        // Returns quietly if setLayout has not yet created the views.
        if (clockTimeView == null || clockDateView == null)
            return;
        Date date = new Date();
        // Both formats follow the device locale, and the time format also follows the 12 or 24
        // hour setting.
        String timeString = DateFormat.getTimeFormat(this).format(date);
        String dateString = DateFormat.getLongDateFormat(this).format(date);
        clockTimeView.setText(timeString);
        clockDateView.setText(dateString);
    }

    private void unregisterClockReceiver() {
        unregisterReceiver(clockReceiver);
    }

    /**
     * Reads the secure setting that lists enabled notification listeners as colon-separated
     * flattened component names, for example "a.b/.L:c.d/.M", and returns true as soon as any
     * entry belongs to this package.
     */
    public static boolean hasNotificationsAccessPermission(Context context) {
        String packageName = context.getPackageName();
        String flat = Settings.Secure.getString(context.getContentResolver(),
                "enabled_notification_listeners");    //yes, flat can be null, in which case we return false
        if (!TextUtils.isEmpty(flat)) {
            final String[] names = flat.split(":");
            for (int i = 0; i < names.length; i++) {
                // An entry that cannot be parsed gives null and is skipped.
                final ComponentName cn = ComponentName.unflattenFromString(names[i]);
                if (cn != null) {
                    if (TextUtils.equals(packageName, cn.getPackageName())) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Clears every marker and stored intent first, then applies the current snapshot again, so
     * notifications that have gone away also unmark their buttons.
     */
    public void updateNotifications() {
        //reset intents and activated states
        for (int r = 0; r < buttons.numberOfRows; r++) {
            for (int c = 0; c < buttons.numberOfColumns; c++) {
                if (apps[r][c] != null) {
                    apps[r][c].notificationIntent = null;
                    if (actionsButtons[r][c].isActivated())
                        actionsButtons[r][c].setActivated(false);
                }
            }
        }
        // The photos intent is cleared as well, but the photos button itself is unmarked only by
        // the grid loop above.
        photosNotificationIntent = null;

        if (MainNotificationListener.getNotifications() != null) {
            StatusBarNotification[] statusBarNotifications = MainNotificationListener.getNotifications();
            for (int i = 0; i < statusBarNotifications.length; i++) {
                // Only clearable notifications above minimum priority count; ongoing or
                // minimum-priority ones never mark a button.
                if (statusBarNotifications[i].getNotification().priority > Notification.PRIORITY_MIN && statusBarNotifications[i].isClearable()) {
                    findAppForNotification(statusBarNotifications[i]);
                }
            }
        }
    }

    /**
     * Links one notification to at most one grid cell; the first match in row-major order wins and
     * ends the search.
     */
    private void findAppForNotification(StatusBarNotification statusBarNotification) {
        String packageName = statusBarNotification.getPackageName();
        // Notifications from other apps are matched by package name; this package and the telecom
        // service are matched by notification id further down.
        if (!packageName.equals(getPackageName()) && !packageName.equals("com.android.server.telecom")) {
            for (int r = 0; r < buttons.numberOfRows; r++) {
                for (int c = 0; c < buttons.numberOfColumns; c++) {
                    if (apps[r][c] != null && apps[r][c].packageName.equals(packageName)) {
                        // The notification's content intent is kept on the App so that the cell
                        // can open the notification instead of the app.
                        apps[r][c].notificationIntent = statusBarNotification.getNotification().contentIntent;
                        if (!actionsButtons[r][c].isActivated())
                            actionsButtons[r][c].setActivated(true);
                        return;
                    }
                }
            }
        } else {
            String activityName;
            int id = statusBarNotification.getId();
            // The alarm and medicine ids map to their activities here, and the missed call id or
            // any telecom notification maps to the phone activity; any other id is ignored.
            if (id == ALARM_NOTIFICATION_ID)
                activityName = ClockActivity.class.getName();
            else if (id == MEDICINE_NOTIFICATION_ID)
                activityName = MedicineActivity.class.getName();
            else if (id == MISSED_CALL_NOTIFICATION_ID || packageName.equals("com.android.server.telecom"))
                activityName = "com.obletec.phone.PhoneActivity";
            else
                return;

            for (int r = 0; r < buttons.numberOfRows; r++) {
                for (int c = 0; c < buttons.numberOfColumns; c++) {
                    if (apps[r][c] != null && apps[r][c].activityName.equals(activityName)) {
                        // When the notification has no content intent, its full-screen intent is
                        // stored instead.
                        if (statusBarNotification.getNotification().contentIntent == null)
                            apps[r][c].notificationIntent = statusBarNotification.getNotification().fullScreenIntent;
                        else apps[r][c].notificationIntent = statusBarNotification.getNotification().contentIntent;

                        if (!actionsButtons[r][c].isActivated())
                            actionsButtons[r][c].setActivated(true);
                        return;
                    }
                }
            }
        }

        // This point is reached only when no grid cell matched. A gallery app's notification marks
        // the photos button, if there is one, and its intent is kept for openPhotosApp.
        if (isPhotosApp(packageName)) {
            LinearLayout photosButton = getButton("photos");
            if (photosButton != null)
                photosButton.setActivated(true);
            photosNotificationIntent = statusBarNotification.getNotification().contentIntent;
        }
    }

    /**
     * Returns the button of the first cell whose action equals the given string, or null if there
     * is none.
     */
    private LinearLayout getButton(String action) {
        for (int r = 0; r < actions.length; r++) {
            for (int c = 0; c < actions[r].length; c++) {
                if (actions[r][c].equals(action))
                    return actionsButtons[r][c];
            }
        }

        return null;
    }

    /**
     * Checks against the activities that handle the main action in the gallery category, querying
     * the package manager on each call.
     */
    private boolean isPhotosApp(String packageName) {
        Intent mainIntent = new Intent(Intent.ACTION_MAIN);
        mainIntent.addCategory(Intent.CATEGORY_APP_GALLERY);
        List<ResolveInfo> pkgAppsList = packageManager.queryIntentActivities(mainIntent, 0);
        for (ResolveInfo info : pkgAppsList) {
            if (info.activityInfo.packageName.equals(packageName))
                return true;
        }

        return false;
    }

    private void openPhotosApp(LinearLayout button) {
        // A pending gallery notification is opened first. Whether it opens or fails, the marker
        // and intent are cleared, and only a failure falls through to a normal gallery launch.
        if (photosNotificationIntent != null) {
            if (Utils.openNotificationIntent(photosNotificationIntent)) {
                button.setActivated(false);
                photosNotificationIntent = null;
                return;
            }
            button.setActivated(false);
            photosNotificationIntent = null;
        }

        Intent galleryIntent = new Intent(Intent.ACTION_MAIN);
        galleryIntent.addCategory(Intent.CATEGORY_APP_GALLERY);
        try {
            startActivity(galleryIntent);
        } catch (android.content.ActivityNotFoundException e) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("content://media/internal/images/media"));
                startActivity(intent);
            } catch (android.content.ActivityNotFoundException ee) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivity(intent);
                } catch (android.content.ActivityNotFoundException eee) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setType("image/*");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }
        }
    }

    private void openSOSApp() {
        String emergencyNumber = "112";
        boolean exactEmergencyNumber = true;
        // From Android 10 the emergency number list needs READ_PHONE_STATE. The first time, it is
        // requested and this method returns; the result handler calls it again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                //without the permission, the default number below is used
                if (!phoneStatePermissionDenied) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, EMERGENCY_REQUEST_CODE);
                    return;
                }
            } else {
                TelephonyManager telephonyManager = getSystemService(TelephonyManager.class);
                if (telephonyManager != null) {
                    try {
                        // Asks for numbers in the ambulance service category; the result is a map
                        // from subscription id to that subscription's numbers.
                        Map<Integer, List<EmergencyNumber>> numbers = telephonyManager.getEmergencyNumberList(EmergencyNumber.EMERGENCY_SERVICE_CATEGORY_AMBULANCE);

                        //use first available number from list:
                        if (!numbers.isEmpty()) {
                            // Takes the first number of the map's first value list, so which
                            // subscription supplies it depends on the map's iteration order.
                            List<EmergencyNumber> firstList = (List<EmergencyNumber>) numbers.values().toArray()[0];
                            if (!firstList.isEmpty())
                                emergencyNumber = firstList.get(0).getNumber();
                        }
                        // A null or empty number falls back to the default 112.
                        if (emergencyNumber == null || emergencyNumber.length() <= 0)
                            emergencyNumber = "112";
                    } catch (ConcurrentModificationException e) {
                        // The device details are reported through Utils.sendEvent, and the default
                        // number is used.
                        Utils.sendEvent(this, "ConcurrentModificationException" + Build.VERSION.SDK_INT + "|" + Build.MODEL + "|" + Build.DEVICE + "|" + Build.PRODUCT);
                        emergencyNumber = "112";
                    }
                }
            }
        }

        // A stored emergency contact replaces the number and starts out as not exact, so it is
        // opened in the normal dialer unless one of the checks below marks it exact.
        String userEmergencyContact = buttons.preferences.getString("emergency-contact", null);
        if (userEmergencyContact != null && userEmergencyContact.length() > 0) {
            emergencyNumber = userEmergencyContact;
            exactEmergencyNumber = false;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                TelephonyManager telephonyManager = getSystemService(TelephonyManager.class);
                // From Android 10 the contact counts as exact when telephony reports it as an
                // emergency number.
                if (telephonyManager != null && telephonyManager.isEmergencyNumber(emergencyNumber))
                    exactEmergencyNumber = true;
            }

            // The literal values 112 and 911 count as exact on every version.
            if (emergencyNumber.equals("112") || emergencyNumber.equals("911"))
                exactEmergencyNumber = true;
        }

        // Exact numbers go to the emergency dialer action, falling back to ACTION_DIAL on any
        // exception; other numbers use ACTION_DIAL directly. ACTION_DIAL only fills in the number,
        // so no call-phone permission is needed.
        if (exactEmergencyNumber) {
            try {
                //open emergency dialer with the number:
                Intent emergencyIntent = new Intent("com.android.phone.EmergencyDialer.DIAL");
                emergencyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                emergencyIntent.setData(Uri.parse("tel:" + emergencyNumber));
                startActivity(emergencyIntent);
            } catch (Exception e) {
                Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + emergencyNumber));
                startActivity(dialIntent);
            }
        } else {
            Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + emergencyNumber));
            startActivity(dialIntent);
        }
    }
}
