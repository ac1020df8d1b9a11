/*
 * Declares three move callbacks, each passing the LocalMoveItem: during the move, on an
 * overlapping name, and at the end.
 */
package com.synolio.ezFileManager.explorer.service.interfaces;

import com.synolio.ezFileManager.explorer.model.LocalMoveItem;

public interface OnFileMoveListener {
     void onFileMoving(LocalMoveItem localMoveItem);
     void onFileMoveOverlapName(LocalMoveItem localMoveItem);
     void onFileMoveEnd(LocalMoveItem localMoveItem);
}
