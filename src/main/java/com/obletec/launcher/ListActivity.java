package com.obletec.launcher;

import android.widget.LinearLayout;

import java.util.ArrayList;

public interface ListActivity {

    int getListLength();
    void showListPage(int page, java.util.ArrayList<android.widget.LinearLayout> items);
    void listItemClick(int index, android.widget.LinearLayout button);
}
