/*
 * Declares a configuration with get and put pairs for view and sort enums, and full-path history
 * and favor lists. It also has a listener registry whose add and remove take the same listener
 * type.
 */
package com.synolio.ezFileManager.explorer.service.interfaces;

import com.synolio.ezFileManager.explorer.service.model.GRID_SORT_TYPE;
import com.synolio.ezFileManager.explorer.service.model.GRID_VIEW_TYPE;

import java.util.ArrayList;

public interface InfLocalFileConfig {
    boolean isAppFirstStart();
    void addLocalFileConfigListener(OnLocalFileConfigListener onLocalConfigListener);
    void removeLocalFileConfigListener(OnLocalFileConfigListener onLocalConfigListener);

    GRID_VIEW_TYPE getGridViewType();
    void putGridViewType(GRID_VIEW_TYPE gridViewType);

    GRID_SORT_TYPE getGridSortType();
    void putGridSortType(GRID_SORT_TYPE gridSortType);

    void putLocalHistory(String fullPath);
    void removeLocalHistory(String fullPath);
    /**
     * History can be cleared in one call, but favors offer only single-path removal.
     */
    void removeAllLocalHistory();
    /**
     * The membership checks and list getters for history and favor all work on the same full-path
     * strings passed to put and remove.
     */
    boolean isLocalHistory(String fullPath);
    ArrayList<String> getLocalHistoryList();

    void putLocalFavor(String fullPath);
    void removeLocalFavor(String fullPath);
    boolean isLocalFavor(String fullPath);
    ArrayList<String> getLocalFavorList();
}
