/*
 * Grid view that finds its empty-text label and its loading overlay by id in the view two levels
 * above it. The layout must therefore place tvEmpty and pdLoading inside the grid's grandparent.
 * The empty text comes from the first CustomWidget attribute set in XML.
 */
package com.synolio.ezFileManager.view.abstracts;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.synolio.ezFileManager.R;

public abstract class AbsGridView extends GridView {

    private String emptyText;
    private RelativeLayout pdLoading;

    public AbsGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray t = context.obtainStyledAttributes(attrs,
                R.styleable.CustomWidget);
        // Index 0 is the first attribute of the CustomWidget styleable; it is null when the XML
        // omits it, and setAdapter then skips the empty-view setup.
        emptyText = t.getString(0);
        t.recycle();
    }


    @Override
    public void setAdapter(ListAdapter adapter) {
        if (emptyText != null) {
            TextView tvEmpty = (TextView) getGrandParent().findViewById(
                    R.id.tvEmpty);
            tvEmpty.setText(emptyText);
            setEmptyView(tvEmpty);
        }

        super.setAdapter(adapter);
    }


    public void startLoading() {
        // Looked up on first use and cached; startLoading and stopLoading share the field.
        if (pdLoading == null) {
            pdLoading = (RelativeLayout) getGrandParent().findViewById(
                    R.id.pdLoading);
        }
        pdLoading.setVisibility(View.VISIBLE);
    }

    public void stopLoading() {
        if (pdLoading == null) {
            pdLoading = (RelativeLayout) getGrandParent().findViewById(
                    R.id.pdLoading);
        }

        pdLoading.setVisibility(View.GONE);
    }


    private ViewGroup getGrandParent() {
        // Must only be called once the grid is attached at least two levels deep, because
        // getParent returns null on an unattached view.
        return ((ViewGroup) this.getParent().getParent());
    }

    @Override
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        super.setOnItemClickListener(listener);
    }


}
