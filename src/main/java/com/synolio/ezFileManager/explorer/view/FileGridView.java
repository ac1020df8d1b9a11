/*
 * Grid view whose column count and item layouts follow the GRID_VIEW_TYPE stored in the local file
 * config. Grid types use 2, 3 or 4 columns from large to small, and list types use a single
 * column. setAdapter applies the stored type right away, so changeGridViewType works only once an
 * adapter is set.
 */
package com.synolio.ezFileManager.explorer.view;

import android.content.Context;
import android.util.AttributeSet;

import com.synolio.ezFileManager.explorer.service.FileService;
import com.synolio.ezFileManager.explorer.service.model.GRID_VIEW_TYPE;
import com.synolio.ezFileManager.view.abstracts.AbsGridView;

public class FileGridView extends AbsGridView {

    private FileGridAdapter adapter;

    public FileGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(FileGridAdapter adapter) {
        this.adapter = adapter;
        super.setAdapter(adapter);
        changeGridViewType();
    }

    /**
     * Reapplies the stored type after it changes. The adapter is told first, so rows rebind with
     * layouts that match the new column count.
     */
    public void changeGridViewType() {
        GRID_VIEW_TYPE viewType = FileService.getInstance().getLocalFileConfig().getGridViewType();
        adapter.changeGridViewType(viewType);
        switch (viewType) {
        case GRID_VIEW_LARGE:
            setNumColumns(2);
            break;
        case GRID_VIEW_NOMAL:
            setNumColumns(3);
            break;
        case GRID_VIEW_SMALL:
            setNumColumns(4);
            break;
        case LIST_VIEW_LARGE:
        case LIST_VIEW_NOMAL:
        case LIST_VIEW_SMALL:
            setNumColumns(1);
        }
        invalidate();
    }

}
