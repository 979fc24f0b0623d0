/*
 * Offers a list of counts and stores the chosen one as the number of columns (1 to 4) or rows (1
 * to 6). The boolean type extra selects the mode, and true means columns. A tap writes position +
 * 1 to the matching preference and closes the screen. Each mode passes its own current-page key to
 * Buttons.
 */
package com.obletec.launcher;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.obletec.messages.R;

import java.util.ArrayList;

public class SettingsRowsColumnsActivity extends AppCompatActivity implements ListActivity {

    String[] options;
    Buttons buttons;
    PocketProtection pocketProtection;
    boolean configuringColumns = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // A missing extras bundle or a missing key both leave the screen in columns mode.
            configuringColumns = bundle.getBoolean("type", true);
        }
        buttons = new Buttons(this);
        if (configuringColumns) {
            options = new String[] {"1", "2", "3", "4"};
        } else {
            options = new String[] {"1", "2", "3", "4", "5", "6"};
        }
        setLayout();
    }

    @Override
    protected void onResume() {
        super.onResume();
        pocketProtection.onResume();
        buttons.onResume(this);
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
        int titleStringResource = configuringColumns ? R.string.settings_columns_title : R.string.settings_rows_title;
        // Separate keys keep the page positions of the two modes apart.
        String currentPageListName = configuringColumns ? "settings-columns-current-page" : "settings-rows-current-page";
        buttons.addListAndButtons(this, this, root, getString(titleStringResource), currentPageListName, false, false, false);
    }

    public void showListPage(int pageNumber, ArrayList<LinearLayout> listItemsViews) {
        LinearLayout currentItem;
        for (int i=0; i < buttons.itemsPerPage; i++) {
            // Same paging rule as the settings list: page 1 with itemsFullyVisible 4 starts at
            // item 4, and slots past the end are hidden.
            int itemNumber = (pageNumber * buttons.itemsFullyVisible) + i;
            currentItem = listItemsViews.get(i);
            if (itemNumber >= options.length) {
                currentItem.setVisibility(View.INVISIBLE);
            } else {
                if (currentItem.getVisibility() != View.VISIBLE) {
                    currentItem.setVisibility(View.VISIBLE);
                }
                // These rows carry no icon, so the label is child 0.
                TextView textView = (TextView) currentItem.getChildAt(0);
                textView.setText(options[itemNumber]);
            }
        }
    }

    public void listItemClick(int position, LinearLayout item) {
        if (configuringColumns) {
            // The list starts at 1, so position 0 stores 1 and position 3 stores 4.
            buttons.preferences.putInt("number-of-columns", position + 1);
        } else {
            buttons.preferences.putInt("number-of-rows", position + 1);
        }
        finish();
    }

    @Override
    public int getListLength() {
        return options.length;
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }
}
