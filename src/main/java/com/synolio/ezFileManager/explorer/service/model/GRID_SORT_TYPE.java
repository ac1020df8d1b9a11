/*
 * Enumerates eight sort orders and turns a stored int back into one through a switch.
 */
package com.synolio.ezFileManager.explorer.service.model;

public enum GRID_SORT_TYPE {
    ASC_NAME,ASC_SIZE,ASC_TIME,DESC_NAME,DESC_SIZE,DESC_TIME,ASC_EXTENSION,DESC_EXTENSION;

    /**
     * The cases follow declaration order, so parseInt(n) equals values()[n] for 0 to 7; for
     * example, 4 gives DESC_SIZE. Any other int, such as -1 or 8, matches no case and returns
     * null, so callers must check the result before using it.
     */
    public static GRID_SORT_TYPE parseInt(int type) {
        GRID_SORT_TYPE result = null;
        switch (type) {
            case 0:
                result = ASC_NAME;
                break;
            case 1:
                result = ASC_SIZE;
                break;
            case 2:
                result = ASC_TIME;
                break;
            case 3:
                result = DESC_NAME;
                break;
            case 4:
                result = DESC_SIZE;
                break;
            case 5:
                result = DESC_TIME;
                break;
            case 6:
                result = ASC_EXTENSION;
                break;
            case 7:
                result = DESC_EXTENSION;
                break;
        }
        return result;
    }
}
