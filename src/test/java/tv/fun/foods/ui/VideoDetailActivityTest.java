/*
 * Reaches VideoDetailActivity the way the app does, through PlayerUtils.openVideoDetail from the
 * launched home screen. The tests check the title, the anchor, the play list and playback. Key
 * presses move through the play list, the favourite and subscribe buttons and the anchor name.
 * Favourites and subscriptions are checked both on screen and in their tables, with SQL that joins
 * the columns into one string. An unknown media id shows the error view and hides the play list.
 */
package tv.fun.foods.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import java.util.Arrays;

import app.media.PlayerUtils;
import foods.stub.TvBox;
import tv.fun.foods.AppTestBase;
import tv.fun.foods.FoodsModule;
import tv.fun.foods.R;

public class VideoDetailActivityTest extends AppTestBase {

    static VideoDetailActivity open(String mediaId) {
        Activity home = TvBox.launch();
        // The first wait lets the home screen load; the second lets the detail fetch its data and
        // start playing.
        TvBox.waitFor(2500);
        PlayerUtils.openVideoDetail(home, mediaId, new ContentValues(), 0);
        TvBox.waitFor(4000);
        return (VideoDetailActivity) TvBox.top();
    }

    static void press(String... keys) {
        for (String key : keys) {
            TvBox.press(key);
        }
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * stringForQuery returns the first column of the first row, so each query here is written to
     * yield a single value.
     */
    static String query(String sql) {
        return DatabaseUtils.stringForQuery(FoodsModule.instance.database.getReadableDatabase(), sql, null);
    }

    @Test
    public void detailPlaysTheVideoSwitchesWithinItsListAndOpensTheAnchor() {
        VideoDetailActivity a = open("v1");
        assertEquals("红烧肉的做法", text(a, R.id.detail_video_title));
        assertEquals("王师傅", text(a, R.id.detail_video_anchor_name));
        // the video first, then the five related ones
        assertEquals(6, a.playListAdapter.getItemCount());
        // The list marks the playing entry with an "@ " prefix and shows the others by their plain
        // names.
        assertEquals(Arrays.asList("@ 红烧肉的做法", "红烧肉不腻的秘诀"), texts(a.playListView).subList(0, 2));
        assertTrue(a.videoView.isPlaying());

        // Two RIGHTs and two DOWNs reach the second list entry; OK plays it on the same screen,
        // fetches its play info once and moves the mark to it.
        press("right", "right", "down", "down", "ok");
        TvBox.waitFor(3000);
        assertEquals("红烧肉不腻的秘诀", text(a, R.id.detail_video_title));
        assertEquals("@ 红烧肉不腻的秘诀", texts(a.playListView).get(1));
        assertEquals(1, requests("/orange/play?id=v2"));
        assertTrue(a.videoView.isPlaying());

        // Three UPs from the list reach the anchor name, and OK opens AnchorDetailActivity with
        // the video's anchor id.
        press("up", "up", "up", "ok");
        Activity anchor = TvBox.top();
        assertTrue(anchor instanceof AnchorDetailActivity);
        assertEquals("a1", anchor.getIntent().getStringExtra("anchorId"));
    }

    @Test
    public void favoriteButtonAddsAndRemovesTheVideo() {
        VideoDetailActivity a = open("v1");
        // One RIGHT from the first focus lands on the favourite button; two reach subscribe.
        press("right", "ok");
        assertEquals(a.getString(R.string.favorite_ok), text(a, R.id.detail_video_favorite));
        // A video is stored with source 0 and keeps its duration text.
        assertEquals("v1|红烧肉的做法|http://media.example/img/v1.png|0|03:20",
                query("SELECT media_id||'|'||name||'|'||img||'|'||source||'|'||duration FROM favorite"));
        press("ok");
        assertEquals(a.getString(R.string.menu_favorite), text(a, R.id.detail_video_favorite));
        // The second OK removes the row, leaving the table empty.
        assertEquals("0", query("SELECT count(*) FROM favorite"));
    }

    @Test
    public void subscribeButtonAddsAndRemovesTheAnchor() {
        VideoDetailActivity a = open("v1");
        press("right", "right", "ok");
        assertEquals(a.getString(R.string.subscribe_ok), text(a, R.id.detail_video_subscribe));
        assertEquals("a1|王师傅|http://media.example/img/a1.png|0",
                query("SELECT anchor_id||'|'||name||'|'||img||'|'||source FROM subscribe"));
        press("ok");
        assertEquals(a.getString(R.string.subscribe), text(a, R.id.detail_video_subscribe));
        assertEquals("0", query("SELECT count(*) FROM subscribe"));
    }

    @Test
    public void unknownVideoShowsTheErrorView() {
        VideoDetailActivity a = open("v404");
        assertEquals(View.VISIBLE, a.findViewById(R.id.error_view).getVisibility());
        // INVISIBLE, not GONE, keeps the list's space in the layout.
        assertEquals(View.INVISIBLE, a.playListView.getVisibility());
    }
}
