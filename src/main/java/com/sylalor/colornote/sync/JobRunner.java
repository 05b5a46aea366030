/*
 * Runs one sync or auth job on the executor thread and forwards each stage to the job's listener
 * on the handler thread. Every listener call goes through postAndWait, so the listener sees
 * onStarted, then onSucceeded or the exception handling, then onFinished, in that order. The
 * worker blocks until each of these calls has run. After the final listener call, the result
 * callback gets the job's result and a SyncJobEnd event is dispatched with the job id.
 */
package com.sylalor.colornote.sync;

import android.os.Handler;

import com.sylalor.colornote.data.DatabaseErrorReporter;
import com.sylalor.colornote.util.callback.Callback;
import com.sylalor.commons.reporter.Reporter;

final class JobRunner implements Runnable {
    final SyncServiceJob job;
    final Handler handler;
    final Reporter reporter;
    final DatabaseErrorReporter dbReporter;
    final Callback callback;
    final EventRegistry events;

    JobRunner(SyncServiceJob job, Handler handler, Reporter reporter, DatabaseErrorReporter dbReporter,
              Callback callback, EventRegistry events) {
        this.job = job;
        this.handler = handler;
        this.reporter = reporter;
        this.dbReporter = dbReporter;
        this.callback = callback;
        this.events = events;
    }

    @Override
    public void run() {
        // This post sits before the try, so an exception thrown here skips the finally steps.
        SyncService.postAndWait(new Runnable() {
            @Override
            public void run() {
                if (job.listener != null) {
                    SyncService.logger.fine("JobListener.onInit");
                    job.listener.onStarted();
                }
            }
        }, handler, "JobListener.onInit");
        Object result = null;
        try {
            try {
                result = job.call();
                // A final copy is needed so the anonymous runnable can capture it.
                final Object value = result;
                SyncService.postAndWait(new Runnable() {
                    @Override
                    public void run() {
                        SyncServiceJob.JobListener cb = job.listener;
                        if (cb != null) {
                            cb.onSucceeded(value);
                        }
                    }
                }, handler, "JobListener.onFinished");
            } catch (final Exception e) {
                // Only Exception is caught; an Error still passes through the finally block before
                // it propagates.
                e.printStackTrace();
                SyncService.logger.fine("SyncService.toRunnable: postAndWait to UI onJobException");
                SyncService.postAndWait(new JobExceptionHandler(this, e), handler, "JobListener.onException");
            }
        } finally {
            SyncService.postAndWait(new Runnable() {
                @Override
                public void run() {
                    if (job.listener != null) {
                        SyncService.logger.fine("JobListener.onFinalize");
                        job.listener.onFinished();
                    }
                }
            }, handler, "JobListener.onFinalize");
            // result is still null when call() threw, so in that case the callback receives null.
            Callback cb = callback;
            if (cb != null) {
                @SuppressWarnings("unchecked")
                Callback<Object> tcb = cb;
                tcb.accept(result);
            }
            events.dispatch(SyncEventType.SyncJobEnd, job.jobId);
            SyncService.logger.fine("SyncService.toRunnable: exiting");
        }
    }
}
