package com.obletec.phone;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.obletec.launcher.Buttons;
import com.obletec.launcher.ListActivity;
import com.obletec.launcher.MainActivity;
import com.obletec.launcher.PocketProtection;
import com.obletec.launcher.Utils;
import com.obletec.messages.R;

import java.util.ArrayList;

/**
 * Contact search: lists every phone number of every contact, filtered by a text typed at the
 * bottom, and opens the contact screen on tap.
 */
public class FindActivity extends AppCompatActivity implements ListActivity {
    // Sections of the activity
    Buttons buttons;
    PocketProtection pocketProtection;

    // Main visual elements
    EditText editText = null;

    // Data to show
    ArrayList<String> allIds;
    ArrayList<String> allOptions;
    ArrayList<String> allNumbers;

    /**
     * These are the filtered views of the all* lists. In both sets, the same index refers to the
     * same contact row, so entries are always added and cleared together.
     */
    ArrayList<String> ids;
    ArrayList<String> options;
    ArrayList<String> numbers;

    // Filter settings
    String filterText = "";

    // To know when the keyboard is opened and closed and reset the number of rows of the list accordinly
    int previousHeight;

    // The height of each input element
    int inputHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);

        // Topmost element of the activity that we will manipulate
        buttons = new Buttons(this);

        // Contact information being shown
        ids = new ArrayList<>();
        options = new ArrayList<>();
        numbers = new ArrayList<>();

        allIds = new ArrayList<>();
        allOptions = new ArrayList<>();
        allNumbers = new ArrayList<>();

        // Add layout
        setLayout();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Init data
        getContacts();
        refreshList();

        Utils.openKeyboard(this, editText);

        // Deal with pocket protection
        pocketProtection.onResume();

        // Act as if the keyboard is opened or closed, to adjust the layout to the available screen
        buttons.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        pocketProtection.onPause();
        Utils.closeKeyboard(this, editText);
    }

    private void setLayout() {

        RelativeLayout layout = new RelativeLayout(this);

        // Topmost element of the current activity
        pocketProtection = new PocketProtection(this, layout, buttons);

        // Add background color using the current theme color
        layout.setBackgroundResource(buttons.getThemeResource("background"));

        // Since this bar is a layout, we want to define what code will be executed when it is clicked
        buttons.registerRootToHandleClicks(layout);

        // Add list, buttons and text
        buttons.addListAndButtons(this, this, layout, getString(R.string.phone_find_title), "find-current-page", false, true, false);

        // Input element of maximum size
        inputHeight = buttons.inputsHeight + buttons.innerMargin * 2;
        editText = buttons.addEditText(this, layout, buttons.margin, buttons.height - buttons.bottomHeight - inputHeight, buttons.width - buttons.margin * 2, inputHeight, false, "");
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) {
                // Lowercased here so filterRows can compare case-insensitively.
                filterText = editable.toString().toLowerCase();
                filterRows();
                refreshList();
            }
        });

        // When opening the keyboard, the visible height is reduced which require resizing of the list
        onHeightChange(layout);

        // Listeners for resize (keyboard opening, closing)
        getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                onHeightChange(layout);
            }
        });
    }

    private void onHeightChange(RelativeLayout layout) {

        // Check if the keyboard was opened, or closed
        int height = buttons.getHeight(this);

        // The global layout listener fires often. Rows are rebuilt only when the visible height
        // changed. previousHeight starts at 0, so the first call always rebuilds.
        if (height != previousHeight) {

            // Space available for list
            int listHeight = height - buttons.bottomHeight - buttons.titleHeight - (inputHeight + buttons.innerMargin);

            // height of arrows up and down buttons
            int buttonHeight = (listHeight - buttons.innerMargin) /2;

            // Update the maximum number of items that can be shown
            buttons.itemsPerPage = (int) Math.ceil((float) listHeight / buttons.itemHeight);
            // itemsPerPage rounds up to include a partly visible last row, and itemsFullyVisible
            // rounds down. Example: listHeight 500, itemHeight 120 gives 5 and 4.
            buttons.itemsFullyVisible = (int) Math.floor((float) listHeight / buttons.itemHeight);

            // Width height of the list item based on the height of the arrow up button
            int listItemHeight = (int) (((double) (buttonHeight - buttons.density * 24f)) - (double) (buttons.textViewTextSize * buttons.density) * 1.5d);
            if (!buttons.theme.equals("contrast")) {
                listItemHeight -= buttons.density * 8;
            }

            // Place buttons of the list
            buttons.setElementTop(buttons.listButtonUp, buttons.titleHeight, buttonHeight);
            buttons.setElementTop(buttons.listButtonDown, buttons.titleHeight + buttonHeight + buttons.innerMargin, buttonHeight);
            ((LinearLayout) buttons.listButtonUp).getChildAt(0).getLayoutParams().height = listItemHeight;
            ((LinearLayout) buttons.listButtonDown).getChildAt(0).getLayoutParams().height = listItemHeight;
            buttons.setElementTop(buttons.listButtonBack, height - buttons.bottomHeight + buttons.innerMargin, buttons.bottomHeight - buttons.innerMargin);
            buttons.setElementTop(buttons.listPageNumber, height - buttons.bottomHeight, buttons.bottomHeight);
            buttons.setElementTop(buttons.listBackground, buttons.titleHeight, listHeight);

            // Input element
            buttons.setElementTop(editText, height - buttons.bottomHeight - inputHeight, inputHeight);

            // Remove current list items
            for (int i = 0; i < buttons.listItems.size(); i++) {
                // Old rows must be removed before addListRows creates rows for the new height, or
                // both sets would stay on screen.
                buttons.removeView(layout, buttons.listItems.get(i));
            }
            buttons.listItems.clear();

            // Create build the list
            buttons.addListRows(this, this, layout, getString(R.string.phone_find_title), false, true, listHeight);

            // Show list contents
            refreshList();

            // Update screen protection
            pocketProtection.repositionCoverView();

            previousHeight = height;
        }
    }

    @Override
    public void showListPage(int pageNumber, ArrayList<LinearLayout> items) {
        // For each row of the page
        for (int i = 0; i < buttons.itemsPerPage; i++) {

            // Item to show
            int index = buttons.itemsFullyVisible * pageNumber + i;

            // Child to populate or hide
            LinearLayout item = items.get(i);

            // Hide, if til above the total limit
            if (index >= options.size()) {
                // INVISIBLE keeps the empty rows' space, so the visible rows stay in place.
                item.setVisibility(View.INVISIBLE);
            }
            else {

                // Show
                if (item.getVisibility() != View.VISIBLE) {
                    item.setVisibility (View.VISIBLE);
                }

                // Set text
                if (index < options.size()) {
                    ((TextView) (item.getChildAt(0))).setText(options.get(index));
                    ((TextView) (item.getChildAt(1))).setText(numbers.get(index));
                }
            }
        }
    }

    @Override
    public void listItemClick(int itemNumber, LinearLayout item) {

        // Open contact screen
        Intent intent = new Intent (this, ContactActivity.class);
        // itemNumber indexes the filtered lists, which is why ids and numbers must stay aligned
        // with options.
        intent.putExtra("id", ids.get(itemNumber));
        intent.putExtra("number", numbers.get(itemNumber));
        startActivityForResult(intent, MainActivity.CONTACT_ACTIVITY_REQUEST_CODE);
    }

    @Override
    public int getListLength() {
        return options.size();
    }

    private void refreshList() {
        // Current total number of items depend on the filters
        buttons.numberOfItems = getListLength();

        // Calculate the number of pages
        buttons.numberOfPages = (int) Math.ceil((float) buttons.numberOfItems / (float) buttons.itemsFullyVisible);

        // How many pages and which page
        buttons.updateListNumberText();

        // Show the items of this page
        showListPage(buttons.currentPage, buttons.listItems);
    }

    private void filterRows() {

        // Reset output
        ids.clear();
        numbers.clear();
        options.clear();

        // For each item
        for (int i = 0; i < allIds.size(); i++) {

            // Needs to pass one of the filters
            if (allOptions.get(i) == null || allNumbers.get(i) == null) {
                continue;
            }

            // The match is case-insensitive, as filterText is already lowercase. An empty filter
            // matches every row.
            if (allOptions.get(i).toLowerCase().contains(filterText) || allNumbers.get(i).toLowerCase().contains(filterText)) {
                ids.add(allIds.get(i));
                numbers.add(allNumbers.get(i));
                options.add(allOptions.get(i));
            }
        }
    }

    private void getContacts() {

        allOptions.clear();
        allIds.clear();
        allNumbers.clear();

        ContentResolver contentResolver = getContentResolver();
        Cursor cursor = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME}, null, null, ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
        while (cursor.moveToNext()) {
            String id = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
            String no = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

            // Skip if number is already shown
            boolean found = false;
            for (int i = 0; i < allIds.size(); i++) {
                if (!allIds.get(i).equals(id)) {
                    continue;
                }

                // A contact is skipped only when the same contact ID already has an equivalent
                // number, as judged by PhoneNumberUtils.compare. Two contacts sharing one number
                // both stay listed.
                if (PhoneNumberUtils.compare(allNumbers.get(i), no)) {
                    found = true;
                    break;
                }
            }
            if (found) {
                continue;
            }

            String option = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));

            allIds.add(id);
            // A contact without a display name is listed under its number.
            allOptions.add(option == null ? no : option);
            allNumbers.add(no);
        }
        cursor.close();

        // The filter is reapplied to the fresh data, so a search typed before the activity was
        // paused keeps applying.
        filterRows();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }
}
