package app.async;

import android.os.Handler;
import android.os.Looper;

import com.sylalor.colornote.util.Exceptional;
import com.sylalor.colornote.util.callback.Callback;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A simplified future, used for GUI applications. Callback is always guaranteed to be on main thread, so
 * it is safe to access UI.
 * @param <V> value type
 */
public class BackgroundFuture<V> implements Future<V> {

    /**
     * Built on the main looper, so posted callbacks run on the main thread.
     */
    final private static Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Count of one, released either by completion or by the first cancel.
     */
    final private CountDownLatch latch;
    final private AtomicBoolean cancelled;
    final private AtomicReference<Exceptional<V>> result;
    final private Thread thread;

    private BackgroundFuture(AtomicBoolean cancelled, AtomicReference<Exceptional<V>> result, CountDownLatch latch, Thread thread) {
        this.cancelled = cancelled;
        this.result = result;
        this.latch = latch;
        this.thread = thread;
    }

    /**
     * Run job in a background thread and invoke completion callback on main thread. <br> No guarantee that this thread will be interrupted when canceled.
     * @param job Job to run
     * @param callback completion callback. Callback is not invoked when task is cancelled.
     * @param <V> result value type
     * @return Future
     */
    public static <V> BackgroundFuture<V> submit(final Callable<V> job, final Callback<Exceptional<V>> callback) {
        final AtomicBoolean cancelled = new AtomicBoolean(false);
        // Stays null until the job finishes, so readers must check cancellation first.
        final AtomicReference<Exceptional<V>> result = new AtomicReference<>(null);
        final CountDownLatch latch = new CountDownLatch(1);
        // Any exception thrown by the job is caught and stored rather than lost.
        Runnable worker = new Runnable() {
            Exceptional<V> compute() {
                try {
                    return Exceptional.of(job.call());
                } catch (Exception e) {
                    return Exceptional.ofException(e);
                }
            }

            @Override
            public void run() {
                final Exceptional<V> r = compute();
                // The result is stored before the latch is released, so a waiter that gets through
                // sees it.
                result.set(r);
                latch.countDown();
                // The callback is posted only after waiters have been released.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Cancellation is checked on the main thread when the callback runs, so
                        // cancelling before that suppresses it.
                        if (!cancelled.get()) {
                            callback.accept(r);
                        }
                    }
                });
            }
        };
        // Daemon thread, so a running job does not keep the process alive.
        Thread t = new Thread(worker);
        t.setDaemon(true);
        t.start();
        BackgroundFuture<V> bg = new BackgroundFuture<>(cancelled, result, latch, t);
        return bg;
    }

    @Override
    public boolean cancel(boolean b) {
        // Only the first call takes effect; later calls return false.
        boolean old = cancelled.getAndSet(true);
        // Releasing the latch here lets get() return right away with a cancellation.
        if (!old) latch.countDown(); // unblock waiting threads
        if (!old && b) {
            // Interrupts only if the caller asked for it; the job may ignore the interrupt.
            thread.interrupt();
        }
        // A cancel after completion still returns true and hides the callback if it has not run
        // yet.
        return !old;
    }

    @Override
    public V get() throws InterruptedException, ExecutionException {
        latch.await();
        // Checked before reading the result, which can still be null after a cancel.
        if (cancelled.get()) throw new CancellationException();
        Exceptional<V> result = this.result.get();
        if (result.hasException()) throw new ExecutionException(result.getException());
        return result.getValue();
    }

    @Override
    public boolean isCancelled() {
        return cancelled.get();
    }

    @Override
    public boolean isDone() {
        // Also true after cancel, since cancel releases the latch.
        return latch.getCount() == 0;
    }

    @Override
    public V get(long l, TimeUnit timeUnit) throws InterruptedException, ExecutionException, TimeoutException {
        // A false return means the wait ran out before completion or cancel.
        boolean t = latch.await(l, timeUnit);
        if (!t) throw new TimeoutException();
        if (cancelled.get()) throw new CancellationException();
        Exceptional<V> result = this.result.get();
        if (result.hasException()) throw new ExecutionException(result.getException());
        return result.getValue();
    }
}
