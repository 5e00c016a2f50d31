/*
 * Tests the home's main page, PageMainView. It covers the floors from the catalogue's "main"
 * entry, the recipe feed loaded in pages below them, and the recommend playlist that plays at the
 * top and moves on when a video ends. It also checks that tiles open activities according to their
 * action only while there is a network. Tests that rewrite "main" restore it in finally. The
 * recommend tests set ShadowMediaPlayer's media info so that video durations decide when playback
 * moves on.
 */
package tv.fun.foods.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;

import foods.stub.TvBox;
import tv.fun.foods.AppTestBase;
import tv.fun.foods.R;
import tv.fun.foods.ui.AnchorDetailActivity;
import tv.fun.foods.ui.FoodsActivity;
import tv.fun.foods.ui.TopicGroupActivity;
import tv.fun.foods.ui.VideoDetailActivity;
import tv.fun.foods.widget.RecipeItemView;

public class PageMainViewTest extends AppTestBase {

    private static PageMainView mainPage(Activity home) {
        // The main page is the parent of the view with id page_main_content.
        return (PageMainView) home.findViewById(R.id.page_main_content).getParent();
    }

    @Test
    public void floorsThenTheRecipeFeedPagedFromTheWebRow() throws Exception {
        Activity home = TvBox.launch();
        TvBox.waitFor(3000);
        assertTrue(TvBox.describe(mainPage(home)).contains("名厨"));
        // Taken before the downs; reaching the first recipe card must trigger exactly one more
        // page-2 request.
        long feed = requests("/orange/feed?pg=2&pz=30");
        for (int i = 0; i < 6; i++) {
            TvBox.press("down");
        }
        View card = home.getWindow().getDecorView().findFocus();
        assertTrue(card instanceof RecipeItemView);
        TvBox.waitFor(1000);
        assertTrue(TvBox.describe(card).contains("清炒时蔬"));
        assertTrue(TvBox.describe(mainPage(home)).contains("猜你喜欢"));
        assertEquals(feed + 1, requests("/orange/feed?pg=2&pz=30"));

        // the video floor's row ends at the list's edge, and the next floor begins with its title
        JSONArray floors = server.cat.getJSONArray("main");
        // A catalogue of four of the existing floors, in the order 0, 4, 2, 5. It checks that down
        // from the video floor's row lands on the next floor's title and then on a recipe card.
        server.cat.put("main", new JSONArray().put(floors.get(0)).put(floors.get(4)).put(floors.get(2)).put(floors.get(5)));
        try {
            home = TvBox.launch();
            TvBox.waitFor(3000);
            for (int i = 0; i < 3; i++) {
                TvBox.press("down");
            }
            assertTrue(TvBox.describe(home.getWindow().getDecorView().findFocus()).contains("探店阿明"));
            TvBox.press("down");
            assertTrue(home.getWindow().getDecorView().findFocus() instanceof RecipeItemView);
        } finally {
            server.cat.put("main", floors);
        }
    }

    @Test
    public void recommendPlaylistPlaysAtTopGoesOnAtTheEndAndOpensTheCurrentItem() {
        Activity home = TvBox.launch();
        DataSource first = DataSource.toDataSource("http://media.example/media/v1.mp4");
        // v1 lasts 5000 ms and every other source 60000 ms, so v1 ends well within the 20 s that
        // plays waits. The playlist then moves on to v2, at position 1.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(first.equals(source) ? 5000 : 60000, 300));
        assertTrue(plays(home, "v1.mp4"));
        assertTrue(plays(home, "v2.mp4"));
        assertEquals(1, mainPage(home).getRecommendView().playlistAdapter.currentPosition);
        TvBox.press("down");
        TvBox.press("ok");
        assertTrue(TvBox.top() instanceof VideoDetailActivity);
        assertEquals("v2", TvBox.top().getIntent().getStringExtra("mediaId"));
    }

    @Test
    public void aVideoFloorScrolledBackShowsItsOwnPlaylistFromItsStart() throws Exception {
        // a second video floor lower down, with its own playlist
        JSONArray floors = server.cat.getJSONArray("main");
        // Copied through toString so the edits leave floor 0 untouched; removing the first item of
        // the second data block's items gives this floor a different list.
        JSONObject second = new JSONObject(floors.get(0).toString()).put("name", "floor6");
        second.getJSONArray("data").getJSONObject(1).getJSONArray("items").remove(0);
        // A copy of the floors with index 5 replaced by the new floor and the original floor 5
        // added after it.
        server.cat.put("main", new JSONArray(floors.toString()).put(5, second).put(floors.get(5)));
        try {
            Activity home = TvBox.launch();
            DataSource first = DataSource.toDataSource("http://media.example/media/v1.mp4");
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(first.equals(source) ? 5000 : 60000, 300));
            // The top floor has already moved on to v2 before the scroll starts, so returning to
            // it tests that the playlist starts over.
            assertTrue(plays(home, "v2.mp4"));
            // From now on every source lasts 60000 ms, so nothing moves on by itself during the
            // scrolling.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 300));
            for (int i = 0; i < 26; i++) {
                // Twelve downs go past the second video floor and fourteen ups come back to the
                // top. The top list must show its three items from the start, and OK must open v1,
                // not v2.
                TvBox.press(i < 12 ? "down" : "up");
            }
            assertEquals(Arrays.asList("红烧肉的做法", "红烧肉不腻的秘诀", "糖醋排骨"), texts(mainPage(home).getRecommendView().videoList));
            TvBox.press("down");
            TvBox.press("ok");
            assertEquals("v1", TvBox.top().getIntent().getStringExtra("mediaId"));
        } finally {
            server.cat.put("main", floors);
        }
    }

    /** Lets time pass until the recommend player plays the named file, for at most 20 s. */
    private static boolean plays(Activity home, String file) {
        // 100 rounds of 200 ms give at most 20 s. The main page may not have been built yet, which
        // is why the view is checked for null before it is used.
        for (int i = 0; i < 100; i++) {
            TvBox.waitFor(200);
            View list = home.findViewById(R.id.page_main_content);
            RecommendView recommend = list == null ? null : mainPage(home).getRecommendView();
            if (recommend != null && recommend.videoPlayer.isPlaying()
                    && file.equals(shadowOf(recommend.videoPlayer.player).getSourceUri().getLastPathSegment())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void tilesOpenByTheirActionTemplateOnlyWithANetwork() {
        Activity home = TvBox.launch();
        TvBox.waitFor(3000);
        for (int i = 0; i < 3; i++) {
            TvBox.press("down");
        }
        assertTrue(TvBox.describe(home.getWindow().getDecorView().findFocus()).contains("李厨"));
        ConnectivityManager cm = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // offline: the toast, and nothing opens
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.DISCONNECTED));
        TvBox.press("ok");
        assertTrue(TvBox.top() instanceof FoodsActivity);
        assertEquals(home.getString(R.string.app_no_network), ShadowToast.getTextOfLatestToast());

        shadowOf(cm).setActiveNetworkInfo(online);
        TvBox.press("ok");
        assertTrue(TvBox.top() instanceof AnchorDetailActivity);
        assertEquals("a2", TvBox.top().getIntent().getStringExtra("anchorId"));
        TvBox.press("back");
        TvBox.press("down");
        TvBox.press("ok");
        assertTrue(TvBox.top() instanceof TopicGroupActivity);
        // The topic tile passes its URL and a default_index of 1 to TopicGroupActivity.
        assertEquals("http://api.example/orange/titles?topic=t1", TvBox.top().getIntent().getStringExtra("url"));
        assertEquals(1, TvBox.top().getIntent().getIntExtra("default_index", 0));
    }
}
