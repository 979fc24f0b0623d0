/*
 * Covers an activity's root layout with a dimmed full-screen message while the proximity sensor
 * reads zero, and hides the system bars meanwhile. The owning activity calls onResume and onPause
 * to register and unregister the sensor listener. Sensor events then add or remove the overlay and
 * set the pocketProtectionActive flag held by Buttons. repositionCoverView lets the owner keep the
 * overlay above views added later.
 */
package com.obletec.launcher;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obletec.messages.R;

public class PocketProtection implements SensorEventListener {

    RelativeLayout root;
    Buttons buttons;
    SensorManager sensorManager;
    /**
     * Null on devices without a proximity sensor, in which case onResume registers nothing and no
     * events arrive.
     */
    Sensor proximity;
    TextView coveredView = null;
    String text;

    public PocketProtection(Context context, RelativeLayout root, Buttons buttons){
        this.root = root;
        this.buttons = buttons;
        text = context.getString(R.string.pocket_protection_text);

        sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        proximity = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
    }

    public void onResume(){
        if(proximity != null) {
            sensorManager.registerListener(this, proximity, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public void onPause(){
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if(event.sensor.getType() == Sensor.TYPE_PROXIMITY){
            // A reading of exactly zero counts as covered; any other distance uncovers.
            if(event.values[0] == 0){
                // The overlay is built once, on the first covered reading, and reused afterwards.
                if(coveredView == null) {
                    coveredView = new TextView(root.getContext());
                    coveredView.setText(text);
                    coveredView.setTextColor(Color.WHITE);
                    coveredView.setTextSize(buttons.textViewTextSize);
                    coveredView.setGravity(Gravity.CENTER);
                    coveredView.setBackgroundColor(Color.argb(192, 0, 0, 0));
                }
                else{
                    // On a repeat covered reading the view is detached first, because adding a
                    // view that already has a parent throws.
                    root.removeView(coveredView);
                }
                buttons.pocketProtectionActive = true;
                // Added as the last child, so it draws above everything already in the root.
                root.addView(coveredView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                hideSystemUI();
            }
            else{
                buttons.pocketProtectionActive = false;
                root.removeView(coveredView);
                showSystemUI();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    public void repositionCoverView(){
        // Detaching and re-adding moves the overlay to the end of the child list, back on top of
        // any views added since it was shown.
        if(buttons.pocketProtectionActive){
            root.removeView(coveredView);
            root.addView(coveredView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * The root's context must be an Activity; the immersive flags hide both the status bar and the
     * navigation bar.
     */
    public void hideSystemUI() {
        int flags = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        ((Activity) root.getContext()).getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    public void showSystemUI() {
        ((Activity) root.getContext()).getWindow().getDecorView().setSystemUiVisibility(0);
    }
}
