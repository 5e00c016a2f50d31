/*
 * Records that a media item was viewed. When history already holds its media_id, only update_time
 * is set to now; otherwise a new row is inserted. A foods.db.history change notice follows either
 * way.
 */
package app.media;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import tv.fun.foods.FoodsModule;

public final class HistoryRecordTask implements Runnable {
	
	public final DataMap request;
	
	public HistoryRecordTask(DataMap request) {
		this.request = request;
	}

	@Override
	public void run() {
		SQLiteDatabase db = FoodsModule.instance.database.getWritableDatabase();
		long now = System.currentTimeMillis();
		String id = JsonUtil.asText(request.entries.get("media_id"), "");

		Long rowId = FoodsUtils.queryLongStatement(db,
				"SELECT _id FROM history WHERE media_id=?", id);
		if (rowId != null) {
			// already recorded, only refresh the update time
			SQLiteStatement stmt = db.compileStatement("UPDATE history SET update_time=" + now
					+ " WHERE _id=" + rowId);
			try {
				FoodsUtils.bindArguments(stmt, (Object[]) null);
				stmt.executeUpdateDelete();
			} finally {
				stmt.close();
			}
		} else {
			// Values follow the history column order, so "still" fills img and source is fixed at
			// 0. The insert may fire the trigger that trims history to 48 rows.
			FoodsUtils.insertWithBindings(db,
					"INSERT INTO history VALUES (NULL,?,?,?,0,?,?)", id,
					JsonUtil.asText(request.entries.get("name"), ""),
					JsonUtil.asText(request.entries.get("still"), ""),
					JsonUtil.asText(request.entries.get("duration"), ""), now);
		}
		// notify changes
		FoodsDatabase.notifyChange("foods.db.history");
	}
}
