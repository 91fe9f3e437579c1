package app.font.request;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The awaitResult waiter shares these fields. If the call fails, result keeps its earlier value.
 */
public final class ResultSignalRunnable implements Runnable {
    public final AtomicReference result;
    public final Callable callable;
    public final ReentrantLock lock;
    public final AtomicBoolean pending;
    public final Condition done;

    public ResultSignalRunnable(
            AtomicReference result,
            FontLoadTask callable,
            ReentrantLock lock,
            AtomicBoolean pending,
            Condition done) {
        this.result = result;
        this.callable = callable;
        this.lock = lock;
        this.pending = pending;
        this.done = done;
    }

    @Override
    public final void run() {
        try {
            result.set(callable.call());
        } catch (Exception ignored) {
        }
        ReentrantLock lock = this.lock;
        // pending is cleared and done signalled while holding the waiter's lock. The waiter
        // therefore can't see pending as true and then miss the signal.
        lock.lock();
        try {
            pending.set(false);
            this.done.signal();
        } finally {
            lock.unlock();
        }
    }
}
