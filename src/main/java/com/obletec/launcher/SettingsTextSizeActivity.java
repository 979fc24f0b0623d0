/*
 * Offers three text sizes in the shared paged list and saves the chosen position under "text-size"
 * (0 small, 1 medium, 2 large). Buttons.addListAndButtons builds the list and calls back
 * showListPage, listItemClick and getListLength through the ListActivity interface; a tap saves
 * the choice and closes the screen.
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

public class SettingsTextSizeActivity extends AppCompatActivity implements ListActivity {
    /**
     * The array order defines the stored value, so reordering these entries changes what a saved
     * size means.
     */
    String[] options;

    Buttons buttons;
    PocketProtection pocketProtection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);

        buttons = new Buttons(this);

        options = new String[3];
        options[0] = getString(R.string.settings_text_size_small);
        options[1] = getString(R.string.settings_text_size_medium);
        options[2] = getString(R.string.settings_text_size_large);

        // setLayout creates pocketProtection, which onResume needs.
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

    private void setLayout(){
        RelativeLayout root = new RelativeLayout(this);
        pocketProtection = new PocketProtection(this,root,buttons);
        root.setBackgroundResource(buttons.getThemeResource("background"));
        buttons.registerRootToHandleClicks(root);

        buttons.addListAndButtons(this,this,root,getString(R.string.settings_text_size_title),
                "settings-text-size-current-page",false,false,false);
    }

    /**
     * Slot i shows option i + page*itemsFullyVisible; slots past the third option are hidden but
     * keep their space.
     */
    public void showListPage(int page, ArrayList<LinearLayout> listItems){
        for(int i = 0;i<buttons.itemsPerPage;i++) {
            int j = i + page * buttons.itemsFullyVisible;
            LinearLayout listItem =listItems.get(i);

            if(j >=options.length) {
                listItem.setVisibility(View.INVISIBLE);
            }else{
                if(listItem.getVisibility()!=View.VISIBLE){
                    listItem.setVisibility(View.VISIBLE);
                }
                ((TextView) listItem.getChildAt(0)).setText(options[j]);
            }
        }
    }

    public void listItemClick(int index,LinearLayout listItem){
        // Stores the list position itself as the size value.
        buttons.preferences.putInt("text-size",index);
        finish();
    }

    public int getListLength(){
        return options.length;
    }

    public void finish() {
        super.finish();

        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }
}
