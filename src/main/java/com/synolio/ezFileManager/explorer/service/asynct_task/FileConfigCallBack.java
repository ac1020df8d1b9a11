/*
 * Notifies every listener in the given list of one configuration change type, once the task has
 * executed and onPostExecute runs.
 */
package com.synolio.ezFileManager.explorer.service.asynct_task;

import com.synolio.ezFileManager.explorer.service.interfaces.OnLocalFileConfigListener;
import com.synolio.ezFileManager.view.abstracts.AbsAsyncTask;

import java.util.ArrayList;

// 설정 변경을 등록된 리스너들에게 알려준다
public class FileConfigCallBack extends AbsAsyncTask<Void, Void, Void> {

    private ArrayList<OnLocalFileConfigListener> list;
    private OnLocalFileConfigListener.CHANGE_TYPE type;//타입 바뀜

    public FileConfigCallBack(ArrayList<OnLocalFileConfigListener> list, OnLocalFileConfigListener.CHANGE_TYPE type) {
        this.list = list;
        this.type = type;
    }

    @Override
    protected void onPostExecute(Void result) {
        // The constructor stores the caller's list itself, so whatever listeners it holds at this
        // point are the ones notified; a null list throws here.
        for(OnLocalFileConfigListener tmp : list){
            tmp.onChangeConfig(type);
        }
    }


    @Override
    public void stop() {

    }

    @Override
    public boolean isStop() {
        return false;
    }
}
