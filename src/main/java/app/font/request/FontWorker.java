package app.font.request;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import app.ui.MessageHandlerCallback;

/**
 * The "fonts" HandlerThread and its handler are created on the first post, then reused. Both are
 * guarded by lock.
 */
public final class FontWorker {

    public HandlerThread thread;
    public Handler handler;
    public final Object lock = new Object();

    public final MessageHandlerCallback callback = new MessageHandlerCallback(1, this);

    /**
     * This runs on the caller's thread and needs post to have created the handler already. It then
     * re-arms message 0 for 10000 ms; removing it first keeps at most one pending.
     */
    public final void execute(Runnable runnable) {
        runnable.run();
        synchronized (this.lock) {
            Handler handler = this.handler;
            handler.removeMessages(0);
            handler = this.handler;
            handler.sendMessageDelayed(handler.obtainMessage(0), 10000);
        }
    }

    public final void post(Runnable runnable) {
        synchronized (this.lock) {
            HandlerThread thread = this.thread;
            if (thread == null) {
                thread = new HandlerThread("fonts", 10);
                this.thread = thread;
                thread.start();
                this.handler = new Handler(this.thread.getLooper(), this.callback);
            }
            Handler handler = this.handler;
            // Any pending message 0 is cancelled before the runnable is queued as message 1.
            handler.removeMessages(0);
            handler = this.handler;
            handler.sendMessage(handler.obtainMessage(1, runnable));
        }
    }

    // Runs the task on the worker thread and waits up to timeoutMillis for its result
    public final Object awaitResult(FontLoadTask task, int timeoutMillis) throws InterruptedException {
        ReentrantLock lock = new ReentrantLock();
        Condition done = lock.newCondition();
        AtomicReference result = new AtomicReference();
        AtomicBoolean pending = new AtomicBoolean(true);
        // The worker can finish before the lock is taken here, so pending is checked once before
        // any waiting.
        this.post(new ResultSignalRunnable(result, task, lock, pending, done));
        lock.lock();
        try {
            if (!pending.get()) {
                return result.get();
            }
            long nanos = TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
            do {
                try {
                    // awaitNanos returns the time left. Spurious wakeups are handled by
                    // re-checking pending. An interrupt is swallowed and the wait resumes with the
                    // previous budget.
                    nanos = done.awaitNanos(nanos);
                } catch (InterruptedException ignored) {
                }
                if (!pending.get()) {
                    return result.get();
                }
            } while (nanos > 0);
            // A timeout surfaces as InterruptedException. For example, timeoutMillis 500 gives a
            // 500,000,000 ns budget, and 0 gives a single zero-length wait.
            throw new InterruptedException("timeout");
        } finally {
            lock.unlock();
        }
    }
}
