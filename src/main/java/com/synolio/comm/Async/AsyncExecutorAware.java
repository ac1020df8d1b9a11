/*
 * Lets an object be given the AsyncExecutor it should use.
 */
package com.synolio.comm.Async;

public interface AsyncExecutorAware<T> {
    public void setAsyncExecutor(AsyncExecutor<T> executor);
}
