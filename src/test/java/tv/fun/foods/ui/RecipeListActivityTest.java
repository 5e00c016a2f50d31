/*
 * Opens RecipeListActivity for a tag id and name. The activity fetches recipes by tag id and
 * videos by tag name, then shows a recipe page and a video page in its pager. The first test
 * checks both requests and the page titles, and checks that OK on a recipe opens its detail with
 * the page name recorded in its path values. The second test adds a tag with 70 videos to the
 * shared server catalogue to check paging of the video grid as focus moves down, then removes them
 * again. An unknown tag shows the empty text on both pages.
 */
package tv.fun.foods.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;

import app.media.PlayerUtils;
import app.media.RecyclerFrameLayout;
import foods.stub.TvBox;
import tv.fun.foods.AppTestBase;

public class RecipeListActivityTest extends AppTestBase {

    @Test
    public void showsTheTagsRecipesAndVideosAndOpensARecipe() {
        RecipeListActivity list = open(RecipeListActivity.class, new Intent().putExtra("id", 101).putExtra("name", "红烧肉"));
        TvBox.waitFor(1000);
        assertEquals(1, requests("/food/recipebytag/?id=101"));
        // The video query carries the tag name URL-encoded, not the tag id, and asks for page 1 of
        // 64 items.
        assertEquals(1, requests("/orange/vretrieve?vtype=1048,1049&tag=%E7%BA%A2%E7%83%A7%E8%82%89&pg=1&pz=64"));
        assertEquals("[菜谱, 视频, 红烧肉]", texts(list.titleView.getRootView()).subList(0, 3).toString());
        TvBox.press("right");
        assertTrue(texts(list.contentPager.getChildAt(1)).containsAll(Arrays.asList("红烧肉的做法", "红烧肉不腻的秘诀")));
        TvBox.press("left");
        TvBox.press("down");
        TvBox.press("ok");
        TvBox.waitFor(1000);
        RecipeDetailActivity detail = (RecipeDetailActivity) TvBox.top();
        assertEquals(11, detail.getIntent().getIntExtra("id", 0));
        // The detail's path values record the page the recipe was opened from, 菜谱 under floor1.
        assertEquals("菜谱", PlayerUtils.getPathValues(detail.getIntent()).getAsString("floor1"));
    }

    @Test
    public void downGoesPastTheThirdRowToTheSecondPageOfVideos() throws Exception {
        JSONArray subTags = server.cat.getJSONArray("tags").getJSONObject(0).getJSONArray("groups").getJSONObject(0)
                .getJSONArray("subTags");
        JSONArray videos = server.cat.getJSONArray("videos"), many = new JSONArray();
        for (int i = 0; i < 70; i++) {
            // Each copy is cloned from the first stock video through its JSON text, so the fields
            // that are not overridden stay the same; the media ids run from r0 to r69.
            videos.put(new JSONObject(videos.getJSONObject(0).toString()).put("media_id", "r" + i).put("name", "大盘鸡" + i));
            many.put("r" + i);
        }
        // The new sub tag lists recipe 11 and all 70 new videos.
        subTags.put(new JSONObject().put("id", 109).put("name", "大盘鸡").put("recipes", new JSONArray().put(11)).put("videos", many));
        try {
            RecipeListActivity list = open(RecipeListActivity.class, new Intent().putExtra("id", 109).putExtra("name", "大盘鸡"));
            TvBox.waitFor(1000);
            TvBox.press("right");
            RecyclerView grid = ((RecyclerFrameLayout) list.contentPager.getChildAt(1)).recyclerView;
            for (int row = 0; row < 17; row++) {
                TvBox.press("down");
                // The grid shows four items per row, so DOWN press number row+1 lands on position
                // row*4; the 17th press reaches position 64, past the 64 items of the first page,
                // which forces the second page to load.
                assertEquals(row * 4, grid.getChildAdapterPosition(grid.getFocusedChild()));
            }
            // item 65, from the second page
            TvBox.waitFor(1000);
            assertTrue(texts(grid.getFocusedChild()).contains("大盘鸡64"));
        } finally {
            // Cleanup removes the added sub tag and every video after the six stock ones, because
            // server.cat is shared.
            subTags.remove(subTags.length() - 1);
            while (videos.length() > 6) {
                videos.remove(6);
            }
        }
    }

    @Test
    public void anUnknownTagShowsTheEmptyStateOnBothPages() {
        RecipeListActivity list = open(RecipeListActivity.class, new Intent().putExtra("id", 999).putExtra("name", "无"));
        TvBox.waitFor(1000);
        for (int i = 0; i < 2; i++) {
            RecyclerFrameLayout page = (RecyclerFrameLayout) list.contentPager.getChildAt(i);
            // Both pages hide their grid and show only the empty text.
            assertEquals(View.GONE, page.recyclerView.getVisibility());
            assertEquals("[暂无内容]", texts(page).toString());
        }
    }
}
