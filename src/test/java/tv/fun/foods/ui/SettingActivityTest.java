/*
 * Opens SettingActivity and reads its rows through the recycler view's layout manager. The first
 * row switches the default clarity: LEFT and RIGHT step through the choices, wrapping at the ends,
 * and each change is saved in the module's settings. The second row shows the image cache size,
 * and OK on it empties the cache directory. The fourth row opens AboutActivity.
 */
package tv.fun.foods.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import java.io.File;
import java.io.RandomAccessFile;

import app.media.CacheTrimmer;
import foods.stub.TvBox;
import tv.fun.foods.AppTestBase;
import tv.fun.foods.FoodsModule;
import tv.fun.foods.R;
import tv.fun.foods.widget.TextViewSwitcher;

public class SettingActivityTest extends AppTestBase {

    private static String row(SettingActivity settings, int position, int id) {
        // findViewByPosition returns null for a row that is not laid out, so only rows on screen
        // can be read.
        View row = settings.recyclerView.getLayoutManager().findViewByPosition(position);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Robolectric's ViewAnimator shadow keeps its own displayed child, so both children are looked at. */
    private static boolean shows(TextViewSwitcher switcher, String text) {
        for (int i = 0; i < switcher.textSwitcher.getChildCount(); i++) {
            // contentEquals compares with whatever CharSequence the TextView holds, so styled text
            // still matches.
            if (text.contentEquals(((TextView) switcher.textSwitcher.getChildAt(i)).getText())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void leftAndRightChangeAndSaveTheDefaultClarity() {
        SettingActivity settings = open(SettingActivity.class, new Intent());
        TextViewSwitcher switcher = settings.findViewById(R.id.settings_switcher);
        assertTrue(shows(switcher, "高清"));
        TvBox.press("right");
        assertTrue(shows(switcher, "超清"));
        // The choice is saved on each key press, not when the screen is left.
        assertEquals("超清", FoodsModule.instance.settings.getString("clarity", null));
        TvBox.press("left");
        TvBox.press("left");
        // From 超清 the first LEFT returns to 高清, the second reaches the first choice, and the third
        // wraps to the last, 1080P; getClarity then reads the same saved value.
        TvBox.press("left"); // wraps to the last
        assertTrue(shows(switcher, "1080P"));
        assertEquals("1080P", FoodsModule.instance.getClarity());
    }

    @Test
    public void showsAndClearsTheImageCache() throws Exception {
        File dir = ((CacheTrimmer) FoodsModule.instance.imageLoader.getCache()).cacheDir;
        new File(dir, "a").mkdirs();
        try (RandomAccessFile file = new RandomAccessFile(new File(dir, "a/abc"), "rw")) {
            // A 1536-byte file in a subdirectory gives 1536 / 1024 = 1.5, shown as 1.5K, so the
            // size counts nested files.
            file.setLength(1536);
        }
        SettingActivity settings = open(SettingActivity.class, new Intent());
        assertEquals("1.5K  ›", row(settings, 1, R.id.setting_indicator));
        TvBox.press("down");
        TvBox.press("ok");
        assertEquals("0B  ›", row(settings, 1, R.id.setting_indicator));
        assertTrue(dir.isDirectory());
        // Clearing keeps the cache directory itself but leaves it empty, subdirectory included.
        assertEquals(0, dir.list().length);
    }

    @Test
    public void aboutRowOpensAbout() {
        open(SettingActivity.class, new Intent());
        // Three DOWN presses move from the first row to the fourth.
        for (int i = 0; i < 3; i++) {
            TvBox.press("down");
        }
        TvBox.press("ok");
        assertTrue(TvBox.top() instanceof AboutActivity);
        assertTrue(texts(TvBox.top().getWindow().getDecorView()).contains("版本 1.0.0.2"));
    }
}
