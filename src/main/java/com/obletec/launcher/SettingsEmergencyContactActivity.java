/*
 * Edits the emergency contact number in a single text field, prefilled from the emergency-contact
 * preference. When nothing is saved, the field shows a default, replaced on Android 10 and later
 * by the first ambulance number the telephony service reports, if the phone-state permission is
 * granted. A save button appears after the first edit and writes the text back to preferences. A
 * global layout listener moves the bottom buttons whenever the usable height changes, such as when
 * the keyboard opens.
 */
package com.obletec.launcher;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.telephony.emergency.EmergencyNumber;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.obletec.messages.R;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Map;

public class SettingsEmergencyContactActivity extends AppCompatActivity {

    EditText numberEditText;
    Buttons buttons;
    LinearLayout saveButton;
    LinearLayout backButton;
    PocketProtection pocketProtection;
    /**
     * Holds either the saved number or the number chosen in onCreate, and is used only to prefill
     * the field.
     */
    String emergencyContact;
    /**
     * The last height seen by onHeightChange; comparing against it keeps repositioning to real
     * height changes only.
     */
    int previousHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
        buttons = new Buttons(this);
        emergencyContact = buttons.preferences.getString("emergency-contact", null);
        if (emergencyContact == null) {
            // This fallback stays unless every condition below holds and a non-empty number is
            // found.
            emergencyContact = "112";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                TelephonyManager telephonyManager = ContextCompat.getSystemService(this, TelephonyManager.class);
                if (telephonyManager != null) {
                    try {
                        // Takes the first list in the map's iteration order and the first number
                        // in that list.
                        Map<Integer, List<EmergencyNumber>> emergencyNumbers = telephonyManager.getEmergencyNumberList(EmergencyNumber.EMERGENCY_SERVICE_CATEGORY_AMBULANCE);
                        if (!emergencyNumbers.isEmpty()) {
                            ArrayList<EmergencyNumber> emergencyNumberList = (ArrayList<EmergencyNumber>) emergencyNumbers.values().toArray()[0];
                            if (!emergencyNumberList.isEmpty()) {
                                String number = emergencyNumberList.get(0).getNumber();
                                if (number != null && number.length() > 0) {
                                    emergencyContact = number;
                                }
                            }
                        }
                    } catch (ConcurrentModificationException e) {
                        // The exception is reported with the SDK level and device identifiers, and
                        // the fallback number is kept.
                        Utils.sendEvent(this, "ConcurrentModificationException2_" + Build.VERSION.SDK_INT + "|" + Build.MODEL + "|" + Build.DEVICE + "|" + Build.PRODUCT);
                    }
                }
            }
        }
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

    private void setLayout() {
        RelativeLayout root = new RelativeLayout(this);
        pocketProtection = new PocketProtection(this, root, buttons);
        root.setBackgroundResource(buttons.getThemeResource("background"));
        buttons.registerRootToHandleClicks(root);
        buttons.addTitle(this, root, buttons.width - buttons.margin * 2, getString(R.string.settings_emergency_contact_title));
        // The field sits one inner margin below the title and spans the width between the side
        // margins.
        numberEditText = buttons.addEditText(this, root, buttons.margin, buttons.titleHeight + buttons.innerMargin, buttons.width - buttons.margin * 2, buttons.inputsHeight, false, emergencyContact);
        numberEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The null check creates the save button only once, on the first change to the
                // text.
                if (saveButton == null) {
                    addSaveButton(root);
                }
            }
        });
        backButton = buttons.addImageHorizontalButton(this, root, buttons.margin, buttons.height - buttons.bottomHeight + buttons.innerMargin, buttons.bottomButtonsWidth, buttons.bottomHeight - buttons.innerMargin, false, R.drawable.ic_baseline_arrow_back_24, getString(R.string.back), new OnClickListener() {
            public void onClick(Context context) {
                // Leaving this way closes the keyboard and discards any edit.
                Utils.closeKeyboard(context, numberEditText);
                finish();
            }
        });
        setContentView(root);
        // The baseline is taken after setContentView, so the first layout pass finds no change
        // unless the height has really moved.
        previousHeight = buttons.getHeight(this);
        getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // This fires on every layout pass of the window; onHeightChange filters out passes
                // that do not change the height.
                onHeightChange(root);
            }
        });
    }

    private void onHeightChange(RelativeLayout root) {
        int currentHeight = buttons.getHeight(this);
        if (currentHeight != previousHeight) {
            // Both bottom buttons are pinned to the new bottom edge: with height 1000,
            // bottomHeight 120 and innerMargin 10, top is 890 and height is 110.
            buttons.setElementTop(backButton, currentHeight - buttons.bottomHeight + buttons.innerMargin, buttons.bottomHeight - buttons.innerMargin);
            if (saveButton != null) {
                buttons.setElementTop(saveButton, currentHeight - buttons.bottomHeight + buttons.innerMargin, buttons.bottomHeight - buttons.innerMargin);
            }
            pocketProtection.repositionCoverView();
            previousHeight = currentHeight;
        }
    }

    private void addSaveButton(RelativeLayout root) {
        // Right-aligned at width - margin - bottomButtonsWidth and placed against the current
        // height, so it lands correctly even while the keyboard is open.
        saveButton = buttons.addImageHorizontalButton(this, root, buttons.width - buttons.margin - buttons.bottomButtonsWidth, buttons.getHeight(this) - buttons.bottomHeight + buttons.innerMargin, buttons.bottomButtonsWidth, buttons.bottomHeight - buttons.innerMargin, false, R.drawable.ic_baseline_save_24, getString(R.string.save), buttons.getThemeResource("button_green"), new OnClickListener() {
            public void onClick(Context context) {
                saveContact();
            }
        });
        saveButton.setActivated(true);
    }

    private void saveContact() {
        // Stores the text exactly as typed, including an empty string.
        buttons.preferences.putString("emergency-contact", numberEditText.getText().toString());
        Utils.closeKeyboard(this, numberEditText);
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }
}
