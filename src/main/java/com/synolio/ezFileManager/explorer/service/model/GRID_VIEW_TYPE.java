/*
 * Enumerates six view sizes, three grid and three list, with an int-to-value lookup.
 */
package com.synolio.ezFileManager.explorer.service.model;

public enum GRID_VIEW_TYPE {
    GRID_VIEW_LARGE,GRID_VIEW_NOMAL,GRID_VIEW_SMALL,LIST_VIEW_LARGE,LIST_VIEW_NOMAL,LIST_VIEW_SMALL;

    /**
     * The cases follow declaration order, so parseInt(n) equals values()[n] for 0 to 5; for
     * example, 3 gives LIST_VIEW_LARGE. Ints outside that range, such as 6 or -1, fall through the
     * switch and return null.
     */
    public static GRID_VIEW_TYPE parseInt(int type) {
        GRID_VIEW_TYPE result = null;
        switch (type) {
            case 0:
                result = GRID_VIEW_LARGE;
                break;
            case 1:
                result = GRID_VIEW_NOMAL;
                break;
            case 2:
                result = GRID_VIEW_SMALL;
                break;
            case 3:
                result = LIST_VIEW_LARGE;
                break;
            case 4:
                result = LIST_VIEW_NOMAL;
                break;
            case 5:
                result = LIST_VIEW_SMALL;
                break;
        }
        return result;
    }
}
