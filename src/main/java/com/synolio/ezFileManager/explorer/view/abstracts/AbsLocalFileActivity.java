/*
 * Declares what a host activity for local files must supply, its file action bar and slide menu,
 * and narrows the current fragment to AbsLocalFileFragment.
 */
package com.synolio.ezFileManager.explorer.view.abstracts;

import com.synolio.ezFileManager.explorer.view.FileActionBar;
import com.synolio.ezFileManager.explorer.view.FileSlideMenu;
import com.synolio.ezFileManager.view.abstracts.AbsActivity;

public abstract class AbsLocalFileActivity extends AbsActivity {
    public abstract FileActionBar getFileActionBar();

    @Override
    public AbsLocalFileFragment getCurrentAFragment() {
        return (AbsLocalFileFragment) super.getCurrentAFragment();
    }
    public abstract FileSlideMenu getFileSlideMenu();
}
