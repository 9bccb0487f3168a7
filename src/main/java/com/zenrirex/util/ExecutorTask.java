/*
 * Adds executeInPool, which starts the task on AsyncTask's shared thread pool, so several tasks
 * can run at once instead of waiting in the default serial queue.
 */
package com.zenrirex.util;

import android.os.AsyncTask;
import android.support.annotation.MainThread;

public abstract class ExecutorTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    @MainThread
    public ExecutorTask<Params, Progress, Result> executeInPool(Params... params) {
        return (ExecutorTask<Params, Progress, Result>) super.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    /** @deprecated Use {@link #executeInPool(Object[])} instead. */
    @Deprecated
    @MainThread
    public ExecutorTask<Params, Progress, Result> startTask(Params... params) {
        return executeInPool(params);
    }


}
