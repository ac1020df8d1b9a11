package com.synolio.ezFileManager.explorer.service.asynct_task;

import com.synolio.ezFileManager.AbsServiceAsynCallback;
import com.synolio.ezFileManager.explorer.service.interfaces.OnFileServiceListener;

import java.util.ArrayList;

/**
 * Hands one FileService event to each of its listeners on the main thread.
 */
public abstract class FileServiceCallBack extends AbsServiceAsynCallback<Void, Void, Void, OnFileServiceListener> {

    public FileServiceCallBack(ArrayList<OnFileServiceListener> list) {
        super(list);
    }
}
