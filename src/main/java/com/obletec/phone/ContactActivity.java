/*
 * Shows one contact or a form for a new one, chosen by the "id" extra. With an id it shows the
 * stored name, the "number" extra and a call button. Without one it shows name and number fields
 * (number pre-filled from the extra), a save button and, when a number was passed in, a call
 * button too. placeCall works as a chain: it first needs this app to be the default dialer, then
 * CALL_PHONE. Each missing step starts a request and returns, and onActivityResult or
 * onRequestPermissionsResult repeats the action once the user agrees.
 */
package com.obletec.phone;

import android.Manifest;
import android.app.Activity;
import android.app.role.RoleManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telecom.TelecomManager;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.obletec.launcher.Buttons;
import com.obletec.launcher.MainActivity;
import com.obletec.launcher.OnClickListener;
import com.obletec.launcher.PocketProtection;
import com.obletec.messages.R;

public class ContactActivity extends AppCompatActivity
{
    Buttons buttons;
    PocketProtection pocketProtection;

    /**
     * A null id puts the screen in new-contact mode; number is only the passed-in value and is not
     * updated from the edit field.
     */
    String id = null;
    String number = null;

    EditText nameEditText;
    EditText numberEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);

        Bundle extras = getIntent().getExtras();
        if(extras != null)
        {
            id = extras.getString("id");
            number = extras.getString("number");
        }

        buttons = new Buttons(this);
        setLayout();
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

    private void setLayout()
    {
        RelativeLayout layout = new RelativeLayout(this);
        pocketProtection = new PocketProtection(this, layout, buttons);
        layout.setBackgroundResource(buttons.getThemeResource("background"));
        buttons.registerRootToHandleClicks(layout);

        // Shared geometry: bottomTop is the y of the bottom button row, and rightLeft the x of the
        // right slot; e.g. margin 20, bottomButtonsWidth 470 and innerMargin 20 give rightLeft
        // 510.
        int bottomTop = buttons.height - buttons.bottomHeight + buttons.innerMargin;
        int rightLeft = buttons.margin + buttons.bottomButtonsWidth + buttons.innerMargin;
        int fieldWidth = buttons.width - buttons.margin * 2;

        // The primary right-hand button, call in view mode or save in new mode, is the one marked
        // activated below.
        LinearLayout actionButton;
        if(id != null)
        {
            buttons.addTitle(this, layout, getContactName());
            buttons.addText(this, layout, buttons.margin, buttons.titleHeight, fieldWidth, buttons.bottomHeight, Gravity.CENTER_VERTICAL, number);

            actionButton = addCallButton(layout, rightLeft, bottomTop);
        }
        else
        {
            buttons.addTitle(this, layout, getString(R.string.phone_new_contact));

            // Label and input pairs stack down from the title with innerMargin gaps: with
            // titleHeight 150, labelsHeight 50, inputsHeight 100 and innerMargin 10, the name
            // input is at 210 and the number input at 380.
            int top = buttons.titleHeight;
            buttons.addText(this, layout, buttons.margin, top, fieldWidth, buttons.labelsHeight, Gravity.BOTTOM, getString(R.string.phone_contact_name));
            top += buttons.labelsHeight + buttons.innerMargin;
            nameEditText = buttons.addEditText(this, layout, buttons.margin, top, fieldWidth, buttons.inputsHeight, false, "");
            top += buttons.inputsHeight + buttons.innerMargin;
            buttons.addText(this, layout, buttons.margin, top, fieldWidth, buttons.labelsHeight, Gravity.BOTTOM, getString(R.string.phone_contact_number));
            top += buttons.labelsHeight + buttons.innerMargin;
            numberEditText = buttons.addEditText(this, layout, buttons.margin, top, fieldWidth, buttons.inputsHeight, false, number == null ? "" : number);

            actionButton = buttons.addImageHorizontalButton(this, layout, rightLeft, bottomTop, buttons.bottomButtonsWidth, buttons.bottomHeight - buttons.innerMargin, true, R.drawable.ic_baseline_save_24, getString(R.string.save), buttons.getThemeResource("button_green"), new OnClickListener()
            {
                @Override
                public void onClick(Context context)
                {
                    saveContact();
                }
            });

            // In new mode a call button appears only when a number was passed in, above the save
            // button in the same column.
            if(number != null)
            {
                addCallButton(layout, rightLeft, buttons.height - buttons.bottomHeight * 2 + buttons.innerMargin * 3);
            }
        }
        actionButton.setActivated(true);

        buttons.addImageHorizontalButton(this, layout, buttons.margin, bottomTop, buttons.bottomButtonsWidth, buttons.bottomHeight - buttons.innerMargin, false, R.drawable.ic_baseline_arrow_back_24, getString(R.string.back), new OnClickListener()
        {
            @Override
            public void onClick(Context context)
            {
                finish();
            }
        });

        setContentView(layout);
    }

    private LinearLayout addCallButton(RelativeLayout layout, int left, int top)
    {
        return buttons.addImageHorizontalButton(this, layout, left, top, buttons.bottomButtonsWidth, buttons.bottomHeight - buttons.innerMargin, true, R.drawable.ic_baseline_phone_24, getString(R.string.phone_dial_call), buttons.getThemeResource("button_green"), new OnClickListener()
        {
            @Override
            public void onClick(Context context)
            {
                // Dials the number the screen was opened with, not the text in the number field.
                placeCall(ContactActivity.this, number);
            }
        });
    }

    private String getContactName()
    {
        // Falls back to the number when the query finds no row or a null display name; only the
        // first matching phone row is used.
        String name = number;
        Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                                   new String[] {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME},
                                                   ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                                                   new String[] {id},
                                                   null);
        if(cursor != null)
        {
            if(cursor.moveToFirst() && cursor.getString(0) != null)
            {
                name = cursor.getString(0);
            }
            cursor.close();
        }
        return name;
    }

    private void saveContact()
    {
        String name = nameEditText.getText().toString().trim();
        String newNumber = numberEditText.getText().toString().trim();
        // Both fields are trimmed; an empty name or number does nothing.
        if(name.length() == 0 || newNumber.length() == 0)
        {
            return;
        }

        // Both permissions are needed; on a missing one the method asks and returns, and
        // onRequestPermissionsResult calls it again, rereading the fields.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED ||
           ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_CONTACTS, Manifest.permission.GET_ACCOUNTS}, MainActivity.WRITE_CONTACTS_AND_GET_ACCOUNTS_REQUEST_CODE);
            return;
        }

        ContentResolver contentResolver = getContentResolver();
        ContentValues values = new ContentValues();
        // A null account type and name create a raw contact that belongs to no account; its id
        // from the returned URI links the two data rows below.
        values.putNull(ContactsContract.RawContacts.ACCOUNT_TYPE);
        values.putNull(ContactsContract.RawContacts.ACCOUNT_NAME);
        long rawContactId = ContentUris.parseId(contentResolver.insert(ContactsContract.RawContacts.CONTENT_URI, values));

        values = new ContentValues();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name);
        contentResolver.insert(ContactsContract.Data.CONTENT_URI, values);

        values = new ContentValues();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, newNumber);
        values.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        contentResolver.insert(ContactsContract.Data.CONTENT_URI, values);

        // RESULT_OK tells the calling activity that a contact was added.
        setResult(RESULT_OK);
        finish();
    }

    public static void placeCall(Activity activity, String number)
    {
        // A null or empty number does nothing, so neither the dialer-role request nor the
        // permission request is made.
        if(number == null || number.length() == 0)
        {
            return;
        }

        TelecomManager telecomManager = (TelecomManager)activity.getSystemService(Context.TELECOM_SERVICE);
        // The role check comes first: a role request returns here, and the call is retried from
        // onActivityResult only if the user accepted.
        if(!activity.getPackageName().equals(telecomManager.getDefaultDialerPackage()))
        {
            Intent intent;
            // From API 29 the dialer role is requested through RoleManager; earlier versions use
            // the change-default-dialer intent naming this package.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                intent = ((RoleManager)activity.getSystemService(Context.ROLE_SERVICE)).createRequestRoleIntent(RoleManager.ROLE_DIALER);
            }
            else
            {
                intent = new Intent(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER).putExtra(TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME, activity.getPackageName());
            }
            activity.startActivityForResult(intent, MainActivity.CHANGE_DEFAULT_DIALER_REQUEST_CODE);
            return;
        }

        if(ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.CALL_PHONE}, MainActivity.CALL_PHONE_REQUEST_CODE);
            return;
        }

        // Builds a tel URI from the raw number and passes no extra call options.
        telecomManager.placeCall(Uri.fromParts("tel", number, null), new Bundle());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result (an interrupted request) or any denied permission ends here; only a full
        // grant retries the action tied to the request code.
        if(grantResults.length == 0)
        {
            return;
        }
        for(int grantResult : grantResults)
        {
            if(grantResult != PackageManager.PERMISSION_GRANTED)
            {
                return;
            }
        }
        if(requestCode == MainActivity.WRITE_CONTACTS_AND_GET_ACCOUNTS_REQUEST_CODE)
        {
            saveContact();
        }
        else if(requestCode == MainActivity.CALL_PHONE_REQUEST_CODE)
        {
            placeCall(this, number);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an accepted dialer-role request retries the call, which then goes on to the
        // CALL_PHONE check.
        if(requestCode == MainActivity.CHANGE_DEFAULT_DIALER_REQUEST_CODE && resultCode == RESULT_OK)
        {
            placeCall(this, number);
        }
    }

    @Override
    public void finish()
    {
        super.finish();
        // Mirrors the slide-in from onCreate so leaving slides the other way.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }
}
