/*
 * Async task base that, when the task finishes, ignores its result and hands each element of the
 * list given at construction to onEvent. stop does nothing and isStop always reports false.
 */
package com.synolio.ezFileManager;

import com.synolio.ezFileManager.view.abstracts.AbsAsyncTask;

import java.util.ArrayList;

public abstract class AbsServiceAsynCallback<T1, T2, T3, T4> extends AbsAsyncTask<T1, T2, T3> {

    private ArrayList<T4> list;

    public AbsServiceAsynCallback(ArrayList<T4> list) {
        this.list = list;
    }

    @Override
    public void stop() {

    }

    @Override
    public boolean isStop() {
        return false;
    }

    @Override
    protected void onPostExecute(T3 result) {
        // Runs on the post-execute callback, in list order, once for each element.
        for (T4 item : list) {
            onEvent(item);
        }
    }

    public abstract void onEvent(T4 listener);
}
