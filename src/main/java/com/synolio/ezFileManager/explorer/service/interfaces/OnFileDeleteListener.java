/*
 * Declares two callbacks, during and at the end of a delete, each passing the LocalDeleteItem.
 */
package com.synolio.ezFileManager.explorer.service.interfaces;

import com.synolio.ezFileManager.explorer.model.LocalDeleteItem;

public interface OnFileDeleteListener {
    public void onFileDeleting(LocalDeleteItem localDeleteItem);
    public void onFileDeleteEnd(LocalDeleteItem localDeleteItem);
}
