/*
 * Loads values by key on background tasks, serving hits from a KeyValueCache and storing non-null
 * results afterwards. Each request is tracked by a caller tag. A newer request with a different
 * key cancels the pending load for that tag, while a request for the same key leaves the running
 * load alone. A started load calls back at once with a null value, then again with
 * LOAD_FINISHED_FLAG set when it ends. publish follows a null-key answer, a cache hit and each
 * finished task.
 */
package app.media;

import java.util.concurrent.Executor;

public abstract class CachedAsyncLoader<Key, Params, Value> extends BaseTaskLoader<Object> {

    public final KeyValueCache<Key, Value> cache;

    public CachedAsyncLoader(Executor executor, KeyValueCache<Key, Value> cache,
                             int maxThreads) {
        super(executor, maxThreads);
        this.cache = cache;
    }

    public interface LoadCallback<Key, Params, Value> {

        void onResult(Key key, Params[] params, Object tag, Value result, int status);
    }

    public abstract Value load(CancellableTask task, Key key, Params[] params,
                               int status);

    public abstract void publish(Params[] params);

    public void execute(final Key key, Object tag, int status,
                        LoadCallback<Key, Params, Value> callback, Params... params) {
        // Requests made after shutdown are dropped without any callback.
        if (state == BaseTaskLoader.STATE_DONE) return;

        // A null key cancels whatever is pending for this tag and reports a null result at once,
        // without the finished flag.
        if (key == null) {
            cancelTask(tag, false);
            callback.onResult(key, params, tag, null, status);
            publish(params);
            return;
        }

        // LOAD_CACHE_FLAG skips this lookup and also the cache store in doInBackground.
        if ((status & LOAD_CACHE_FLAG) == 0) {
            Value cachedResult = cache.get(key);

            if (cachedResult != null) {
                cancelTask(tag, false);
                callback.onResult(key, params, tag, cachedResult, status);
                publish(params);
                return;
            }
        }

        LoadTask oldTask = (LoadTask) tasks.get(tag);
        boolean cancel = true;

        // Example: tag T is loading key A. Calling execute(B, T) cancels A's task and starts B.
        // Calling execute(A, T) leaves A running and returns with no callback.
        if (oldTask != null && !oldTask.isCancelled()) {
            if (oldTask.key.equals(key)) {
                cancel = false;
            }
            if (cancel) {
                oldTask.cancel(false);
            }
        }

        if (cancel) {
            callback.onResult(key, params, tag, null, status);
            // A pooled instance; the pool was built with this loader's create() as its supplier.
            LoadTask task = (LoadTask) taskPool.acquire();
            task.key = key;
            task.flags = status;
            task.params = params;
            task.callback = callback;
            task.tag = tag;

            // Replaces any older entry for the tag, so a later removeTask by the old task leaves
            // this one registered.
            tasks.put(tag, task);
            executor.execute(task);
        }
    }


    public final Object getTag(CancellableTask task) {
        return task != null ? ((LoadTask) task).tag : null;
    }

    @Override
    public final Object create() {
        return new LoadTask();
    }

    public final class LoadTask
            extends CancellableTask {

        public Key key;
        public int flags;
        public Object tag;

        public LoadCallback callback;

        @Override
        public Object doInBackground(Object params) {

            // Pauses while the loader is LOADING, then checks for shutdown and cancellation before
            // doing the work.
            awaitIdle();
            if (!shouldStop(this)) {
                Object result = load(this, key, (Params[]) params, flags);
                if (result != null && ((flags & LOAD_CACHE_FLAG) == 0)) {
                    cache.put(key, (Value) result);
                }

                return result;
            }

            return null;
        }

        @Override
        public void onResult(Object result) {
            Object[] p = (Object[]) params;

            // Skips the callback for tasks that were cancelled or finished after shutdown; the
            // tag's newer task, if any, reports instead.
            if (!removeTask(tag, this)) {
                callback.onResult(key, p, tag, result,
                        flags | BaseTaskLoader.LOAD_FINISHED_FLAG);
            }

            publish((Params[]) p);

            // References are cleared and status is reset to NONE before release so the pooled
            // instance can be reused by the next execute.
            params = null;
            runner = null;
            status.set(STATUS_NONE);
            key = null;
            tag = null;
            callback = null;
            taskPool.release(this);
        }
    }
}
