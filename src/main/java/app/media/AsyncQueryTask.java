/*
 * Runs CursorTarget work on the executor by way of pooled Job runnables. start fills a Job from
 * the pool and hands it to the executor. The Job asks the target that getRef returns for either a
 * cursor or a row delete. A query's cursor reaches the main thread as message type 9, carrying a
 * Pair of the cursor and the scrollToTop flag. handleMessage closes that cursor when getRef has
 * come back null in the meantime, and otherwise leaves delivery to the parent class.
 */
package app.media;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import com.obrilor.util.FileUtils;

import java.util.concurrent.Executor;

/**
 * Runs its target's query (token 0) or row delete (token 1) on the executor; a query's cursor
 * comes back to the target on the main thread.
 */
public class AsyncQueryTask extends CursorTarget.QueryTask {
    public final SQLiteDatabase database;

    public AsyncQueryTask(Executor executor, SQLiteDatabase database, Object target) {
        super(executor, target);
        this.database = database;
    }

    public final void startQuery(int token, boolean scrollToTop) {
        // The -1 row id is never read, because token 0 takes the query branch in Job.run.
        start(token, scrollToTop, -1);
    }

    public final void startQuery(int token, long rowId) {
        // Any token other than 0 makes Job.run call deleteRow with this id; scrollToTop is fixed
        // at false because a delete posts no message.
        start(token, false, rowId);
    }

    private void start(int token, boolean scrollToTop, long rowId) {
        Job job = (Job) pool.acquire();
        job.token = token;
        job.scrollToTop = scrollToTop;
        job.rowId = rowId;
        executor.execute(job);
    }

    @Override
    public void handleMessage(int type, int status, Object value) {
        // A cursor that arrives after its target has gone is closed here.
        if (type == 9 && getRef() == null) {
            FileUtils.closeQuietly((Cursor) ((Pair) value).first);
            return;
        }
        super.handleMessage(type, status, value);
    }

    @Override
    public Object create() {
        return new Job();
    }

    public final class Job implements Runnable {
        public int token;
        public boolean scrollToTop;
        public long rowId;

        @Override
        public void run() {
            try {
                CursorTarget target = getRef();
                if (target != null) {
                    if (token == 0) {
                        Cursor cursor = target.createCursor();
                        MainThreadHandler.instance.postCallback(AsyncQueryTask.this, 9, 0, new Pair<>(cursor, scrollToTop));
                    } else {
                        target.deleteRow(rowId);
                    }
                }
            } finally {
                // The release sits in finally, so the Job goes back to the pool even when
                // createCursor or deleteRow throws; start overwrites all three fields on its next
                // use.
                pool.release(this);
            }
        }
    }
}
