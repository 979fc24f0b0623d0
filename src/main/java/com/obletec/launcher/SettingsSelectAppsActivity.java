/*
 * Shows the launcher's app grid as a settings screen, so the user can pick what each cell opens.
 * onCreate reads each cell's stored action and label from the preferences under keys "action-r-c"
 * and "action-name-r-c" and turns them into App entries. setLayout then draws one button per cell,
 * stacked upward from the bottom bar. Tapping a cell opens SettingsSelectAppsListActivity with
 * that cell's row and column, and that screen writes the new choice back to the same keys.
 * onResume compares the stored actions with the cached ones and restarts this screen when any have
 * changed, because the grid is built only in onCreate.
 */
package com.obletec.launcher;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LauncherApps;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.UserHandle;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.obletec.messages.R;

import java.util.List;

public class SettingsSelectAppsActivity extends AppCompatActivity {
    /**
     * Cached in onCreate and passed to Utils.loadAppIcon for cells that have no bundled icon.
     */
    PackageManager packageManager;

    /**
     * One entry per grid cell, indexed [row][column]; a cell stays null when its action is neither
     * a three-part app string nor "sos" or "photos".
     */
    App[][] apps;

    /**
     * The cell buttons returned by addImageButton; the code reads their first child as the
     * ImageView for the cell's icon.
     */
    LinearLayout[][] actionsButtons;

    /**
     * Raw stored action strings; onResume hands them to Utils.checkAppGridChanged to see whether
     * the preferences have moved on since this screen was built.
     */
    String[][] actions;
    String[][] actionsNames;

    Buttons buttons;
    PocketProtection pocketProtection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Slides this screen in from the left; finish() plays the reverse slide.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);

        packageManager = getPackageManager();

        // Buttons supplies the grid size, dimensions, theme and preferences used everywhere below,
        // so it must exist before the arrays are sized.
        buttons = new Buttons(this);


        List<UserHandle> profiles = null;
        LauncherApps launcherApps = null;
        // Work profiles can only be resolved through LauncherApps here; on older releases
        // launcherApps stays null and lookups go through PackageManager without a profile.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            launcherApps = (LauncherApps) getSystemService(Context.LAUNCHER_APPS_SERVICE);
            profiles = launcherApps.getProfiles();
        }


        // All four arrays are sized numberOfRows by numberOfColumns so that [r][c] refers to the
        // same cell in each.
        actions = new String[buttons.numberOfRows][];
        actionsNames = new String[buttons.numberOfRows][];
        actionsButtons = new LinearLayout[buttons.numberOfRows][];
        apps = new App[buttons.numberOfRows][];

        for(int r = 0;r<actions.length;r++) {
            actions[r] = new String[buttons.numberOfColumns];
            actionsNames[r] = new String[buttons.numberOfColumns];
            actionsButtons[r] = new LinearLayout[buttons.numberOfColumns];
            apps[r] = new App[buttons.numberOfColumns];
            for (int c = 0; c < actions[r].length; c++) {
                // A cell with nothing stored reads as "none", which matches none of the branches
                // below and leaves the cell empty.
                actions[r][c] = buttons.preferences.getString("action-" + r + "-" + c, "none");
                actionsNames[r][c] = buttons.preferences.getString("action-name-" + r + "-" + c, "");
                // App actions are stored as "package-activity-profileIndex"; for example
                // "a.b-a.b.Main-1" splits into three parts and gives profile index 1.
                String[] split = actions[r][c].split("-");
                if (split.length == 3) {
                    App app = new App();
                    app.packageName = split[0];
                    app.activityName = split[1];
                    app.name = actionsNames[r][c];
                    // The profile index picks an entry from LauncherApps.getProfiles() below.
                    app.userProfileIndex = Integer.parseInt(split[2]);

                    // A main/home intent aimed at the exact stored component, used only to look up
                    // the activity's info for this cell.
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    intent.setComponent(new ComponentName(app.packageName, app.activityName));

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        if (launcherApps != null)
                            app.info = launcherApps.resolveActivity(intent, profiles.get(app.userProfileIndex));
                    } else {
                        app.info = getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                    }
                    apps[r][c] = app;
                } else if (actions[r][c].equals("sos")) {
                    App app = new App();
                    app.packageName = getPackageName();
                    app.activityName = "sos";
                    apps[r][c] = app;
                }else if (actions[r][c].equals("photos")) {
                    App app = new App();
                    app.packageName = getPackageName();
                    app.activityName = "photos";
                    apps[r][c] = app;
                }
            }
        }

        // setLayout needs the filled arrays, and it also creates pocketProtection, which onResume
        // uses straight afterwards.
        setLayout();

        // Runs after setLayout, so the cell buttons already exist when the icons are loaded.
        Utils.loadIconsInBackground(this,apps);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // pocketProtection is created in setLayout, so this relies on onCreate having run first.
        pocketProtection.onResume();
        buttons.onResume(this);

        // The list screen saves the new choice to the preferences, so on return the cached actions
        // differ; the screen restarts to rebuild the grid from the new values.
        if(Utils.checkAppGridChanged(actions,buttons.preferences)){
            finish();
            startActivity(getIntent());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        pocketProtection.onPause();
    }

    private void setLayout(){
        Resources res = getResources();
        RelativeLayout root = new RelativeLayout(this);
        pocketProtection = new PocketProtection(this,root,buttons);

        // Background and theme values come from Buttons, so they follow whatever theme is stored.
        root.setBackgroundResource(buttons.getThemeResource("background"));
        buttons.registerRootToHandleClicks(root);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        buttons.addTitle(this,root,getString(R.string.settings_select_apps_title));

        // Top of the first row, chosen so the last row ends exactly at the bottom bar; e.g. height
        // 1000, bottomHeight 100, cell 200, margin 20 and 3 rows give 1000-100-200-220*2 = 260.
        int y = buttons.height-buttons.bottomHeight-buttons.cellDimension-
                (buttons.cellDimension+buttons.innerMargin)*(actions.length-1);

        for(int r = 0;r<actions.length;r++){
            // Centres the row horizontally; e.g. width 1000 with 4 columns of 200 and margins of
            // 20 spans 860, so x = 500-430 = 70.
            int x = buttons.width/2-(buttons.numberOfColumns*buttons.cellDimension+(buttons.numberOfColumns-1)*buttons.innerMargin)/2;

            for(int c = 0;c<actions[r].length;c++){
                final String action = actions[r][c];

                // Copies of the loop indices, because the anonymous listener can only capture
                // effectively final values.
                final int finalR = r;
                final int finalC = c;
                actionsButtons[r][c] = buttons.addImageButton(this,root,x,y,buttons.cellDimension,buttons.cellDimension,0, actionsNames[r][c], new OnClickListener() {
                    @Override
                    public void onClick(Context context) {
                        // The list screen reads "row" and "column" to know which preference keys
                        // to overwrite.
                        Intent intent = new Intent(context,SettingsSelectAppsListActivity.class);
                        intent.putExtra("row",finalR);
                        intent.putExtra("column",finalC);
                        startActivity(intent);
                    }
                });


                App app = apps[r][c];
                if(app!=null) {
                    ImageView iv = (ImageView) actionsButtons[r][c].getChildAt(0);

                    // Five density-independent pixels converted to screen pixels.
                    int iconPadding = (int) (buttons.density * 5);

                    // Icon looked up from the stored action string
                    app.icon = Utils.getIcon(this,res,action);
                    if (app.icon != null) {
                        // Bundled icons get a smaller inset than app icons, with no bottom
                        // padding.
                        iv.setPadding(iconPadding, iconPadding*2, iconPadding, 0);

                        iv.setImageDrawable(app.icon);
                        // Bundled icons are tinted with the theme's icon colour in every theme
                        // except "default".
                        if (!buttons.theme.equals("default")) {
                            iv.setColorFilter(buttons.iconsColor);
                        }

                    }
                    // Otherwise load the app's own icon
                    else{

                        // App icons get double padding on the sides and top, plus some at the
                        // bottom.
                        iv.setPadding(iconPadding*2, iconPadding*2, iconPadding*2, iconPadding);
                        Utils.loadAppIcon(this,app,iv,packageManager);
                    }
                }

                // Next column starts one cell plus one margin to the right; y moves down the same
                // way per row.
                x += buttons.cellDimension + buttons.innerMargin;
            }
            y += buttons.cellDimension + buttons.innerMargin;
        }

        // Back button sits in the bottom bar, just below the innerMargin gap under the grid.
        buttons.addImageHorizontalButton(this,root,buttons.margin,buttons.height-buttons.bottomHeight+buttons.innerMargin,
                buttons.bottomButtonsWidth,buttons.bottomHeight-buttons.innerMargin,false,R.drawable.ic_baseline_arrow_back_24,getString(R.string.back),new OnClickListener(){
                    @Override
                    public void onClick(Context context) {
                        finish();
                    }
                });


        setContentView(root,params);

    }

    /**
     * Every exit, including the restart in onResume, plays the slide-out-to-the-right animation.
     */
    public void finish() {
        super.finish();

        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }
}
