/*
 * Walks the user through two setup steps: page 0 asks to make this app the default home app, and
 * page 1 asks for notification listener access. Both requests open system settings, so progress is
 * detected in onResume when the user returns: becoming default moves to page 1, and having access
 * finishes the wizard. finishWizard stores "wizard-complete" and starts MainActivity. The action
 * button and the skip button both branch on wizardPage, and setPage keeps that value and the texts
 * shown in step.
 */
package com.obletec.launcher;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.obletec.messages.R;

public class WizardActivity extends AppCompatActivity {

    Buttons buttons;
    PocketProtection pocketProtection;
    TextView titleTextView;
    TextView descriptionTextView;

    LinearLayout button;

    /**
     * 0 is the default-launcher step; 1 is the notification-access step.
     */
    int wizardPage = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);

        buttons = new Buttons(this);

        // If the app is already default, the wizard skips to step 1, and if access is also granted
        // it finishes at once. setLayout and setPage still run afterwards, because finishWizard
        // does not call finish().
        if (isLauncherDefault()) {
            wizardPage = 1;
            if (hasNotificationsAccessPermission())
                finishWizard();
        }

        setLayout();
        setPage(wizardPage);
    }

    @Override
    protected void onResume() {
        super.onResume();
        pocketProtection.onResume();
        buttons.onResume(this);

        // Checked on every resume, because the settings screens opened by the button return here
        // without a result.
        if (wizardPage == 0 && isLauncherDefault()) {
            setPage(1);
        }

        if (wizardPage == 1 && hasNotificationsAccessPermission()) {
            finishWizard();
        }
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

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        titleTextView = new TextView(this);
        titleTextView.setTextColor(buttons.backgroundTextColor);
        titleTextView.setTextSize(30);
        titleTextView.setGravity(Gravity.CENTER);
        // The title sits a sixth of the way down the screen and the description a third of the way
        // down; both span the width minus the side margins.
        Buttons.setDimensions(root, titleTextView, buttons.margin, buttons.height / 6,
                buttons.width - buttons.margin * 2, RelativeLayout.LayoutParams.WRAP_CONTENT);

        descriptionTextView = new TextView(this);
        descriptionTextView.setTextColor(buttons.backgroundTextColor);
        descriptionTextView.setTextSize(20);
        descriptionTextView.setGravity(Gravity.CENTER);
        Buttons.setDimensions(root, descriptionTextView, buttons.margin, buttons.height / 3,
                buttons.width - buttons.margin * 2, RelativeLayout.LayoutParams.WRAP_CONTENT);

        // The label starts empty and setPage fills it. The button sits two bottom-bar heights
        // above the bottom of the screen.
        button = buttons.addTextButton(this, root, buttons.margin,
                buttons.height - buttons.bottomHeight * 2,
                buttons.width - buttons.margin * 2, buttons.bottomHeight,
                "", new OnClickListener() {
                    @Override
                    public void onClick(Context context) {
                        if (wizardPage == 0) {
                            requestLauncherDefault();
                        } else if (wizardPage == 1) {
                            requestNotificationsPermission();
                        }
                    }
                });
        TextView nextText = (TextView) button.getChildAt(0);
        // Lets the longer labels wrap onto a second line.
        nextText.setMaxLines(2);

        // The skip button sits in the bottom bar, starting just right of the horizontal centre.
        buttons.addImageHorizontalButton(this, root,
                buttons.width / 2 + buttons.innerMargin / 2, buttons.height - buttons.bottomHeight + buttons.innerMargin,
                buttons.cellDimension, buttons.bottomHeight - buttons.innerMargin, true,
                R.drawable.ic_baseline_arrow_forward_24, getString(R.string.skip), new OnClickListener() {
                    @Override
                    public void onClick(Context context) {
                        // Skipping the default step still leads to step 1, unless access is
                        // already granted.
                        if (wizardPage == 0) {//Skip setting default launcher
                            if (hasNotificationsAccessPermission())
                                finishWizard();
                            else
                                setPage(1);
                        } else if (wizardPage == 1) {//Skip notifications access
                            finishWizard();
                        }
                    }
                });

        setContentView(root, layoutParams);
    }

    /**
     * Any page other than 0 shows the notification-access texts with an empty title.
     */
    private void setPage(int page) {

        wizardPage = page;
        TextView nextText = (TextView) button.getChildAt(0);

        if (wizardPage == 0) {
            titleTextView.setText(getString(R.string.wizard_welcome_title));
            descriptionTextView.setText(getString(R.string.wizard_default_launcher_text));
            nextText.setText(getString(R.string.wizard_default_launcher_button));
        } else {
            titleTextView.setText("");
            descriptionTextView.setText(getString(R.string.wizard_notifications_access_text));
            nextText.setText(getString(R.string.wizard_notification_access_button));
        }

    }

    /**
     * Resolves the HOME intent with MATCH_DEFAULT_ONLY and compares the resolved package with this
     * one; a null resolution gives false.
     */
    private boolean isLauncherDefault() {

        boolean result = false;

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);

        PackageManager manager = getPackageManager();
        ResolveInfo info = manager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (info != null) {
            String packageName = getApplicationContext().getPackageName();
            result = packageName.equals(info.activityInfo.packageName);
        }
        return result;
    }

    private void requestLauncherDefault() {

        // On devices whose manufacturer string matches, the preferred-apps settings screen is
        // tried first, but only if something resolves it; otherwise the general path below runs.
        if (Build.MANUFACTURER.equals("HUAWEI")) {
            Intent intent = new Intent("com.android.settings.PREFERRED_SETTINGS");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            if (getPackageManager().resolveActivity(intent, 0) != null) {
                startActivity(intent);
                return;
            }
        }

        // Android 5 and later open the home-app settings screen; older versions fire the HOME
        // intent so the user can pick a home app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {//Android 5
            Intent intent = new Intent(Settings.ACTION_HOME_SETTINGS);
            startActivity(intent);
        } else {
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_HOME);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        }
    }

    private boolean hasNotificationsAccessPermission() {
        return MainActivity.hasNotificationsAccessPermission(this);
    }

    private void requestNotificationsPermission() {
        try {
            // If no activity handles this settings action, the exception is swallowed and the
            // button has no effect.
            startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
        } catch (ActivityNotFoundException ignore) {}
    }

    /**
     * The flag is written before MainActivity starts.
     */
    private void finishWizard() {
        Preferences preferences = buttons.preferences;
        preferences.putBoolean("wizard-complete", true);
        startActivity(new Intent(this, MainActivity.class));
    }

    @Override
    public void finish() {
        // Plays the reverse of the slide used on entry in onCreate.
        super.finish();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }
}
