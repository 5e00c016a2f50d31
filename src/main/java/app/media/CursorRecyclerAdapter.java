/*
 * Backs a RecyclerView with a Cursor: item count, ids and per-position rows are all read from the
 * current cursor, which setCursor swaps. When flag bit 1 is set, a CursorObserver registered on
 * the cursor routes changes to the subclass's onChanged, and an optional broadcast receiver does
 * the same with the intent's data Uri.
 */
package app.media;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;

public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder>
    extends BaseRecyclerAdapter<VH> implements CursorObserver.OnChangeListener {

    public Cursor cursor;
    /**
     * Index of the _id column, or -1 when there is no cursor or no such column, in which case
     * getItemId returns -1.
     */
    public int idColumn;
    public final CursorObserver observer;
    public IntentReceiver receiver;

    public CursorRecyclerAdapter(Cursor c, int flags) {
        // Bit 1 of the flags turns on the content observer
        boolean autoRequery = ((flags & 1) != 0);
        observer = autoRequery ? new CursorObserver(this) : null;
        idColumn = -1;
        if (c != null) { setCursor(c); }
    }

    public final Cursor getCursor(RecyclerView.ViewHolder holder) {
        int position = holder.getAdapterPosition();
        // A holder that is not bound to a position has NO_POSITION and gets null.
        return (position != RecyclerView.NO_POSITION) ? getCursorAt(position) : null;
    }

    public Cursor getCursorAt(int position) {
        // Moves the one shared cursor, so the returned row is valid only until the next move.
        return (cursor != null && cursor.moveToPosition(position)) ? cursor : null;
    }

    @Override
    public int getItemCount() {
        return (cursor != null) ? cursor.getCount() : 0;
    }

    @Override
    public long getItemId(int position) {
        return (cursor != null && idColumn != -1 && cursor.moveToPosition(position))
            ? cursor.getLong(idColumn) : -1;
    }

    public final void setCursor(Cursor c) {
        // The compare-and-set pairs each unregister with one earlier register, so swapping or
        // clearing cursors never unregisters twice.
        if (cursor != null && observer != null && observer.registered.compareAndSet(1, 0)) {
            cursor.unregisterContentObserver(observer);
        }
        if ((cursor = c) != null) {
            if (observer != null && observer.registered.compareAndSet(0, 1)) {
                c.registerContentObserver(observer);
            }
            idColumn = c.getColumnIndex("_id");
        } else {
            idColumn = -1;
        }
    }

    public final void registerReceiver(Context context, String action) {
        // Only the first call registers; later calls, even with another action, are ignored.
        if (receiver == null) {
            (receiver = new IntentReceiver()).register(context, action, null);
        }
    }

    public final class IntentReceiver extends BaseReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            onChanged(false, intent.getData());
        }
    }
}
