/*
 * Shows a screen offering to install one of two companion apps, chosen by the "phone" extra, and
 * opens that app's store page when the install button is tapped. onCreate builds the shared
 * Buttons helper, and setLayout then creates the PocketProtection overlay and every view. onResume
 * and onPause later start and stop the proximity listener, so setLayout must run before the first
 * onResume.
 */
package com.obletec.launcher;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.obletec.messages.R;

public class InstallActivity extends AppCompatActivity {

    Buttons buttons;

    PocketProtection pocketProtection;

    /**
     * Defaults to the phone app; only an explicit false in the "phone" extra switches the title,
     * icon, description and package name to the messages app.
     */
    boolean isPhone = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);

        Bundle intentExtras = getIntent().getExtras();
        if(intentExtras != null){
            isPhone = intentExtras.getBoolean("phone", true);
        }
        // Must exist before setLayout, which reads its sizes, theme resources and click routing.
        buttons = new Buttons(this);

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
        pocketProtection = new PocketProtection(this, root, buttons);
        root.setBackgroundResource(buttons.getThemeResource("background"));
        buttons.registerRootToHandleClicks(root);
        RelativeLayout.LayoutParams rootParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        buttons.addTitle(this, root, getString(isPhone ? R.string.install_phone_app : R.string.install_messages_app));

        // Four equal rows share the height left after the title, two bottom-bar heights and four
        // inner margins; with height 1000, title 100, bottom 100 and inner margin 10 this is
        // (1000-100-200-40)/4 = 165.
        int itemHeight = (buttons.height - buttons.titleHeight - buttons.bottomHeight * 2 - buttons.innerMargin * 4) / 4;
        int detailTextWidth = buttons.width - (int)(buttons.margin * 1.5f) - itemHeight;
        int imageSize = itemHeight - buttons.innerMargin * 4;
        // Content starts one full row below the title, so the three-row description (itemHeight *
        // 3) ends above the install button; in the example above rowTop is 100+10+165 = 275.
        int rowTop = buttons.titleHeight + buttons.innerMargin + itemHeight;

        //App image
        buttons.addImage(this, root, buttons.margin, rowTop + buttons.innerMargin * 2, imageSize, imageSize, isPhone ? R.mipmap.ic_phone_round : R.mipmap.ic_messages_round);

        //App description text
        buttons.addText(this, root, buttons.margin + itemHeight, rowTop, detailTextWidth, itemHeight * 3, Gravity.TOP, getString(isPhone ? R.string.install_phone_app_description : R.string.install_messages_app_description));

        //Install button
        LinearLayout installButton = buttons.addTextButton(this, root, buttons.margin, buttons.height - buttons.bottomHeight * 2, buttons.width - buttons.margin * 2, buttons.bottomHeight, buttons.getThemeResource("button_green"), getString(isPhone ? R.string.install_phone_app : R.string.install_messages_app), new OnClickListener() {
            @Override
            public void onClick(Context context) {
                String packageName = isPhone ? "com.obletec.phone" : "com.obletec.messages";
                try {
                    // Tries the Play Store app first through the market scheme; when no activity
                    // handles it, the same details page is opened through the web URL instead.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                }
            }
        });
        installButton.setActivated(true);

        // The back button sits in the bottom bar, one bottomHeight below the install button, and
        // only closes this screen.
        buttons.addImageHorizontalButton(this, root, buttons.margin, buttons.height - buttons.bottomHeight + buttons.innerMargin, buttons.bottomButtonsWidth, buttons.bottomHeight - buttons.innerMargin, false, R.drawable.ic_baseline_arrow_back_24, getString(R.string.back), new OnClickListener() {
            @Override
            public void onClick(Context context) {
                finish();
            }
        });

        setContentView(root, rootParams);
    }

    /**
     * Plays the reverse slide on every path that calls finish, mirroring the entry animation set
     * in onCreate.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }
}
