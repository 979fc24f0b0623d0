/*
 * Presents the full-version offer: four feature rows, a buy button and a back button, with buying
 * handed to InAppBilling. onCreate builds Buttons, lays out the screen, then creates InAppBilling
 * with this activity as the purchase listener. Purchase results come back through
 * onPurchasesUpdated, which forwards them to InAppBilling and closes the screen on success. onStop
 * ends the billing client's connection, and onResume and onPause start and stop pocket protection.
 */
package com.obletec.launcher;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.obletec.messages.R;

import java.util.List;

public class ProActivity extends AppCompatActivity implements PurchasesUpdatedListener {

    Buttons buttons;
    PocketProtection pocketProtection;

    /**
     * The text view inside the buy button, captured in setLayout and passed to the purchase flow.
     */
    TextView button;
    InAppBilling inAppBilling;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);

        // Created first, because setLayout and the InAppBilling constructor both read from it.
        buttons = new Buttons(this);

        setLayout();

        if(inAppBilling == null) {
            inAppBilling = new InAppBilling(this, buttons.preferences, this);
        }
        else {
            inAppBilling.start(this, this, false, false);
        }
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

    @Override
    protected void onStop() {
        super.onStop();
        // Ends the billing connection each time the screen stops being visible, including when it
        // is only sent to the background.
        inAppBilling.billingClient.endConnection();
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> list) {
        inAppBilling.onPurchasesUpdated(this, billingResult, list);
        // Response code 0 is the Play Billing OK result; the screen closes only after InAppBilling
        // has processed the purchases, and it stays open on cancel or error.
        if(billingResult.getResponseCode() == 0){
            finish();
        }
    }

    private void setLayout(){
        RelativeLayout root = new RelativeLayout(this);
        pocketProtection = new PocketProtection(this, root, buttons);
        root.setBackgroundResource(buttons.getThemeResource("background"));
        buttons.registerRootToHandleClicks(root);
        RelativeLayout.LayoutParams rootParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        buttons.addTitle(this, root, getString(R.string.unlock_full_version));

        int top = buttons.titleHeight + buttons.innerMargin;
        // Same four-row split as the install screen: the height left after the title, two
        // bottom-bar heights and four inner margins, divided by 4; each feature row then moves top
        // down by one rowHeight.
        int rowHeight = (buttons.height - buttons.titleHeight - buttons.bottomHeight * 2 - buttons.innerMargin * 4) / 4;
        int textWidth = buttons.width - buttons.margin * 2 - rowHeight;
        int imageSize = rowHeight - buttons.innerMargin * 4;
        // Theme swatches are four inner margins smaller than the icons and offset by two more on
        // each side, so both centre on the same square; with rowHeight 165 and inner margin 10 the
        // icon is 125 at offset 20 and the swatch 85 at offset 40.
        int itemImageSize = rowHeight - buttons.innerMargin * 8;

        //Configure icons
        buttons.addImage(this, root,buttons.margin, top + buttons.innerMargin * 2, imageSize, imageSize, R.drawable.ic_view_week_white_24dp).setColorFilter(Color.WHITE);
        buttons.addText(this, root, buttons.margin + rowHeight, top, textWidth, rowHeight, Gravity.CENTER_VERTICAL, getString(R.string.full_version_configure_icons));

        //Light theme
        top += rowHeight;
        ImageView imageView = new ImageView(this);
        imageView.setImageResource(R.drawable.ic_title_white_24dp);
        // The swatch previews the light theme with its enabled-button background and text colour.
        imageView.setBackgroundResource(R.drawable.light_button_enabled);
        imageView.setColorFilter(getResources().getColor(R.color.light_textColor));
        Buttons.setDimensions(root, imageView, buttons.margin + buttons.innerMargin * 2, top + buttons.innerMargin * 4, itemImageSize, itemImageSize);
        buttons.addText(this, root, buttons.margin + rowHeight, top, textWidth, rowHeight, Gravity.CENTER_VERTICAL, getString(R.string.full_version_light_theme));

        //Dark theme
        top += rowHeight;
        imageView = new ImageView(this);
        imageView.setImageResource(R.drawable.ic_title_white_24dp);
        imageView.setBackgroundResource(R.drawable.dark_button_enabled);
        imageView.setColorFilter(getResources().getColor(R.color.dark_textColor));
        Buttons.setDimensions(root, imageView, buttons.margin + buttons.innerMargin * 2, top + buttons.innerMargin * 4, itemImageSize, itemImageSize);
        buttons.addText(this, root, buttons.margin + rowHeight, top, textWidth, rowHeight, Gravity.CENTER_VERTICAL, getString(R.string.full_version_dark_theme));

        //Support development
        top += rowHeight;
        buttons.addImage(this, root,buttons.margin, top + buttons.innerMargin * 2, imageSize, imageSize, R.drawable.ic_favorite_white_24dp).setColorFilter(Color.WHITE);
        buttons.addText(this, root, buttons.margin + rowHeight, top, textWidth, rowHeight, Gravity.CENTER_VERTICAL, getString(R.string.full_version_support_development));

        LinearLayout buyButton = buttons.addTextButton(this, root, buttons.margin, buttons.height - buttons.bottomHeight * 2, buttons.width - buttons.margin * 2,buttons.bottomHeight, buttons.getThemeResource("button_green"), getString(R.string.buy_full_version), new OnClickListener() {
            @Override
            public void onClick(Context context) {
                buy();
            }
        });
        buyButton.setActivated(true);
        // Assumes the first child of the layout returned by addTextButton is its TextView label.
        button = (TextView)buyButton.getChildAt(0);

        buttons.addImageHorizontalButton(this, root, buttons.margin, buttons.height - buttons.bottomHeight + buttons.innerMargin, buttons.bottomButtonsWidth, buttons.bottomHeight - buttons.innerMargin, false, R.drawable.ic_baseline_arrow_back_24, getString(R.string.back), new OnClickListener() {
            @Override
            public void onClick(Context context) {
                finish();
            }
        });

        setContentView(root, rootParams);
    }

    private void buy(){
        // Hands this activity as both context and listener, along with the label view, to
        // InAppBilling.
        inAppBilling.launchPurchaseFlow(this, this, button, false);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }
}
