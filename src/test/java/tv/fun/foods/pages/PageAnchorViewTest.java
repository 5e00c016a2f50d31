/*
 * Checks the anchors tab on the home screen. Four right presses reach it. It must then request the
 * first page of anchors exactly once and show every anchor name in the server catalogue, and down
 * plus OK must open AnchorDetailActivity for "a1".
 */
package tv.fun.foods.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.json.JSONArray;
import org.junit.Test;

import foods.stub.TvBox;
import tv.fun.foods.AppTestBase;
import tv.fun.foods.R;
import tv.fun.foods.ui.AnchorDetailActivity;

public class PageAnchorViewTest extends AppTestBase {

    @Test
    public void anchorTabShowsThePagedGridAndOpensAnAnchor() throws Exception {
        // Taken before launch because earlier tests in the class share the server's request log;
        // this test expects exactly one more request.
        long first = requests("/orange/anchors?pg=1&pz=64");
        Activity home = TvBox.launch();
        TvBox.waitFor(3000);
        for (int i = 0; i < 4; i++) {
            TvBox.press("right");
        }
        TvBox.waitFor(2000);
        // The PageAnchorView is the parent of the content view found by its id.
        PageAnchorView page = (PageAnchorView) home.findViewById(R.id.page_anchor_content).getParent();
        JSONArray anchors = server.cat.getJSONArray("anchors");
        assertEquals(first + 1, requests("/orange/anchors?pg=1&pz=64"));
        assertEquals(anchors.length(), page.adapter.getItemCount());
        String grid = TvBox.describe(page);
        for (int i = 0; i < anchors.length(); i++) {
            assertTrue(grid.contains(anchors.getJSONObject(i).getString("name")));
        }
        TvBox.press("down");
        TvBox.press("ok");
        assertTrue(TvBox.top() instanceof AnchorDetailActivity);
        assertEquals("a1", TvBox.top().getIntent().getStringExtra("anchorId"));
    }
}
