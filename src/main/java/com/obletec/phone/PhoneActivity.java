/*
 * Shows a phone screen whose single paged list puts up to five recent callers first, then a "saved
 * contacts" header row, then every saved contact number sorted by name. getRecentCallsAndContacts
 * fills five parallel lists that share one index, and showListPage, listItemClick and
 * getListLength read those lists for the list that Buttons.addListAndButtons builds. Loading
 * requires this app to be the default dialer and to hold call-log and contacts permissions. If
 * either is missing, it asks and returns with the lists untouched, and a cancelled dialer request
 * or a denied permission closes the screen. Each later resume reloads the lists and redraws the
 * current page, and each full load marks missed calls as read.
 */
package com.obletec.phone;

import android.app.NotificationManager;
import android.app.role.RoleManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telecom.TelecomManager;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.obletec.launcher.Buttons;
import com.obletec.launcher.ListActivity;
import com.obletec.launcher.MainActivity;
import com.obletec.launcher.OnClickListener;
import com.obletec.launcher.PocketProtection;
import com.obletec.launcher.Utils;
import com.obletec.messages.R;

import java.util.ArrayList;
import java.util.HashSet;

public class PhoneActivity extends AppCompatActivity implements ListActivity
{
    /**
     * Lets onResume skip a reload on the first resume, because onCreate has just loaded the lists.
     */
    boolean firstResume = true;
    Buttons buttons;
    PocketProtection pocketProtection;
    /**
     * Contact id for each row: null for a recent caller that matches no saved number, and
     * "SAVED_CONTACTS" for the header row.
     */
    ArrayList<String> ids;
    /**
     * Text shown on each row: the contact name, the cached caller name, or the number when no name
     * exists.
     */
    ArrayList<String> options;
    ArrayList<String> numbers;
    /**
     * Date text for recent rows only. Together with missed it holds numberOfRecents+1 entries, so
     * it is read only for positions up to and including the header.
     */
    ArrayList<String> dates;
    /**
     * True for a recent call that was missed and is still flagged new in the call log.
     */
    ArrayList<Boolean> missed;
    /**
     * Index of the header row, which equals the count of recent rows above it, from 0 to 5.
     */
    int numberOfRecents;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Pairs with the right-slide animation played in finish.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);

        buttons=new Buttons(this);

        ids = new ArrayList<>();
        options = new ArrayList<>();
        numbers = new ArrayList<>();
        dates = new ArrayList<>();
        missed = new ArrayList<>();

        // Lists are loaded before setLayout so the list built there can count them; an early
        // return from loading leaves them empty.
        getRecentCallsAndContacts();
        // setLayout creates pocketProtection, which onResume and onPause use, so it has to run
        // here in onCreate.
        setLayout();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if(!firstResume)
        {
            // On later resumes the reload is posted 300 ms ahead on the main thread instead of
            // running inline.
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    refreshList();
                }
            }, 300);
        }
        firstResume = false;

        pocketProtection.onResume();
        buttons.onResume(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        pocketProtection.onPause();
    }

    private void setLayout()
    {
        RelativeLayout layout = new RelativeLayout(this);
        pocketProtection = new PocketProtection(this,
                                                layout,
                                                buttons);

        layout.setBackgroundResource(buttons.getThemeResource("background"));

        buttons.registerRootToHandleClicks(layout);

        //BOTTOM BUTTONS
        buttons.addImageHorizontalButton(
            this,
            layout,
            buttons.margin,
            buttons.height-buttons.bottomHeight*2+ buttons.innerMargin*3,
            buttons.bottomButtonsWidth,
            buttons.bottomHeight- buttons.innerMargin,
            false,
            R.drawable.ic_sharp_search_24,
            getString(R.string.phone_find),
            new OnClickListener()
            {
                @Override
                public void onClick(Context context)
                {
                    startActivity(new Intent(context, FindActivity.class));
                }
            }
        );
        // Same row as the search button, shifted right by one button width plus innerMargin.
        buttons.addImageHorizontalButton(
            this,
            layout,
            buttons.margin+ buttons.bottomButtonsWidth+ buttons.innerMargin,
            buttons.height-buttons.bottomHeight*2+ buttons.innerMargin*3,
            buttons.bottomButtonsWidth,
            buttons.bottomHeight- buttons.innerMargin,
            true,
            R.drawable.ic_baseline_add_24,
            getString(R.string.phone_add),
            new OnClickListener()
            {
                @Override
                public void onClick(Context context)
                {
                    startActivity(new Intent(context, ContactActivity.class));
                }
            }
        );

        // This activity is passed as the ListActivity whose showListPage, listItemClick and
        // getListLength supply the rows' content, length and click handling.
        buttons.addListAndButtons(this,
                                  this,
                                  layout,
                                  getString(R.string.phone_title),
                                  "phone-current-page",
                                  false,
                                  true,
                                  true);

        // The dial button sits under the add button: same x, with y one bottomHeight lower (height
        // - bottomHeight + innerMargin).
        buttons.addImageHorizontalButton(this,
                                         layout,
                                         buttons.margin+buttons.bottomButtonsWidth+buttons.innerMargin,
                                         buttons.height-buttons.bottomHeight+buttons.innerMargin,
                                         buttons.bottomButtonsWidth,
                                         buttons.bottomHeight-buttons.innerMargin,
                                         true,
                                         R.drawable.ic_baseline_dialpad_24,
                                         getString(R.string.phone_dial),
                                         new OnClickListener()
                                         {
                                             @Override
                                             public void onClick(Context context)
                                             {
                                                 startActivity(new Intent(context,
                                                                          DialActivity.class));
                                             }
                                         });
    }

    @Override
    public void showListPage(int page, ArrayList<LinearLayout> listItems)
    {
        for(int i=0; i<buttons.itemsPerPage; i++)
        {
            // Positions advance by itemsFullyVisible per page, not by itemsPerPage. For example,
            // with itemsFullyVisible 5, row 0 of page 2 shows position 10.
            int position = buttons.itemsFullyVisible*page+i;
            LinearLayout row = listItems.get(i);
            // Rows past the end of the list are hidden but kept, so the number of row views never
            // changes.
            if(position >= options.size())
            {
                row.setVisibility(View.INVISIBLE);
            }
            else
            {
                if(row.getVisibility() != View.VISIBLE)
                {
                    row.setVisibility(View.VISIBLE);
                }
                if(position < options.size())
                {
                    TextView textView = (TextView)row.getChildAt(0);
                    textView.setText(options.get(position));

                    // The header row is drawn without the button background. The getBackground
                    // checks restyle a row only when its style has to change, because rows are
                    // reused from page to page.
                    if(position == numberOfRecents)
                    {
                        if(row.getBackground() != null)
                        {
                            row.setBackgroundResource(0);
                            textView.setTextColor(buttons.backgroundTextColor);
                        }
                    }
                    else
                    {
                        if(row.getBackground() == null)
                        {
                            row.setBackgroundResource(buttons.getThemeResource("list_button"));
                            textView.setTextColor(buttons.textColor);
                        }
                    }

                    // Recent rows and the header read missed and dates. The header has false and
                    // "" there, so it shows in normal weight with a blank second line. Contact
                    // rows after it are always bold and show their number instead.
                    if(position < numberOfRecents+1)
                    {
                        if(missed.get(position))
                        {
                            textView.setTypeface(null,
                                                 Typeface.BOLD);
                        }
                        else
                        {
                            textView.setTypeface(null,
                                                 Typeface.NORMAL);
                        }

                        TextView textViewDate =(TextView)row.getChildAt(1);
                        textViewDate.setText(dates.get(position));
                    }
                    else
                    {
                        textView.setTypeface(null,
                                             Typeface.BOLD);

                        TextView textViewDate =(TextView)row.getChildAt(1);
                        textViewDate.setText(numbers.get(position));
                    }
                }
            }
        }
    }

    @Override
    public void listItemClick(int position,
                              LinearLayout layout)
    {
        // Clicks on the header do nothing. A recent caller with no saved contact passes a null id.
        if(position != numberOfRecents)
        {
            Intent intent = new Intent(this,
                                       ContactActivity.class);
            intent.putExtra("id",
                            ids.get(position));
            intent.putExtra("number",
                            numbers.get(position));
            // onActivityResult ignores this request code; the list is refreshed by the onResume
            // that follows the return.
            startActivityForResult(intent,
                                   MainActivity.CONTACT_ACTIVITY_REQUEST_CODE);
        }
    }

    @Override
    public int getListLength()
    {
        return options.size();
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data)
    {
        super.onActivityResult(requestCode,
                               resultCode,
                               data);
        // Closes only when the default-dialer request is cancelled. Any other result is left to
        // the next reload, which checks the dialer role again.
        if(requestCode == MainActivity.CHANGE_DEFAULT_DIALER_REQUEST_CODE && resultCode == RESULT_CANCELED)
        {
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[],
                                           @NonNull int[] result)
    {
        super.onRequestPermissionsResult(requestCode,
                                         permissions,
                                         result);

        // Any single denied permission closes the screen, whatever the requestCode. On success
        // nothing reloads here; refreshList on a later resume refills the list.
        for(int i=0; i<result.length; i++)
        {
            if(result[i]!= PackageManager.PERMISSION_GRANTED)
            {
                finish();
            }
        }
    }

    private void refreshList()
    {
        getRecentCallsAndContacts();

        // The page count rounds up: 23 items with itemsFullyVisible 5 give ceil(4.6) = 5 pages.
        buttons.numberOfItems = getListLength();
        buttons.numberOfPages = (int)Math.ceil(buttons.numberOfItems/(float) buttons.itemsFullyVisible);
        buttons.updateListNumberText();
        showListPage(buttons.currentPage, buttons.listItems);
    }

    private void getRecentCallsAndContacts()
    {
        // Below API 23 the dialer and runtime permission checks are skipped and loading goes
        // straight ahead.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            TelecomManager tm = (TelecomManager)getSystemService(TELECOM_SERVICE);
            // Asks for the dialer role through RoleManager on API 29+, and otherwise through the
            // change-default-dialer intent. The answer arrives in onActivityResult.
            if(!getPackageName().equals(tm.getDefaultDialerPackage()))
            {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                {
                    RoleManager roleManager = (RoleManager)getSystemService(ROLE_SERVICE);
                    Intent intent = roleManager.createRequestRoleIntent(RoleManager.ROLE_DIALER);
                    startActivityForResult(intent,
                                           MainActivity.CHANGE_DEFAULT_DIALER_REQUEST_CODE);
                }
                else
                {
                    Intent intent = new Intent(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER).putExtra(TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME, getPackageName());
                    startActivityForResult(intent,
                                           MainActivity.CHANGE_DEFAULT_DIALER_REQUEST_CODE);
                }
                // Returning here leaves the previous list contents in place.
                return;
            }

            // API 33+ adds POST_NOTIFICATIONS to the same request.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            {
                if(checkSelfPermission(android.Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED ||
                   checkSelfPermission(android.Manifest.permission.WRITE_CALL_LOG) != PackageManager.PERMISSION_GRANTED ||
                   checkSelfPermission(android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED ||
                   checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
                {
                    requestPermissions(new String[]{android.Manifest.permission.READ_CALL_LOG,
                                                    android.Manifest.permission.WRITE_CALL_LOG,
                                                    android.Manifest.permission.READ_CONTACTS,
                                                    android.Manifest.permission.POST_NOTIFICATIONS},
                                       MainActivity.READ_CALL_LOG_AND_READ_CONTACTS_REQUEST_CODE);
                    return;
                }
            }
            else
            {
                if(checkSelfPermission(android.Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED ||
                   checkSelfPermission(android.Manifest.permission.WRITE_CALL_LOG) != PackageManager.PERMISSION_GRANTED ||
                   checkSelfPermission(android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
                {
                    requestPermissions(new String[]{android.Manifest.permission.READ_CALL_LOG,
                                                    android.Manifest.permission.WRITE_CALL_LOG,
                                                    android.Manifest.permission.READ_CONTACTS},
                                       MainActivity.READ_CALL_LOG_AND_READ_CONTACTS_REQUEST_CODE);
                    return;
                }
            }
        }

        // All five lists are cleared together so their shared indexing restarts at zero.
        options.clear();
        ids.clear();
        numbers.clear();
        dates.clear();
        missed.clear();

        // Upper bound on the number of recent rows; it is lowered below if the call log yields
        // fewer distinct numbers.
        numberOfRecents = 5;

        ContentResolver cr = getContentResolver();

        Cursor contacts = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                   new String[] {ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                                                 ContactsContract.CommonDataKinds.Phone.NUMBER,
                                                 ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME},
                                   null,
                                   null,
                                   ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME +" COLLATE LOCALIZED ASC");
        // Contact rows arrive sorted by display name, and each contact keeps one row per distinct
        // number.
        contactsLoop:
        while(contacts.moveToNext())
        {
            String id = contacts.getString(contacts.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
            String number = contacts.getString(contacts.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            // Linear scan over the rows already added. A row is skipped when its contact id
            // matches and PhoneNumberUtils.compare finds the numbers equivalent, for example the
            // same number stored twice with different formatting.
            for(int j=0; j<ids.size(); j++)
            {
                if(ids.get(j).equals(id) && PhoneNumberUtils.compare(numbers.get(j), number))
                {
                    continue contactsLoop;//found duplicate phone number entries for the same id
                }
            }
            String contactName = contacts.getString(contacts.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));

            ids.add(id);
            options.add(contactName!=null?contactName:number);
            numbers.add(number);
        }
        contacts.close();

        HashSet<String> uniqueNumbers = new HashSet<>();
        // Fetches at most numberOfRecents*4 = 20 call-log rows, newest first. This leaves room to
        // skip repeated numbers while still finding five distinct ones.
        Cursor recents = cr.query(CallLog.Calls.CONTENT_URI.buildUpon().appendQueryParameter(CallLog.Calls.LIMIT_PARAM_KEY, String.valueOf(numberOfRecents*4)).build(),
                                  new String[] {CallLog.Calls.NUMBER,
                                                CallLog.Calls.CACHED_NAME,
                                                CallLog.Calls.DATE,
                                                CallLog.Calls._ID,
                                                CallLog.Calls.TYPE,
                                                CallLog.Calls.NEW,
                                                CallLog.Calls.IS_READ},
                                  null,
                                  null,
                                  CallLog.Calls.DEFAULT_SORT_ORDER);
        int added = 0;
        recentsLoop:
        while(recents.moveToNext())
        {
            String number = recents.getString(recents.getColumnIndex(CallLog.Calls.NUMBER));
            // Repeats are detected here by exact string equality, unlike the
            // PhoneNumberUtils.compare matching used against contacts.
            if(!uniqueNumbers.contains(number))
            {
                uniqueNumbers.add(number);

                String name = recents.getString(recents.getColumnIndex(CallLog.Calls.CACHED_NAME));
                String date = Utils.getShortDateAndTime(this,
                                                        recents.getLong(recents.getColumnIndex(CallLog.Calls.DATE)));
                // A call is flagged only when it was missed and is still new. clearMissedCall at
                // the end of this load resets that flag, so the bold marker shows for one load
                // only.
                boolean missedCall = recents.getInt(recents.getColumnIndex(CallLog.Calls.TYPE)) == CallLog.Calls.MISSED_TYPE &&
                                     recents.getInt(recents.getColumnIndex(CallLog.Calls.NEW)) == 1;

                boolean addedFromContacts = false;
                // Scans the whole numbers list, including recents already inserted at the front,
                // and copies the name and id of the first equivalent number it finds.
                for(int j=0; j<numbers.size(); j++)
                {
                    if(PhoneNumberUtils.compare(numbers.get(j),
                                                number))
                    {
                        // Inserting at index added keeps recents in call-log order ahead of every
                        // contact row.
                        options.add(added,
                                    options.get(j));
                        numbers.add(added,
                                    number);
                        ids.add(added,
                                ids.get(j));
                        dates.add(added,
                                  date);
                        missed.add(added,
                                   missedCall);

                        added++;
                        addedFromContacts = true;
                        break;
                    }
                }
                if(!addedFromContacts)
                {
                    // Unmatched callers use the cached name when it is present and non-empty, and
                    // otherwise the raw number.
                    options.add(added,
                                name!=null&&name.length()!=0?name:number);
                    numbers.add(added,
                                number);
                    ids.add(added,
                            null);
                    dates.add(added,
                              date);
                    missed.add(added,
                               missedCall);
                    added++;
                }

                if(added >= numberOfRecents)
                {
                    break recentsLoop;
                }
            }
        }
        // Example: three distinct numbers in the log give numberOfRecents 3, so the header lands
        // at index 3.
        if(added < numberOfRecents)
        {
            numberOfRecents = added;
        }
        recents.close();

        // The header is inserted at index numberOfRecents in all five lists, which makes dates and
        // missed exactly numberOfRecents+1 long.
        ids.add(numberOfRecents,
                "SAVED_CONTACTS");
        options.add(numberOfRecents,
                    getString(R.string.phone_saved_contacts));
        numbers.add(numberOfRecents,
                "");
        dates.add(numberOfRecents,
                  "");
        missed.add(numberOfRecents,
                   false);

        // Missed calls are marked read only after their flags have been captured above.
        clearMissedCall();
        cancelNotification();
    }

    private void clearMissedCall()
    {
        // Without WRITE_CALL_LOG on API 23+, neither the call-log update nor the system
        // notification cancel runs.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
           checkSelfPermission(android.Manifest.permission.WRITE_CALL_LOG) != PackageManager.PERMISSION_GRANTED)
        {
            return;
        }

        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.NEW,
                   0);
        values.put(CallLog.Calls.IS_READ,
                   1);
        // Marks every new missed call as seen and read.
        getContentResolver().update(CallLog.Calls.CONTENT_URI,
                                    values,
                                    "new = 1 AND type = ?",
                                    new String[]{String.valueOf(CallLog.Calls.MISSED_TYPE)});

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // A SecurityException from cancelMissedCallsNotification is caught and reported
            // through Utils.sendEvent, together with the SDK level and device identifiers, instead
            // of crashing.
            try
            {
                ((TelecomManager)getSystemService(Context.TELECOM_SERVICE)).cancelMissedCallsNotification();
            }
            catch(SecurityException e)
            {
                Utils.sendEvent(this,
                                "cancelMissedCallsNotificationSecurityException" + Build.VERSION.SDK_INT + "|" +
                                Build.MODEL + "|" +
                                Build.DEVICE + "|" +
                                Build.PRODUCT);
            }
        }
    }

    /**
     * Removes this app's own missed-call notification by its shared id.
     */
    private void cancelNotification()
    {
        ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).cancel(MainActivity.MISSED_CALL_NOTIFICATION_ID);
    }

    /**
     * Plays the right-slide exit animation on every close, including the finish calls after denied
     * permissions or a cancelled dialer request.
     */
    @Override
    public void finish()
    {
        super.finish();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }
}
