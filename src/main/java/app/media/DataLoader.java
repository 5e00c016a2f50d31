/*
 * Coordinates one background load per key. load takes a pooled LoadTask, cancels any older task
 * for the same key, records the new one in tasks and runs it on the executor. doInBackground posts
 * any cached value as progress. It then downloads into a temp file unique to its thread, parses
 * the file and moves it over the cache file. onProgress and onResult call the callback only while
 * the task is still current, as shouldStop and removeTask decide.
 */
package app.media;

import android.content.Context;

import com.obrilor.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.concurrent.Executor;

/**
 * Loads a key on the executor and calls back on the main thread with the same request and tag;
 * the result is null on failure. A request with a cache file gets the cached answer first, then
 * the fresh one downloaded into that file. shutdown cancels all and calls back no more.
 */
public class DataLoader<K, V> extends BaseTaskLoader<K> {

    public interface LoadRequest<K, V> {
        File getCacheFile(Context context, K key);

        V loadResponse(Context context, K key, File cacheFile, Cancellable cancellable) throws IOException;

        BaseConnection createRequest(Context context, K key) throws IOException;
    }

    public interface LoadCallback<K, V> {
        void onLoaded(K key, LoadRequest<K, V> request, Object tag, V result);
    }

    public final Context context;

    public DataLoader(Context context, Executor executor) {
        super(executor, 0);
        // The application context is what every LoadRequest receives, and it outlives any Activity
        // that created the loader.
        this.context = context.getApplicationContext();
    }

    public void load(K key, LoadRequest<K, V> request, LoadCallback<K, V> callback, Object tag) {
        // After shutdown a load is dropped without taking a task from the pool and without any
        // callback.
        if (state == STATE_DONE) {
            return;
        }
        LoadTask task = (LoadTask) taskPool.acquire();
        task.key = key;
        task.request = request;
        task.callback = callback;
        // params carries the caller's tag back unchanged into every onLoaded call for this task.
        task.params = tag;
        // One task in flight per key: a newer load replaces the older one.
        cancelTask(key, false);
        // Registering the task only after cancelTask means that call finds and cancels the
        // previous task for the key, not this one.
        tasks.put(key, task);
        // Executed last, once the task is in tasks, so its callbacks can find it there.
        executor.execute(task);
    }

    @Override
    public Object create() {
        return new LoadTask();
    }

    public final class LoadTask extends CancellableTask {
        public K key;
        public LoadRequest<K, V> request;
        public LoadCallback<K, V> callback;
        /**
         * Set once a cached value has reached the callback; onResult reads it to decide whether a
         * null result is still reported.
         */
        public boolean delivered;

        @Override
        public Object doInBackground(Object tag) {
            try {
                File cacheFile = request.getCacheFile(context, key);
                // Without a cache file the request produces the value in one call, with no
                // progress step and no download.
                if (cacheFile == null) {
                    return request.loadResponse(context, key, null, this);
                }
                // A missing or empty file has length 0 and is skipped, so nothing cached is
                // posted.
                if (cacheFile.length() > 0) {
                    V cached = request.loadResponse(context, key, cacheFile, this);
                    if (cached != null) {
                        // The cached value goes to onProgress while the download continues on this
                        // thread.
                        MainThreadHandler.instance.postSecondary(this, cached);
                    }
                }
                // Per thread: a replaced task for the same key may still be writing or deleting its own.
                File temp = new File(cacheFile.getPath() + "." + Thread.currentThread().getId() + ".tmp");
                // Example: the cache file x.json on thread 12 downloads into x.json.12.tmp. Only
                // an HTTP 200 that finishes before cancellation is parsed.
                if (request.createRequest(context, key).downloadTo(temp.getPath(), this, null) == HttpURLConnection.HTTP_OK && !isCancelled()) {
                    V fresh = request.loadResponse(context, key, temp, this);
                    // The temp file replaces the cache only after it parses to a non-null value,
                    // so a bad download leaves the old cache file in place; moveFile returning 0
                    // is taken as success.
                    if (fresh != null && FileUtils.moveFile(temp.getPath(), cacheFile.getPath()) == 0) {
                        return fresh;
                    }
                }
                // Removes the temp file after a non-200 status, cancellation, a null parse or a
                // failed move.
                temp.delete();
            } catch (Exception e) {
                // Any exception, from I/O or from parsing, is logged with its key and ends in a
                // null result.
                android.util.Log.w("DataLoader", key + ": " + e);
            }
            return null;
        }

        @Override
        public void onProgress(Object cached) {
            if (!shouldStop(this)) {
                delivered = true;
                // The cast is unchecked; the value came from loadResponse, so it is a V.
                callback.onLoaded(key, request, params, (V) cached);
            }
        }

        @Override
        public void onResult(Object result) {
            // A failed refresh after a cached answer was shown keeps that answer.
            if (!removeTask(key, this) && (result != null || !delivered)) {
                // Example: a cached value was shown and the download fails, so result is null,
                // delivered is true and the call is skipped; with nothing shown, the null still
                // arrives as the failure.
                callback.onLoaded(key, request, params, (V) result);
            }
        }
    }
}
