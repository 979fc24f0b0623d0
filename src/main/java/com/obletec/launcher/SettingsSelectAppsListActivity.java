/*
 * Lists every launchable app plus an "sos" entry, sorted by name, so the user can assign one to
 * the grid cell chosen on the previous screen. Buttons.addListAndButtons builds the paged list and
 * calls back into showListPage, listItemClick and getListLength through the ListActivity
 * interface. A tap saves the chosen app's action string and name under this cell's row and column
 * preference keys and closes the screen. The grid screen's onResume notices the change and
 * rebuilds itself.
 */
package com.obletec.launcher;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.obletec.messages.R;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SettingsSelectAppsListActivity extends AppCompatActivity implements ListActivity{
    /**
     * Row and column of the grid cell being edited; they stay at 0 when the intent carries no
     * extras.
     */
    int row = 0;
    int column = 0;

    /**
     * Filled in onCreate and sorted once; list positions index straight into it.
     */
    ArrayList<App> apps;

    Buttons buttons;
    PocketProtection pocketProtection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);

        Bundle extras = getIntent().getExtras();
        if(extras!=null){
            row = extras.getInt("row",row);
            column = extras.getInt("column",column);
        }

        buttons = new Buttons(this);

        apps = Utils.getAppsList(this,buttons.preferences);

        // This adds the "sos" entry to the list
        App app = new App();
        app.packageName = getPackageName();
        app.activityName = "sos";
        app.name = getString(R.string.app_name_sos);

        // The sos entry comes with a bundled drawable, so showListPage never needs to load an icon
        // for it.
        app.icon = getResources().getDrawable(R.drawable.ic_medical_services_white_24dp);

        apps.add(app);

        // This sorts the apps and the "sos" entry according to their name
        final Collator collator = Collator.getInstance();
        Collections.sort(apps, new Comparator<App>() {
            @Override
            public int compare(App app1, App app2) {
                return collator.compare(app1.name,app2.name);
            }
        });

        setLayout();

        Utils.loadIconsInBackground(this,apps);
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

        buttons.addListAndButtons(this,this,root,getString(R.string.settings_select_apps_list_title),
                "settings-select-apps-list-current-page",true,false,false);
    }

    /**
     * Fills the reusable item views for one page; slot i shows entry i + page*itemsFullyVisible,
     * so with itemsPerPage 6 and itemsFullyVisible 5, page 2 shows entries 10 to 15.
     */
    public void showListPage(int page, ArrayList<LinearLayout> listItems){
        PackageManager packageManager = getPackageManager();

        for(int i = 0;i<buttons.itemsPerPage;i++) {
            int j = i + page * buttons.itemsFullyVisible;
            LinearLayout listItem =listItems.get(i);

            if(j >=apps.size()) {
                // Slots beyond the end of the list are hidden but keep their space, so the item
                // layout stays fixed.
                listItem.setVisibility(View.INVISIBLE);
            }else{
                if(listItem.getVisibility()!=View.VISIBLE){
                    listItem.setVisibility(View.VISIBLE);
                }

                App app = apps.get(j);

                ImageView iv = (ImageView) listItem.getChildAt(0);

                // Entries with no icon yet get one through Utils.loadAppIcon, which writes into
                // the view.
                if(app.icon!=null){
                    iv.setImageDrawable(app.icon);
                }else{
                    Utils.loadAppIcon(this,app,iv,packageManager);
                }

                ((TextView)listItem.getChildAt(1)).setText(app.name);
            }
        }
    }

    /**
     * index is a position in the sorted apps list.
     */
    public void listItemClick(int index,LinearLayout listItem){
        App app = apps.get(index);
        // Written in the three-part "package-activity-profileIndex" form that the grid screen
        // splits on "-"; e.g. package "p", activity "p.Main", profile 0 give "p-p.Main-0".
        buttons.preferences.putString("action-"+row+"-"+column,app.packageName+"-"+app.activityName+"-"+app.userProfileIndex);

        // The label the grid screen shows under the cell.
        buttons.preferences.putString("action-name-"+row+"-"+column, app.name);

        finish();
    }

    public int getListLength(){
        return apps.size();
    }

    public void finish() {
        super.finish();

        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }
}
