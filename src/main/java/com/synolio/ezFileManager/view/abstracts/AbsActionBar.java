/*
 * Sets up the activity's support action bar once, at construction: a blank icon, the up arrow, the
 * title, and a right-aligned custom view inflated from a layout the subclass names. Subclasses
 * handle menu creation, preparation and item selection, and reach the configured bar through acBar
 * or getSupportActionBar.
 */
package com.synolio.ezFileManager.view.abstracts;

import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

public abstract class AbsActionBar {
    protected final String tag = getClass().getSimpleName();
    protected ActionBar acBar;
    private AbsActivity activity;

    abstract public Menu onCreateOptionsMenu(Menu menu);

    abstract public void onOptionsItemSelected(MenuItem item);

    abstract public Menu onPrepareOptionsMenu(Menu menu);

    abstract public int getCustomAcBarResource();

    public AbsActionBar(AbsActivity activity) {
        this.activity = activity;
        acBar = activity.getSupportActionBar();

        // An empty ColorDrawable keeps the home slot enabled by DISPLAY_SHOW_HOME but shows no
        // visible icon.
        acBar.setIcon(new ColorDrawable());
        acBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP |
                ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);


        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT,
                Gravity.RIGHT | Gravity.CENTER_VERTICAL);

        // getCustomAcBarResource runs from this constructor before any subclass field
        // initializers, so its result must not depend on subclass fields.
        View customNav = LayoutInflater.from(activity).inflate(getCustomAcBarResource(), null);
        acBar.setCustomView(customNav, lp);
    }

    public void setTitle(int resource) {
        acBar.setTitle(resource);
    }

    public ActionBar getSupportActionBar() {
        return acBar;
    }

}
