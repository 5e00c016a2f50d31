/*
 * Opens the app's SQLite database and holds helpers that query and delete its rows. onCreate makes
 * the favorite, history and subscribe tables plus a trigger that caps history. deleteRowSafe sends
 * a local change broadcast named after the table whenever it removes rows.
 */
package app.media;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.support.v4.content.LocalBroadcastManager;

import tv.fun.foods.FoodsModule;

public final class FoodsDatabase extends SQLiteOpenHelper {
	
	public FoodsDatabase(Context context) {
		// Uses the application context, so the helper does not hold on to an activity.
		super(context.getApplicationContext(), "foods.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS favorite ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "media_id TEXT,name TEXT,img TEXT,source INTEGER,duration TEXT)");
		db.execSQL("CREATE TABLE IF NOT EXISTS history ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "media_id TEXT,name TEXT,img TEXT,source INTEGER,duration TEXT,"
				+ "update_time INTEGER)");
		db.execSQL("CREATE TABLE IF NOT EXISTS subscribe ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,anchor_id TEXT,name TEXT,img TEXT,"
				+ "source INTEGER)");
		// After each insert that leaves more than 48 rows, deletes every row sharing the smallest
		// update_time; inserting a 49th row with distinct times removes the oldest one and keeps
		// 48.
		db.execSQL("CREATE TRIGGER IF NOT EXISTS history_insert_trigger AFTER INSERT ON "
				+ "history WHEN (SELECT COUNT(_id) FROM history) > 48 BEGIN DELETE FROM "
				+ "history WHERE update_time = (SELECT MIN(update_time) FROM history); END;");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	/**
     * Queries the specified table.
     */
    public Cursor selectOrdered(String table, int limit, String orderBy) {
    	StringBuilder builder = new StringBuilder();
    	// Table and orderBy go into the SQL text as given. A limit of zero or less leaves the
    	// result unlimited, while limit 10 appends LIMIT 10.
    	builder.append("SELECT * FROM ").append(table).append(" ORDER BY ").append(orderBy);
    	if ( limit > 0) 
    		builder.append(" LIMIT ").append(limit);
		return getWritableDatabase().rawQuery(builder.toString(), null);
    }
    
    /**
     * Queries the ID of the specified row with the given values
     * for the specified table.
     */
    public long findRowId(String table, String where, Object... args) {
    	Long id = FoodsUtils.queryLongStatement(getWritableDatabase(),
    			"SELECT _id FROM " + table + " WHERE " + where, args);
    	// -1 means no row matched.
    	return id != null ? id.longValue() : -1;
    }
    
    /**
     * Deletes rows from the specified table whose id equals the passed one.
     * 
     * @param table Table name
     * @param id Id of row to delete, or -1 to delete all rows.
     */
    public int deleteRowSafe(String table, long id) {
    	StringBuilder builder = new StringBuilder(96);
    	builder.append("DELETE FROM ").append(table);
    	// -1 builds WHERE 1, which matches every row; any other id matches a single _id.
    	if ( id == -1) 
    		builder.append(" WHERE 1");
    	else 
    		builder.append(" WHERE ").append("_id").append('=').append(id);
    	SQLiteStatement stmt = getWritableDatabase()
    			.compileStatement(builder.toString());
    	int rows;
    	try {
    		FoodsUtils.bindArguments(stmt, (Object[])null);
    		rows = stmt.executeUpdateDelete();
    	} finally {
    		stmt.close();
    	}
    	// The notice is sent only when something was deleted, using the same foods.db.<table> name
    	// that HistoryRecordTask uses for history.
    	if ( rows > 0) 
    		notifyChange("foods.db." + table);
    	return rows;
    }
    
    /**
     * Broadcasts a local change notification with the given <code>name</code>.
     */
    public static void notifyChange(String name) {
    	// Requires FoodsModule.instance and its imageLoader to be set up, since their context
    	// sends the broadcast.
    	Intent intent = BaseReceiver.createAction(name, null);
		LocalBroadcastManager.getInstance(
				FoodsModule.instance.imageLoader.context).sendBroadcast(intent);
    }
}
