/*
 * Shows the stored reminders of one kind as a paged list, adds one through a time picker and
 * removes one when its row is tapped. Subclasses choose the storage key, the title and whether
 * each entry carries a name. onCreate builds a Reminders store for that key and loads its sorted
 * list. refreshList reloads the list after every add or remove and repaints the current page. Each
 * time the screen resumes, it clears the notification already posted for its kind.
 */
package com.obletec.launcher.clock;

import android.Manifest;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.obletec.launcher.Buttons;
import com.obletec.launcher.ListActivity;
import com.obletec.launcher.MainActivity;
import com.obletec.launcher.OnClickListener;
import com.obletec.launcher.PocketProtection;
import com.obletec.messages.R;

import java.util.ArrayList;
import java.util.Calendar;

/** The list that ClockActivity (alarms) and MedicineActivity (medicines, each with a name) share. */
public abstract class ReminderActivity extends AppCompatActivity implements ListActivity {

    Buttons buttons;
    PocketProtection pocketProtection;
    Reminders reminders;
    /**
     * Sorted snapshot of the stored reminders; row indexes in showListPage and listItemClick point
     * into it, so it must be reloaded after each change.
     */
    ArrayList<String> list;
    /**
     * Only created when hasName() is true; add() and the time callback dereference it under the
     * same check.
     */
    EditText nameEditText = null;

    protected abstract String getKey();

    protected abstract int getTitleResource();

    /**
     * Default for alarms: entries are a bare time with no name field.
     */
    protected boolean hasName() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);

        buttons = new Buttons(this);
        reminders = new Reminders(this, getKey());
        // getList returns a fresh sorted copy, so later changes to the store only show after
        // refreshList reassigns it.
        list = reminders.getList();

        setLayout();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // pocketProtection only exists after setLayout ran in onCreate, which always precedes
        // onResume.
        pocketProtection.onResume();
        buttons.onResume(this);
        // Opening the list counts as seeing the reminder, so the kind's notification is cleared by
        // its fixed id.
        reminders.dismissNotification();
    }

    @Override
    protected void onPause() {
        super.onPause();
        pocketProtection.onPause();
    }

    private void setLayout() {
        RelativeLayout root = new RelativeLayout(this);
        pocketProtection = new PocketProtection(this, root, buttons);
        root.setBackgroundResource(buttons.getThemeResource("background"));
        buttons.registerRootToHandleClicks(root);

        // The page key is built from the storage key (e.g. "alarms-current-page"), so the two
        // kinds do not share a page position.
        buttons.addListAndButtons(this, this, root, getString(getTitleResource()), getKey() + "-current-page", false, true, hasName());

        if (hasName()) {
            // The name field takes the row just above the bottom buttons: with height 1000,
            // bottomHeight 100 and innerMargin 10 it starts at 810 and is 90 tall.
            nameEditText = buttons.addEditText(this, root, buttons.margin, buttons.height - buttons.bottomHeight * 2 + buttons.innerMargin, buttons.width - buttons.margin * 2, buttons.bottomHeight - buttons.innerMargin, false, "");
            nameEditText.setHint(R.string.medicine_name);
        }

        // The add button goes in the right-hand bottom slot, one button width plus innerMargin
        // from the left margin.
        buttons.addImageHorizontalButton(this, root, buttons.margin + buttons.bottomButtonsWidth + buttons.innerMargin, buttons.height - buttons.bottomHeight + buttons.innerMargin, buttons.bottomButtonsWidth, buttons.bottomHeight - buttons.innerMargin, true, R.drawable.ic_baseline_add_24, getString(R.string.phone_add), new OnClickListener() {
            @Override
            public void onClick(Context context) {
                add();
            }
        });
    }

    private void add() {
        // The name is read before the picker opens, so it is fixed even if the field is edited
        // while the picker shows; an empty medicine name ends the add before any permission prompt
        // or picker.
        final String name = hasName() ? nameEditText.getText().toString().trim() : "";
        if (hasName() && name.length() == 0)
            return;

        // On API 33 and later the notification permission is requested without waiting for the
        // answer; the time picker opens either way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, MainActivity.POST_NOTIFICATIONS_REQUEST_CODE);

        // If exact alarms are not allowed, the system settings screen is opened; until then
        // Reminders.schedule falls back to an inexact alarm.
        if (!reminders.canScheduleExactAlarms())
            startActivityForResult(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:" + getPackageName())), MainActivity.SCHEDULE_EXACT_ALARM_PERMISSION_REQUEST_CODE);

        // The picker starts at the current time and follows the device's 12/24-hour setting.
        Calendar now = Calendar.getInstance();
        new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                // Stored unpadded: 7:05 becomes "7:5", a medicine "7:5:Aspirin"; the same time and
                // name added twice collapse into one set entry.
                reminders.add(hour + ":" + minute + (hasName() ? ":" + name : ""));
                if (hasName())
                    nameEditText.setText("");
                refreshList();
            }
        }, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), DateFormat.is24HourFormat(this)).show();
    }

    /**
     * Fills every row of the page; the first row shows item page * itemsFullyVisible, e.g. page 1
     * with 4 fully visible rows starts at index 4.
     */
    @Override
    public void showListPage(int page, ArrayList<LinearLayout> listItems) {
        for (int i = 0; i < buttons.itemsPerPage; i++) {
            int index = page * buttons.itemsFullyVisible + i;
            LinearLayout listItem = listItems.get(i);

            if (index >= list.size()) {
                // INVISIBLE rather than GONE keeps the row's space so the page layout does not
                // shift.
                listItem.setVisibility(View.INVISIBLE);
            } else {
                if (listItem.getVisibility() != View.VISIBLE)
                    listItem.setVisibility(View.VISIBLE);

                String reminder = list.get(index);
                // Medicines show the name in the first column and the time in the second; alarms
                // show the time first and leave the second column empty.
                String time = Reminders.getTime(this, reminder);
                ((TextView) listItem.getChildAt(0)).setText(hasName() ? Reminders.getName(reminder) : time);
                ((TextView) listItem.getChildAt(1)).setText(hasName() ? time : "");
            }
        }
    }

    @Override
    public void listItemClick(int index, LinearLayout listItem) {
        // Removes by value, which also cancels the scheduled alarm; the index is valid only while
        // list is the snapshot the page was drawn from.
        reminders.remove(list.get(index));
        refreshList();
    }

    @Override
    public int getListLength() {
        return list.size();
    }

    private void refreshList() {
        list = reminders.getList();
        buttons.numberOfItems = getListLength();
        // Page count rounds up: 5 items with 4 fully visible rows give 2 pages, and an empty list
        // gives 0.
        buttons.numberOfPages = (int) Math.ceil((float) buttons.numberOfItems / (float) buttons.itemsFullyVisible);
        buttons.updateListNumberText();
        showListPage(buttons.currentPage, buttons.listItems);
    }

    @Override
    public void finish() {
        super.finish();
        // Mirrors the slide-in used in onCreate so leaving slides the other way.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }
}
