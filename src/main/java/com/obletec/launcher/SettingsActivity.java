/*
 * Builds the launcher's settings menu as two parallel arrays, option labels and icon resources,
 * and hands them to Buttons.addListAndButtons. Buttons then calls back into showListPage,
 * listItemClick and getListLength. The emergency-contact entry is added only when the device can
 * place calls, so every position after index 5 shifts by one depending on hasTelephony. Entries 3
 * and 4 depend on inAppBilling.active: without it they open a purchase screen and set
 * waitingForPurchase. On the next onResume that flag restarts billing and redraws the page. On
 * Android 10 and later, the phone-state permission is requested before the emergency contact
 * screen opens.
 */
package com.obletec.launcher;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.obletec.messages.R;

import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends AppCompatActivity implements ListActivity, PurchasesUpdatedListener {

    String[] options;
    Integer[] icons;
    Buttons buttons;
    PocketProtection pocketProtection;
    /**
     * Recomputed in onCreate; it decides whether the emergency entry exists and how listItemClick
     * maps positions 6 to 8.
     */
    boolean hasTelephony = true;
    /**
     * Set when leaving for the theme or purchase screen without active billing, and cleared in
     * onResume after billing restarts and the list is redrawn.
     */
    boolean waitingForPurchase = false;
    /**
     * Held only in memory, so a recreated activity asks for the permission again; once set,
     * startEmergencyContactSettings stops requesting and opens the screen directly.
     */
    boolean phoneStatePermissionDenied = false;
    InAppBilling inAppBilling;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
        buttons = new Buttons(this);
        // A fresh instance has no billing object yet and constructs one; an existing one is
        // restarted through start instead.
        if (inAppBilling == null) {
            inAppBilling = new InAppBilling(this, buttons.preferences, this);
        } else {
            inAppBilling.start(this, this, false, false);
        }
        // The assignment inside the condition first stores the feature flag; when the feature is
        // missing, any phone type other than PHONE_TYPE_NONE still counts as telephony.
        if (!(hasTelephony = this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY))) {
            hasTelephony = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        // Labels and icons must stay the same length and order, because showListPage indexes both
        // with the same itemNumber and listItemClick branches on those positions.
        ArrayList<String> optionsToPopulate = new ArrayList<>();
        optionsToPopulate.add(getString(R.string.settings_choose_theme));
        optionsToPopulate.add(getString(R.string.settings_text_size));
        optionsToPopulate.add(getString(R.string.settings_choose_apps));
        optionsToPopulate.add(getString(R.string.settings_number_columns));
        optionsToPopulate.add(getString(R.string.settings_number_of_rows));
        // The label names the action a tap will take, so while vibration is on it offers to
        // disable it.
        optionsToPopulate.add(buttons.vibrationEnabled ? getString(R.string.settings_disable_vibration) : getString(R.string.settings_enable_vibration));
        // Inserted at index 6, which pushes uninstall to 7 and device settings to 8.
        if (hasTelephony) {
            optionsToPopulate.add(getString(R.string.settings_emergency_contact));
        }
        optionsToPopulate.add(getString(R.string.settings_uninstall_app));
        optionsToPopulate.add(getString(R.string.settings_device_settings));
        options = optionsToPopulate.toArray(new String[0]);
        ArrayList<Integer> iconsToPopulate = new ArrayList<>();
        iconsToPopulate.add(R.drawable.ic_title_white_24dp);
        iconsToPopulate.add(R.drawable.ic_baseline_format_size_24);
        iconsToPopulate.add(R.drawable.ic_baseline_apps_24);
        iconsToPopulate.add(R.drawable.ic_view_week_white_24dp);
        iconsToPopulate.add(R.drawable.ic_baseline_table_rows_24);
        iconsToPopulate.add(R.drawable.ic_baseline_vibration_24);
        // Kept in step with the label list above so icons[i] matches options[i].
        if (hasTelephony) {
            iconsToPopulate.add(R.drawable.ic_medical_services_white_24dp);
        }
        iconsToPopulate.add(R.drawable.ic_baseline_delete_outline_24);
        iconsToPopulate.add(R.drawable.ic_baseline_settings_24);
        icons = iconsToPopulate.toArray(new Integer[0]);
        setLayout();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // pocketProtection is created in setLayout during onCreate, so it exists by the time
        // onResume runs.
        pocketProtection.onResume();
        buttons.onResume(this);
        // On returning from the purchase or theme screen, billing is restarted so a new purchase
        // is picked up, and the page is redrawn to add or drop the full badges.
        if (waitingForPurchase) {
            inAppBilling.start(this, this, false, false);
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
        // The connection is ended on every stop, but onResume reconnects only while
        // waitingForPurchase is true.
        inAppBilling.billingClient.endConnection();
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        inAppBilling.onPurchasesUpdated(this, billingResult, purchases);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == MainActivity.EMERGENCY_REQUEST_CODE) {
            // An empty result means the request was cancelled; the denial flag stays unset, so the
            // next tap asks again.
            if (grantResults.length == 0) {
                return;
            }
            // Any entry that was not granted marks a denial. The screen is then opened either way,
            // and the flag stops startEmergencyContactSettings from requesting again in a loop.
            for (int i=0; i<grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    phoneStatePermissionDenied = true;
                }
            }
            startEmergencyContactSettings();
        }
    }

    private void setLayout() {
        RelativeLayout root = new RelativeLayout(this);
        pocketProtection = new PocketProtection(this, root, buttons);
        root.setBackgroundResource(buttons.getThemeResource("background"));
        buttons.registerRootToHandleClicks(root);
        // Passing this activity as the list source is what makes Buttons call showListPage and
        // listItemClick here.
        buttons.addListAndButtons(this, this, root, getString(R.string.settings_title), "settings-current-page", true, false, false);
    }

    /**
     * Item views are reused across pages. itemNumber = pageNumber * itemsFullyVisible + i, so with
     * itemsFullyVisible 4 and itemsPerPage 5, page 1 shows items 4 to 8. Slots past the end are
     * made INVISIBLE, which keeps their space in the layout.
     */
    public void showListPage(int pageNumber, ArrayList<LinearLayout> listItemsViews) {
        LinearLayout currentItem;
        for (int i=0; i < buttons.itemsPerPage; i++) {
            int itemNumber = (pageNumber * buttons.itemsFullyVisible) + i;
            currentItem = listItemsViews.get(i);
            if (itemNumber >= options.length) {
                currentItem.setVisibility(View.INVISIBLE);
            } else {
                if (currentItem.getVisibility() != View.VISIBLE) {
                    currentItem.setVisibility(View.VISIBLE);
                }
                View icon = currentItem.getChildAt(0);
                // Only item 0 has its icon wrapped in a padded inner LinearLayout. The child-type
                // checks convert a reused slot only when its structure does not match the item it
                // now shows, in either direction.
                if (itemNumber < 1 && icon instanceof ImageView) {
                    int padding = (int) (buttons.density * 8);
                    currentItem.removeViewAt(0);
                    int size = buttons.itemHeight;
                    if (!buttons.theme.equals("contrast")) {
                        // Outside the contrast theme the box shrinks by 12dp. With density 2 and
                        // itemHeight 120, size is 120 - 16 - 8 = 96 and the icon is 96 - 16 = 80.
                        // In contrast the box stays 120 and the icon is 120 - 32 = 88.
                        size = size - (int) (buttons.density * 8) - (int) (buttons.density * 4);
                    }
                    LinearLayout iconContainer = new LinearLayout(this);
                    if (buttons.theme.equals("contrast")) {
                        iconContainer.setPadding(padding, padding, 0, 0);
                        iconContainer.addView(icon, new LinearLayout.LayoutParams(size - padding*2, size - padding*2));
                    } else {
                        iconContainer.setPadding(padding, 0, 0, 0);
                        iconContainer.addView(icon, new LinearLayout.LayoutParams(size - padding, size - padding));
                    }
                    currentItem.addView(iconContainer, 0, new LinearLayout.LayoutParams(size, size));
                } else if (itemNumber >= 1 && icon instanceof LinearLayout){
                    LinearLayout iconView = (LinearLayout) icon;
                    ImageView iconImageView = (ImageView) iconView.getChildAt(0);
                    iconView.removeViewAt(0);
                    currentItem.removeViewAt(0);
                    iconImageView.setPadding(0, buttons.listItemPadding, buttons.listItemPadding, buttons.listItemPadding);
                    int size = buttons.itemHeight;
                    currentItem.addView(iconImageView, 0, new LinearLayout.LayoutParams(size, size));
                }
                ImageView imageView;
                // Item 0's ImageView sits inside the wrapper, while every other item's ImageView
                // is the row's first child, as arranged just above.
                if (itemNumber < 1) {
                    LinearLayout linearLayout = (LinearLayout) currentItem.getChildAt(0);
                    imageView = (ImageView) linearLayout.getChildAt(0);
                } else {
                    imageView = (ImageView) currentItem.getChildAt(0);
                }
                imageView.setImageResource(icons[itemNumber]);
                // Item 0 gets a theme-specific pressed or enabled background and a text-colour
                // tint; a theme name outside these four leaves the previous styling in place.
                if (itemNumber == 0) {
                    if (buttons.theme.equals("default")) {
                        imageView.setBackgroundResource(R.drawable.default_button_pressed);
                        imageView.setColorFilter(getResources().getColor(R.color.textColor));
                    } else if (buttons.theme.equals("contrast")) {
                        imageView.setBackgroundResource(R.drawable.contrast_button_enabled);
                        imageView.setColorFilter(getResources().getColor(R.color.contrast_textColor));
                    } else if (buttons.theme.equals("dark")) {
                        imageView.setBackgroundResource(R.drawable.dark_button_pressed);
                        imageView.setColorFilter(getResources().getColor(R.color.dark_textColor));
                    } else if (buttons.theme.equals("light")) {
                        imageView.setBackgroundResource(R.drawable.light_button_pressed);
                        imageView.setColorFilter(getResources().getColor(R.color.light_textColor));
                    }
                } else {
                    // Other items drop any background left from item 0. A colour filter of 0 is
                    // fully transparent, so in the default theme the icon keeps its own colours.
                    imageView.setBackgroundResource(0);
                    if (!buttons.theme.equals("default")) {
                        imageView.setColorFilter(buttons.iconsColor);
                    } else {
                        imageView.setColorFilter(0);
                    }
                }
                TextView textView = (TextView) currentItem.getChildAt(1);
                textView.setText(options[itemNumber]);
                // The full badge lives at child 2 and is added only when absent, so repeated
                // redraws never stack badges. Otherwise any badge there is removed, which also
                // clears it from slots reused for other items.
                if (!inAppBilling.active && (itemNumber == 3 || itemNumber == 4)) {
                    LinearLayout fullContainer = (LinearLayout) currentItem.getChildAt(2);
                    if (fullContainer == null) {
                        fullContainer = new LinearLayout(this);
                        fullContainer.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                        fullContainer.setPadding(0, buttons.listItemPadding, buttons.listItemPadding, 0);
                        TextView fullTextView = new TextView(this);
                        fullTextView.setTextSize(buttons.textViewTextSize);
                        fullTextView.setText(getString(R.string.full));
                        fullTextView.setTextColor(getResources().getColor(R.color.fullTextColor));
                        fullTextView.setBackgroundResource(R.drawable.rounded_corners);
                        fullContainer.addView(fullTextView);
                        currentItem.addView(fullContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 0));
                    }
                } else {
                    LinearLayout fullContainer = (LinearLayout) currentItem.getChildAt(2);
                    if (fullContainer != null) {
                        currentItem.removeView(fullContainer);
                    }
                }
            }
        }
    }

    /**
     * Positions follow the build order in onCreate; from 6 on, the branch taken depends on
     * hasTelephony.
     */
    public void listItemClick(int position, LinearLayout item) {
        if (position == 0) {
            // The theme screen opens either way, but without active billing, returning from it
            // refreshes the billing state.
            if (!inAppBilling.active) {
                waitingForPurchase = true;
            }
            Intent myIntent = new Intent(this, SettingsThemesActivity.class);
            startActivity(myIntent);
        } else if (position == 1) {
            Intent myIntent = new Intent(this, SettingsTextSizeActivity.class);
            startActivity(myIntent);
        } else if (position == 2) {
            Intent myIntent = new Intent(this, SettingsSelectAppsActivity.class);
            startActivity(myIntent);
        } else if (position == 3) {
            if (inAppBilling.active) {
                Intent myIntent = new Intent(this, SettingsRowsColumnsActivity.class);
                myIntent.putExtra("type", true);
                startActivity(myIntent);
            } else {
                launchPurchase();
            }
        } else if (position == 4) {
            if (inAppBilling.active) {
                Intent myIntent = new Intent(this, SettingsRowsColumnsActivity.class);
                myIntent.putExtra("type", false);
                startActivity(myIntent);
            } else {
                launchPurchase();
            }
        } else if (position == 5) {
            // Toggles, persists under vibration-enabled, and updates both the stored label and the
            // visible TextView at child 1 without redrawing the page.
            buttons.vibrationEnabled = !buttons.vibrationEnabled;
            buttons.preferences.putBoolean("vibration-enabled", buttons.vibrationEnabled);
            options[position] = buttons.vibrationEnabled ? getString(R.string.settings_disable_vibration) : getString(R.string.settings_enable_vibration);
            TextView textView = (TextView) item.getChildAt(1);
            textView.setText(options[position]);
        } else if ((hasTelephony && position == 6)) {
            startEmergencyContactSettings();
        } else if ((hasTelephony && position == 7) || (!hasTelephony && position == 6)) {
            Intent myIntent = new Intent(this, SettingsUninstallAppsActivity.class);
            startActivity(myIntent);
        } else if ((hasTelephony && position == 8) || (!hasTelephony && position == 7)) {
            Intent myIntent = new Intent(Settings.ACTION_SETTINGS);
            startActivity(myIntent);
        }
    }

    private void launchPurchase() {
        waitingForPurchase = true;
        Intent myIntent = new Intent(this, ProActivity.class);
        startActivity(myIntent);
    }

    private void refreshList() {
        // Redraws the page Buttons currently shows, using its own list item views.
        showListPage(buttons.currentPage, buttons.listItems);
    }

    private void startEmergencyContactSettings() {
        // Below Android 10 the screen opens without a permission check. On 10 and later, an
        // ungranted permission that has not been denied triggers a request, and the result handler
        // calls this method again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED && !phoneStatePermissionDenied) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, MainActivity.EMERGENCY_REQUEST_CODE);
                return;
            }
        }
        Intent myIntent = new Intent(this, SettingsEmergencyContactActivity.class);
        startActivity(myIntent);
    }

    @Override
    public int getListLength() {
        // This is 9 with telephony and 8 without, matching both arrays.
        return options.length;
    }

    @Override
    public void finish() {
        super.finish();
        // Slides out in the opposite direction to the entry animation set in onCreate.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }
}
