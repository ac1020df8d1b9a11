package com.synolio.ezFileManager.view;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;

/**
 * Drawer layout holding the main menu on the left and the screen's own list on the right.
 */
public class DualDrawerLayout extends DrawerLayout {

    public DualDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
