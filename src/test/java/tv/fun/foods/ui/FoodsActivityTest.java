package tv.fun.foods.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.Test;

import foods.stub.TvBox;
import tv.fun.foods.AppTestBase;
import tv.fun.foods.R;
import tv.fun.foods.widget.TitleView;
import tv.fun.foods.widget.ViewPager;

public class FoodsActivityTest extends AppTestBase {

    @Test
    public void launcherStartsHomeWithTabsFromTheServer() {
        Activity home = TvBox.launch();
        TvBox.waitFor(3000);
        assertTrue(home instanceof FoodsActivity);
        TitleView titles = home.findViewById(R.id.foods_title);
        ViewPager pages = home.findViewById(R.id.foods_contents);
        assertEquals(6, titles.getChildCount());
        assertEquals(6, pages.getChildCount());
        assertEquals(1, requests("/orange/homepage?block_id=308"));
        assertEquals(1, requests("/fun_ott/food_start"));
        // the main tab is focused and its page shown
        View focused = titles.getFocusedChild();
        assertEquals(0, titles.indexOfChild(focused));
        assertEquals(pages.getChildAt(0), pages.getScrollPageView());
    }
}
