/*
 * Each execute call starts a new thread, so a task can run more than once and calls do not queue.
 * The thread sets its own priority, computes the result, then posts onResult through a Handler
 * bound to the main looper.
 */
package com.sylalor.colornote.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Process;

/**
 * Runs {@link #runInBackground} on a worker thread of the task's priority and hands the result
 * to {@link #onResult} on the main thread.
 */
public abstract class BackgroundTask<Params, Progress, Result> {

    public enum Priority {
        /** Work the user waits for: runs at the default thread priority. */
        HIGH(Process.THREAD_PRIORITY_DEFAULT);

        final int threadPriority;

        Priority(int threadPriority) {
            this.threadPriority = threadPriority;
        }
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final Priority priority;

    protected BackgroundTask(Priority priority) {
        this.priority = priority;
    }

    protected abstract Result runInBackground(Params... params);

    protected void onResult(Result result) {
    }

    @SafeVarargs
    public final void execute(final Params... params) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // setThreadPriority applies to the calling thread, which is why it runs inside the
                // worker and not in execute.
                Process.setThreadPriority(priority.threadPriority);
                // If this throws, the thread ends and onResult is never posted.
                final Result result = runInBackground(params);
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        onResult(result);
                    }
                });
            }
        }, "BackgroundTask").start();
    }
}
