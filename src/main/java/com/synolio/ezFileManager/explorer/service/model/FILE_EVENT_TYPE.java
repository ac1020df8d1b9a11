/*
 * Enumerates nine values, the type read and written by IFileService's event-type accessors.
 */
package com.synolio.ezFileManager.explorer.service.model;

public enum FILE_EVENT_TYPE {
    EXPLORER, MULTI_CHOICE,START_ZIP, START_UNZIP,EXPLORER_SELECT_DIR_COPY,EXPLORER_SELECT_DIR_MOVE,START_COPY,START_MOVE,START_DEL
}
