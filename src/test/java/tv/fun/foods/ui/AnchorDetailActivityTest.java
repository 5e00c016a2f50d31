package tv.fun.foods.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import java.util.Arrays;

import app.media.PlayerUtils;
import foods.stub.TvBox;
import tv.fun.foods.AppTestBase;
import tv.fun.foods.R;

public class AnchorDetailActivityTest extends AppTestBase {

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
        assertTrue(((TextView) a.findViewById(R.id.video_desc)).getText().toString()
                .endsWith("2" + a.getString(R.string.video_count_suffix)));
        // six related anchors, the label, then the anchor's two videos
        assertEquals(Arrays.asList("李厨", "烘焙小张", "探店阿明", "川菜老刘", "面点王姐", "素食阿宁",
                a.getString(R.string.video_title), "03:20", "红烧肉的做法", "02:45", "红烧肉不腻的秘诀"), texts(a.recommendList));
        assertEquals(Arrays.asList("@ 红烧肉的做法", "红烧肉不腻的秘诀"), texts(a.playList));
        assertTrue(a.videoView.isPlaying());

        for (String key : new String[] {"right", "down", "down", "down", "ok"}) {
            TvBox.press(key);
        }
        Activity player = TvBox.top();
        assertTrue(player instanceof VideoPlayerActivity);
        assertEquals("v2", player.getIntent().getStringExtra("mediaId"));
    }

    @Test
    public void unknownAnchorShowsTheErrorView() {
        AnchorDetailActivity a = open("a404");
        assertEquals(View.VISIBLE, a.findViewById(R.id.error_view).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.anchor_detail_scroll).getVisibility());
    }
}
