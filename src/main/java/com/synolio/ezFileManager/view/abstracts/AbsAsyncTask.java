/*
 * Base for background tasks that adds a stop contract and a startTask launcher that picks the
 * executor by platform level; doInBackground returns null unless a subclass overrides it.
 */
package com.synolio.ezFileManager.view.abstracts;

import android.os.AsyncTask;
import android.os.Build;

public abstract class AbsAsyncTask<T1, T2, T3> extends AsyncTask<T1, T2, T3> {
    protected String tag = getClass().getSimpleName();

    @Override
    protected T3 doInBackground(T1... params) {
        return null;
    }

    abstract protected void onPostExecute(T3 result);

    abstract public void stop();

    abstract public boolean isStop();

    public void startTask(T1... params) {
        // From API 11, plain execute runs tasks one at a time, so the thread pool executor is
        // named here to let tasks run in parallel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)//honeyComb(api:11)
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        else
            execute(params);
    }

}
