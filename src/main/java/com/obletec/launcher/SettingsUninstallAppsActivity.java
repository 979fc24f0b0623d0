/*
 * Shows a paged list of launchable apps that may be uninstalled, and opens the system uninstall
 * screen for the one tapped. onCreate builds the filtered, sorted list first, then the layout,
 * then starts background icon loading, because the list must exist before setLayout passes this
 * activity to Buttons as the list source. showListPage, getListLength and listItemClick serve that
 * list. When the uninstall screen returns, refreshList rebuilds the list and the page count so
 * that removed apps drop out.
 */
package com.obletec.launcher;

import android.content.Intent;
import android.content.pm.LauncherApps;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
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

public class SettingsUninstallAppsActivity extends AppCompatActivity implements ListActivity {

    Buttons buttons;
    PocketProtection pocketProtection;
    /**
     * Holds only removable apps, sorted by name. List positions and page indexes all refer to this
     * order.
     */
    ArrayList<App> apps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
        buttons = new Buttons(this);
        getFilteredList();
        setLayout();
        // Runs after the list is built. Icons that the background task fills in are picked up by
        // showListPage, which otherwise loads a missing icon itself.
        Utils.loadIconsInBackground(this, apps);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // pocketProtection is created in setLayout during onCreate, so it already exists when
        // onResume and onPause run.
        pocketProtection.onResume();
        buttons.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        pocketProtection.onPause();
    }

    private void setLayout() {

        RelativeLayout root = new RelativeLayout(SettingsUninstallAppsActivity.this);
        pocketProtection = new PocketProtection(this, root, buttons);
        root.setBackgroundResource(buttons.getThemeResource("background"));
        buttons.registerRootToHandleClicks(root);

        buttons.addListAndButtons(this, this, root,
                getString(R.string.settings_uninstall_title),
                "settings-uninstall-apps-list-current-page",
                true, false, false);
    }

    /**
     * Rebuilds apps from Utils.getAppsList and drops entries not marked canBeRemoved. It then
     * sorts with the default-locale Collator, so names follow that locale's ordering rules rather
     * than raw character codes.
     */
    private void getFilteredList() {

        apps = Utils.getAppsList(this, buttons.preferences);
        // Walks backwards so that removing an item does not shift the indexes still to be visited.
        for (int i = apps.size() - 1; i >= 0; i--) {
            if (apps.get(i).canBeRemoved == false)
                apps.remove(i);
        }
        final Collator collator = Collator.getInstance();
        Collections.sort(apps, new Comparator<App>() {
            public int compare(App app1, App app2) {
                return collator.compare(app1.name, app2.name);
            }
        });
    }

    @Override
    public void showListPage(int page, ArrayList<LinearLayout> listItems) {

        PackageManager pm = getPackageManager();
        for (int row = 0; row < buttons.itemsPerPage; row++) {

            // Pages advance by itemsFullyVisible, not itemsPerPage, so extra rows at the end of
            // one page repeat at the start of the next. For example, with 5 fully visible and 6
            // rows, page 2 shows indexes 10 to 15.
            int index = page * buttons.itemsFullyVisible + row;
            LinearLayout listItem = listItems.get(row);

            // Rows past the end are made INVISIBLE rather than GONE, so the remaining rows keep
            // their positions.
            if (index >= apps.size()) {
                listItem.setVisibility(View.INVISIBLE);
                continue;
            } else if (listItem.getVisibility() != View.VISIBLE)
                listItem.setVisibility(View.VISIBLE);

            App app = apps.get(index);
            ImageView icon = (ImageView) listItem.getChildAt(0);
            // Uses the icon cached by the background loader when present; otherwise loads it now,
            // on this thread.
            if (app.icon != null)
                icon.setImageDrawable(app.icon);
            else
                Utils.loadAppIcon(this, app, icon, pm);

            TextView text = (TextView) listItem.getChildAt(1);
            text.setText(app.name);
        }
    }

    @Override
    public void listItemClick(int listPosition, LinearLayout listItem) {
        // listPosition is used directly as an index into apps, so it must follow the same sorted
        // order.
        App app = apps.get(listPosition);
        removeApp(app);
    }

    private void removeApp(App app) {

        // On Android O and later, with more than one user profile, the request asks to uninstall
        // for all users. Otherwise a plain uninstall request is sent for the current user.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LauncherApps launcherApps = getSystemService(LauncherApps.class);
            if (launcherApps.getProfiles().size() > 1) {

                final String packageToUninstall = app.packageName;
                Intent uninstall = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, Uri.parse("package:" + packageToUninstall));
                uninstall.putExtra(Intent.EXTRA_UNINSTALL_ALL_USERS, true);
                startActivityForResult(uninstall, MainActivity.UNINSTALL_APP_REQUEST_CODE);
                return;
            }
        }

        String packageToUninstall = app.packageName;
        Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, Uri.parse("package:" + packageToUninstall));
        startActivityForResult(intent, MainActivity.UNINSTALL_APP_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The result code is not checked, so the list is rebuilt whether or not the user confirmed
        // the removal.
        if (requestCode == MainActivity.UNINSTALL_APP_REQUEST_CODE) {
            refreshList();
        }
    }

    private void refreshList() {
        getFilteredList();
        buttons.numberOfItems = getListLength();
        // Uses float division and then rounds up. For example, 11 items with 5 fully visible gives
        // 2.2, which becomes 3 pages.
        buttons.numberOfPages = (int) Math.ceil((float) buttons.numberOfItems / (float) buttons.itemsFullyVisible);
        showListPage(buttons.currentPage, buttons.listItems);
    }

    @Override
    public int getListLength() {
        return apps.size();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }
}
