/*
 * Fills the subscribe, favorite and history tables directly through the module's database, then
 * opens HistoryActivity and reads the texts of each pager page. Pager children 0, 1 and 2 list
 * subscriptions, favourites and history, and default_page picks the page shown first. The menu's
 * first entry deletes the focused row and its second entry clears the whole table of the current
 * page; both change the database and the shown list together. The second test leaves for an anchor
 * screen and comes back while the hidden history list reloads.
 */
package tv.fun.foods.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Arrays;
import java.util.Collections;

import foods.stub.TvBox;
import tv.fun.foods.AppTestBase;
import tv.fun.foods.FoodsModule;

public class HistoryActivityTest extends AppTestBase {

    @Test
    public void pagesListTheTablesAndMenuDeletesOneRowThenAll() {
        SQLiteDatabase db = FoodsModule.instance.database.getWritableDatabase();
        // NULL in the first column lets SQLite assign the row id; the other values follow each
        // table's column order.
        db.execSQL("INSERT INTO subscribe VALUES (NULL,'a1','王师傅','',0)");
        db.execSQL("INSERT INTO favorite VALUES (NULL,'11','红烧肉','',1,'')");
        db.execSQL("INSERT INTO favorite VALUES (NULL,'v3','糖醋排骨','',0,'04:10')");
        db.execSQL("INSERT INTO history VALUES (NULL,'v1','红烧肉的做法','',0,'03:20',1)");
        db.execSQL("INSERT INTO history VALUES (NULL,'v2','红烧肉不腻的秘诀','',0,'02:45',2)");
        HistoryActivity history = open(HistoryActivity.class, new Intent().putExtra("default_page", 2));
        assertEquals(Collections.singletonList("王师傅"), texts(history.contentPager.getChildAt(0)));
        // A favourite shows a duration text only when one is stored: the v3 row gives 04:10 before
        // its name, while the 11 row, with an empty duration, gives only its name.
        assertEquals(Arrays.asList("04:10", "糖醋排骨", "红烧肉"), texts(history.contentPager.getChildAt(1)));
        // The expected history order puts v2, whose last column is 2, before v1, whose last column
        // is 1.
        assertEquals(Arrays.asList("02:45", "红烧肉不腻的秘诀", "03:20", "红烧肉的做法"), texts(history.contentPager.getChildAt(2)));

        TvBox.press("down");
        TvBox.press("menu");
        TvBox.press("ok"); // delete the focused row
        // The delete removes v2 from both the list and the table; the remaining row's texts now
        // also include the ▶ mark.
        assertEquals(Arrays.asList("03:20", "▶", "红烧肉的做法"), texts(history.contentPager.getChildAt(2)));
        assertEquals("v1", DatabaseUtils.stringForQuery(db, "SELECT group_concat(media_id) FROM history", null));

        TvBox.press("menu");
        TvBox.press("down");
        TvBox.press("ok"); // clear
        // Clearing empties only the history table: both favourites stay, and the page shows its
        // empty text.
        assertEquals(Collections.singletonList("暂无内容"), texts(history.contentPager.getChildAt(2)));
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "history"));
        assertEquals(2, DatabaseUtils.queryNumEntries(db, "favorite"));
    }

    @Test
    public void backFromASubscriptionKeepsFocusOnItsCardWhileTheHiddenHistoryListReloads() {
        SQLiteDatabase db = FoodsModule.instance.database.getWritableDatabase();
        db.execSQL("INSERT INTO subscribe VALUES (NULL,'a1','王师傅','',0)");
        db.execSQL("INSERT INTO history VALUES (NULL,'v3','糖醋排骨','',0,'04:10',1)");
        // Every media source reports 30 s with a 300 ms preparation, so the anchor screen's video
        // can start within the wait below.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 300));
        HistoryActivity history = open(HistoryActivity.class, new Intent().putExtra("default_page", 0));
        TvBox.press("down");
        View card = history.getWindow().getDecorView().findFocus();
        // Only the card's second text, the anchor name, is checked.
        assertEquals(Collections.singletonList("王师傅"), texts(card).subList(1, 2));
        TvBox.press("ok");
        TvBox.waitFor(4000);
        assertTrue(((AnchorDetailActivity) TvBox.top()).videoView.isPlaying());
        // Playing on the anchor screen adds a history row, giving two rows.
        assertEquals(2, DatabaseUtils.queryNumEntries(db, "history"));
        TvBox.press("back");
        TvBox.waitFor(2000);
        // After BACK, focus must be on the same card view, even though the history page reloads
        // behind it.
        assertEquals(card, history.getWindow().getDecorView().findFocus());
        TvBox.press("ok");
        // A second OK on that card still opens the anchor screen for a1.
        assertEquals("a1", TvBox.top().getIntent().getStringExtra("anchorId"));
    }
}
