/*
 * Robolectric tests for the phone app: the recent-calls and contacts list, dial pad, call placing,
 * contact search, the contact form, missed-call notifications and the in-call flow. setUp makes
 * the app the default dialer, grants the permissions it needs and inserts two contacts, Anna at
 * 5551111 and Bob at 5552222. Calls are driven without telecom: newCall builds a Call whose
 * adapter records the name of each request the app makes, and update pushes state changes into it.
 * CurrentCall.call is static state set by CallService and read by the call screen.
 */
package com.obletec.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telecom.Call;
import android.telecom.InCallAdapter;
import android.telecom.ParcelableCall;
import android.telecom.TelecomManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.internal.telecom.IInCallAdapter;
import com.obletec.launcher.Utils;
import com.obletec.start.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhoneTest {

    Application application;
    TelecomManager telecomManager;
    NotificationManager notificationManager;

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        // Called first, before any contact or call log inserts go through the content resolver.
        Host.holdStandInProviders();
        telecomManager = (TelecomManager) application.getSystemService(Context.TELECOM_SERVICE);
        notificationManager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        // Making this app the default dialer lets calls go out directly. placeCall asks for the
        // dialer role only when another package holds it.
        shadowOf(telecomManager).setDefaultDialerPackage(application.getPackageName());
        // WRITE_CONTACTS and GET_ACCOUNTS are left out here so saving a contact first has to ask
        // for them.
        shadowOf(application).grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG,
                Manifest.permission.READ_CONTACTS, Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.CALL_PHONE);
        addContact("Anna", "5551111");
        addContact("Bob", "5552222");
    }

    void addContact(String name, String number) {
        // The returned URI ends in the new raw contact's id, which both data rows below are
        // attached to.
        Uri rawContact = application.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues());
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, Long.parseLong(rawContact.getLastPathSegment()));
        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name);
        application.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
        // The same values are reused, so the phone row also carries the raw contact id and the
        // display name key; only the MIME type and number are added.
        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
        application.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
    }

    void addCall(String number, int type, long date) {
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.NUMBER, number);
        values.put(CallLog.Calls.TYPE, type);
        values.put(CallLog.Calls.DATE, date);
        // NEW = 1 marks the call unread, so a missed one counts as new until the app marks it
        // read.
        values.put(CallLog.Calls.NEW, 1);
        application.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
    }

    static String rowText(LinearLayout row, int child) {
        return ((TextView) row.getChildAt(child)).getText().toString();
    }

    static boolean bold(LinearLayout row) {
        Typeface typeface = ((TextView) row.getChildAt(0)).getTypeface();
        // A TextView with no typeface set counts as not bold.
        return typeface != null && typeface.isBold();
    }

    static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        T activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void phoneListsRecentCallsThenSavedContactsAndMarksMissedCallsRead() {
        // Two calls from 5553333, the later one missed, and an outgoing call to Anna's number in
        // between.
        addCall("5553333", CallLog.Calls.INCOMING_TYPE, 1000);
        addCall("5551111", CallLog.Calls.OUTGOING_TYPE, 2000);
        addCall("5553333", CallLog.Calls.MISSED_TYPE, 3000);

        // The controller is kept so the test can pause and resume the screen later.
        ActivityController<PhoneActivity> controller = Robolectric.buildActivity(PhoneActivity.class, new Intent(application, PhoneActivity.class)).setup();
        PhoneActivity phone = controller.get();
        shadowOf(Looper.getMainLooper()).idle();

        List<LinearLayout> rows = phone.buttons.listItems;
        // Newest first and one row per number: 5553333's older incoming call is not listed, and
        // its row is bold because its latest call was missed. Anna's number shows as her name.
        assertEquals("5553333", rowText(rows.get(0), 0));
        assertTrue(bold(rows.get(0)));
        assertEquals("Anna", rowText(rows.get(1), 0));
        assertFalse(bold(rows.get(1)));
        assertEquals("Saved contacts", rowText(rows.get(2), 0));
        assertEquals("Anna", rowText(rows.get(3), 0));
        assertEquals("5551111", rowText(rows.get(3), 1));
        assertEquals("Bob", rowText(rows.get(4), 0));

        // Counts missed calls still marked new (type 3 is CallLog.Calls.MISSED_TYPE). Opening the
        // screen should have cleared them all.
        Cursor missed = application.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, "new = 1 AND type = 3", null, null);
        assertEquals(0, missed.getCount());
        missed.close();

        Host.tap(rows.get(3));
        Intent contact = shadowOf(phone).getNextStartedActivity();
        assertEquals(ContactActivity.class.getName(), contact.getComponent().getClassName());
        // Opening a contact passes the number as an extra.
        assertEquals("5551111", contact.getStringExtra("number"));

        assertEquals("1 / 2", phone.buttons.listPageNumber.getText().toString());
        for (int i = 0; i < 6; i++) {
            addContact("Cleo" + i, "555000" + i);
        }
        controller.pause().resume();
        // Idling for 300 ms lets the reload run after resume, so the list grows from 5 to 11 rows:
        // 1 recent-call row, 1 header and 9 contacts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(11, phone.getListLength());
        assertEquals("1 / 3", phone.buttons.listPageNumber.getText().toString());
    }

    @Test
    public void dialPadBuildsTheNumberAndCallsIt() {
        // The number is percent-encoded in the URI, and %2B decodes to "+", so the screen shows
        // "+12".
        Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:%2B12"));
        // Checks the manifest maps ACTION_DIAL to DialActivity.
        String dialActivity = application.getPackageManager().resolveActivity(dial, 0).activityInfo.name;
        assertEquals(DialActivity.class.getName(), dialActivity);
        DialActivity activity = start(DialActivity.class, dial);
        assertEquals("+12", activity.numberTextView.getText().toString());

        Host.tap(activity, "3");
        Host.tap(activity, "#");
        assertEquals("+123#", activity.numberTextView.getText().toString());
        // Delete removes the last character, turning "+123#" back into "+123".
        Host.tap(activity, "Delete");
        assertEquals("+123", activity.numberTextView.getText().toString());

        Host.tap(activity, "Call");
        assertEquals(Uri.fromParts("tel", "+123", null), shadowOf(telecomManager).getAllOutgoingCalls().get(0).address);
    }

    @Test
    public void placeCallAsksForTheDialerRoleThenForThePermission() {
        DialActivity activity = start(DialActivity.class, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:5551111")));
        ShadowActivity shadowActivity = shadowOf(activity);

        // An empty number starts nothing.
        ContactActivity.placeCall(activity, "");
        assertNull(shadowActivity.getNextStartedActivityForResult());

        shadowOf(telecomManager).setDefaultDialerPackage("com.android.dialer");
        ContactActivity.placeCall(activity, "5551111");
        // When another package is the default dialer, placing a call asks for the role for a
        // result under request code 3.
        assertEquals(3, shadowActivity.getNextStartedActivityForResult().requestCode);

        shadowOf(telecomManager).setDefaultDialerPackage(application.getPackageName());
        shadowOf(application).denyPermissions(Manifest.permission.CALL_PHONE);
        ContactActivity.placeCall(activity, "5551111");
        // As default dialer but without CALL_PHONE, the call waits on a permission request under
        // code 2, and nothing goes out.
        assertEquals(2, shadowActivity.getLastRequestedPermission().requestCode);
        assertTrue(shadowOf(telecomManager).getAllOutgoingCalls().isEmpty());

        shadowOf(application).grantPermissions(Manifest.permission.CALL_PHONE);
        // 0 is PackageManager.PERMISSION_GRANTED. The result places the call that was held back.
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.CALL_PHONE}, new int[]{0});
        assertEquals(Uri.parse("tel:5551111"), shadowOf(telecomManager).getAllOutgoingCalls().get(0).address);
    }

    @Test
    public void findFiltersContactsByNameAndByNumber() {
        FindActivity find = start(FindActivity.class, new Intent(application, FindActivity.class));
        // With an empty search, both contacts from setUp are listed.
        assertEquals(2, find.getListLength());

        // Name matching ignores case, so "ANN" finds Anna.
        find.editText.setText("ANN");
        assertEquals(1, find.getListLength());
        assertEquals("Anna", rowText(find.buttons.listItems.get(0), 0));

        // A search can also match part of a number, so "2222" finds Bob.
        find.editText.setText("2222");
        assertEquals(1, find.getListLength());
        assertEquals("Bob", rowText(find.buttons.listItems.get(0), 0));
    }

    @Test
    public void contactFormCallsAnUnknownRecentSavesItAndRefusesAnEmptyOne() {
        // Without a number extra the form shows no Call button.
        assertFalse(Host.texts(start(ContactActivity.class, new Intent(application, ContactActivity.class))).contains("Call"));

        ContactActivity form = start(ContactActivity.class, new Intent(application, ContactActivity.class).putExtra("id", (String) null).putExtra("number", "5554444"));
        assertEquals("5554444", form.numberEditText.getText().toString());
        Host.tap(form, "Call");
        assertEquals(Uri.parse("tel:5554444"), shadowOf(telecomManager).getAllOutgoingCalls().get(0).address);

        Host.tap(form, "Save");
        // Saving with an empty name keeps the form open.
        assertFalse(form.isFinishing());

        form.nameEditText.setText("Cleo");
        Host.tap(form, "Save");
        // With a name, saving first asks for WRITE_CONTACTS and GET_ACCOUNTS under code 4, and
        // nothing is written yet.
        assertEquals(4, shadowOf(form).getLastRequestedPermission().requestCode);
        assertNull(Utils.getContactNameOfPhoneNumber(application, "5554444"));

        shadowOf(application).grantPermissions(Manifest.permission.WRITE_CONTACTS, Manifest.permission.GET_ACCOUNTS);
        // After the grant, the result callback does the save, sets RESULT_OK and finishes the
        // form.
        form.onRequestPermissionsResult(4, new String[]{Manifest.permission.WRITE_CONTACTS, Manifest.permission.GET_ACCOUNTS}, new int[]{0, 0});
        assertEquals("Cleo", Utils.getContactNameOfPhoneNumber(application, "5554444"));
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        assertTrue(form.isFinishing());
    }

    @Test
    public void contactShowsItsNameAndCallsIt() {
        ContactActivity contact = start(ContactActivity.class, new Intent(application, ContactActivity.class).putExtra("id", "2").putExtra("number", "5552222"));
        // The screen shows the contact's name for the id and number it was given.
        assertTrue(Host.texts(contact).contains("Bob"));

        Host.tap(contact, "Call");
        assertEquals(Uri.parse("tel:5552222"), shadowOf(telecomManager).getAllOutgoingCalls().get(0).address);
    }

    @Test
    public void missedCallNotificationNamesTheCaller() {
        Intent missed = new Intent(TelecomManager.ACTION_SHOW_MISSED_CALLS_NOTIFICATION)
                .putExtra(TelecomManager.EXTRA_NOTIFICATION_COUNT, 1)
                .putExtra(TelecomManager.EXTRA_NOTIFICATION_PHONE_NUMBER, "5551111");
        // The broadcast carries one missed call from Anna's number, and the app looks the number
        // up to name her in the notification.
        application.sendBroadcast(missed);
        shadowOf(Looper.getMainLooper()).idle();

        Notification notification = shadowOf(notificationManager).getNotification(16);
        assertEquals("Anna", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Missed call", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    /** A call as telecom hands it to the in-call service, recording what the app asks of it. */
    Call newCall(List<String> requests, int state) {
        // Every method the Call invokes on the adapter is recorded by name and answered with null,
        // so requests list what the app asked telecom to do, in order.
        IInCallAdapter recorder = (IInCallAdapter) Proxy.newProxyInstance(IInCallAdapter.class.getClassLoader(), new Class<?>[]{IInCallAdapter.class},
                (proxy, method, args) -> {
                    requests.add(method.getName());
                    return null;
                });
        // Call's constructor is not public, so it is called through reflection with no Phone, the
        // id "call1", the recording adapter and this package.
        Call call = ReflectionHelpers.callConstructor(Call.class, ClassParameter.from(android.telecom.Phone.class, null),
                ClassParameter.from(String.class, "call1"), ClassParameter.from(InCallAdapter.class, new InCallAdapter(recorder)),
                ClassParameter.from(String.class, application.getPackageName()), ClassParameter.from(int.class, 35));
        // The new call is given its starting state before it is returned.
        update(call, state);
        return call;
    }

    static void update(Call call, int state) {
        // The handle is Anna's number, so screens and notifications for the call show her name.
        // Child and conferenceable ids must be set, here to empty lists.
        ParcelableCall parcelableCall = new ParcelableCall.ParcelableCallBuilder().setId("call1").setState(state)
                .setHandle(Uri.parse("tel:5551111")).setChildCallIds(Collections.emptyList())
                .setConferenceableCallIds(Collections.emptyList()).createParcelableCall();
        // internalUpdate is the hidden method that applies a ParcelableCall to the Call and
        // notifies its callbacks. The empty map means no other calls are known.
        ReflectionHelpers.callInstanceMethod(call, "internalUpdate", ClassParameter.from(ParcelableCall.class, parcelableCall),
                ClassParameter.from(java.util.Map.class, new HashMap<String, Call>()));
        // Idling lets the Call's callbacks reach the app before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void incomingCallRingsAnswersAndIsDismissed() throws Exception {
        List<String> requests = new ArrayList<>();
        Call call = newCall(requests, Call.STATE_RINGING);
        ServiceController<CallService> service = Robolectric.buildService(CallService.class).create();
        // Adding a ringing call stores it in CurrentCall, starts CallActivity and posts
        // notification 15 with a full-screen intent to that screen.
        service.get().onCallAdded(call);

        assertEquals(call, CurrentCall.call);
        Intent opened = shadowOf(application).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), opened.getComponent().getClassName());
        Notification notification = shadowOf(notificationManager).getNotification(15);
        assertEquals(CallActivity.class.getName(), shadowOf(notification.fullScreenIntent).getSavedIntent().getComponent().getClassName());

        CallActivity screen = start(CallActivity.class, opened);
        assertTrue(Host.texts(screen).contains("Anna"));
        Host.tap(screen, "Answer");
        assertTrue(requests.contains("answerCall"));
        // Once the call is active, the screen drops its Answer button.
        update(call, Call.STATE_ACTIVE);
        assertFalse(Host.texts(screen).contains("Answer"));

        // The notification's first action carries an intent for PhoneService. Starting the service
        // with it disconnects the call, clears the notification and closes the screen.
        Intent dismiss = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        Robolectric.buildService(PhoneService.class, dismiss).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(requests.contains("disconnectCall"));
        assertNull(shadowOf(notificationManager).getNotification(15));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void removedCallIsClearedAndItsScreenCloses() {
        Call call = newCall(new ArrayList<>(), Call.STATE_RINGING);
        CallService service = Robolectric.buildService(CallService.class).create().get();
        service.onCallAdded(call);
        CallActivity screen = start(CallActivity.class, shadowOf(application).getNextStartedActivity());

        // Removing the call clears the shared CurrentCall.call, the notification and the open call
        // screen.
        service.onCallRemoved(call);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(CurrentCall.call);
        assertNull(shadowOf(notificationManager).getNotification(15));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void hangingUpARingingCallRejectsIt() {
        List<String> requests = new ArrayList<>();
        // CurrentCall.call is static, so setting it directly is enough for a new CurrentCall to
        // act on it.
        CurrentCall.call = newCall(requests, Call.STATE_RINGING);
        new CurrentCall().hangup();
        // A ringing call is rejected rather than disconnected, and rejectCall is the only request
        // recorded.
        assertEquals(List.of("rejectCall"), requests);
    }
}
