/*
 * Receives the system's in-call events. Each added call becomes CurrentCall.call and opens
 * CallActivity; a ringing call also gets a high-priority full-screen notification. On removal the
 * service clears CurrentCall.call only if it still holds that call, cancels the notification and
 * broadcasts the dismiss action so an open CallActivity finishes.
 */
package com.obletec.phone;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telecom.Call;
import android.telecom.InCallService;

import androidx.core.app.NotificationCompat;

import com.obletec.launcher.MainActivity;
import com.obletec.launcher.Utils;
import com.obletec.messages.R;

public class CallService extends InCallService
{
    private static final String CHANNEL_ID = "calls_incoming_channel";

    @Override
    public void onCallAdded(Call call)
    {
        super.onCallAdded(call);
        // Must be set before startActivity, because CallActivity.onCreate reads it and finishes
        // when it is null.
        CurrentCall.call = call;

        Intent intent = new Intent(this, CallActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);

        // Only incoming ringing calls get the notification; other calls just open the screen.
        if(call.getState() == Call.STATE_RINGING)
        {
            showIncomingCallNotification(call, intent);
        }
    }

    @Override
    public void onCallRemoved(Call call)
    {
        super.onCallRemoved(call);
        // A call added later overwrites CurrentCall.call, so removing the earlier call must not
        // clear the newer one.
        if(CurrentCall.call == call)
        {
            CurrentCall.call = null;
        }
        // Cancelled for every removed call; cancelling an id with nothing posted does nothing.
        cancelNotification(this);
        sendBroadcast(new Intent(CallActivity.PHONE_DISMISS_CALL_ACTION));
    }

    private void showIncomingCallNotification(Call call, Intent callIntent)
    {
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.phone_call_channel_name), NotificationManager.IMPORTANCE_HIGH);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(channel);
        }

        // The full-screen intent reuses the intent that opened CallActivity; its request code
        // differs from the hang-up action's, so the two PendingIntents stay separate.
        PendingIntent callPendingIntent = PendingIntent.getActivity(this, MainActivity.PHONE_ANSWER_CALL_REQUEST_CODE, callIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The hang-up action starts PhoneService with its dismiss action instead of opening a
        // screen.
        Intent dismissIntent = new Intent(this, PhoneService.class);
        dismissIntent.setAction(PhoneService.PHONE_DISMISS_CALL_SERVICE_ACTION);
        PendingIntent dismissPendingIntent = PendingIntent.getService(this, MainActivity.PHONE_DISMISS_CALL_REQUEST_CODE, dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String number = CallActivity.getNumber(call);
        String name = Utils.getContactNameOfPhoneNumber(this, number);

        // Ongoing, so the notification cannot be swiped away while the call rings; it goes only
        // through cancelNotification.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_baseline_phone_24)
            .setContentTitle(getString(R.string.phone_incoming_call))
            .setContentText(name == null ? number : name)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setOngoing(true)
            .setFullScreenIntent(callPendingIntent, true)
            .addAction(R.drawable.ic_baseline_phone_24, getString(R.string.phone_hang_up), dismissPendingIntent);

        // Fixed id, so cancelNotification can clear it without a reference to the call.
        notificationManager.notify(MainActivity.INCOMING_CALL_NOTIFICATION_ID, builder.build());
    }

    public static void cancelNotification(Context context)
    {
        ((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(MainActivity.INCOMING_CALL_NOTIFICATION_ID);
    }
}
