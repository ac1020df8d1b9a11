/*
 * Declares a single callback whose argument is one of the four values of the nested CHANGE_TYPE
 * enum.
 */
package com.synolio.ezFileManager.explorer.service.interfaces;

public interface OnLocalFileConfigListener {
    public enum CHANGE_TYPE {
        FILE_GRID_VIEW,
        FILE_SORT_VIEW,
        FILE_SELECT_HISTORY,
        FILE_SELECT_FAVOR
    }
    void onChangeConfig(CHANGE_TYPE changType);
}
