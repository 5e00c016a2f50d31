package tv.fun.foods.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.fun.foods.R;
import tv.fun.foods.widget.TitleView;
import tv.fun.foods.widget.ViewPager;

@RunWith(RobolectricTestRunner.class)
public class FoodsActivityTest {

    @Test
    public void launcherStartsHomeWithTitleBarAndPager() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("tv.fun.foods");
        assertEquals(FoodsActivity.class.getName(), launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(FoodsActivity.class, launch).setup().get();
        assertTrue(activity.findViewById(R.id.foods_title) instanceof TitleView);
        assertTrue(activity.findViewById(R.id.foods_contents) instanceof ViewPager);
    }
}
