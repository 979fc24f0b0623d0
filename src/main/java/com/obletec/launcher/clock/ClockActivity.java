/*
 * Alarm variant of the shared reminder list: entries are stored under the alarms key, carry no
 * name, and the screen shows the alarms title.
 */
package com.obletec.launcher.clock;

import com.obletec.messages.R;

public class ClockActivity extends ReminderActivity {

    @Override
    protected String getKey() {
        return Reminders.ALARMS;
    }

    @Override
    protected int getTitleResource() {
        return R.string.app_name_alarms;
    }
}
