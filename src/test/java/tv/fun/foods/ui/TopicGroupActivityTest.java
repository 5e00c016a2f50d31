/*
 * Starts TopicGroupActivity from the home screen with a topic URL and default_index 2, then checks
 * the loaded page. A known topic lists its titles and plays the first video of the default title,
 * and BACK returns to the same home activity. A topic the server does not know shows the error
 * view. In both cases the loading view is removed.
 */
package tv.fun.foods.ui;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import foods.stub.TvBox;
import tv.fun.foods.AppTestBase;
import tv.fun.foods.R;

public class TopicGroupActivityTest extends AppTestBase {

    static TopicGroupActivity open(Activity from, String url) {
        from.startActivity(new Intent(from, TopicGroupActivity.class).putExtra("url", url).putExtra("default_index", 2));
        TvBox.waitFor(3000);
        // The wait lets the topic request finish before the top activity is returned.
        return (TopicGroupActivity) TvBox.top();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void topicGroupShowsItsTitlesAndPlaysTheDefaultOne() {
        Activity home = TvBox.launch();
        TopicGroupActivity topic = open(home, "http://api.example/orange/titles?topic=t1");
        // The loading view is removed from the layout, not only hidden, so findViewById returns
        // null.
        assertNull(topic.findViewById(R.id.loading_view));
        assertTrue(topic.pageView.isShown());
        List<String> titles = new ArrayList<>();
        TvBox.collectTexts(topic.pageView.titleList, titles);
        assertEquals(asList("家常", "面包店"), titles);
        // default_index 2: the second title's first video, with its description line
        assertEquals("街边面包店", text(topic, R.id.foods_video_title));
        // The description begins with the video length, 03:05, and more text follows the
        // separator.
        assertTrue(text(topic, R.id.foods_video_desc).startsWith("03:05 · "));
        assertTrue(topic.pageView.videoView.isPlaying());
        TvBox.press("back");
        assertSame(home, TvBox.top());

        // an unknown topic: no titles, the error view
        topic = open(home, "http://api.example/orange/titles?topic=none");
        assertNull(topic.findViewById(R.id.loading_view));
        // The second open reuses the same home activity, which is on top again after the BACK
        // above.
        assertTrue(topic.findViewById(R.id.error_view).isShown());
    }
}
