/*
 * Robolectric tests for the alarm clock and medicine reminder screens, which share
 * ReminderActivity: add a time through the time picker, check the list row and the exact alarm
 * scheduled, fire it, then delete the row. Times are built relative to now with seconds cleared,
 * so they compare exactly with trigger times. goOff fires an alarm, hands its broadcast straight
 * to the receiver class named in the intent, and returns what is scheduled afterwards, which shows
 * the daily rescheduling. Notifications are read back from NotificationManager by the ids the app
 * posts under.
 */
package com.obletec.launcher.clock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obletec.launcher.MainActivity;
import com.obletec.launcher.Utils;
import com.obletec.launcher.medicine.MedicineActivity;
import com.obletec.start.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RemindersTest {

    Application application;
    ShadowAlarmManager alarms;
    NotificationManager notificationManager;
    Calendar aMinuteAgo;
    Calendar inTwoMinutes;

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        // The shadow exposes scheduled alarms and lets tests fire them and toggle the exact-alarm
        // permission.
        alarms = shadowOf((AlarmManager) application.getSystemService(Context.ALARM_SERVICE));
        notificationManager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        // Granted up front so posting notifications is not blocked when an alarm goes off.
        shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // One minute ago is already past today, so the app must schedule it for tomorrow; two
        // minutes ahead falls later today.
        aMinuteAgo = minutesFromNow(-1);
        inTwoMinutes = minutesFromNow(2);
    }

    static Calendar minutesFromNow(int minutes) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, minutes);
        // Seconds and milliseconds are cleared because the picker sets only hour and minute. At
        // 10:15:42.300, minutesFromNow(2) gives 10:17:00.000, matching a trigger time the app
        // derives from hour and minute.
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    <T extends ReminderActivity> T start(Class<T> activityClass) {
        // setup runs create, start and resume, and the idle that follows lets posted work such as
        // list loading finish.
        T activity = Robolectric.buildActivity(activityClass, new Intent(application, activityClass)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Taps Add and picks the time. */
    void add(ReminderActivity activity, Calendar time) {
        Host.tap(activity, "Add");
        pick(time);
    }

    void pick(Calendar time) {
        // Assumes the tap just opened a TimePickerDialog, since it is taken as the latest dialog
        // and cast.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE));
        // Simulates the OK button so the picker's callback reaches the activity with the chosen
        // time.
        picker.onClick(picker, DialogInterface.BUTTON_POSITIVE);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads a text child of a list row, e.g. child 0 of row 0 holds an alarm's time or a
     * medicine's name.
     */
    String text(ReminderActivity activity, int row, int child) {
        LinearLayout item = activity.buttons.listItems.get(row);
        return ((TextView) item.getChildAt(child)).getText().toString();
    }

    /**
     * Delivers the alarm's broadcast to the receiver that it names, as the system does (Robolectric delivers
     * only to receivers with intent filters); returns the alarms scheduled after it.
     */
    List<ShadowAlarmManager.ScheduledAlarm> goOff(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
        // The intent is read before the alarm is fired, from the PendingIntent the app scheduled.
        Intent broadcast = shadowOf(alarm.operation).getSavedIntent();
        alarms.fireAlarm(alarm);
        // The receiver class named in the intent is built through its public no-argument
        // constructor.
        BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(broadcast.getComponent().getClassName()).getConstructor().newInstance();
        receiver.onReceive(application, broadcast);
        shadowOf(Looper.getMainLooper()).idle();
        // Anything the receiver scheduled while handling the alarm is included, so a repeating
        // alarm shows up here again.
        return alarms.getScheduledAlarms();
    }

    @Test
    public void alarmAsksForExactAlarmsIsListedScheduledGoesOffDailyAndIsRemoved() throws Exception {
        // With exact alarms refused, tapping Add asks the system screen for the permission, for a
        // result under the app's own package.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        ClockActivity clock = start(ClockActivity.class);
        Host.tap(clock, "Add");
        ShadowActivity.IntentForResult request = shadowOf(clock).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, request.intent.getAction());
        assertEquals("package:" + application.getPackageName(), request.intent.getDataString());
        assertEquals(MainActivity.SCHEDULE_EXACT_ALARM_PERMISSION_REQUEST_CODE, request.requestCode);
        // The permission is turned on before the time is picked, so the alarm can be scheduled as
        // exact.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        pick(aMinuteAgo);

        String time = Utils.getShortTime(application, aMinuteAgo.get(Calendar.HOUR_OF_DAY), aMinuteAgo.get(Calendar.MINUTE));
        assertEquals(time, text(clock, 0, 0));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        aMinuteAgo.add(Calendar.DAY_OF_MONTH, 1);
        // A time already past today is scheduled one day ahead.
        assertEquals(aMinuteAgo.getTimeInMillis(), alarm.triggerAtTime);
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.getWindowLengthMs());

        List<ShadowAlarmManager.ScheduledAlarm> next = goOff(alarm);
        Notification notification = shadowOf(notificationManager).getNotification(12);
        assertEquals(time, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(ClockActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // The alarm is rescheduled for the same next-day time, because the next time is worked out
        // from the current clock, which has not moved in the test.
        assertEquals(aMinuteAgo.getTimeInMillis(), next.get(0).triggerAtTime);

        start(ClockActivity.class);
        // Opening the clock screen again cancels the notification under the id asserted above.
        assertNull(shadowOf(notificationManager).getNotification(12));

        // Tapping a row deletes the alarm and cancels what was scheduled for it, leaving no
        // alarms.
        Host.tap(clock.buttons.listItems.get(0));
        assertEquals(0, clock.getListLength());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void medicineNeedsANameAndRemindsWithIt() throws Exception {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        ReminderActivity medicine = start(MedicineActivity.class);
        Host.tap(medicine, "Add");
        // Without a name, Add opens no time picker.
        assertNull(ShadowDialog.getLatestDialog());

        medicine.nameEditText.setText("Aspirin");
        add(medicine, inTwoMinutes);
        // The exact-alarm permission is already on, so adding starts no settings request.
        assertNull(shadowOf(medicine).getNextStartedActivityForResult());
        assertEquals("Aspirin", text(medicine, 0, 0));
        // Two minutes ahead is still today, so the trigger is the picked time itself.
        assertEquals(inTwoMinutes.getTimeInMillis(), alarms.peekNextScheduledAlarm().triggerAtTime);

        goOff(alarms.peekNextScheduledAlarm());
        Notification notification = shadowOf(notificationManager).getNotification(13);
        // Medicine reminders put the medicine's name in the title, and alarms put the time in the
        // text.
        assertEquals("Aspirin", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        Host.tap(medicine.buttons.listItems.get(0));
        assertEquals(0, medicine.getListLength());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
