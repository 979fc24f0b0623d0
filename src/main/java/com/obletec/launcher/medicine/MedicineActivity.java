/*
 * Medicine variant of the reminder list: entries are stored under the medicines key, shown under
 * the medicine title, and each time is saved with a name.
 */
package com.obletec.launcher.medicine;

import com.obletec.launcher.clock.ReminderActivity;
import com.obletec.launcher.clock.Reminders;
import com.obletec.messages.R;

public class MedicineActivity extends ReminderActivity {

    @Override
    protected String getKey() {
        return Reminders.MEDICINES;
    }

    @Override
    protected int getTitleResource() {
        return R.string.app_name_medicine;
    }

    @Override
    protected boolean hasName() {
        return true;
    }
}
