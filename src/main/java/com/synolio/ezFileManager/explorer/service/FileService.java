/*
 * Runs as a started Android service that keeps one static handle to itself and drives file copy,
 * move, delete, zip and unzip jobs. Callers register listeners in static per-operation lists,
 * which works whether or not the service exists yet. Each start method builds a callback object
 * around the matching list and the job item, calls startTask on it, and keeps it in a field so the
 * matching stop method can stop it. Every stop method then resets the event type to EXPLORER,
 * which in turn notifies the general service listeners. The service also holds the current file
 * selection, the local preferences object and the image loader created in onCreate.
 */
package com.synolio.ezFileManager.explorer.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.synolio.ezFileManager.explorer.model.ListViewLocalFile;
import com.synolio.ezFileManager.explorer.model.LocalCopyItem;
import com.synolio.ezFileManager.explorer.model.LocalDeleteItem;
import com.synolio.ezFileManager.explorer.model.LocalMoveItem;
import com.synolio.ezFileManager.explorer.model.LocalUnZipItem;
import com.synolio.ezFileManager.explorer.model.LocalZipItem;
import com.synolio.ezFileManager.explorer.service.asynct_task.FileCopyAsyncCallBack;
import com.synolio.ezFileManager.explorer.service.asynct_task.FileDeleteAsyncCallBack;
import com.synolio.ezFileManager.explorer.service.asynct_task.FileMoveAsyncCallBack;
import com.synolio.ezFileManager.explorer.service.asynct_task.FileServiceCallBack;
import com.synolio.ezFileManager.explorer.service.asynct_task.FileUnZipCallBack;
import com.synolio.ezFileManager.explorer.service.asynct_task.FileZipCallBack;
import com.synolio.ezFileManager.explorer.service.interfaces.IFileService;
import com.synolio.ezFileManager.explorer.service.interfaces.OnFileCopyListener;
import com.synolio.ezFileManager.explorer.service.interfaces.OnFileDeleteListener;
import com.synolio.ezFileManager.explorer.service.interfaces.OnFileMoveListener;
import com.synolio.ezFileManager.explorer.service.interfaces.OnFileServiceListener;
import com.synolio.ezFileManager.explorer.service.interfaces.OnUnZipListener;
import com.synolio.ezFileManager.explorer.service.interfaces.OnZipFileListener;
import com.synolio.ezFileManager.explorer.service.model.FILE_EVENT_TYPE;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class FileService extends Service implements IFileService {

    private final String tag = getClass().getSimpleName();
    /**
     * General service listeners are told about service start and event type changes; the list is
     * static, so it is shared by every instance and exists before onCreate.
     */
    private static ArrayList<OnFileServiceListener> listenerList = new ArrayList<OnFileServiceListener>();
    private static ArrayList<OnFileCopyListener> copyListenerList = new ArrayList<OnFileCopyListener>();
    private static ArrayList<OnFileMoveListener> moveListenerList = new ArrayList<OnFileMoveListener>();
    private static ArrayList<OnFileDeleteListener> deleteListenerList = new ArrayList<OnFileDeleteListener>();

    /**
     * Zip and unzip listeners follow the same static, duplicate-free registration pattern as the
     * other lists.
     */
    private static ArrayList<OnZipFileListener> zipListenerList = new ArrayList<OnZipFileListener>();
    private static ArrayList<OnUnZipListener> unZipListenerList = new ArrayList<OnUnZipListener>();

    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null before the service is
     * created and after it is destroyed.
     */
    private static IFileService instance;
    /**
     * Current mode reported to listeners; it starts as EXPLORER in onCreate and goes back to
     * EXPLORER whenever any job is stopped.
     */
    private FILE_EVENT_TYPE type;
    /**
     * Selection handed over by a caller is kept by reference and returned as given; this class
     * neither reads nor changes it.
     */
    private ArrayList<ListViewLocalFile> selectFileList;
    private LocalFileConfig locConfig;
    private ImageLoaders loaders;

    /**
     * Holds only the most recently started job of each kind; starting another replaces the
     * reference, so the stop methods reach only the latest one.
     */
    private FileCopyAsyncCallBack asyncCopy;
    private FileMoveAsyncCallBack asyncMove;
    private FileDeleteAsyncCallBack asyncDelete;
    private FileZipCallBack zipCallBack;
    private FileUnZipCallBack unZipCallBack;

    /**
     * A listener already in the list, by equals, is ignored, so repeated adds cause no duplicate
     * callbacks; removing an absent listener does nothing.
     */
    public static void addCopyServiceListener(OnFileCopyListener listener) {
        if (copyListenerList.contains(listener) == false) {
            copyListenerList.add(listener);
        }
    }

    public static void removeCopyServiceListener(OnFileCopyListener listener) {
        copyListenerList.remove(listener);
    }

    public static void addMoveServiceListener(OnFileMoveListener listener) {
        if (moveListenerList.contains(listener) == false) {
            moveListenerList.add(listener);
        }
    }

    public static void removeMoveServiceListener(OnFileMoveListener listener) {
        moveListenerList.remove(listener);
    }

    public static void addDeleteServiceListener(OnFileDeleteListener listener) {
        if (deleteListenerList.contains(listener) == false) {
            deleteListenerList.add(listener);
        }
    }

    public static void removeDeleteServiceListener(OnFileDeleteListener listener) {
        deleteListenerList.remove(listener);
    }

    public static void addZipListener(OnZipFileListener listener) {
        if (zipListenerList.contains(listener) == false) {
            zipListenerList.add(listener);
        }
    }

    public static void removeZipListener(OnZipFileListener listener) {
        zipListenerList.remove(listener);
    }

    public static void addUnZipListener(OnUnZipListener listener) {
        if (unZipListenerList.contains(listener) == false) {
            unZipListenerList.add(listener);
        }
    }

    public static void removeUnZipListener(OnUnZipListener listener) {
        unZipListenerList.remove(listener);
    }

    /**
     * Returns null so the service cannot be bound; clients reach it through the static getInstance
     * instead.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Log.d(tag, "onCreate()");
        super.onCreate();

        type = FILE_EVENT_TYPE.EXPLORER;
        instance = this;
        // The config and image loaders take this service as their Context.
        locConfig = new LocalFileConfig(this);
        loaders = new ImageLoaders(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(tag, "onStartCommand()");

        // Each start request, including repeats while the service is already running, notifies
        // every general listener through onFileServiceStart.
        FileServiceCallBack callBack = new FileServiceCallBack(listenerList) {
            @Override
            public void onEvent(OnFileServiceListener listener) {
                listener.onFileServiceStart();
            }
        };
        callBack.startTask();

        super.onStartCommand(intent, flags, startId);
        // With START_NOT_STICKY, a service killed by the system is not recreated until a new start
        // request arrives.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d(tag, "onDestroy()");
        super.onDestroy();

        // Drops the general, delete, copy and move listeners so a later service instance starts
        // with those lists empty.
        listenerList.clear();
        deleteListenerList.clear();
        copyListenerList.clear();
        moveListenerList.clear();
        instance = null;
    }

    public static IFileService getInstance() {
        return instance;
    }

    @Override
    public synchronized void setFileEventType(final FILE_EVENT_TYPE type) {
        switch (type) {
            default:
                break;
        }

        // The field is set before the notification task is started, so a listener that calls
        // getFileEventType sees the new value.
        this.type = type;
        FileServiceCallBack callBack = new FileServiceCallBack(listenerList) {
            @Override
            public void onEvent(OnFileServiceListener listener) {
                listener.onFileEventType(type);
            }
        };
        callBack.startTask();
    }

    public FILE_EVENT_TYPE getFileEventType() {
        return type;
    }

    public static void addServiceListener(OnFileServiceListener listener) {
        if (listenerList.contains(listener) == false) {
            listenerList.add(listener);
        }
    }

    public static void removeServiceListener(OnFileServiceListener listener) {
        listenerList.remove(listener);
    }

    @Override
    public void setSelectFileList(ArrayList<ListViewLocalFile> fileList) {
        this.selectFileList = fileList;
    }

    @Override
    public ArrayList<ListViewLocalFile> getSelectFileList() {
        return selectFileList;
    }

    @Override
    public void stopService() {
        this.stopSelf();
    }

    @Override
    public void startFileCopy(LocalCopyItem result) {
        // A fresh copy uses REQ_TYPE.START with no new name; the restart methods below reuse the
        // same private starter with another request type.
        startFileCopy(result, FileCopyAsyncCallBack.REQ_TYPE.START, null);
    }

    private void startFileCopy(LocalCopyItem result, FileCopyAsyncCallBack.REQ_TYPE reqType, String newName) {
        Log.i(tag, "<<< startFileCopy");
        // The empty braces make an anonymous subclass of FileCopyAsyncCallBack, unlike the move
        // and delete starters, which construct theirs directly.
        asyncCopy = new FileCopyAsyncCallBack(copyListenerList, result, reqType, newName) {};
        asyncCopy.startTask();
    }

    @Override
    public void restartFileCopyOverlap(LocalCopyItem result, boolean repeat) {
        // The repeat flag selects the _REPEAT request type: restartFileCopyOverlap(item, true)
        // runs RESTART_OVERLAP_REPEAT and false runs RESTART_OVERLAP. The pass variants below
        // follow the same pattern.
        if (repeat == true) {
            startFileCopy(result, FileCopyAsyncCallBack.REQ_TYPE.RESTART_OVERLAP_REPEAT, null);
        } else {
            startFileCopy(result, FileCopyAsyncCallBack.REQ_TYPE.RESTART_OVERLAP, null);
        }
    }

    @Override
    public void restartFileCopyNewName(LocalCopyItem result, String newName) {
        // Resumes with RESTART_CHANE_NM and the caller's new name; this is the only copy restart
        // path that passes a name.
        startFileCopy(result, FileCopyAsyncCallBack.REQ_TYPE.RESTART_CHANE_NM, newName);
    }

    @Override
    public void restartFileCopyNext(LocalCopyItem result, boolean repate) {
        if (repate == true) {
            startFileCopy(result, FileCopyAsyncCallBack.REQ_TYPE.RESTART_PASS_REPEAT, null);
        } else {
            startFileCopy(result, FileCopyAsyncCallBack.REQ_TYPE.RESTART_PASS, null);
        }

    }

    @Override
    public void stopFileCopy() {
        // The null check lets a second stop call, or a stop with no job started, skip straight to
        // resetting the type. Clearing the field lets the stopped task be released.
        if (asyncCopy != null) {
            asyncCopy.stop();
            asyncCopy = null;
        }
        // Resets to EXPLORER even when no job was running, which notifies the general listeners
        // each time.
        setFileEventType(FILE_EVENT_TYPE.EXPLORER);
    }

    private void startFileMove(LocalMoveItem result, FileMoveAsyncCallBack.REQ_TYPE reqType, String newName) {
        asyncMove = new FileMoveAsyncCallBack(moveListenerList, result, reqType, newName);
        asyncMove.startTask();
    }

    @Override
    public void startFileMove(LocalMoveItem result) {
        startFileMove(result, FileMoveAsyncCallBack.REQ_TYPE.START, null);
    }

    @Override
    public void stopFileMove() {
        if (asyncMove != null) {
            asyncMove.stop();
            asyncMove = null;
        }
        setFileEventType(FILE_EVENT_TYPE.EXPLORER);
    }

    @Override
    public void restartFileMoveNewName(LocalMoveItem result, String newName) {
        startFileMove(result, FileMoveAsyncCallBack.REQ_TYPE.RESTART_CHANE_NM, newName);
    }

    @Override
    public void restartFileMoveNext(LocalMoveItem result, boolean repate) {
        // Makes the same repeat-flag choice as the copy version, written as a conditional.
        startFileMove(result, repate ? FileMoveAsyncCallBack.REQ_TYPE.RESTART_PASS_REPEAT : FileMoveAsyncCallBack.REQ_TYPE.RESTART_PASS, null);
    }

    @Override
    public void startFileDelete(LocalDeleteItem result) {
        startFileDelete(result, FileDeleteAsyncCallBack.REQ_TYPE.START);
    }

    /**
     * Delete is only ever started here with REQ_TYPE.START; this class offers no delete restart
     * path.
     */
    private void startFileDelete(LocalDeleteItem result, FileDeleteAsyncCallBack.REQ_TYPE reqType) {
        Log.d(tag, ">>>>>>> startDelete");
        asyncDelete = new FileDeleteAsyncCallBack(deleteListenerList, result, reqType);
        asyncDelete.startTask();
    }

    @Override
    public void stopFileDelete() {
        if (asyncDelete != null) {
            asyncDelete.stop();
            asyncDelete = null;
        }
        setFileEventType(FILE_EVENT_TYPE.EXPLORER);
    }

    @Override
    public void startZipFile(LocalZipItem zipItem) {
        Log.d(tag, "startZipFile");
        // The zip and unzip callbacks take the item first and the listener list second, and get no
        // request type; this service offers no restart for them.
        zipCallBack = new FileZipCallBack(zipItem, zipListenerList);
        zipCallBack.startTask();
    }

    @Override
    public void stopZipFile() {
        if (zipCallBack != null) {
            zipCallBack.stop();
            zipCallBack = null;
        }
        setFileEventType(FILE_EVENT_TYPE.EXPLORER);
    }

    @Override
    public void startUnZipFile(LocalUnZipItem zipItem) {
        Log.d(tag, "startUnZipFile");
        unZipCallBack = new FileUnZipCallBack(zipItem, unZipListenerList);
        unZipCallBack.startTask();
    }

    @Override
    public void stopUnZipFile() {
        if (unZipCallBack != null) {
            unZipCallBack.stop();
            unZipCallBack = null;
        }
        setFileEventType(FILE_EVENT_TYPE.EXPLORER);
    }

    @Override
    public LocalFileConfig getLocalFileConfig() {
        return locConfig;
    }

    /**
     * Requires onCreate to have run, because loaders stays null until then.
     */
    @Override
    public ImageLoader getImageLoader() {
        return loaders.getLoader();
    }
}
