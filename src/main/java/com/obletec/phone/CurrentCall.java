/*
 * Acts on the Call held in the shared static field, which must be set first: rejects it while
 * ringing, otherwise disconnects it, and answers with audio only.
 */
package com.obletec.phone;

import android.telecom.Call;
import android.telecom.VideoProfile;

public class CurrentCall
{
    public static Call call = null;

    public void hangup()
    {
        if(call.getState() == Call.STATE_RINGING)
        {
            call.reject(false, null);
        }
        else
        {
            call.disconnect();
        }
    }

    public void answer()
    {
        call.answer(VideoProfile.STATE_AUDIO_ONLY);
    }
}
