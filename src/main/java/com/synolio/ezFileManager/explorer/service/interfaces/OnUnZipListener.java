/*
 * Declares progress and end callbacks for an unzip, each passing the LocalUnZipItem.
 */
package com.synolio.ezFileManager.explorer.service.interfaces;

import com.synolio.ezFileManager.explorer.model.LocalUnZipItem;

public interface OnUnZipListener {
    void onUnZipProress(LocalUnZipItem localUnZipItem);
    void onUnZipEnd(LocalUnZipItem localUnZipItem);
}
