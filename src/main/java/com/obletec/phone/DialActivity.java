/*
 * A dial-pad screen built entirely in code: the layout is created in onCreate, and the number
 * shown at the top can be prefilled from the launching intent's data URI. The single-line
 * numberTextView is the only place the number is kept: digit buttons append to it, backspace trims
 * it, and every call path (the call button, a granted call permission, an accepted default-dialer
 * change) reads it through placeCall. The order of setup matters: buttons must exist before
 * setLayout, and setLayout creates pocketProtection, which onResume and onPause then use.
 */
package com.obletec.phone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.obletec.launcher.Buttons;
import com.obletec.launcher.MainActivity;
import com.obletec.launcher.OnClickListener;
import com.obletec.launcher.PocketProtection;
import com.obletec.messages.R;

public class DialActivity extends AppCompatActivity {

    // Sections of the activity
    Buttons buttons;
    PocketProtection pocketProtection;

    // Main visual elements
    TextView numberTextView;
    LinearLayout[][] digitButtons;
    LinearLayout backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the opposite slide animations in finish, so the screen slides in from one
        // side and leaves the way it came.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);

        // Topmost element of the activity that we will manipulate
        buttons = new Buttons(this);

        // Add layout
        setLayout();

        // Was the app launched with a phone number?
        Uri data = this.getIntent().getData();
        if (data != null) {
            // Decodes percent-escapes in the whole URI string before any prefix check, so an
            // escaped number is shown as readable characters.
            String text = Uri.decode(data.toString());
            if (text != null) {
                if (text.startsWith("tel:")) {
                    // Strips only a leading "tel:" scheme; for example "tel:123" becomes "123". A
                    // URI with any other scheme is shown in full.
                    text = text.substring(4);
                }

                numberTextView.setText(text);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Safe to call here because setLayout, run from onCreate, has already created
        // pocketProtection.
        pocketProtection.onResume();
        buttons.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        pocketProtection.onPause();
    }

    private void setLayout() {

        RelativeLayout layout = new RelativeLayout(this);

        // Topmost element of the current activity
        pocketProtection = new PocketProtection(this, layout, buttons);

        // Add background color using the current theme color
        layout.setBackgroundResource(buttons.getThemeResource("background"));

        // Since this bar is a layout, we want to define what code will be executed when it is clicked
        buttons.registerRootToHandleClicks(layout);

        showDialDetails(layout);

        // Set properties to topmost element of the activity
        setContentView(layout);
    }

    private void showDialDetails(RelativeLayout layout) {

        // Calculate widths of main elements
        int phoneIconWidth = (int) (buttons.bottomHeight * 1.75f);

        // Show dial title
        buttons.addTitle(this, layout, buttons.width - buttons.margin *2 - phoneIconWidth, getString(R.string.phone_dial_title));

        // Main top dialed number layout
        int numberWidth = buttons.width - buttons.margin * 2 - buttons.innerMargin;
        // Sits one bottomHeight plus two inner margins below the top, under the title row, and
        // spans the width minus both margins and one inner margin.
        numberTextView = buttons.addText(this, layout, buttons.margin, buttons.bottomHeight + buttons.innerMargin * 2, numberWidth, buttons.bottomHeight, Gravity.CENTER, buttons.textViewTextSizeLarge, "");
        numberTextView.setBackgroundResource(buttons.getThemeResource("input"));
        numberTextView.setMaxLines(1);
        // With ellipsis at the start, a number too long for one line keeps its most recent digits
        // visible.
        numberTextView.setEllipsize(TextUtils.TruncateAt.START);

        // Backspace button
        buttons.addImageHorizontalButton(this, layout, buttons.width - buttons.margin - phoneIconWidth, buttons.innerMargin, phoneIconWidth, buttons.bottomHeight, false, R.drawable.ic_baseline_backspace_24, getString(R.string.phone_dial_backspace), new OnClickListener() {
            @Override
            public void onClick(Context context) {
                CharSequence sequence = numberTextView.getText();
                if (sequence.length() > 0) {
                    // Removes only the last character; an empty number is left unchanged.
                    numberTextView.setText(sequence.subSequence(0, sequence.length()-1));
                }
            }
        });

        // Dial pad
        showDialpad(layout);

        // back button at the bottom
        backButton = buttons.addImageHorizontalButton(this, layout, buttons.margin, buttons.height - buttons.bottomHeight + buttons.innerMargin, buttons.bottomButtonsWidth, buttons.bottomHeight - buttons.innerMargin, false, R.drawable.ic_baseline_arrow_back_24, getString(R.string.back), new OnClickListener() {
            @Override
            public void onClick(Context context) {
                finish();
            }
        });

        // Call button at the bottom
        LinearLayout callButton = buttons.addImageHorizontalButton(this, layout, buttons.margin + buttons.bottomButtonsWidth + buttons.innerMargin, buttons.height - buttons.bottomHeight + buttons.innerMargin, buttons.bottomButtonsWidth, buttons.bottomHeight - buttons.innerMargin, true, R.drawable.ic_baseline_phone_24, getString(R.string.phone_dial_call), buttons.getThemeResource("button_green"), new OnClickListener() {
            @Override
            public void onClick(Context context) {
                placeCall();
            }
        });
        callButton.setActivated(true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == MainActivity.CALL_PHONE_REQUEST_CODE) {
            // An empty result array means the request was interrupted, so no call is placed.
            if (grantResults.length == 0) {
                return;
            }
            // Any single denied permission aborts; the call is retried only when every requested
            // permission was granted.
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }

            placeCall();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == MainActivity.CHANGE_DEFAULT_DIALER_REQUEST_CODE) {
            // A cancelled or refused default-dialer change leaves the number on screen without
            // calling.
            if (resultCode == Activity.RESULT_OK) {
                placeCall();
            }
        }
    }

    private void placeCall() {
        // Passes the text exactly as shown, including '*' or '#', and possibly an empty string.
        ContactActivity.placeCall(this, numberTextView.getText().toString());
    }

    private void showDialpad(RelativeLayout layout) {

        // Laid out as 4 rows of 3 columns, the same shape as the digitButtons grid and the loops
        // below.
        char [][] digits = {{'1', '2', '3'}, {'4', '5', '6'}, {'7', '8', '9'}, {'*', '0', '#'}};

        // Maximum button size based on the number of columns
        int dialButtonWidth = (int) ((float) (buttons.width - buttons.margin * 2 - buttons.innerMargin * 2) * (1f / 3f));

        // Maximum button size based on the number of rows
        int dialButtonHeight = (int) ((float) (buttons.height - buttons.bottomHeight * 3  - buttons.innerMargin * 3 - buttons.innerMargin * 3) * (1f / 4f));

        // Select most restricted dimension
        int dialButtonSize = dialButtonWidth < dialButtonHeight ? dialButtonWidth : dialButtonHeight;

        // Calculate top left corner
        int dialPadLeft = (buttons.width - (dialButtonSize * 3) - buttons.innerMargin * 2) / 2;
        // The top is chosen so that 4 rows plus 3 gaps end exactly at the bottom bar. Example:
        // width 1080, height 1920, margin 20, innerMargin 10, bottomHeight 150 gives widths
        // (1080-40-20)/3=340 and heights (1920-450-30-30)/4=352. The size is 340,
        // left=(1080-1020-20)/2=20, top=1920-150-1360-30=380.
        int dialPadTop = buttons.height - buttons.bottomHeight - (dialButtonSize * 4) - buttons.innerMargin * 3;

        // Create dialpad buttons and listeners
        digitButtons = new LinearLayout[][] {
            {null, null, null},
            {null, null, null},
            {null, null, null},
            {null, null, null},
        };

        int top = dialPadTop;
        int left = dialPadLeft;
        for (int i = 0; i < 4; i++) {

            // Rows
            for (int j = 0; j < 3; j++) {

                // Columns
                final int finalI = i;
                // Copies of the loop indices, because the anonymous listener may only capture
                // effectively final variables.
                final int finalJ = j;
                digitButtons[i][j] = buttons.addTextButton(this, layout, left, top, dialButtonSize, dialButtonSize, "" + digits[i][j], new OnClickListener() {
                    @Override
                    public void onClick(Context context) {
                        // Concatenating with a String turns the current text into plain characters
                        // and appends one digit, for example "12" plus '3' gives "123".
                        numberTextView.setText(numberTextView.getText() + "" + digits[finalI][finalJ]);
                    }
                });
                ((TextView) digitButtons[i][j].getChildAt(0)).setTextSize(buttons.textViewTextSizeLarge);
                // Moves one button width plus one gap to the right for the next column.
                left += buttons.innerMargin + dialButtonSize;
            }
            // Resets to the left edge for the next row, and the next line moves down by one button
            // plus one gap.
            left = dialPadLeft;
            top += buttons.innerMargin + dialButtonSize;
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Set after super.finish so the closing animation replaces the default exit transition.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }
}
