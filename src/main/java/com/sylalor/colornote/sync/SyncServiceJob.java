/*
 * A sync job has an id and an optional listener, and subclasses supply the work in call(). When a
 * job fails, onJobException maps a JSON-RPC error code to a typed error object. The error is
 * delivered only if the listener implements that error's Listener interface. The boolean result
 * tells whether a typed handler received the error.
 */
package com.sylalor.colornote.sync;

import com.sylalor.colornote.ColorNote;
import com.sylalor.colornote.sync.errors.AccountNotMatch;
import com.sylalor.colornote.sync.errors.AccountRedirection;
import com.sylalor.colornote.sync.errors.AlreadyInUse;
import com.sylalor.colornote.sync.errors.AuthRequired;
import com.sylalor.colornote.sync.errors.BadFields;
import com.sylalor.colornote.sync.errors.ExternalAuthFailed;
import com.sylalor.colornote.sync.errors.PasswordNotMatch;
import com.sylalor.colornote.sync.errors.RepositoryRebuildRequired;
import com.sylalor.colornote.sync.errors.UnsupportedClientVersion;
import com.sylalor.colornote.sync.errors.UserNotFound;
import com.sylalor.colornote.sync.jsonrpc.JsonRpcErrorException;

import java.util.UUID;
import java.util.concurrent.Callable;

public abstract class SyncServiceJob implements Callable<Object> {

    public final UUID jobId;
    public final JobListener listener;

    public SyncServiceJob(UUID jobId, JobListener listener) {
        this.jobId = jobId;
        this.listener = listener;
    }

    /**
     * A failed cast becomes a private checked exception, so dispatchError can catch this one case
     * in a single place and return false.
     */
    private static <L> L castListener(Object listener, Class<L> lClass) throws
            ListenerCastException {
        try {
            return lClass.cast(listener);
        } catch (ClassCastException e) {
            /* this listener cannot handle the exception */
            throw new ListenerCastException();
        }
    }

    /**
     * Each code from 440 to 448 and 550 is mapped to one error type. For example, code 444 with a
     * listener that implements PasswordNotMatch.Listener calls onError with a new PasswordNotMatch
     * and returns true. With a listener that does not implement it, or with an unlisted code, the
     * result is false. Exceptions thrown by onError itself are not caught here.
     */
    static boolean dispatchError(Object listener, JsonRpcErrorException e) {
        try {
            switch (e.getCode()) {
                case 448:
                    castListener(listener, UnsupportedClientVersion.Listener.class).onError
                            (new UnsupportedClientVersion
                                    (e));
                    return true;
                case 444:
                    castListener(listener, PasswordNotMatch.Listener.class).onError(new
                            PasswordNotMatch
                            (e));
                    return true;
                case 441:
                    castListener(listener, AlreadyInUse.Listener.class).onError(new AlreadyInUse
                            (e));
                    return true;
                case 442:
                    castListener(listener, BadFields.Listener.class).onError(new BadFields(e));
                    return true;
                case 440:
                    castListener(listener, AccountNotMatch.Listener.class).onError(new
                            AccountNotMatch
                            (e));
                    return true;
                case 445:
                    ColorNote.log("SyncServiceJob.onJobException(): dispatch " +
                            "UserNotFound to listener " + listener);
                    castListener(listener, UserNotFound.Listener.class).onError(new UserNotFound(
                            e));
                    return true;

                case 550:
                    castListener(listener, AccountRedirection.Listener.class).onError(new
                            AccountRedirection(e));
                    // reported to the listener, but not counted as handled
                    return false;

                case 446:
                    castListener(listener, AuthRequired.Listener.class).onError(new
                            AuthRequired
                            (e));
                    return true;
                case 443:
                    castListener(listener, ExternalAuthFailed.Listener.class).onError(new
                            ExternalAuthFailed(e));
                    return true;
                case 447:
                    castListener(listener, RepositoryRebuildRequired.Listener
                            .class).onError(new RepositoryRebuildRequired(e));
                    return true;
            }
        } catch (ListenerCastException ignore) {
            // listener doesn't handle such a error
        }
        return false;
    }

    public JobListener getListener() {
        return listener;
    }

    /**
     * Returns false for any exception that is not a JsonRpcErrorException, and when there is no
     * listener; in both cases nothing is dispatched.
     */
    public boolean onJobException(Exception e) {
        if (e instanceof JsonRpcErrorException) {
            JsonRpcErrorException jsonErorr = (JsonRpcErrorException) e;
            ColorNote.log("SyncServiceJob.onJobException(): " + e.toString());
            JobListener listener = getListener();
            if (listener != null) {
                ColorNote.log("SyncServiceJob.onJobException(): dispatch to listener");
                /* dispatch to listener */
                return dispatchError(listener, jsonErorr);
            }
        }
        return false;
    }

    @Override
    public abstract Object call() throws Exception;

    /**
     * Job lifecycle callbacks; specific error types reach a listener only if it also implements
     * their Listener interfaces.
     */
    public interface JobListener {
        void onStarted();

        void onFailed(Exception e);

        void onSucceeded(Object object);

        void onFinished();
    }

    private static class ListenerCastException extends Exception {
        private static final long serialVersionUID = 4407781802513426021L;
    }
}
