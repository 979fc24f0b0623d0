/*
 * Robolectric tests that drive the launcher's settings screens the way a user would: open home,
 * tap Settings, page to a row, tap it, then check which screen or system action started next and
 * what landed in Preferences. The helpers openSettings, tapRow, returnTo and nextStarted are
 * shared by every test, and returnTo and tapRow are static so other tests in the package can reuse
 * them. Purchases are handed to BillingClient through its test hooks and cleared after each test.
 * Several tests come back to the home activity afterwards to check that a change restarts it with
 * the new theme, text size, grid or chosen app.
 */
package com.obletec.launcher;

import static com.obletec.launcher.LauncherTest.startHome;
import static com.obletec.launcher.LauncherTest.startNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.telephony.emergency.EmergencyNumber;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.obletec.start.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLauncherApps;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostShadows.LauncherAppsService.class, HostShadows.ReceiversGetTheRegisteringContext.class, HostShadows.EmergencyNumbers.class})
public class SettingsTest {

    // Fresh per test from RuntimeEnvironment; every Preferences instance and activity in a test
    // shares it.
    Application application;
    Preferences preferences;
    MainActivity home;

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        // Writes through this instance are seen by the activities, so assertions on stored keys
        // read the same storage the screens write.
        preferences = new Preferences(application);
        // Stored before any activity starts, so each test begins with the wizard-complete flag
        // already set.
        preferences.putBoolean("wizard-complete", true);
    }

    @After
    public void tearDown() {
        // Purchases handed to BillingClient are cleared here, so a purchase from one test cannot
        // unlock the full version in the next.
        BillingClient.clearPurchasesForTest();
    }

    // Goes through the home screen rather than building SettingsActivity directly, which also
    // leaves home set for tests that later check its restart.
    SettingsActivity openSettings() {
        home = startHome(application);
        Host.tap(home, "Settings");
        return startNext(home, SettingsActivity.class);
    }

    /** Taps the list row that shows the text, paging down to it as a user would. */
    static void tapRow(Activity list, Buttons buttons, String text) {
        // Pages down only while the text is off screen and a further page exists, so tapping never
        // runs past the last page. For example, with three pages and the text on the third, Down
        // is tapped twice (currentPage 0 to 1 to 2). Then the loop stops and the text is tapped,
        // whether or not it was found.
        while (!Host.texts(list).contains(text) && buttons.currentPage + 1 < buttons.numberOfPages)
            Host.tap(list, "Down");
        Host.tap(list, text);
    }

    /** The user comes back to the screen. */
    static void returnTo(Activity activity) {
        // The controller kept by LauncherTest for this activity is paused and resumed, so the
        // screen runs its onResume checks again. Idling the main looper then lets anything those
        // callbacks posted run before the test asserts.
        LauncherTest.controllers.get(activity).pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String nextStarted(Activity activity) {
        // Robolectric removes the intent from the started-activity queue when it is read, so each
        // call reports the next start after the previous one.
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Explicit intents give the target class name and implicit ones their action, so a row
        // that opens Settings.ACTION_SETTINGS compares against the action string.
        return next.getComponent() != null ? next.getComponent().getClassName() : next.getAction();
    }

    @Test
    public void settingsRowsOpenTheirScreensAndVibrationToggles() {
        SettingsActivity settings = openSettings();
        tapRow(settings, settings.buttons, "Theme");
        assertEquals(SettingsThemesActivity.class.getName(), nextStarted(settings));
        tapRow(settings, settings.buttons, "Text size");
        assertEquals(SettingsTextSizeActivity.class.getName(), nextStarted(settings));
        tapRow(settings, settings.buttons, "Choose apps");
        assertEquals(SettingsSelectAppsActivity.class.getName(), nextStarted(settings));

        tapRow(settings, settings.buttons, "Disable vibration");
        // Read with a default of true, so the assertion fails unless the tap actually wrote false.
        assertFalse(preferences.getBoolean("vibration-enabled", true));
        assertTrue(Host.texts(settings).contains("Enable vibration"));

        tapRow(settings, settings.buttons, "Emergency contact");
        // The first tap without READ_PHONE_STATE asks for the permission instead of opening the
        // screen. The grant and the permission result then open it.
        assertEquals(23, shadowOf(settings).getLastRequestedPermission().requestCode);
        shadowOf(application).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        settings.onRequestPermissionsResult(MainActivity.EMERGENCY_REQUEST_CODE, new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(SettingsEmergencyContactActivity.class.getName(), nextStarted(settings));

        tapRow(settings, settings.buttons, "Uninstall apps");
        assertEquals(SettingsUninstallAppsActivity.class.getName(), nextStarted(settings));
        tapRow(settings, settings.buttons, "Device settings");
        assertEquals(Settings.ACTION_SETTINGS, nextStarted(settings));
    }

    @Test
    public void withoutTelephonyTheRowsAfterVibrationShiftUp() {
        // Both the telephony feature and the phone type are cleared, so the activity sees no
        // telephony from either check when it builds its list.
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
        shadowOf((TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        SettingsActivity settings = openSettings();

        // Eight rows here, because without telephony the emergency contact row is not listed and
        // the rows below vibration move up one place.
        assertEquals(8, settings.getListLength());
        tapRow(settings, settings.buttons, "Uninstall apps");
        assertEquals(SettingsUninstallAppsActivity.class.getName(), nextStarted(settings));
        tapRow(settings, settings.buttons, "Device settings");
        assertEquals(Settings.ACTION_SETTINGS, nextStarted(settings));
    }

    @Test
    public void originalAndContrastApplyAndTheScreensRestartInThem() {
        SettingsActivity settings = openSettings();
        tapRow(settings, settings.buttons, "Theme");
        SettingsThemesActivity themes = startNext(settings, SettingsThemesActivity.class);

        Host.tap(themes, "High contrast");
        assertEquals("contrast", preferences.getString("current-theme", null));
        // Choosing a theme finishes the themes screen and starts it again, so the fresh instance
        // must be fetched with startNext before its theme can be checked.
        assertTrue(themes.isFinishing());
        SettingsThemesActivity restarted = startNext(themes, SettingsThemesActivity.class);
        assertEquals("contrast", restarted.buttons.theme);

        returnTo(home);
        // On its next resume after the theme change, home finishes itself and starts a new
        // MainActivity.
        assertTrue(home.isFinishing());
        assertEquals(MainActivity.class.getName(), nextStarted(home));

        // The tap goes to the restarted screen because the first one is already finishing.
        Host.tap(restarted, "Original");
        assertEquals("default", preferences.getString("current-theme", null));
    }

    @Test
    public void darkAndLightStayLockedWhileTheStoreAnswersUnpaid() {
        SettingsActivity settings = openSettings();
        tapRow(settings, settings.buttons, "Theme");
        SettingsThemesActivity themes = startNext(settings, SettingsThemesActivity.class);
        // While unpaid, the themes screen shows a label containing "full" next to the locked
        // themes.
        assertTrue(Host.texts(themes).contains("full"));

        Host.tap(themes, "Dark");
        ProActivity pro = startNext(themes, ProActivity.class);
        Host.tap(pro, "Buy full version");
        // With no purchase handed to BillingClient, buying leaves the Pro screen open with its
        // button still shown, and the flag stays false.
        assertTrue(Host.texts(pro).contains("Buy full version"));
        assertFalse(pro.isFinishing());
        assertFalse(preferences.getBoolean("has-full-version", false));

        // Setting the flag by hand is not enough. On resume the themes screen asks the store
        // again, finds no purchase and writes the flag back to false, so Light still leads to
        // ProActivity and the theme stays default.
        preferences.putBoolean("has-full-version", true);
        returnTo(themes);
        assertFalse(preferences.getBoolean("has-full-version", false));
        Host.tap(themes, "Light");
        assertEquals(ProActivity.class.getName(), nextStarted(themes));
        assertEquals("default", preferences.getString("current-theme", "default"));
    }

    static void handPurchase() throws Exception {
        // Queues a purchase for the full_version product, which BillingClient returns the next
        // time the app asks for purchases.
        BillingClient.handPurchaseForTest(new Purchase("{\"productId\":\"full_version\",\"purchaseState\":1,\"purchaseToken\":\"token\"}", ""));
    }

    @Test
    public void aPurchaseUnlocksDarkAndLightAndIsKept() throws Exception {
        SettingsActivity settings = openSettings();
        tapRow(settings, settings.buttons, "Theme");
        SettingsThemesActivity themes = startNext(settings, SettingsThemesActivity.class);
        Host.tap(themes, "Dark");
        ProActivity pro = startNext(themes, ProActivity.class);

        // The purchase must be queued before the tap, since the tap is what makes the Pro screen
        // ask the store.
        handPurchase();
        Host.tap(pro, "Buy full version");
        assertTrue(pro.isFinishing());
        assertTrue(preferences.getBoolean("has-full-version", false));

        returnTo(themes);
        // After resuming with the flag set, the "full" label is gone, and Dark applies directly
        // instead of opening ProActivity.
        assertFalse(Host.texts(themes).contains("full"));
        Host.tap(themes, "Dark");
        assertEquals("dark", preferences.getString("current-theme", null));
    }

    @Test
    public void textSizeAppliesAndTheScreensGrowWithIt() {
        SettingsActivity settings = openSettings();
        int before = home.buttons.textViewTextSize;
        tapRow(settings, settings.buttons, "Text size");
        SettingsTextSizeActivity sizes = startNext(settings, SettingsTextSizeActivity.class);

        Host.tap(sizes, "Large");
        // The default of 1 in the read means the assertion proves the tap wrote 2 for Large.
        assertEquals(2, preferences.getInt("text-size", 1));
        assertTrue(sizes.isFinishing());

        returnTo(home);
        MainActivity restarted = startNext(home, MainActivity.class);
        // Compared against the size read from home before the change, because the test only
        // requires that the restarted home uses a larger text size.
        assertTrue(restarted.buttons.textViewTextSize > before);
    }

    @Test
    public void rowsAndColumnsAreLockedUntilPurchasedThenChangeTheGrid() throws Exception {
        SettingsActivity settings = openSettings();
        tapRow(settings, settings.buttons, "Columns");
        assertEquals(ProActivity.class.getName(), nextStarted(settings));

        handPurchase();
        // The resume makes settings ask the store again, picking up the purchase that was just
        // handed in, so Columns no longer leads to ProActivity.
        returnTo(settings);
        tapRow(settings, settings.buttons, "Columns");
        Intent columnsIntent = shadowOf(settings).getNextStartedActivity();
        // The boolean extra "type" is true for the Columns row.
        assertTrue(columnsIntent.getBooleanExtra("type", false));
        // The activity is built from the captured intent so it gets the same extras the settings
        // row put in.
        SettingsRowsColumnsActivity columns = Robolectric.buildActivity(SettingsRowsColumnsActivity.class, columnsIntent).setup().get();
        Host.tap(columns, "3");
        assertEquals(3, preferences.getInt("number-of-columns", 2));

        returnTo(home);
        MainActivity restarted = startNext(home, MainActivity.class);
        // With 3 columns, each row of the home grid holds three buttons.
        assertEquals(3, restarted.actionsButtons[0].length);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // LauncherActivityInfo takes a label without glyphs for invisible
    public void chosenAppTakesItsCellOnTheHomeGrid() {
        ComponentName notes = Host.installApp(application, "com.example.notes", "Notes", false);
        Host.publishLaunchableApps(application);
        SettingsActivity settings = openSettings();
        tapRow(settings, settings.buttons, "Choose apps");
        SettingsSelectAppsActivity grid = startNext(settings, SettingsSelectAppsActivity.class);

        // Tapping the top-left cell opens the app list for row 0, and the list includes the SOS
        // entry alongside installed apps.
        Host.tap(grid.actionsButtons[0][0]);
        SettingsSelectAppsListActivity list = startNext(grid, SettingsSelectAppsListActivity.class);
        assertEquals(0, list.row);
        assertTrue(Host.texts(list).contains("SOS"));
        tapRow(list, list.buttons, "Notes");
        // The choice is stored under the cell's key as package, class name and a trailing 0,
        // joined by dashes, e.g. "com.example.notes-<class>-0" under action-0-0.
        assertEquals(notes.getPackageName() + "-" + notes.getClassName() + "-0", preferences.getString("action-0-0", null));

        returnTo(home);
        MainActivity restarted = startNext(home, MainActivity.class);
        // In a grid cell, child 1 is the label and child 0 is the icon.
        assertEquals("Notes", ((TextView) restarted.actionsButtons[0][0].getChildAt(1)).getText().toString());
        assertNotNull(((ImageView) restarted.actionsButtons[0][0].getChildAt(0)).getDrawable());
    }

    @Test
    public void emergencyContactShowsTheNumberAndSavesAChange() {
        // Telephony reports 911 as the ambulance number, which the screen shows only when it may
        // read phone state.
        ShadowTelephonyManager.setEmergencyNumberList(Map.of(EmergencyNumber.EMERGENCY_SERVICE_CATEGORY_AMBULANCE,
                new ArrayList<>(List.of(new EmergencyNumber("911", "us", "", EmergencyNumber.EMERGENCY_SERVICE_CATEGORY_AMBULANCE, List.of(), 0, 0)))));
        SettingsActivity settings = openSettings();
        tapRow(settings, settings.buttons, "Emergency contact");
        // With the permission denied, the screen still opens and falls back to 112.
        settings.onRequestPermissionsResult(MainActivity.EMERGENCY_REQUEST_CODE, new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("112", startNext(settings, SettingsEmergencyContactActivity.class).numberEditText.getText().toString());

        shadowOf(application).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        tapRow(settings, settings.buttons, "Emergency contact");
        SettingsEmergencyContactActivity contact = startNext(settings, SettingsEmergencyContactActivity.class);

        assertEquals("911", contact.numberEditText.getText().toString());
        // The screen keeps no saveButton field, and the Save control is found by its text below.
        assertNull(contact.saveButton);
        contact.numberEditText.setText("5551234");
        Host.tap(contact, "Save");
        assertEquals("5551234", preferences.getString("emergency-contact", null));
        assertTrue(contact.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // LauncherActivityInfo takes a label without glyphs for invisible
    public void uninstallListsRemovableAppsAndRefreshesAfterTheSystemRemovesOne() {
        ComponentName notes = Host.installApp(application, "com.example.notes", "Notes", false);
        Host.installApp(application, "com.example.system", "System", true);
        Host.publishLaunchableApps(application);
        SettingsActivity settings = openSettings();
        tapRow(settings, settings.buttons, "Uninstall apps");
        SettingsUninstallAppsActivity uninstall = startNext(settings, SettingsUninstallAppsActivity.class);
        // Only the Notes app is listed. The app installed with the last argument true is left out
        // of the uninstall list.
        assertEquals(1, uninstall.getListLength());
        assertEquals("Notes", uninstall.apps.get(0).name);

        Host.tap(uninstall, "Notes");
        // Uninstalling is started for a result, with a package: URI naming the app.
        Intent request = shadowOf(uninstall).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, request.getAction());
        assertEquals(Uri.parse("package:com.example.notes"), request.getData());

        // Removes the app from the package manager and the launcher apps service, then republishes
        // what is left, so the screen sees Notes gone when the result arrives.
        shadowOf(application.getPackageManager()).removeActivity(notes);
        shadowOf(application.getPackageManager()).deletePackage(notes.getPackageName());
        ShadowLauncherApps.reset();
        Host.publishLaunchableApps(application);
        // On RESULT_OK the screen reloads its list. It now has no apps, and the first row view is
        // hidden rather than removed.
        shadowOf(uninstall).receiveResult(request, Activity.RESULT_OK, null);
        assertEquals(0, uninstall.getListLength());
        assertFalse(((LinearLayout) uninstall.buttons.listItems.get(0)).isShown());
    }
}
