/*
 * Base adapter over the caller's ArrayList that leaves only view creation and binding to
 * subclasses. getView asks getConvertView for a new row view only when no recycled one is passed,
 * then calls setItem with the item at that position. Item ids are the positions.
 */
package com.synolio.ezFileManager.view.abstracts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * Adapter over the caller's own list: changes to that list show after notifyDataSetChanged.
 */
public abstract class AbsBaseAdapter<T> extends BaseAdapter {
    protected Context context;
    protected LayoutInflater inflater;
    /**
     * The list is kept by reference, so getCount and getItem see every change made to it; setList
     * swaps the list but does not call notifyDataSetChanged.
     */
    private ArrayList<T> list;

    abstract public View getConvertView(ViewGroup parent);

    abstract public void setItem(View convertView, int position, T item);

    public AbsBaseAdapter(Context context, ArrayList<T> list) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.list = list;
    }

    public ArrayList<T> getList() {
        return list;
    }

    public void setList(ArrayList<T> list) {
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public T getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = getConvertView(parent);
        }
        // setItem also runs on recycled views, so it must set every part of the row.
        setItem(convertView, position, getItem(position));
        return convertView;
    }
}
