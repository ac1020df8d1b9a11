/*
 * Declares progress and end callbacks for a zip job, each passing the LocalZipItem.
 */
package com.synolio.ezFileManager.explorer.service.interfaces;

import com.synolio.ezFileManager.explorer.model.LocalZipItem;

public interface OnZipFileListener {
    public void onZipProgress(LocalZipItem localZipItem);
    public void onZipEnd(LocalZipItem localZipItem);
}
