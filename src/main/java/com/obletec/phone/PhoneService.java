/*
 * Handles a dismiss-call start request by hanging up the current call if one exists, cancelling
 * the call notification and broadcasting CallActivity.PHONE_DISMISS_CALL_ACTION. It can be started
 * but not bound, and it stops itself after every command whatever the action.
 */
package com.obletec.phone;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class PhoneService extends Service
{
    public static String PHONE_DISMISS_CALL_SERVICE_ACTION = "com.obletec.phone.PHONE_DISMISS_CALL_SERVICE_ACTION";

    @Override
    public int onStartCommand(Intent intent,
                              int flags,
                              int startId)
    {
        if(intent != null)
        {
            if(intent.getAction() != null)
            {
                if(intent.getAction().equals(PHONE_DISMISS_CALL_SERVICE_ACTION))
                {
                    CurrentCall currentCall = new CurrentCall();
                    if(CurrentCall.call != null)
                    {
                        currentCall.hangup();
                    }

                    CallService.cancelNotification(this);

                    Intent i = new Intent(CallActivity.PHONE_DISMISS_CALL_ACTION);
                    sendBroadcast(i);
                }
            }
        }
        // stopSelf(startId) stops the service only if no newer start request has arrived since
        // this one.
        stopSelf(startId);
        return super.onStartCommand(intent,
                                    flags,
                                    startId);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
