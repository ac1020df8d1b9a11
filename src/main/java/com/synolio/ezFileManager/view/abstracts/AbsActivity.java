package com.synolio.ezFileManager.view.abstracts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Base of every screen. Fragments are shown in getMainContainer() and kept on the back stack, the
 * options menu is handed to the AbsActionBar set with setActionBar, and the exit broadcasts of the
 * left menu and of the crash handler finish the screen.
 */
public abstract class AbsActivity extends AppCompatActivity {
    protected String tag = getClass().getSimpleName();
    private AbsActionBar absActionBar;
    private AbsSlideMenu slideMenu;
    private AbsDialog illegalStateDialog;

    public abstract int getMainContainer();

    public abstract void onNewIntentAction(Intent intent);

    private BroadcastReceiver exitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Each screen builds its fragments and dialogs again from its intent, with their
        // arguments; the system could rebuild them only with an empty constructor.
        super.onCreate(null);
        IntentFilter filter = new IntentFilter("final_exit_betorrent");
        filter.addAction("final_exit_");
        registerReceiver(exitReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(exitReceiver);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        onNewIntentAction(intent);
    }

    /**
     * Shows the fragment in the main container and puts it on the back stack under tag.
     */
    public void addView(Fragment frg, String tag) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(getMainContainer(), frg, tag);
        ft.addToBackStack(tag);
        ft.commitAllowingStateLoss();
        getSupportFragmentManager().executePendingTransactions();
    }

    public AbsFragment getCurrentAFragment() {
        return (AbsFragment) getSupportFragmentManager().findFragmentById(getMainContainer());
    }

    /**
     * Goes back one fragment; the screen closes when the first one is left.
     */
    public void preView() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() <= 1) {
            finish();
        } else {
            fm.popBackStackImmediate();
        }
    }

    @Override
    public void onBackPressed() {
        preView();
    }

    public void setActionBar(AbsActionBar bar) {
        absActionBar = bar;
    }

    public void setSlideMenu(AbsSlideMenu menu) {
        slideMenu = menu;
    }

    /**
     * Keeps a dialog that could not be shown after the state was saved; it is shown on resume.
     */
    public void setIllegalStateDialog(AbsDialog dialog) {
        illegalStateDialog = dialog;
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (illegalStateDialog != null) {
            illegalStateDialog.showDialog();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (absActionBar != null) {
            absActionBar.onCreateOptionsMenu(menu);
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (absActionBar != null) {
            absActionBar.onPrepareOptionsMenu(menu);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (absActionBar != null) {
            absActionBar.onOptionsItemSelected(item);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
