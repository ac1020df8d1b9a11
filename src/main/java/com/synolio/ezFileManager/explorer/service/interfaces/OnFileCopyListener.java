/*
 * Declares four callbacks, each receiving the LocalCopyItem in question: one while copying, one at
 * the end, one for over size, and one for an overlapping name.
 */
package com.synolio.ezFileManager.explorer.service.interfaces;

import com.synolio.ezFileManager.explorer.model.LocalCopyItem;

public interface OnFileCopyListener {
    public void onFileCopyEnd(LocalCopyItem localCopyItem);
    public void onFileOverSize(LocalCopyItem localCopyItem);
    public void onFileCoping(LocalCopyItem localCopyItem);
    public void onFileCopyOverlapeName(LocalCopyItem localCopyItem);
}
