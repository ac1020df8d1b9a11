/*
 * A plain ListView that also declares SwappableListAdapter, the interface an adapter implements to
 * exchange the rows at two indexes.
 */
package com.synolio.ezFileManager.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * List whose adapter can swap rows (AbsDynamicAdapter).
 */
public class DynamicListView extends ListView {

    public interface SwappableListAdapter {
        void swap(int index1, int index2);

        void startSwap();

        void endSwap();
    }

    public DynamicListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
