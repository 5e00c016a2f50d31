/*
 * Keeps a keyed registry of background tasks that run on a caller-supplied executor, plus a loader
 * state that tasks poll so they can pause or stop. The task objects come from a pool that uses
 * this loader as its Supplier. setLoading makes workers block in awaitIdle until setIdle or
 * shutdown is called. shutdown is final and cancels every registered task. Each CancellableTask
 * runs doInBackground on a worker, then hands itself and its result to
 * MainThreadHandler.postPrimary.
 */
package app.media;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class BaseTaskLoader<Key> implements Supplier<Object> {

    public final Pool<Object> taskPool;
    public final Executor executor;
    /**
     * Maps each key to its current task; removeTask drops an entry only if it still points at the
     * task that is finishing.
     */
    public final Map<Key, CancellableTask> tasks;

    /**
     * Caller flag bit; in CachedAsyncLoader, when it is set, the cache is neither read nor
     * written.
     */
    public static final int LOAD_CACHE_FLAG = 0x00800000;
    /**
     * High bit OR-ed into the status of the final callback, so a finished result can be told apart
     * from the immediate placeholder call.
     */
    protected static final int LOAD_FINISHED_FLAG = 0x80000000;

    protected static final int STATE_IDLE = 0;
    protected static final int STATE_LOADING = 1;
    protected static final int STATE_DONE = 2;

    /**
     * Volatile so that shouldStop can read it without the lock; all writes happen under the lock.
     */
    public volatile int state;

    public BaseTaskLoader(Executor executor, int maxThreads) {
        this.executor = executor;
        // The loader itself is the Supplier the pool uses to create new tasks; maxThreads is
        // passed to the pool.
        taskPool = new ObjectPool<>(this, maxThreads);
        tasks = new HashMap<>();
    }

    /**
     * Returns true only if a task was registered and moved from NONE to CANCEL. It returns false
     * for an absent key or for a task that has already completed or been cancelled.
     */
    public final boolean cancelTask(Key key, boolean interrupt) {
        CancellableTask task = tasks.remove(key);
        return task != null && task.cancel(interrupt);
    }

    /**
     * Has no effect once the loader is shut down, so DONE stays terminal.
     */
    public final synchronized void setLoading() {
        if (state != STATE_DONE) {
            state = STATE_LOADING;
        }
    }

    public final synchronized void setIdle() {
        if (state != STATE_DONE) {
            state = STATE_IDLE;
            // Wakes the workers that are blocked in awaitIdle.
            notifyAll();
        }
    }

    public synchronized void shutdown() {
        state = STATE_DONE;
        if (tasks.size() > 0) {
            for (CancellableTask task : tasks.values()) {
                task.cancel(false);
            }
            tasks.clear();
        }
        notifyAll();
    }

    /**
     * Blocks the calling worker only while the state is LOADING and returns at once for IDLE or
     * DONE. Interrupts are swallowed and the wait resumes, so cancel(true) does not end it.
     */
    public final synchronized void awaitIdle() {
        while (state == STATE_LOADING) {
            try {
                wait();
            } catch (InterruptedException e) {
                // ignore
            }
        }
    }

    /**
     * Polled by load code: true after shutdown or once this task is cancelled. A null task checks
     * only for shutdown.
     */
    public final boolean shouldStop(CancellableTask task) {
        return state == STATE_DONE || (task != null && task.isCancelled());
    }

    /**
     * Returns true when the result should be dropped: always after shutdown, otherwise when the
     * task was cancelled. The map entry is removed only if it is this same task, so a newer task
     * under the same key stays registered.
     */
    public final boolean removeTask(Key key, CancellableTask task) {
        if (state != STATE_DONE) {
            CancellableTask oldTask = tasks.get(key);
            if (oldTask == task) {
                tasks.remove(key);
            }
        } else {
            return true;
        }

        return task.isCancelled();
    }

    public abstract static class CancellableTask implements Runnable, Cancellable {

        protected static final int STATUS_NONE = 0;
        protected static final int STATUS_CANCEL = 1;
        protected static final int STATUS_COMPLETE = 2;

        public Object params;
        public volatile Thread runner;
        /**
         * Moves one way, NONE to CANCEL or NONE to COMPLETE, through compareAndSet, so only one of
         * a cancel and a completion can win. Pool reuse sets it back to NONE.
         */
        public final AtomicInteger status = new AtomicInteger(STATUS_NONE);

        public final boolean cancel(boolean interrupt) {
            final boolean cancelled = status.compareAndSet(STATUS_NONE, STATUS_CANCEL);
            if (cancelled && interrupt) {
                if (runner != null) {
                    runner.interrupt();
                }
            }
            return cancelled;
        }

        @Override
        public final boolean isCancelled() {
            return status.get() == STATUS_CANCEL;
        }

        @Override
        public final void run() {
            Object result = null;
            // A task cancelled before it starts skips the work but still posts with a null result,
            // so its onResult still runs.
            if (status.get() == STATUS_NONE) {
                try {
                    runner = Thread.currentThread();
                    result = doInBackground(params);
                } finally {
                    runner = null;
                    // Marks the task COMPLETE only if it was not cancelled in the meantime, so a
                    // cancel during doInBackground stays visible to isCancelled.
                    status.compareAndSet(STATUS_NONE, STATUS_COMPLETE);
                }
            }
            MainThreadHandler.instance.postPrimary(this, result);
        }

        public abstract Object doInBackground(Object params);

        public void onProgress(Object progress) {
        }

        public abstract void onResult(Object result);
    }
}
