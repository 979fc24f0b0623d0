package com.obletec.launcher;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.UserHandle;
import android.telephony.TelephonyManager;
import android.telephony.emergency.EmergencyNumber;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLauncherApps;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The host's part that Robolectric lacks, as the tests' own shadows. */
public class HostShadows {

    /**
     * LauncherApps.startMainActivity and resolveActivity need the system service: the start is recorded, and
     * activities resolve from those that Host.publishLaunchableApps listed.
     */
    @Implements(LauncherApps.class)
    public static class LauncherAppsService extends ShadowLauncherApps {
        /**
         * This list is static, so it outlives each test. The tests clear it in setUp.
         */
        static final List<ComponentName> started = new ArrayList<>();

        @Implementation
        protected void startMainActivity(ComponentName component, UserHandle user, Rect sourceBounds, Bundle options) {
            // The start is only recorded; no activity is launched.
            started.add(component);
        }

        @Implementation
        protected LauncherActivityInfo resolveActivity(Intent intent, UserHandle user) {
            // The intent must name a component, or this throws. Only activities that
            // publishLaunchableApps listed are found; any other gives null.
            for (LauncherActivityInfo info : getActivityList(intent.getComponent().getPackageName(), user))
                if (info.getComponentName().equals(intent.getComponent()))
                    return info;
            return null;
        }
    }

    /**
     * Android hands a registered receiver the context that registered it (an activity), the outer context of
     * the activity's base; Robolectric hands it the base, and does not set the outer context.
     */
    @Implements(className = "android.app.ContextImpl")
    public static class ReceiversGetTheRegisteringContext extends ShadowContextImpl {
        /**
         * Each receiver is mapped to the forwarder registered in its place, so unregistering the
         * receiver finds the forwarder.
         */
        static final Map<BroadcastReceiver, BroadcastReceiver> forwarders = new HashMap<>();

        @RealObject
        Context contextImpl;

        static void setOuterContext(Activity activity) {
            // Call this after create and before the activity registers receivers. Each forwarder
            // takes the outer context at registration and keeps that one.
            ReflectionHelpers.callInstanceMethod(activity.getBaseContext(), "setOuterContext", ReflectionHelpers.ClassParameter.from(Context.class, activity));
        }

        @Implementation
        protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, int flags) {
            // Read once at registration; a later change to the outer context does not reach this
            // forwarder.
            Context outer = ReflectionHelpers.callInstanceMethod(contextImpl, "getOuterContext");
            BroadcastReceiver forwarder = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    receiver.onReceive(outer, intent);
                }
            };
            forwarders.put(receiver, forwarder);
            return super.registerReceiver(forwarder, filter, flags);
        }

        @Implementation
        protected void unregisterReceiver(BroadcastReceiver receiver) {
            // A receiver that never went through the forwarder is unregistered as it is.
            super.unregisterReceiver(forwarders.containsKey(receiver) ? forwarders.remove(receiver) : receiver);
        }
    }

    /** The network's emergency numbers, by category: Robolectric shadows only the list of all of them. */
    @Implements(TelephonyManager.class)
    public static class EmergencyNumbers extends ShadowTelephonyManager {
        @Implementation
        protected Map<Integer, List<EmergencyNumber>> getEmergencyNumberList(int categories) {
            // The categories are ignored, so every category gets the full map.
            return getEmergencyNumberList();
        }
    }
}
