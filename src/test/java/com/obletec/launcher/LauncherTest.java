/*
 * Drives the launcher through Robolectric as a user and the system would. Each test seeds
 * Preferences and the package manager, starts the home activity, taps through Host, and then
 * checks the intents the activity queued or the launches the LauncherApps shadow recorded. setUp
 * gives each test the application and a fresh Preferences and clears the static record of
 * launches. startHome and startNext keep each activity's controller in a shared map, and startNext
 * consumes one queued intent per call. Every test that calls startHome marks the wizard complete
 * first, so the wizard's intent is not queued ahead of the one under test.
 */
package com.obletec.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.telephony.emergency.EmergencyNumber;
import android.text.format.DateFormat;

import com.obletec.launcher.clock.ClockActivity;
import com.obletec.launcher.medicine.MedicineActivity;
import com.obletec.start.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The listed shadows replace Robolectric's for every test here: they record LauncherApps launches,
 * hand receivers the registering activity, and answer emergency numbers by category.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostShadows.LauncherAppsService.class, HostShadows.ReceiversGetTheRegisteringContext.class, HostShadows.EmergencyNumbers.class})
public class LauncherTest {

    Application application;
    Preferences preferences;

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        preferences = new Preferences(application);
        // started is static, so clearing it keeps one test's launches out of the next test's
        // checks, such as the empty list the notification test expects.
        HostShadows.LauncherAppsService.started.clear();
    }

    static Intent homeIntent(Context context) {
        // The explicit class skips intent resolution and always targets MainActivity.
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setClass(context, MainActivity.class);
    }

    /** The lifecycle of each activity that a test started, for returning to it. */
    static final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

    static MainActivity startHome(Context context) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, homeIntent(context)).create();
        // The outer context is set between create and start, so receivers registered from start
        // onward are handed the activity rather than its base context.
        HostShadows.ReceiversGetTheRegisteringContext.setOuterContext(controller.get());
        // postCreate gets no saved state, as on a first launch.
        MainActivity home = controller.start().postCreate(null).resume().visible().get();
        controllers.put(home, controller);
        // Runs the work the activity posted while starting, so its screen is complete when it is
        // returned.
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    static <T extends Activity> T startNext(Activity from, Class<T> activityClass) {
        // Takes the oldest queued intent off the activity's queue and checks its class. The same
        // intent, with its extras, then starts the next activity.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(activityClass.getName(), next.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, next).setup();
        controllers.put(controller.get(), controller);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    @Test
    public void homeIntentStartsTheDefaultGridWithTheTimeAndOpensTheWizardUntilComplete() {
        Intent homeIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        // Resolving HOME through the package manager checks that the manifest routes it to
        // MainActivity.
        String entry = application.getPackageManager().resolveActivity(homeIntent, 0).activityInfo.name;
        assertEquals(MainActivity.class.getName(), entry);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, homeIntent.setClassName(application, entry)).setup();
        MainActivity home = controller.get();
        // containsAll ignores order and any extra texts, such as the date and time.
        assertTrue(Host.texts(home).containsAll(List.of("SOS", "Alarms", "Photos", "Medicine", "Messages", "Phone", "Settings", "Apps")));

        // Starting home with nothing stored fills the default grid and sets initialized.
        assertTrue(preferences.getBoolean("initialized", false));
        // Keys are action-row-column. Built-in tiles store a keyword such as sos, app tiles store
        // the package, the activity class and 0 joined by dashes, and tile names sit under
        // action-name-row-column.
        assertEquals("sos", preferences.getString("action-0-0", null));
        assertEquals(application.getPackageName() + "-" + ClockActivity.class.getName() + "-0", preferences.getString("action-0-1", null));
        assertEquals("photos", preferences.getString("action-1-0", null));
        assertEquals(application.getPackageName() + "-" + MedicineActivity.class.getName() + "-0", preferences.getString("action-1-1", null));
        assertEquals("com.obletec.messages-com.obletec.messages.MessagesActivity-0", preferences.getString("action-2-0", null));
        assertEquals("com.obletec.phone-com.obletec.phone.PhoneActivity-0", preferences.getString("action-2-1", null));
        assertEquals("Medicine", preferences.getString("action-name-1-1", null));
        // The date line uses the device's long date format for today.
        assertEquals(DateFormat.getLongDateFormat(home).format(new Date()), home.clockDateView.getText().toString());
        assertFalse(home.clockTimeView.getText().toString().isEmpty());

        // The wizard is queued because wizard-complete was never set.
        assertEquals(WizardActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        preferences.putBoolean("wizard-complete", true);
        // Pausing and resuming makes the activity check again; with the flag set, nothing new is
        // queued.
        controller.pause().resume();
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void withoutTelephonyTheCallingCellsStayEmptyAndOpenTheAppChooser() {
        // Both the telephony feature and the phone type are turned off.
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
        shadowOf((TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        preferences.putBoolean("wizard-complete", true);
        MainActivity home = startHome(application);

        // The default comes back, so the SOS cell was never written.
        assertEquals("none", preferences.getString("action-0-0", "none"));
        assertFalse(Host.texts(home).contains("SOS"));
        // actionsButtons is indexed by row, then column; the chooser receives the same pair as
        // extras, here row 2 and column 1.
        Host.tap(home.actionsButtons[2][1]);
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(SettingsSelectAppsListActivity.class.getName(), chooser.getComponent().getClassName());
        assertEquals(2, chooser.getIntExtra("row", -1));
        assertEquals(1, chooser.getIntExtra("column", -1));
    }

    @Test
    public void wizardAsksForTheHomeScreenThenNotificationAccessAndSkipsToHome() {
        ComponentName otherHome = new ComponentName("com.other.home", "com.other.home.Home");
        // Adds a competing HOME activity whose filter priority 1 ranks above the default 0, so
        // HOME does not resolve to this app.
        shadowOf(application.getPackageManager()).addActivityIfNotPresent(otherHome);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.setPriority(1);
        shadowOf(application.getPackageManager()).addIntentFilterForActivity(otherHome, filter);

        WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class).setup().get();
        assertTrue(Host.texts(wizard).contains(application.getString(com.obletec.messages.R.string.wizard_default_launcher_text)));
        // Each button opens the system page for its step; Skip moves on to the next step.
        Host.tap(wizard, "Set as home screen");
        assertEquals(Settings.ACTION_HOME_SETTINGS, shadowOf(wizard).getNextStartedActivity().getAction());

        Host.tap(wizard, "Skip");
        assertTrue(Host.texts(wizard).contains(application.getString(com.obletec.messages.R.string.wizard_notifications_access_text)));
        Host.tap(wizard, "Allow notification access");
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(wizard).getNextStartedActivity().getAction());

        Host.tap(wizard, "Skip");
        // The second Skip ends the wizard: it stores wizard-complete and starts the home activity.
        assertTrue(preferences.getBoolean("wizard-complete", false));
        assertEquals(MainActivity.class.getName(), shadowOf(wizard).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wizardFinishesOnItsOwnOnceTheUserHasGrantedNotificationAccess() {
        ActivityController<WizardActivity> wizard = Robolectric.buildActivity(WizardActivity.class).setup();
        assertFalse(preferences.getBoolean("wizard-complete", false));

        grantNotificationAccess();
        // A pause and resume make the wizard check the setting again; it then completes without
        // any tap.
        wizard.pause().resume();
        assertTrue(preferences.getBoolean("wizard-complete", false));
    }

    void grantNotificationAccess() {
        // Access is granted by listing the listener's flattened package/class name in the secure
        // setting.
        Settings.Secure.putString(application.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(application, MainNotificationListener.class).flattenToString());
    }

    @Test
    public void tilesOpenTheirAppsPhotosAndSos() {
        preferences.putBoolean("wizard-complete", true);
        ComponentName notes = Host.installApp(application, "com.example.notes", "Notes", false);
        // The tile is written directly, with initialized set as the default fill leaves it.
        preferences.putString("action-0-0", notes.getPackageName() + "-" + notes.getClassName() + "-0");
        preferences.putString("action-name-0-0", "Notes");
        preferences.putBoolean("initialized", true);
        preferences.putString("action-0-1", application.getPackageName() + "-" + ClockActivity.class.getName() + "-0");
        preferences.putString("action-1-0", "photos");
        preferences.putString("action-1-1", "sos");
        // Provides one ambulance number, 911, which the category-aware EmergencyNumbers shadow
        // returns.
        ShadowTelephonyManager.setEmergencyNumberList(Map.of(EmergencyNumber.EMERGENCY_SERVICE_CATEGORY_AMBULANCE,
                List.of(new EmergencyNumber("911", "us", "", EmergencyNumber.EMERGENCY_SERVICE_CATEGORY_AMBULANCE, List.of(), 0, 0))));
        MainActivity home = startHome(application);

        Host.tap(home, "Notes");
        // An app tile launches through LauncherApps, so the shadow records the component instead
        // of an intent being queued.
        assertEquals(List.of(notes), HostShadows.LauncherAppsService.started);

        Host.tap(home.actionsButtons[0][1]);
        assertEquals(ClockActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        Host.tap(home.actionsButtons[1][0]);
        assertTrue(shadowOf(home).getNextStartedActivity().hasCategory(Intent.CATEGORY_APP_GALLERY));

        Host.tap(home.actionsButtons[1][1]);
        // SOS first asks for READ_PHONE_STATE under the emergency request code; the grant and the
        // result callback are then supplied by hand.
        assertEquals(MainActivity.EMERGENCY_REQUEST_CODE, shadowOf(home).getLastRequestedPermission().requestCode);
        shadowOf(application).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        home.onRequestPermissionsResult(MainActivity.EMERGENCY_REQUEST_CODE, new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent emergency = shadowOf(home).getNextStartedActivity();
        // With the permission granted, the number comes from the network's ambulance list and goes
        // to the emergency dialer.
        assertEquals("com.android.phone.EmergencyDialer.DIAL", emergency.getAction());
        assertEquals(Uri.parse("tel:911"), emergency.getData());

        shadowOf(application).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        Host.tap(home.actionsButtons[1][1]);
        // With the permission denied, the tile falls back to 112, and a second tap gives 112 again
        // with no result delivered in between.
        home.onRequestPermissionsResult(MainActivity.EMERGENCY_REQUEST_CODE, new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(Uri.parse("tel:112"), shadowOf(home).getNextStartedActivity().getData());
        Host.tap(home.actionsButtons[1][1]);
        assertEquals(Uri.parse("tel:112"), shadowOf(home).getNextStartedActivity().getData());

        preferences.putString("emergency-contact", "5551234");
        // A stored emergency contact turns the tile into a plain dial of that number.
        Host.tap(home.actionsButtons[1][1]);
        Intent dial = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:5551234"), dial.getData());
    }

    @Test
    public void phoneAndMessagesTilesOfferTheirAppsInTheStoreWhenNotInstalled() {
        preferences.putBoolean("wizard-complete", true);
        MainActivity home = startHome(application);

        Host.tap(home, "Messages");
        // Neither app is installed, so each tile queues the install screen; startNext takes one
        // intent per tap.
        InstallActivity messages = startNext(home, InstallActivity.class);
        assertTrue(Host.texts(messages).contains("Install Messages"));

        Host.tap(home, "Phone");
        InstallActivity phone = startNext(home, InstallActivity.class);
        assertTrue(Host.texts(phone).contains("Install Phone"));
        Host.tap(phone, "Install Phone");
        // The install button opens the store page named by the package id.
        assertEquals(Uri.parse("market://details?id=com.obletec.phone"), shadowOf(phone).getNextStartedActivity().getData());
    }

    @Test
    public void aPostedNotificationLightsItsTileWhichThenOpensIt() {
        preferences.putBoolean("wizard-complete", true);
        grantNotificationAccess();
        ComponentName notes = Host.installApp(application, "com.example.notes", "Notes", false);
        preferences.putBoolean("initialized", true);
        preferences.putString("action-0-0", notes.getPackageName() + "-" + notes.getClassName() + "-0");
        preferences.putString("action-name-0-0", "Notes");
        MainActivity home = startHome(application);
        assertFalse(home.actionsButtons[0][0].isActivated());

        Intent note = new Intent(Intent.ACTION_VIEW, Uri.parse("notes://1"));
        postNotification(notes.getPackageName(), 1, PendingIntent.getActivity(application, 0, note, PendingIntent.FLAG_IMMUTABLE));
        // The post lights the tile whose package matches the notification's package.
        assertTrue(home.actionsButtons[0][0].isActivated());

        Host.tap(home.actionsButtons[0][0]);
        // A lit tile sends the notification's intent, started from the application context that
        // made the PendingIntent, instead of launching the app, so no launch is recorded.
        assertEquals(note.getData(), shadowOf(application).getNextStartedActivity().getData());
        assertTrue(HostShadows.LauncherAppsService.started.isEmpty());
    }

    // The listener is built on first use and kept for the test, so each posted notification joins
    // the ones before it.
    MainNotificationListener listener;

    /** The system hands an app's notification to the launcher's listener, which keeps the earlier ones. */
    void postNotification(String packageName, int id, PendingIntent contentIntent) {
        if (listener == null)
            listener = Robolectric.buildService(MainNotificationListener.class).create().get();
        Notification notification = new Notification.Builder(application, "news").setContentIntent(contentIntent).build();
        // The notification enters the shadow's active list; onNotificationPosted gets null, so
        // only that list carries it.
        shadowOf(listener).addActiveNotification(packageName, id, notification);
        listener.onNotificationPosted(null);
        // Lets the launcher's reaction to the post reach the screen before the caller checks
        // tiles.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // LauncherActivityInfo takes a label without glyphs for invisible
    public void appsListIsSortedPagedOpensAppsAndLightsThoseWithNotifications() {
        for (int i = 1; i <= 9; i++)
            Host.installApp(application, "com.example.app" + i, "App " + (10 - i), false);
        // Published after all nine installs, so the apps list sees every one of them.
        Host.publishLaunchableApps(application);
        PendingIntent open = PendingIntent.getActivity(application, 0, new Intent(Intent.ACTION_VIEW), PendingIntent.FLAG_IMMUTABLE);
        postNotification("com.example.app9", 1, open);
        // Two notifications from this app itself, under the alarm and medicine ids, light those
        // two built-in entries.
        postNotification(application.getPackageName(), MainActivity.ALARM_NOTIFICATION_ID, open);
        postNotification(application.getPackageName(), MainActivity.MEDICINE_NOTIFICATION_ID, open);
        preferences.putBoolean("wizard-complete", true);
        MainActivity home = startHome(application);

        Host.tap(home, "Apps");
        AppsListActivity apps = startNext(home, AppsListActivity.class);
        List<String> names = new ArrayList<>();
        for (App app : apps.apps)
            names.add(app.name);
        // The list is sorted by label, with the launcher's own Alarms, Medicine and Phone entries
        // among the installed apps.
        assertEquals(List.of("Alarms", "App 1", "App 2", "App 3", "App 4", "App 5", "App 6", "App 7", "App 8", "App 9", "Medicine", "Phone"), names);
        int pages = apps.buttons.numberOfPages;
        assertTrue(pages > 1);
        assertEquals("1 / " + pages, apps.buttons.listPageNumber.getText().toString());
        // Item 1 is App 1, package app9, lit by its notification; item 0 is Alarms, lit by the
        // alarm id.
        assertTrue(apps.buttons.listItems.get(1).isActivated());
        assertTrue(apps.buttons.listItems.get(0).isActivated());
        assertTrue(apps.appHasNotification(apps.apps.get(10))); // Medicine's, after the alarm's

        Host.tap(apps, "Down");
        assertEquals("2 / " + pages, apps.buttons.listPageNumber.getText().toString());
        // A page moves by itemsFullyVisible entries: page 2 starts at that index in names, and
        // child 1 of an item holds its label.
        assertEquals(names.get(apps.buttons.itemsFullyVisible), ((android.widget.TextView) apps.buttons.listItems.get(0).getChildAt(1)).getText().toString());
        Host.tap(apps, "Up");
        assertEquals("1 / " + pages, apps.buttons.listPageNumber.getText().toString());

        // Item 2 is App 2, which is package app8, so its launch is recorded.
        Host.tap(apps.buttons.listItems.get(2));
        assertEquals(List.of(new ComponentName("com.example.app8", "com.example.app8.MainActivity")), HostShadows.LauncherAppsService.started);
        Host.tap(apps, "Back");
        // Back finishes the list activity.
        assertTrue(apps.isFinishing());
    }

    @Test
    public void coveringTheProximitySensorCoversTheScreenAndBlocksTaps() {
        SensorManager sensorManager = (SensorManager) application.getSystemService(Context.SENSOR_SERVICE);
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        // The sensor is added before home starts, so the activity can find it.
        shadowOf(sensorManager).addSensor(proximity);
        preferences.putBoolean("wizard-complete", true);
        MainActivity home = startHome(application);

        // A proximity reading of 0 means something is at the sensor, so the cover appears and taps
        // reach nothing behind it.
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[]{0}).build());
        assertTrue(Host.texts(home).contains("Screen covered"));
        Host.tap(home, "Settings");
        assertNull(shadowOf(home).getNextStartedActivity());

        // A reading of 5 clears the cover, and taps work again.
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[]{5}).build());
        assertFalse(Host.texts(home).contains("Screen covered"));
        Host.tap(home, "Settings");
        assertEquals(SettingsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    void putAndGetEachKind(Preferences preferences) {
        // Writes one value of each kind and reads it back; a missing key returns the default
        // given.
        preferences.putString("s", "text");
        preferences.putInt("i", 7);
        preferences.putBoolean("b", true);
        Set<String> set = new HashSet<>(List.of("a", "b"));
        preferences.putStringSet("set", set);
        assertEquals("text", preferences.getString("s", null));
        assertEquals(7, preferences.getInt("i", 0));
        assertTrue(preferences.getBoolean("b", false));
        assertEquals(set, preferences.getStringSet("set", null));
        assertEquals("none", preferences.getString("missing", "none"));
    }

    @Test
    public void preferencesGoThroughTheLaunchersProviderWhenItIsThere() {
        putAndGetEachKind(preferences);
        // Queries the provider directly with the key as the only selection argument; column 2 of
        // the row holds the value, here text for s.
        Cursor cursor = application.getContentResolver().query(PreferencesContentProvider.CONTENT_URI, null, null, new String[]{"s"}, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("text", cursor.getString(2));
        cursor.close();
    }

    @Test
    public void preferencesFallBackToSharedPreferencesWithoutTheProvider() {
        // Registers a provider that answers null under the launcher's authority, so a Preferences
        // built afterwards falls back to SharedPreferences.
        ShadowContentResolver.registerProviderInternal("com.obletec.launcher.provider", new AbsentProvider());
        putAndGetEachKind(new Preferences(application));
        // The value lands in the SharedPreferences file named main instead.
        assertEquals("text", application.getSharedPreferences("main", Context.MODE_PRIVATE).getString("s", null));
    }

    /** Answers as the resolver does for a provider that is not installed: no cursor. */
    static class AbsentProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    }
}
