/*
 * Tests AnchorDetailActivity opened through PlayerUtils.openAnchorDetail from home. It covers the
 * profile, related anchors and videos, playback and opening a video full screen, an anchor with no
 * videos, videos loaded past the server's first page, and the error view for an unknown id. Every
 * test goes through open. The paging test appends 70 videos to the shared catalogue and removes
 * them in finally.
 */
package tv.fun.foods.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.media.JsonUtil;
import app.media.PlayerUtils;
import foods.stub.TvBox;
import tv.fun.foods.AppTestBase;
import tv.fun.foods.R;

public class AnchorDetailActivityTest extends AppTestBase {

    /**
     * Waits 2500 ms for home and 4000 ms for the detail screen to load, then takes the top
     * activity.
     */
    static AnchorDetailActivity open(String anchorId) {
        Activity home = TvBox.launch();
        TvBox.waitFor(2500);
        PlayerUtils.openAnchorDetail(home, anchorId, new ContentValues(), 0);
        TvBox.waitFor(4000);
        return (AnchorDetailActivity) TvBox.top();
    }

    @Test
    public void anchorShowsProfileRelatedAnchorsPlaysItsVideosAndOpensOneFullScreen() {
        AnchorDetailActivity a = open("a1");
        assertEquals("王师傅", ((TextView) a.findViewById(R.id.anchor_name)).getText().toString());
        assertEquals("做了三十年家常菜。", ((TextView) a.findViewById(R.id.anchor_desc)).getText().toString());
        // The text must end with the count 2 and the count suffix, matching the anchor's two
        // videos listed below.
        assertTrue(((TextView) a.findViewById(R.id.video_desc)).getText().toString()
                .endsWith("2" + a.getString(R.string.video_count_suffix)));
        // six related anchors, the label, then the anchor's two videos
        assertEquals(Arrays.asList("李厨", "烘焙小张", "探店阿明", "川菜老刘", "面点王姐", "素食阿宁",
                a.getString(R.string.video_title), "03:20", "红烧肉的做法", "02:45", "红烧肉不腻的秘诀"), texts(a.recommendList));
        assertEquals(Arrays.asList("@ 红烧肉的做法", "红烧肉不腻的秘诀"), texts(a.playList));
        assertTrue(a.videoView.isPlaying());

        // Right, three downs and OK reach the second video, which opens VideoPlayerActivity with
        // mediaId v2.
        for (String key : new String[] {"right", "down", "down", "down", "ok"}) {
            TvBox.press(key);
        }
        Activity player = TvBox.top();
        assertTrue(player instanceof VideoPlayerActivity);
        assertEquals("v2", player.getIntent().getStringExtra("mediaId"));
    }

    @Test
    public void anAnchorWithNoVideosKeepsItsFullScreenOnUpAndDown() {
        AnchorDetailActivity a = open("a5");
        // These keys leave the player full screen; the later up and down neither leave it nor open
        // another activity.
        for (String key : new String[] {"up", "up", "left", "ok", "down", "up"}) {
            TvBox.press(key);
        }
        assertTrue(a.videoContainer.isFullScreen());
        assertEquals(a, TvBox.top());
    }

    @Test
    public void playListAndVideoGridGoOnWithTheSecondServerPage() throws Exception {
        JSONArray videos = server.cat.getJSONArray("videos");
        int before = videos.length();
        for (int i = 1; i <= 70; i++) {
            // Each copy of the first video gets its own media_id and name, so any item loaded
            // twice or skipped shows up in the name checks.
            videos.put(new JSONObject(videos.getJSONObject(0).toString()).put("media_id", "w" + i).put("name", "王" + i + "号"));
        }
        try {
            AnchorDetailActivity a = open("a1");
            a.playList.scrollToPosition(71);
            TvBox.waitFor(3000);
            List<String> names = new ArrayList<>();
            for (int i = 64; i < 72; i++) {
                // The items at and after 64 must be consecutive names, with no gap or repeat after
                // the loads.
                names.add(JsonUtil.asText(a.playListAdapter.peekItem(i).entries.get("name"), ""));
            }
            assertEquals(Arrays.asList("王63号", "王64号", "王65号", "王66号", "王67号", "王68号", "王69号", "王70号"), names);
            a.recommendList.scrollToPosition(78);
            TvBox.waitFor(3000);
            Set<String> grid = new HashSet<>();
            // Positions 0 to 6 hold the six related anchors and the label, so videos start at 7.
            // add returns false on a duplicate name, which would mean a page was added twice.
            for (int i = 7; i < 79; i++) {
                assertTrue(grid.add(JsonUtil.asText(a.recommendAdapter.peekItem(i).entries.get("name"), "")));
            }
        } finally {
            // Removes from index before until the list is back to its original length, so later
            // tests see the original catalogue.
            while (videos.length() > before) {
                videos.remove(before);
            }
        }
    }

    @Test
    public void unknownAnchorShowsTheErrorView() {
        // For an id the server does not know, the error view is shown and the detail content is
        // gone.
        AnchorDetailActivity a = open("a404");
        assertEquals(View.VISIBLE, a.findViewById(R.id.error_view).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.anchor_detail_scroll).getVisibility());
    }
}
