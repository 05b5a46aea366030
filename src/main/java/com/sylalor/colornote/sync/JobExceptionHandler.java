/*
 * Runs on the handler thread after a job's call() throws; the job gets the first chance to handle
 * the exception, and otherwise the listener is told and the exception may be reported.
 */
package com.sylalor.colornote.sync;

import android.database.sqlite.SQLiteException;

import com.sylalor.commons.reporter.ReportBuilder;

import java.util.logging.Level;

class JobExceptionHandler implements Runnable {
    final JobRunner jr;
    final Exception exception;

    JobExceptionHandler(JobRunner runner, Exception exc) {
        jr = runner;
        exception = exc;
    }

    @Override
    public void run() {
        SyncService.logger.fine("SyncService.toRunnable[UI]: job.onJobException(): " + exception.toString());
        boolean result = jr.job.onJobException(exception);
        SyncService.logger.fine("SyncService.toRunnable[UI]: job.onJobException() handled: " + result);
        // A false result means unhandled: the listener gets onFailed, then a reportable exception
        // goes to dbReporter if it is an SQLiteException and dbReporter exists, or else to a
        // generic event with class name, throwable and message.
        if (!result) {
            SyncServiceJob.JobListener l1 = jr.job.listener;
            if (l1 != null) {
                l1.onFailed(exception);
            }
            if (SyncService.isReportableException(exception)) {
                if (jr.reporter != null) {
                    if (exception instanceof SQLiteException && jr.dbReporter != null) {
                        jr.dbReporter.reportException(exception);
                    } else {
                        ReportBuilder builder = jr.reporter.buildEvent();
                        builder.error("SyncService: " + exception.getClass().getName());
                        builder.setThrowable(exception);
                        builder.setParam(exception.getMessage());
                        builder.send();
                    }
                } else {
                    // Without a reporter the exception is only logged at WARNING, even when
                    // dbReporter is set.
                    SyncService.logger.log(Level.WARNING, "", exception);
                }
            }
        }
    }
}
