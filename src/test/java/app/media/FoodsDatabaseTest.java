/*
 * Checks the rules of the shared module database under Robolectric. History keeps only its newest
 * rows, favourite and subscription lookups return the row id or -1, and deletes broadcast the
 * table's action only when a row was removed. Broadcasts go through LocalBroadcastManager and are
 * counted only after the main looper has been idled.
 */
package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import tv.fun.foods.FoodsModule;

@RunWith(RobolectricTestRunner.class)
public class FoodsDatabaseTest {

    private final FoodsDatabase database = FoodsModule.instance.database;
    private final SQLiteDatabase db = database.getWritableDatabase();

    /**
     * Builds the minimal item that insertFavorite and insertSubscription take: the id under the
     * given key and a name of "n" plus the id.
     */
    private static DataMap item(String key, Object id) {
        DataMap item = new DataMap();
        item.entries.put(key, id);
        item.entries.put("name", "n" + id);
        return item;
    }

    @Test
    public void historyKeepsThe48NewestRows() {
        for (int t = 1; t <= 49; t++) {
            // The last bound value is update_time, set to t, so row 1 is the oldest. After 49
            // inserts, 48 rows remain and the smallest time is 2, which shows that the oldest row
            // was dropped.
            FoodsUtils.insertWithBindings(db, "INSERT INTO history VALUES (NULL,?,'','',0,'',?)", "v" + t, t);
        }
        assertEquals(48, DatabaseUtils.queryNumEntries(db, "history"));
        assertEquals(2, DatabaseUtils.longForQuery(db, "SELECT MIN(update_time) FROM history", null));
    }

    @Test
    public void lookupsGiveTheRowIdOrMinusOne() {
        assertEquals(-1, FoodsUtils.findFavoriteId("11", 1));
        long id = FoodsUtils.insertFavorite(item("recipe_id", 11), 1);
        assertNotEquals(-1, id);
        assertEquals(id, FoodsUtils.findFavoriteId("11", 1));
        // The second argument is part of the lookup: recipe 11 saved with 1 is not found with 0.
        assertEquals(-1, FoodsUtils.findFavoriteId("11", 0));

        assertEquals(-1, FoodsUtils.findSubscriptionId("a1"));
        id = FoodsUtils.insertSubscription(item("anchor_id", "a1"));
        assertEquals(id, FoodsUtils.findSubscriptionId("a1"));
    }

    @Test
    public void deleteByRowOrAllBroadcastsOnlyWhenARowWent() {
        Context context = RuntimeEnvironment.getApplication();
        List<String> heard = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BaseReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                heard.add(intent.getAction());
            }
        }, new IntentFilter("foods.db.subscribe"));
        for (String anchor : new String[]{"a1", "a2", "a3"}) {
            // Raw execSQL inserts send no broadcast; the count of 1 below comes from the delete
            // alone.
            db.execSQL("INSERT INTO subscribe VALUES (NULL,?,'','',0)", new Object[]{anchor});
        }
        long a1 = FoodsUtils.findSubscriptionId("a1");

        // A missing id deletes nothing and, as the later count of 1 shows, sends no broadcast.
        assertEquals(0, FoodsUtils.deleteSubscriptionById(99));
        assertEquals(1, FoodsUtils.deleteSubscriptionById(a1));
        assertEquals(-1, FoodsUtils.findSubscriptionId("a1"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, heard.size());

        // A rowId of -1 deletes every row in the table. The second call finds none, returns 0 and
        // sends nothing, so only 2 broadcasts are heard in total.
        assertEquals(2, database.deleteRowSafe("subscribe", -1));
        assertEquals(0, database.deleteRowSafe("subscribe", -1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, heard.size());
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "subscribe"));
    }
}
