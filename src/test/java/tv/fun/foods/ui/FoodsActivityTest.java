/*
 * Drives the launcher home screen through the TvBox stub and the test server from AppTestBase. It
 * checks that startup fetches the homepage block and the start data once each, builds one title
 * and one page per known tab, and focuses the first tab. Key presses then move focus between the
 * tab bar and the page content, and BACK steps out one level at a time before finishing the
 * activity. The last test swaps the server's tab list for a tab of an unrecognised type and
 * restores it afterwards, so later tests see the stock catalogue.
 */
package tv.fun.foods.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import foods.stub.TvBox;
import tv.fun.foods.AppTestBase;
import tv.fun.foods.R;
import tv.fun.foods.pages.PageMainView;
import tv.fun.foods.widget.TitleView;
import tv.fun.foods.widget.ViewPager;

public class FoodsActivityTest extends AppTestBase {

    @Test
    public void launcherStartsHomeWithTabsFromTheServer() {
        // The request counters are read before launch, so the later checks require exactly one new
        // call each, whatever earlier tests in the same process did.
        long home0 = requests("/orange/homepage?block_id=308"), start0 = requests("/fun_ott/food_start");
        Activity home = TvBox.launch();
        TvBox.waitFor(3000);
        assertTrue(home instanceof FoodsActivity);
        TitleView titles = home.findViewById(R.id.foods_title);
        ViewPager pages = home.findViewById(R.id.foods_contents);
        // Six titles and six pages both match the stock tab list; a mismatch means the title bar
        // and the pager are out of step.
        assertEquals(6, titles.getChildCount());
        assertEquals(6, pages.getChildCount());
        assertEquals(home0 + 1, requests("/orange/homepage?block_id=308"));
        assertEquals(start0 + 1, requests("/fun_ott/food_start"));
        // the main tab is focused and its page shown
        View focused = titles.getFocusedChild();
        assertEquals(0, titles.indexOfChild(focused));
        assertEquals(pages.getChildAt(0), pages.getScrollPageView());
    }

    @Test
    public void tabsSwitchPagesAndBackReturnsToTheTabBarThenExits() {
        Activity home = TvBox.launch();
        TvBox.waitFor(4000);
        TitleView titles = home.findViewById(R.id.foods_title);
        ViewPager pages = home.findViewById(R.id.foods_contents);
        PageMainView main = (PageMainView) pages.getChildAt(0);
        // The recommend video must be playing before the switch, otherwise the later isPlaying
        // false check would prove nothing.
        assertTrue(main.getRecommendView().videoPlayer.isPlaying());
        // The count is taken here, after launch, so moving to the second tab must add exactly one
        // tags request.
        long tags = requests("/food/tags");

        TvBox.press("right");
        TvBox.waitFor(1000);
        assertEquals(1, titles.indexOfChild(titles.getFocusedChild()));
        assertEquals(pages.getChildAt(1), pages.getScrollPageView());
        assertEquals(tags + 1, requests("/food/tags"));
        // the main page's video stops when it is left
        assertFalse(main.getRecommendView().videoPlayer.isPlaying());

        TvBox.press("down");
        // Once DOWN moves into the page, the tab bar has no focused child, and focus lies inside
        // the second page.
        assertNull(titles.getFocusedChild());
        assertNotNull(pages.getChildAt(1).findFocus());
        // The first BACK returns focus to the tab that was selected (index 1), not to the first
        // tab; the second BACK finishes the activity and leaves no top activity.
        TvBox.press("back");
        assertEquals(1, titles.indexOfChild(titles.getFocusedChild()));
        TvBox.press("back");
        assertTrue(home.isFinishing());
        assertNull(TvBox.top());
    }

    @Test
    public void tabsOfNoKnownTypeLeaveTheHomeScreenUp() throws Exception {
        // The stock tabs array is kept so the finally block can put it back, because server.cat is
        // shared with the other tests.
        JSONArray tabs = server.cat.getJSONArray("tabs");
        server.cat.put("tabs", new JSONArray().put(new JSONObject().put("type", "shop").put("name", "商城")));
        try {
            Activity home = TvBox.launch();
            TvBox.waitFor(3000);
            assertEquals(0, ((TitleView) home.findViewById(R.id.foods_title)).getChildCount());
            // With no tab of a known type no titles are built, yet the home activity stays on top
            // rather than closing.
            assertEquals(home, TvBox.top());
        } finally {
            server.cat.put("tabs", tabs);
        }
    }
}
