/*
 * Tests the "my" tab, child 5 of the ViewPager, built from the app database's subscribe, favorite
 * and history tables. It checks that the tab shows a newly inserted favorite once focus leaves and
 * comes back, and that its tiles open SettingActivity and AboutActivity. Rows are inserted before
 * launch so the page reads them when it is first shown.
 */
package tv.fun.foods.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import app.media.DataMap;
import app.media.FoodsUtils;
import foods.stub.TvBox;
import tv.fun.foods.AppTestBase;
import tv.fun.foods.FoodsModule;
import tv.fun.foods.R;
import tv.fun.foods.ui.AboutActivity;
import tv.fun.foods.ui.SettingActivity;
import tv.fun.foods.widget.ViewPager;

public class PageSettingViewTest extends AppTestBase {

    @Test
    public void myTabListsTheTablesRefreshesAfterABroadcastAndOpensTheTiles() {
        SQLiteDatabase db = FoodsModule.instance.database.getWritableDatabase();
        // Values are given in the table's column order, with NULL for the first column.
        db.execSQL("INSERT INTO subscribe VALUES (NULL,'a1','王师傅','http://media.example/img/a1.png',0)");
        db.execSQL("INSERT INTO favorite VALUES (NULL,'11','红烧肉','http://media.example/img/r11.png',1,'')");
        // Five history rows, more than the section shows, so it ends with the "more" slot.
        for (int i = 1; i <= 5; i++) {
            db.execSQL("INSERT INTO history VALUES (NULL,'v" + i + "','v" + i + "','',0,'03:00'," + i + ")");
        }
        Activity home = TvBox.launch();
        TvBox.waitFor(2000);
        for (int i = 0; i < 5; i++) {
            TvBox.press("right");
        }
        PageSettingView page = (PageSettingView) ((ViewPager) home.findViewById(R.id.foods_contents)).getChildAt(5);
        List<String> texts = texts(page);
        assertEquals(Arrays.asList("订阅", "王师傅", "收藏", "红烧肉", "历史"), texts.subList(0, 5));
        // a full history section: 3 cards and the "more" slot
        assertEquals(12, texts.size());
        assertEquals("更多", texts.get(11));

        DataMap recipe = new DataMap();
        recipe.entries.put("recipe_id", 12);
        recipe.entries.put("name", "糖醋排骨");
        FoodsUtils.insertFavorite(recipe, 1);
        // Moving left and back right makes the page show the new favorite, listed before the older
        // one.
        TvBox.press("left");
        TvBox.press("right");
        assertEquals(Arrays.asList("收藏", "糖醋排骨", "红烧肉"), texts(page).subList(2, 5));

        // Four downs and OK open SettingActivity; after Back, two rights and OK open
        // AboutActivity.
        for (int i = 0; i < 4; i++) {
            TvBox.press("down");
        }
        TvBox.press("ok");
        assertTrue(TvBox.top() instanceof SettingActivity);
        TvBox.press("back");
        TvBox.press("right");
        TvBox.press("right");
        TvBox.press("ok");
        assertTrue(TvBox.top() instanceof AboutActivity);
    }
}
