/*
 * Shows the installed apps as a paged list sorted by locale-aware name, and marks entries that
 * have a pending notification. onCreate loads and sorts the apps and then builds the layout, which
 * creates the pocket protection that onResume and onPause use, so setLayout must run first. The
 * list code in Buttons calls back into showListPage, listItemClick and getListLength. showListPage
 * fills each slot from the sorted list and asks appHasNotification, which also stores the matching
 * notification's content intent on the App.
 */
package com.obletec.launcher;

import android.app.Notification;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.obletec.launcher.clock.ClockActivity;
import com.obletec.launcher.medicine.MedicineActivity;
import com.obletec.messages.R;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class AppsListActivity extends AppCompatActivity implements ListActivity{

    ArrayList<App> apps;
    Buttons buttons;
    PocketProtection pocketProtection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Slide in from the left on entry; finish plays the mirrored right-hand slide on exit.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);

        buttons = new Buttons(this);
        apps = Utils.getAppsList(this, buttons.preferences);
        // Collator orders names by the device locale's rules rather than by raw UTF-16 values.
        Collator collator = Collator.getInstance();
        Collections.sort(apps, new Comparator<App>()
            {
                @Override
                public int compare(App app1, App app2) {
                    return collator.compare(app1.name, app2.name);
                }
            });
        // The layout is built only after sorting, because the pages read apps by index. Any slot
        // whose icon has not loaded yet loads it on demand in showListPage.
        setLayout();
        Utils.loadIconsInBackground(this, apps);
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

        RelativeLayout rootLayout = new RelativeLayout(this);
        pocketProtection = new PocketProtection(this, rootLayout, buttons);

        rootLayout.setBackgroundResource(buttons.getThemeResource("background"));
        buttons.registerRootToHandleClicks(rootLayout);

        buttons.addListAndButtons(this, this, rootLayout, null, "apps-list-current-page", true, false,
                false);
    }

    @Override
    public void showListPage(int page, ArrayList<LinearLayout> layouts) {

        PackageManager packageManager = getPackageManager();

        for(int slot = 0; slot < buttons.itemsPerPage; slot++){

            // Pages advance by itemsFullyVisible while each page fills itemsPerPage slots. A
            // partly visible last slot therefore repeats as the first slot of the next page. For
            // example, with 4 fully visible and 5 per page, page 0 shows indexes 0 to 4 and page 1
            // shows 4 to 8.
            int appIndex = (page * buttons.itemsFullyVisible) + slot;
            LinearLayout appLayout = layouts.get(slot);

            if(appIndex >= apps.size()){
                appLayout.setVisibility(View.INVISIBLE);
            }else{
                if(appLayout.getVisibility() != View.VISIBLE){
                    appLayout.setVisibility(View.VISIBLE);
                }
                App app = apps.get(appIndex);
                ImageView appIcon = (ImageView) appLayout.getChildAt(0);
                if(app.icon != null){
                    appIcon.setImageDrawable(app.icon);
                }else{
                    Utils.loadAppIcon(this, app, appIcon, packageManager);
                }
                TextView appTextView = (TextView) appLayout.getChildAt(1);
                appTextView.setText(app.name);
                // Activated is the visual marker for a pending notification. It is set both ways
                // because slot layouts are reused across pages.
                if(appHasNotification(app)){
                    appLayout.setActivated(true);
                }else{
                    appLayout.setActivated(false);
                }
            }
        }
    }

    @Override
    public void listItemClick(int position, LinearLayout button) {

        // Clear the marker at once; it is recomputed the next time the page is shown.
        if(button.isActivated()){
            button.setActivated(false);
        }
        Utils.openRegularApp(this, apps.get(position));
    }

    @Override
    public int getListLength() {

        return apps.size();
    }

    /**
     * Scans the active notifications and returns true for the first one that belongs to app,
     * storing its content intent in app.notificationIntent. If none matches, it returns false and
     * the intent stays null.
     */
    public boolean appHasNotification(App app){

        // Reset first so an intent from an earlier check never survives when nothing matches now.
        app.notificationIntent = null;

        if(MainNotificationListener.getNotifications() != null){
            StatusBarNotification[] notifications = MainNotificationListener.getNotifications();
            for(int index = 0; index < notifications.length; index++){
                // Only clearable notifications above minimum priority count.
                if(notifications[index].getNotification().priority > Notification.PRIORITY_MIN && notifications[index].isClearable()) {
                    String packageName = notifications[index].getPackageName();
                    // Call notifications come from the telecom package rather than the phone app,
                    // so they are matched to the phone activity by name.
                    if (packageName.equals("com.android.server.telecom") &&
                                app.activityName.equals("com.obletec.phone.PhoneActivity")){
                            app.notificationIntent = notifications[index].getNotification().contentIntent;
                            return true;
                        }else if(packageName.equals(app.packageName)){
                            // Notifications posted by this launcher itself are split by id. Only
                            // the clock or medicine entry is marked, not every entry that shares
                            // this package.
                            if(packageName.equals(getPackageName()) && app.packageName.
                                    equals(getPackageName())){
                                int id = notifications[index].getId();
                                if(id == MainActivity.ALARM_NOTIFICATION_ID && app.activityName.
                                        equals(ClockActivity.class.getName())){
                                    //clock notification
                                    app.notificationIntent = notifications[index].getNotification().contentIntent;
                                    return true;
                                }else if(id == MainActivity.MEDICINE_NOTIFICATION_ID &&
                                        app.activityName.equals(MedicineActivity.class.getName())){
                                    //medication notification
                                    app.notificationIntent = notifications[index].getNotification().contentIntent;
                                    return true;
                                }
                            }else{
                                //regular app notification
                                app.notificationIntent = notifications[index].getNotification().contentIntent;
                                return true;
                            }
                        }
                }
            }
        }
        return false;
    }

    @Override
    public void finish() {

        super.finish();
        // Applied after finish so the exit uses the right-hand slide instead of the default
        // transition.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }
}
