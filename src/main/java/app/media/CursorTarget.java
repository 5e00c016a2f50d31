/*
 * Callbacks that AsyncQueryTask's executor jobs call, so createCursor and deleteRow run off the
 * main thread. QueryTask only forwards its executor and target to WeakRefTask.
 */
package app.media;

import android.database.Cursor;

import java.util.concurrent.Executor;

/**
 * A list that queries its rows off the main thread and receives the cursor on it.
 */
public interface CursorTarget {
    Cursor createCursor();

    void deleteRow(long rowId);

    void onCursorLoaded(Cursor cursor, boolean scrollToTop);

    abstract class QueryTask extends WeakRefTask {
        public QueryTask(Executor executor, Object target) {
            super(executor, target);
        }
    }
}
