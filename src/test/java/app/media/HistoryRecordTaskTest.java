/*
 * Checks HistoryRecordTask both through the player and directly. A played video gets one history
 * row with its name, image, source and duration. Recording a media id that is already present only
 * refreshes update_time and keeps the stored fields. Every record, including an update, broadcasts
 * "foods.db.history".
 */
package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import foods.stub.TvBox;
import tv.fun.foods.AppTestBase;
import tv.fun.foods.FoodsModule;
import tv.fun.foods.ui.VideoPlayerActivity;
import tv.fun.foods.ui.VideoPlayerActivityTest;

public class HistoryRecordTaskTest extends AppTestBase {

    /**
     * Returns the first column of the first row as text; the checks use it for joined row strings,
     * counts and times.
     */
    static String query(String sql) {
        return DatabaseUtils.stringForQuery(FoodsModule.instance.database.getReadableDatabase(), sql, null);
    }

    @Test
    public void playingRecordsTheVideoAndAReplayRefreshesItsTime() {
        VideoPlayerActivityTest.play("v4");
        // The expected row joins media_id, name, img, source and duration with '|', taken from the
        // test server's data for v4.
        assertEquals("v4|清炒时蔬|http://media.example/img/v4.png|0|01:50",
                query("SELECT media_id||'|'||name||'|'||img||'|'||source||'|'||duration FROM history WHERE media_id='v4'"));
        long first = Long.parseLong(query("SELECT update_time FROM history WHERE media_id='v4'"));
        // The pause lets the replay's record carry a later update_time than the first.
        TvBox.waitFor(5500);
        Activity home = TvBox.top();
        home.startActivity(new Intent(home, VideoPlayerActivity.class).putExtra("mediaId", "v4"));
        TvBox.waitFor(3000);
        // The replay keeps a single row for v4 instead of adding another.
        assertEquals("1", query("SELECT count(*) FROM history WHERE media_id='v4'"));
        assertTrue(Long.parseLong(query("SELECT update_time FROM history WHERE media_id='v4'")) > first);
    }

    @Test
    public void aKnownMediaOnlyGetsANewTimeAndEachRecordBroadcasts() throws Exception {
        Context context = FoodsModule.instance.imageLoader.context;
        List<Intent> heard = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                heard.add(intent);
            }
        }, new IntentFilter("foods.db.history"));
        SQLiteDatabase db = FoodsModule.instance.database.getWritableDatabase();

        new HistoryRecordTask(JsonUtil.parse("{\"media_id\":\"m1\",\"name\":\"one\",\"still\":\"s1\",\"duration\":\"01:00\"}", null)).run();
        new HistoryRecordTask(JsonUtil.parse("{\"media_id\":\"m2\",\"name\":\"two\"}", null)).run();
        // Setting every time to 1 makes a refresh visible: only m1 is recorded again, so only m1
        // rises above 1.
        db.execSQL("UPDATE history SET update_time=1");
        new HistoryRecordTask(JsonUtil.parse("{\"media_id\":\"m1\",\"name\":\"renamed\"}", null)).run();
        shadowOf(Looper.getMainLooper()).idle();

        // m1 keeps "one" and s1 even though the third record says "renamed"; m2, which had no
        // still or duration, stores empty strings for both.
        assertEquals("m1|one|s1|01:00,m2|two||", query("SELECT group_concat(r) FROM (SELECT media_id||'|'||name||'|'||img||'|'||duration r FROM history ORDER BY _id)"));
        assertTrue(Long.parseLong(query("SELECT update_time FROM history WHERE media_id='m1'")) > 1);
        assertEquals("1", query("SELECT update_time FROM history WHERE media_id='m2'"));
        // Three records give three broadcasts, the update-only one included.
        assertEquals(3, heard.size());
    }
}
