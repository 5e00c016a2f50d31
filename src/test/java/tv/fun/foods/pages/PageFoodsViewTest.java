/*
 * Tests the eat tab, PageFoodsView. It checks the title list and item list, the preview list shown
 * for another title, the player going full screen and back, and that play data errors move on to
 * the next item three times before the error is shown. eatPage brings both tests to the tab, and
 * drawnOver works out which sibling covers a view's centre, to check which layer is on top.
 */
package tv.fun.foods.pages;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import foods.stub.TvBox;
import tv.fun.foods.AppTestBase;
import tv.fun.foods.R;
import tv.fun.foods.widget.ViewPager;

public class PageFoodsViewTest extends AppTestBase {

    /**
     * From the home tab bar, once its tabs are in, to the eat tab, whose page loads on first view.
     */
    static PageFoodsView eatPage() {
        // The first wait lets the tab bar load before keys are pressed; after two rights the page
        // needs time to load its lists.
        TvBox.waitFor(2000);
        TvBox.press("right");
        TvBox.press("right");
        TvBox.waitFor(3000);
        return (PageFoodsView) ((ViewPager) TvBox.top().findViewById(R.id.foods_contents)).getScrollPageView();
    }

    @Test
    public void eatTabPlaysItsFirstListPreviewsAnotherAndGoesFullScreen() {
        TvBox.launch();
        PageFoodsView page = eatPage();
        assertEquals(asList("家常", "烘焙"), texts(page.titleList));
        assertEquals(asList("@ 红烧肉的做法", "红烧肉不腻的秘诀", "糖醋排骨"), texts(page.currentAdapter.recyclerView));
        assertEquals("红烧肉的做法", ((TextView) page.findViewById(R.id.foods_video_title)).getText().toString());
        assertTrue(page.videoView.isPlaying());

        // down into the list, left to the titles, down to the next title: its preview list
        TvBox.press("down");
        TvBox.press("left");
        TvBox.press("down");
        TvBox.waitFor(1000);
        // Moving focus to another title hides the current list and shows that title's items in the
        // contentAdapter preview list.
        assertFalse(page.currentAdapter.recyclerView.isShown());
        assertEquals(asList("戚风蛋糕", "清炒时蔬"), texts(page.contentAdapter.recyclerView));

        // right to the player tile; OK is full screen, Back leaves it
        TvBox.press("right");
        TvBox.press("right");
        TvBox.press("ok");
        assertTrue(page.videoContainer.isFullScreen());
        assertFalse(TvBox.top().findViewById(R.id.foods_title).isShown());
        assertFalse(page.titleList.isShown() || page.contentAdapter.recyclerView.isShown());
        assertTrue(page.controllerView.isFocused());

        // down in full screen: the next item plays over its info panel, which shows again on Back
        TvBox.press("down");
        TvBox.waitFor(2000);
        assertEquals("红烧肉不腻的秘诀", ((TextView) page.findViewById(R.id.foods_video_title)).getText().toString());
        // While full screen, the video container covers the info panel's centre; after Back the
        // info panel is on top again.
        assertEquals(page.videoContainer, drawnOver(page.infoContainer));
        TvBox.press("back");
        assertFalse(page.videoContainer.isFullScreen());
        assertEquals(page.infoContainer, drawnOver(page.infoContainer));
        assertTrue(page.playerFocusView.isFocused());
        assertTrue(page.videoView.isPlaying());
    }

    /** The sibling drawn last over the middle of the view, which is what the screen shows there. */
    static View drawnOver(View view) {
        ViewGroup parent = (ViewGroup) view.getParent();
        // Integer division gives the centre pixel of the view within its parent.
        int x = (view.getLeft() + view.getRight()) / 2, y = (view.getTop() + view.getBottom()) / 2;
        // In the default drawing order later children are drawn over earlier ones, so the search
        // runs from the last child. Hidden children are skipped, and null means no shown child
        // covers the point.
        for (int i = parent.getChildCount() - 1; i >= 0; i--) {
            View child = parent.getChildAt(i);
            if (child.isShown() && x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
                return child;
            }
        }
        return null;
    }

    @Test
    public void playDataErrorsSkipToTheNextItemThreeTimesThenShowTheError() throws Exception {
        TvBox.launch();
        PageFoodsView page = eatPage();
        // Without its anchors the server fails every play answer from now on.
        Object anchors = server.cat.remove("anchors");
        try {
            // Play requests from earlier in the class are skipped, so ids lists only this test's
            // requests.
            int before = (int) requests("/orange/play?");
            // OK on the list's second item
            TvBox.press("down");
            TvBox.press("down");
            TvBox.press("ok");
            TvBox.waitFor(3000);
            List<String> ids = new ArrayList<>();
            server.received().stream().filter(line -> line.contains("/orange/play?")).skip(before)
                    .forEach(line -> ids.add(line.replaceAll(".*[?&]id=(\\w+).*", "$1")));
            // OK starts at v2, and each failure moves to the next item, wrapping from v3 to v1.
            // After three skips the fourth request, for v2 again, fails and the error is shown
            // instead of a further skip.
            assertEquals(asList("v2", "v3", "v1", "v2"), ids);
            assertEquals("视频数据错误", ((TextView) page.findViewById(R.id.video_error)).getText().toString());
        } finally {
            server.cat.put("anchors", anchors);
        }
    }
}
