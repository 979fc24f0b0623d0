/*
 * Shows the screen for the call held in CurrentCall.call, which CallService sets before it starts
 * this activity. The screen shows the caller's contact name or number, a hang-up button and, while
 * the call rings, an answer button. The Call callback finishes the screen on disconnect and drops
 * the answer button once ringing ends. A PHONE_DISMISS_CALL_ACTION broadcast, sent when
 * CallService removes the call, also finishes it.
 */
package com.obletec.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telecom.Call;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.obletec.launcher.Buttons;
import com.obletec.launcher.OnClickListener;
import com.obletec.launcher.PocketProtection;
import com.obletec.launcher.Utils;
import com.obletec.messages.R;

public class CallActivity extends AppCompatActivity
{
    public static final String PHONE_DISMISS_CALL_ACTION = "com.obletec.phone.PHONE_DISMISS_CALL_ACTION";

    Buttons buttons;
    PocketProtection pocketProtection;
    RelativeLayout layout;
    /**
     * Null when the call was not ringing at start, or after the button was removed, so the
     * callback removes it at most once.
     */
    LinearLayout answerButton = null;
    /**
     * Also tells onDestroy that the callback and the receiver were registered.
     */
    Call call;

    private final BroadcastReceiver dismissReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            finish();
        }
    };

    private final Call.Callback callCallback = new Call.Callback()
    {
        @Override
        public void onStateChanged(Call call, int state)
        {
            // Any state other than ringing, such as active or holding, means the call can no
            // longer be answered.
            if(state == Call.STATE_DISCONNECTED)
            {
                finish();
            }
            else if(state != Call.STATE_RINGING && answerButton != null)
            {
                buttons.removeView(layout, answerButton);
                answerButton = null;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);

        // Null when the call was removed before this activity started; finishing and returning
        // skips all registration, which onDestroy relies on.
        call = CurrentCall.call;
        if(call == null)
        {
            finish();
            return;
        }
        call.registerCallback(callCallback);

        buttons = new Buttons(this);
        setLayout();

        // From API 33 the receiver is registered as not exported, so broadcasts from other apps do
        // not reach it.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(dismissReceiver, new IntentFilter(PHONE_DISMISS_CALL_ACTION), Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(dismissReceiver, new IntentFilter(PHONE_DISMISS_CALL_ACTION));
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        pocketProtection.onResume();
        buttons.onResume(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        pocketProtection.onPause();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The receiver is registered only when a call was present in onCreate; unregistering one
        // that was never registered throws IllegalArgumentException.
        if(call != null)
        {
            call.unregisterCallback(callCallback);
            unregisterReceiver(dismissReceiver);
        }
    }

    /**
     * Takes the number from the call's address URI, e.g. "tel:123" gives "123"; a call without an
     * address gives "".
     */
    static String getNumber(Call call)
    {
        Uri handle = call.getDetails().getHandle();
        return handle == null ? "" : handle.getSchemeSpecificPart();
    }

    private void setLayout()
    {
        layout = new RelativeLayout(this);
        pocketProtection = new PocketProtection(this, layout, buttons);
        layout.setBackgroundResource(buttons.getThemeResource("background"));
        buttons.registerRootToHandleClicks(layout);

        String number = getNumber(call);
        // A null name means no matching contact: the title then shows the number, and the extra
        // number line appears only when the name took the title.
        String name = Utils.getContactNameOfPhoneNumber(this, number);
        buttons.addTitle(this, layout, name == null ? number : name);
        if(name != null)
        {
            buttons.addText(this, layout, buttons.margin, buttons.titleHeight, buttons.width - buttons.margin * 2, buttons.bottomHeight, Gravity.CENTER_VERTICAL, number);
        }

        buttons.addImageHorizontalButton(this, layout, buttons.margin, buttons.height - buttons.bottomHeight + buttons.innerMargin, buttons.bottomButtonsWidth, buttons.bottomHeight - buttons.innerMargin, false, R.drawable.ic_baseline_phone_24, getString(R.string.phone_hang_up), new OnClickListener()
        {
            @Override
            public void onClick(Context context)
            {
                new CurrentCall().hangup();
            }
        });

        // The answer button exists only if the call is ringing when the screen is built, in the
        // right-hand bottom slot next to hang-up.
        if(call.getState() == Call.STATE_RINGING)
        {
            answerButton = buttons.addImageHorizontalButton(this, layout, buttons.margin + buttons.bottomButtonsWidth + buttons.innerMargin, buttons.height - buttons.bottomHeight + buttons.innerMargin, buttons.bottomButtonsWidth, buttons.bottomHeight - buttons.innerMargin, true, R.drawable.ic_baseline_phone_24, getString(R.string.phone_answer), buttons.getThemeResource("button_green"), new OnClickListener()
            {
                @Override
                public void onClick(Context context)
                {
                    new CurrentCall().answer();
                }
            });
            answerButton.setActivated(true);
        }

        setContentView(layout);
    }

    @Override
    public void finish()
    {
        super.finish();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }
}
