/*
 * Declares a file service contract with two pieces of shared mutable state (a FILE_EVENT_TYPE and
 * a list of selected ListViewLocalFile entries). It pairs start and stop calls for zip, unzip,
 * copy, move and delete jobs, each started with its own item type. It also exposes a content
 * resolver, an image loader and a LocalFileConfig.
 */
package com.synolio.ezFileManager.explorer.service.interfaces;

import android.content.ContentResolver;

import com.synolio.ezFileManager.explorer.model.ListViewLocalFile;
import com.synolio.ezFileManager.explorer.model.LocalCopyItem;
import com.synolio.ezFileManager.explorer.model.LocalDeleteItem;
import com.synolio.ezFileManager.explorer.model.LocalMoveItem;
import com.synolio.ezFileManager.explorer.model.LocalUnZipItem;
import com.synolio.ezFileManager.explorer.model.LocalZipItem;
import com.synolio.ezFileManager.explorer.service.LocalFileConfig;
import com.synolio.ezFileManager.explorer.service.model.FILE_EVENT_TYPE;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public interface IFileService {

    FILE_EVENT_TYPE getFileEventType();
    void setFileEventType(FILE_EVENT_TYPE fileEventType);

    ArrayList<ListViewLocalFile> getSelectFileList();
    void setSelectFileList(ArrayList<ListViewLocalFile> selectFileList);

    void startZipFile(LocalZipItem localZipItem);
    void stopZipFile();

    void startUnZipFile(LocalUnZipItem localUnZipItem);
    void stopUnZipFile();

    void startFileCopy(LocalCopyItem localCopyItem);
    /**
     * Each restart variant takes the same LocalCopyItem back, plus exactly one extra value: a
     * continue flag, an overlap flag or a new name.
     */
    void restartFileCopyNext(LocalCopyItem localCopyItem,boolean isFileContinue);
    void restartFileCopyOverlap(LocalCopyItem localCopyItem,boolean isFileOverlap);
    void restartFileCopyNewName(LocalCopyItem localCopyItem,String newName);
    void stopFileCopy();

    void startFileMove(LocalMoveItem localMoveItem);
    /**
     * Move has only two restart forms, continue flag and new name, with no overlap variant as copy
     * has.
     */
    void restartFileMoveNext(LocalMoveItem localMoveItem,boolean isFileContinue);
    void restartFileMoveNewName(LocalMoveItem localMoveItem,String newName);
    void stopFileMove();

    void startFileDelete(LocalDeleteItem localDeleteItem);
    void stopFileDelete();

    void stopService();

    ContentResolver getContentResolver();
    ImageLoader getImageLoader();
    LocalFileConfig getLocalFileConfig();
}
