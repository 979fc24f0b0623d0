/*
 * Picks one entry activity from the app system property and runs it under Robolectric. The
 * launcher path resolves the HOME intent. The phone path first makes this app the default dialer
 * and grants call-log, contacts and notification permissions, then takes the launcher activity in
 * the com.obletec.phone package. The Contacts and CallLog provider is created before the activity
 * so its queries find it. After setup and an idle main looper, the screen is saved and its visible
 * texts are printed in view order.
 */
package com.obletec.start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.telecom.TelecomManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Starts one app as Android would, with Robolectric as the host: `-Dapp=launcher` resolves the HOME intent,
 * `-Dapp=phone` the phone app's launcher entry, from the manifest; then writes target/APP.png and prints
 * the texts on the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // Any value other than phone takes the HOME path; the value also names the picture, so
        // app=foo gives target/foo.png.
        String app = System.getProperty("app", "launcher");
        Application application = RuntimeEnvironment.getApplication();
        Host.holdStandInProviders();

        ResolveInfo entry = null;
        if (app.equals("phone")) {
            // What the user grants when the phone app asks: the dialer role and its permissions.
            shadowOf((TelecomManager) application.getSystemService(Context.TELECOM_SERVICE)).setDefaultDialerPackage(application.getPackageName());
            shadowOf(application).grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG,
                    Manifest.permission.READ_CONTACTS, Manifest.permission.POST_NOTIFICATIONS);
            // If several launcher activities match, the last one wins; if none does, entry stays
            // null and building the intent below fails.
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(application.getPackageName());
            for (ResolveInfo info : application.getPackageManager().queryIntentActivities(launcher, 0))
                if (info.activityInfo.name.startsWith("com.obletec.phone."))
                    entry = info;
        } else {
            Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
            entry = application.getPackageManager().resolveActivity(home, 0);
        }

        Intent intent = new Intent(Intent.ACTION_MAIN).setClassName(entry.activityInfo.packageName, entry.activityInfo.name);
        // setup runs create, start, resume and visible in order, as a launch by the system would.
        Activity activity = Robolectric.buildActivity(Class.forName(entry.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        File picture = Host.screenshot(activity, new File("target/" + app + ".png"));
        System.out.println("Started " + entry.activityInfo.name + "; screen: " + picture.getAbsolutePath());
        for (String text : Host.texts(activity))
            System.out.println("  " + text);
    }
}
