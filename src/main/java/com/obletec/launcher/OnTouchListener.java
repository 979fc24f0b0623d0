/*
 * Click callback that also reports the moment a touch goes down.
 */
package com.obletec.launcher;

import android.content.Context;

public interface OnTouchListener extends OnClickListener {

    void onTouchDown(Context context);
}
