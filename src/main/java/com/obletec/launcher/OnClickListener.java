/*
 * Click callback that hands the handler a Context instead of the tapped view.
 */
package com.obletec.launcher;

import android.content.Context;

public interface OnClickListener {

    void onClick(Context context);
}
