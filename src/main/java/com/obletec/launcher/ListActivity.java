/*
 * Contract for screens whose items are shown in pages and tapped by index.
 */
package com.obletec.launcher;

import android.widget.LinearLayout;

import java.util.ArrayList;

public interface ListActivity {

    int getListLength();
    void showListPage(int page, ArrayList<LinearLayout> items);
    void listItemClick(int index, LinearLayout button);
}
