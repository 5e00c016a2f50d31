/*
 * Opens RecipeDetailActivity with recipe ids known to the test server and drives it with key
 * presses. Recipe 12 is checked for its fetched fields and for its cook-step dialog, whose pager
 * moves through the steps and hides the arrow at either end. Recipe 11 exercises the favourite
 * button, whose state is stored in the favourites table and read back when the screen opens again.
 * An unknown id replaces the content with the error view.
 */
package tv.fun.foods.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import app.media.FoodsUtils;
import foods.stub.TvBox;
import tv.fun.foods.AppTestBase;
import tv.fun.foods.R;

public class RecipeDetailActivityTest extends AppTestBase {

    /** Presses DOWN until the view has focus; the page's first focus is the scroll view or the recipe card. */
    private static void downTo(View view) {
        // At most four presses are tried; if focus never arrives, the assert fails instead of the
        // loop running on.
        for (int i = 0; i < 4 && !view.isFocused(); i++) {
            TvBox.press("down");
        }
        assertTrue(view.isFocused());
    }

    @Test
    public void showsTheRecipeAndPagesThroughItsCookSteps() {
        RecipeDetailActivity detail = open(RecipeDetailActivity.class, new Intent().putExtra("id", 12));
        // The detail is fetched exactly once for the id.
        assertEquals(1, requests("/food/recipe/detail/?id=12"));
        assertTrue(texts(detail.container).containsAll(Arrays.asList("糖醋排骨", "时间：45分钟", "王师傅", "排骨 500g", "步骤2", "加糖醋汁收汁。")));
        downTo(detail.cookStepContainer.getChildAt(0));
        TvBox.press("ok");
        RecipeDetailActivity.CookStepDialog dialog = (RecipeDetailActivity.CookStepDialog) ShadowDialog.getLatestDialog();
        assertEquals(0, dialog.stepPager.getCurrentItem());
        // On the first step there is nothing to the left, so the left arrow is gone; after RIGHT
        // to index 1, the last step here, the right arrow is gone instead.
        assertEquals(View.GONE, dialog.leftArrow.getVisibility());
        assertTrue(texts(dialog.stepPager.getChildAt(0)).contains("1. 排骨焯水后煎黄。"));
        TvBox.press("right");
        assertEquals(1, dialog.stepPager.getCurrentItem());
        assertEquals(View.VISIBLE, dialog.leftArrow.getVisibility());
        assertEquals(View.GONE, dialog.rightArrow.getVisibility());
    }

    @Test
    public void favoriteButtonAddsAndRemovesTheRecipe() {
        RecipeDetailActivity detail = open(RecipeDetailActivity.class, new Intent().putExtra("id", 11));
        downTo(detail.favoriteButton);
        TvBox.press("ok");
        assertEquals(detail.getString(R.string.favorite_ok), detail.favoriteButton.getText().toString());
        // queryFavorites(0) is read at its first row, which is the only favourite this test has
        // added.
        try (Cursor c = FoodsUtils.queryFavorites(0)) {
            assertTrue(c.moveToFirst());
            // The stored row holds the id, name, image and a source of 1, the value the recipe
            // favourite is saved with.
            assertEquals("11|红烧肉|http://media.example/img/r11.png|1", c.getString(1) + "|" + c.getString(2) + "|" + c.getString(3) + "|" + c.getInt(4));
        }
        TvBox.press("back");
        // Reopening reads the stored favourite, so the button starts in its added state before any
        // press.
        detail = open(RecipeDetailActivity.class, new Intent().putExtra("id", 11));
        assertEquals(detail.getString(R.string.favorite_ok), detail.favoriteButton.getText().toString());
        downTo(detail.favoriteButton);
        TvBox.press("ok");
        assertEquals(detail.getString(R.string.menu_favorite), detail.favoriteButton.getText().toString());
        // findFavoriteId gives -1 once the row for id 11 with source 1 is removed.
        assertEquals(-1, FoodsUtils.findFavoriteId("11", 1));
    }

    @Test
    public void noRecipeShowsTheErrorView() {
        RecipeDetailActivity detail = open(RecipeDetailActivity.class, new Intent().putExtra("id", 999));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.error_view).getVisibility());
        // The container is GONE rather than INVISIBLE, so the error view takes the whole screen.
        assertEquals(View.GONE, detail.container.getVisibility());
    }
}
