package com.synolio.ezFileManager.view.abstracts;

import android.support.v4.app.Fragment;

/**
 * Base of the fragments that AbsActivity shows in its main container.
 */
public abstract class AbsFragment extends Fragment {
    protected String tag = getClass().getSimpleName();
}
