/*
 * List adapter for DynamicListView whose items can be reordered by swapping, with row ids that
 * stay attached to items across swaps. Each item's id is its index in the list given to the
 * constructor. Swaps reorder the shared list, refresh the views, and forward swap, startSwap and
 * endSwap to an optional listener. Subclasses inflate a row in getConvertView and fill it in
 * setItem.
 */
package com.synolio.ezFileManager.view.abstracts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.synolio.ezFileManager.view.DynamicListView;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public abstract class AbsDynamicAdapter<T> extends BaseAdapter
        implements DynamicListView.SwappableListAdapter {
    List<T> mObjects;
    protected Context context;
    protected LayoutInflater inlfater;
    final int INVALID_ID = -1;
    /**
     * Maps each item to its starting index, keyed by equals and hashCode, so equal items share one
     * entry that holds the later index.
     */
    HashMap<T, Integer> mIdMap = new HashMap<T, Integer>();
    private DynamicListView.SwappableListAdapter swapListener;

    abstract public View getConvertView(ViewGroup parent);

    abstract public void setItem(View convertView, int position, T item);

    public void setSwapListener(DynamicListView.SwappableListAdapter listener) {
        swapListener = listener;
    }

    public AbsDynamicAdapter(Context context, List<T> objects) {
        this.context = context;
        inlfater = LayoutInflater.from(context);

        for (int i = 0; i < objects.size(); ++i) {
            mIdMap.put(objects.get(i), i);
        }
        // Keeps the caller's list itself rather than a copy, so swaps reorder it and the caller
        // sees the new order.
        this.mObjects = objects;
    }

    @Override
    public long getItemId(int position) {
        if (position < 0 || position >= mIdMap.size()) {
            return INVALID_ID;
        }
        // Example: starting from [A, B, C] the ids are 0, 1, 2; after swap(0, 2) the list is [C,
        // B, A] and position 0 returns id 2.
        T item = (T) getItem(position);
        return mIdMap.get(item);
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public void swap(int index1, int index2) {
        Collections.swap(mObjects, index1, index2);
        notifyDataSetChanged();

        if (swapListener != null) {
            swapListener.swap(index1, index2);
        }
    }


    @Override
    public void endSwap() {
        if (swapListener != null) {
            swapListener.endSwap();
        }
    }

    @Override
    public void startSwap() {
        if (swapListener != null) {
            swapListener.startSwap();
        }
    }

    @Override
    public int getCount() {
        return mObjects.size();
    }

    @Override
    public Object getItem(int position) {
        return mObjects.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = getConvertView(parent);
        }

        setItem(convertView, position, mObjects.get(position));
        return convertView;
    }
}
