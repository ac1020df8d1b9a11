/*
 * Declares a start notification and a callback that carries a FILE_EVENT_TYPE value.
 */
package com.synolio.ezFileManager.explorer.service.interfaces;

import com.synolio.ezFileManager.explorer.service.model.FILE_EVENT_TYPE;

public interface OnFileServiceListener {
    void onFileServiceStart();
    void onFileEventType(FILE_EVENT_TYPE eventType);
}
