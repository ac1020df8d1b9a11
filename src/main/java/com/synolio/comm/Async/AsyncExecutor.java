/*
 * Runs one Callable on an AsyncTask worker and reports back to an AsyncCallback on the main
 * thread. setCallable and setCallback must both be called before execute, because doInBackground
 * calls the callable and onPostExecute and onCancelled call the callback directly. A failure is
 * caught on the worker, kept in exception and reported by exceptionOccured in place of a result.
 */
package com.synolio.comm.Async;

import android.os.AsyncTask;

import java.util.concurrent.Callable;

/**
 * Runs a Callable in the background and hands its result, its exception or the cancellation to an
 * AsyncCallback on the main thread.
 */
public class AsyncExecutor<T> extends AsyncTask<Void, Void, T> {
    private Callable<T> callable;
    private AsyncCallback<T> callback;
    private Exception exception;

    public AsyncExecutor<T> setCallable(Callable<T> callable) {
        this.callable = callable;
        return this;
    }

    public AsyncExecutor<T> setCallback(AsyncCallback<T> callback) {
        this.callback = callback;
        return this;
    }

    @Override
    protected T doInBackground(Void... params) {
        try {
            // A callable that implements AsyncExecutorAware is handed this task through
            // setAsyncExecutor before call() runs.
            if (callable instanceof AsyncExecutorAware) {
                ((AsyncExecutorAware<T>) callable).setAsyncExecutor(this);
            }
            return callable.call();
        } catch (Exception e) {
            exception = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(T result) {
        if (exception != null) {
            callback.exceptionOccured(exception.getMessage(), exception);
        } else {
            callback.onResult(result);
        }
    }

    @Override
    protected void onCancelled() {
        callback.cancelled();
    }
}
