/*
 * Lets the user pick one of four themes and stores the choice under "current-theme" as "default",
 * "contrast", "dark" or "light". Buttons.addListAndButtons builds the paged list and calls back
 * showListPage, listItemClick and getListLength through ListActivity. The dark and light themes
 * require inAppBilling.active; without it a tap opens ProActivity and sets waitingForPurchase, and
 * onResume then restarts billing and redraws the list. Choosing a theme the user may use saves it
 * and restarts this screen so Buttons picks up the new theme. Billing updates arrive through
 * onPurchasesUpdated and are forwarded to InAppBilling, and the billing connection is closed in
 * onStop.
 */
package com.obletec.launcher;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.obletec.messages.R;

import java.util.ArrayList;
import java.util.List;

public class SettingsThemesActivity extends AppCompatActivity implements ListActivity, PurchasesUpdatedListener {
    String[] options;

    Buttons buttons;
    PocketProtection pocketProtection;

    InAppBilling inAppBilling;
    /**
     * Set by launchPurchase; onResume checks it when the user comes back from ProActivity, then
     * clears it.
     */
    boolean waitingForPurchase = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);

        buttons = new Buttons(this);

        // Billing must be set up before the list is drawn, because showListPage reads
        // inAppBilling.active.
        if(inAppBilling==null) inAppBilling = new InAppBilling(this, buttons.preferences,this);
        else inAppBilling.start(this,this,false,false);

        // Positions 0 to 3 line up with the theme keys in listItemClick and the preview colours in
        // showListPage.
        options = new String[4];
        options[0] = getString(R.string.settings_themes_original);
        options[1] = getString(R.string.settings_themes_high_contrast);
        options[2] = getString(R.string.settings_themes_dark);
        options[3] = getString(R.string.settings_themes_light);

        setLayout();
    }

    @Override
    protected void onResume() {
        super.onResume();

        pocketProtection.onResume();
        buttons.onResume(this);

        // Restarts billing so the active flag reflects any purchase, then redraws the current page
        // to update the "full" badges.
        if(waitingForPurchase){
            inAppBilling.start(this,this,false,false);
            refreshList();
            waitingForPurchase = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        pocketProtection.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Closes the billing connection whenever the screen stops; onResume reconnects only after
        // a purchase attempt.
        inAppBilling.billingClient.endConnection();
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        // Passes billing updates to InAppBilling, which receives this activity as its context.
        inAppBilling.onPurchasesUpdated(this,billingResult,list);
    }

    private void setLayout(){
        RelativeLayout root = new RelativeLayout(this);
        pocketProtection = new PocketProtection(this,root,buttons);
        root.setBackgroundResource(buttons.getThemeResource("background"));
        buttons.registerRootToHandleClicks(root);

        buttons.addListAndButtons(this,this,root,getString(R.string.settings_themes_title),
                "settings-themes-current-page",true,false,false);
    }

    /**
     * Item views are reused from page to page, so each slot's layout is rebuilt for the row it now
     * shows.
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

                // Theme previews (first four rows) sit inside a padded wrapper layout
                View child = listItem.getChildAt(0);
                // A bare ImageView child means the view has not been wrapped yet; removing it
                // first lets the same view go back in inside the wrapper.
                if(j<4 && child instanceof ImageView){
                    int listItemPadding = (int) (buttons.density*8);
                    listItem.removeViewAt(0);

                    // Side of the square thumbnail; outside the contrast theme it shrinks by 8dp
                    // plus a 4dp margin, e.g. itemHeight 120 at density 2 gives 120-16-8 = 96.
                    int thumbnailWidth = buttons.itemHeight;

                    if(!buttons.theme.equals("contrast")) {
                        int thumbnailMargin = (int) (buttons.density * 4);
                        thumbnailWidth = thumbnailWidth - (int) (buttons.density * 8) - thumbnailMargin;
                    }

                    LinearLayout thumbnailLayout = new LinearLayout(this);
                    // The contrast preview also gets top padding and is inset on both axes; with
                    // padding 16 its image is 96-32 = 64 square, while the others are 96-16 = 80.
                    if(j==1) {
                        thumbnailLayout.setPadding(listItemPadding, listItemPadding, 0, 0);
                        thumbnailLayout.addView(child, new LinearLayout.LayoutParams(thumbnailWidth - listItemPadding * 2, thumbnailWidth-listItemPadding*2));
                    }else {
                        thumbnailLayout.setPadding(listItemPadding, 0, 0, 0);
                        thumbnailLayout.addView(child, new LinearLayout.LayoutParams(thumbnailWidth - listItemPadding, thumbnailWidth-listItemPadding));
                    }
                    listItem.addView(thumbnailLayout,0,new LinearLayout.LayoutParams(thumbnailWidth, thumbnailWidth));
                }else if(j>=4 && child instanceof LinearLayout){
                    LinearLayout thumbnailLayout = (LinearLayout) child;
                    ImageView appImageView = (ImageView) thumbnailLayout.getChildAt(0);
                    thumbnailLayout.removeViewAt(0);
                    listItem.removeViewAt(0);
                    appImageView.setPadding(0, buttons.listItemPadding,buttons.listItemPadding,buttons.listItemPadding);
                    listItem.addView(appImageView,0,new LinearLayout.LayoutParams(buttons.itemHeight, buttons.itemHeight));
                }

                ImageView iv;
                // For rows 0 to 3 the image sits inside the wrapper; for later rows it is the
                // item's first child.
                if(j<4){
                    iv = (ImageView) ((LinearLayout)listItem.getChildAt(0)).getChildAt(0);
                }else{
                    iv = (ImageView) listItem.getChildAt(0);
                }

                // Each preview shows the same glyph on that theme's own button background and text
                // colour.
                iv.setImageResource(R.drawable.ic_title_white_24dp);
                if(j==0) {
                    iv.setBackgroundResource(R.drawable.default_button_pressed);
                    iv.setColorFilter(getResources().getColor(R.color.textColor));
                }else if(j==1){
                    iv.setBackgroundResource(R.drawable.contrast_button_enabled);
                    iv.setColorFilter(getResources().getColor(R.color.contrast_textColor));
                }else if(j==2){
                    iv.setBackgroundResource(R.drawable.dark_button_pressed);
                    iv.setColorFilter(getResources().getColor(R.color.dark_textColor));
                }else if(j==3){
                    iv.setBackgroundResource(R.drawable.light_button_pressed);
                    iv.setColorFilter(getResources().getColor(R.color.light_textColor));
                }else{
                    // Clears the background and tint a reused view may still carry from a preview
                    // row.
                    iv.setBackgroundResource(0);
                    iv.setColorFilter(0);
                }

                ((TextView) listItem.getChildAt(1)).setText(options[j]);

                // Locked dark and light rows get a "full" badge as the item's third child;
                // getChildAt returns null when the badge is absent, so it is added once only.
                if(!inAppBilling.active&&(j==2||j==3)){
                    LinearLayout thirdLayout = (LinearLayout) listItem.getChildAt(2);
                    if(thirdLayout==null) {
                        LinearLayout fullLayout = new LinearLayout(this);
                        fullLayout.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
                        fullLayout.setPadding(0, buttons.listItemPadding, buttons.listItemPadding, 0);

                        TextView textView = new TextView(this);
                        textView.setTextSize(buttons.textViewTextSize);
                        textView.setText(getString(R.string.full));
                        textView.setTextColor(getResources().getColor(R.color.fullTextColor));
                        textView.setBackgroundResource(R.drawable.rounded_corners);
                        fullLayout.addView(textView);

                        listItem.addView(fullLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.MATCH_PARENT,0.0f));
                    }
                }else{
                    // Removes the badge from any other row, since a reused view may still carry
                    // one.
                    LinearLayout thirdLayout = (LinearLayout) listItem.getChildAt(2);
                    if(thirdLayout!=null)listItem.removeView(thirdLayout);
                }
            }
        }
    }

    /**
     * Positions map to "default", "contrast", "dark" and "light"; any index above 2 is treated as
     * light.
     */
    public void listItemClick(int index,LinearLayout listItem){
        if(index==0) buttons.preferences.putString("current-theme","default");
        else if(index==1) buttons.preferences.putString("current-theme","contrast");
        else if(index==2) {
            // The theme is left unsaved and the screen stays open while the purchase screen is
            // shown.
            if(!inAppBilling.active){
                launchPurchase();
                return;
            }else buttons.preferences.putString("current-theme","dark");
        }else{
            if(!inAppBilling.active){
                launchPurchase();
                return;
            }else buttons.preferences.putString("current-theme","light");
        }
        // Restarts this screen so the list is redrawn with the newly stored theme.
        finish();
        startActivity(getIntent());
    }

    private void launchPurchase(){
        waitingForPurchase = true;
        Intent intent = new Intent(this,ProActivity.class);
        startActivity(intent);
    }

    private void refreshList(){
        // Redraws the page Buttons is currently showing, using its existing item views.
        showListPage(buttons.currentPage,buttons.listItems);
    }

    public int getListLength(){
        return options.length;
    }

    public void finish() {
        super.finish();

        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }
}
