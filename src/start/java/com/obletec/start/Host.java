/*
 * Plays the system's and the user's part for apps run under Robolectric. It creates one content
 * provider registered under both the contacts and call-log authorities, installs apps with a
 * launcher entry into the package manager shadow, and copies those entries into the LauncherApps
 * shadow. The screen helpers walk the view tree and skip any view that is not VISIBLE, together
 * with its whole subtree. A tap by text finds a TextView with exactly that text, climbs to its
 * ancestor that is a direct child of the content layout, and touches that ancestor's centre. Each
 * touch sends down then up at one point and then idles the main looper, so posted work runs before
 * the caller checks results.
 */
package com.obletec.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.IncrementalStatesInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherActivityInfoInternal;
import android.content.pm.LauncherApps;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.os.UserHandle;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obletec.stubs.ContactsAndCallLogProvider;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** The host's and the user's part around the apps under Robolectric: providers, taps, what the screen shows. */
public class Host {

    /** Holds the stand-in Contacts and CallLog provider, as the system holds the real ones. */
    public static ContactsAndCallLogProvider holdStandInProviders() {
        // Android reads a semicolon-separated authority as several authorities, so the one
        // provider created here answers both contacts and call-log URIs.
        ProviderInfo info = new ProviderInfo();
        info.authority = ContactsContract.AUTHORITY + ";" + CallLog.AUTHORITY;
        return Robolectric.buildContentProvider(ContactsAndCallLogProvider.class).create(info).get();
    }

    /** Installs an app with one launchable activity, as the package installer would. */
    public static ComponentName installApp(Context context, String packageName, String label, boolean system) {
        // The activity class is always the package name plus .MainActivity, so installing
        // com.example.notes gives com.example.notes.MainActivity, which the tests compare launches
        // against.
        ComponentName component = new ComponentName(packageName, packageName + ".MainActivity");
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = packageName;
        packageInfo.applicationInfo = new ApplicationInfo();
        packageInfo.applicationInfo.packageName = packageName;
        packageInfo.applicationInfo.nonLocalizedLabel = label;
        // Sets either the system flag or no flag at all, so no other application flag is carried.
        packageInfo.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        ShadowPackageManager packageManager = shadowOf(context.getPackageManager());
        packageManager.installPackage(packageInfo);
        // Reuses the package manager's ActivityInfo for the component if one is present; the label
        // and application info are set on it so the activity's label reads as the one given.
        ActivityInfo activity = packageManager.addActivityIfNotPresent(component);
        activity.nonLocalizedLabel = label;
        activity.applicationInfo = packageInfo.applicationInfo;
        // A MAIN plus LAUNCHER filter is what publishLaunchableApps queries for, so each installed
        // app is listed there.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(component, filter);
        return component;
    }

    /** Lists every launchable activity in LauncherApps, as the system's launcher service does. */
    public static void publishLaunchableApps(Context context) {
        // Call this after every installApp it should cover: it copies only the launchable
        // activities that the package manager holds at that moment, for the current user.
        LauncherApps launcherApps = context.getSystemService(LauncherApps.class);
        UserHandle user = Process.myUserHandle();
        Intent launchable = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(launchable, 0)) {
            LauncherActivityInfoInternal internal = new LauncherActivityInfoInternal(info.activityInfo, new IncrementalStatesInfo(false, 1, 0), user);
            // The LauncherActivityInfo is built by reflection, through its constructor that takes
            // a Context and the internal info.
            shadowOf(launcherApps).addActivity(user, ReflectionHelpers.callConstructor(LauncherActivityInfo.class,
                    ClassParameter.from(Context.class, context), ClassParameter.from(LauncherActivityInfoInternal.class, internal)));
        }
    }

    /** The layout that the screen's Buttons take touches on. */
    public static ViewGroup root(Activity activity) {
        // Assumes the activity's content view is a single ViewGroup; the button lookup and taps
        // work relative to that layout's direct children.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The visible texts on the screen, in the order of the views. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        // Walks from the decor view, so texts outside the content layout are collected as well.
        collectTexts(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Empty TextViews add nothing, so the list holds only texts a user could read.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
    }

    /** Taps the button that shows the text, as a finger would: down and up at its centre. */
    public static void tap(Activity activity, String text) {
        List<View> found = new ArrayList<>();
        // Collects every visible TextView whose whole text equals the given one; partial matches
        // do not count.
        find(root(activity), text, found);
        for (View view : found) {
            View button = view;
            // Climbs from the text to its ancestor that sits directly in the root layout. A text
            // that is itself a direct child counts as a label and is skipped, and the first text
            // found inside a container wins.
            while (button.getParent() != root(activity))
                button = (View) button.getParent();
            if (button != view) {
                tap(button);
                return;
            }
        }
        // With no match, the error lists the visible texts so the screen's actual contents show in
        // the failure.
        throw new AssertionError("No button '" + text + "' on the screen: " + texts(activity));
    }

    public static void tap(View button) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) button.getLayoutParams();
        // Expects RelativeLayout parameters with a pixel width and height. The centre in the
        // parent is the margin plus half the size, so leftMargin 100 and width 200 give x 200.
        touch((ViewGroup) button.getParent(), params.leftMargin + params.width / 2f, params.topMargin + params.height / 2f);
    }

    public static void touch(ViewGroup root, float x, float y) {
        long time = SystemClock.uptimeMillis();
        // Down and up share one timestamp and one point, so the press lasts no time and never
        // moves.
        root.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, y, 0));
        // Runs what the touch posted to the main thread, such as click handling, before the caller
        // looks at the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void find(View view, String text, List<View> found) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
            found.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                find(((ViewGroup) view).getChildAt(i), text, found);
    }

    /** Draws the screen as it is into a PNG file. */
    public static File screenshot(Activity activity, File file) throws IOException {
        View decor = activity.getWindow().getDecorView();
        // The decor view must already be laid out, because a zero width or height makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // Creates any missing folders, such as target, before the file is opened.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the picture.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
