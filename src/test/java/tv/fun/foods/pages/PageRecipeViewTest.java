/*
 * Tests the meal tab, PageRecipeView, which is child 1 of the ViewPager. It checks the titles and
 * tag contents, that moving to the second title fetches its tag tree exactly once, and that OK on
 * a tag opens RecipeListActivity with its id, name and path values.
 */
package tv.fun.foods.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;

import java.util.Arrays;

import app.media.PlayerUtils;
import foods.stub.TvBox;
import tv.fun.foods.AppTestBase;
import tv.fun.foods.R;
import tv.fun.foods.ui.RecipeListActivity;
import tv.fun.foods.widget.ViewPager;

public class PageRecipeViewTest extends AppTestBase {

    @Test
    public void mealTabShowsTagsAndSubTagsAndOpensARecipeList() {
        Activity home = TvBox.launch();
        TvBox.waitFor(2000);
        TvBox.press("right");
        PageRecipeView page = (PageRecipeView) ((ViewPager) home.findViewById(R.id.foods_contents)).getChildAt(1);
        // The first title's tree is shown on arrival, with group headings between the entries.
        assertEquals(Arrays.asList("家常菜", "烘焙"), texts(page.titleView));
        assertEquals(Arrays.asList("肉类", "红烧肉", "糖醋排骨", "素菜", "清炒时蔬"), texts(page.contentView));
        TvBox.press("down");
        TvBox.press("left");
        TvBox.press("down");
        TvBox.waitFor(1000);
        // This is the class's only test, so the count since the server started must be exactly 1.
        assertEquals(1, requests("/food/recipe/toptag/tree?id=2"));
        assertEquals(Arrays.asList("甜点", "戚风蛋糕", "面包"), texts(page.contentView));
        TvBox.press("right");
        TvBox.press("ok");
        Intent intent = TvBox.top().getIntent();
        assertTrue(TvBox.top() instanceof RecipeListActivity);
        assertEquals(201, intent.getIntExtra("id", 0));
        assertEquals("戚风蛋糕", intent.getStringExtra("name"));
        // The path values record the title as level_1 and the group heading as floor.
        assertEquals("烘焙", PlayerUtils.getPathValues(intent).getAsString("level_1"));
        assertEquals("甜点", PlayerUtils.getPathValues(intent).getAsString("floor"));
    }
}
