/*
 * Drives the eat tab's full-screen player and its VideoControllerView with key presses, using
 * ShadowMediaPlayer to set each video's length and preparation time. fullScreenEatPage must run
 * after TvBox.launch; it walks to the third tab's player tile and leaves the controller focused.
 * The tests cover pause and seek with the progress bar, the next and previous items with a loading
 * view, the times the bar draws, the menu's clarity, play mode, play order and favourite entries,
 * and VideoPlayerActivity's error texts. Tests that change server.cat or the default time zone
 * restore the old value in a finally block.
 */
package tv.fun.foods.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import app.media.DataMap;
import app.media.FoodsUtils;
import app.media.JsonUtil;
import foods.stub.TvBox;
import tv.fun.foods.AppTestBase;
import tv.fun.foods.R;
import tv.fun.foods.pages.PageFoodsView;
import tv.fun.foods.ui.VideoPlayerActivity;

public class VideoControllerViewTest extends AppTestBase {

    static void media(int duration, int preparation) {
        // The provider applies to every source, so it sets up each media player prepared
        // afterwards until it is replaced.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(duration, preparation));
    }

    /**
     * The eat tab's player in full screen: tab bar, eat tab, its list, the player tile, OK.
     */
    static PageFoodsView fullScreenEatPage() {
        TvBox.waitFor(2000);
        TvBox.press("right");
        TvBox.press("right");
        TvBox.waitFor(3000);
        TvBox.press("down");
        TvBox.press("right");
        TvBox.press("ok");
        // The page is read from the pager after the moves, so the cast fails if the moves land on
        // another page.
        PageFoodsView page = (PageFoodsView) ((ViewPager) TvBox.top().findViewById(R.id.foods_contents)).getScrollPageView();
        assertTrue(page.controllerView.isFocused());
        return page;
    }

    static String name(PageFoodsView page) {
        // An item without a name gives "".
        return JsonUtil.asText(page.currentItem.entries.get("name"), "");
    }

    @Test
    public void okPausesAndResumesArrowsSeekAndSwitchBackHidesTheBar() {
        TvBox.launch();
        media(600000, 300);
        PageFoodsView page = fullScreenEatPage();
        VideoControllerView controller = page.controllerView;

        TvBox.press("ok");
        assertFalse(page.videoView.isPlaying());
        assertTrue(controller.pauseView.isShown() && controller.progressBar.isShown());
        assertEquals("红烧肉的做法", controller.titleView.getText().toString());
        TvBox.press("ok");
        assertTrue(page.videoView.isPlaying());
        assertFalse(controller.pauseView.isShown());

        // one step is 30/1000 of the 600 s
        int position = page.videoView.getCurrentPosition();
        TvBox.press("right");
        // 30/1000 of 600000 ms is 18000 ms, so one RIGHT must end more than 15000 ms past the old
        // position; the margin allows for playback time during the press.
        assertTrue(page.videoView.getCurrentPosition() > position + 15000);
        assertTrue(controller.progressBar.isShown());
        // BACK only hides the bar; full screen and playback carry on.
        TvBox.press("back");
        assertFalse(controller.progressBar.isShown());
        assertTrue(page.videoContainer.isFullScreen() && page.videoView.isPlaying());

        // down: the next item, loading with its download speed until prepared
        media(600000, 3000);
        TvBox.press("down");
        TvBox.waitFor(1000);
        assertTrue(controller.loadingView.isShown());
        // The loading text ends with a per-second rate, "/S".
        assertTrue(controller.loadingView.textView.getText().toString().endsWith("/S"));
        TvBox.waitFor(3000);
        assertFalse(controller.loadingView.isShown());
        assertEquals("红烧肉不腻的秘诀", name(page));
        assertTrue(page.videoView.isPlaying());
        // UP returns to the previous item.
        TvBox.press("up");
        TvBox.waitFor(4000);
        assertEquals("红烧肉的做法", name(page));
    }

    @Test
    public void barTimesReadAsDurationsInAnyTimeZone() {
        TimeZone zone = TimeZone.getDefault();
        // The Kolkata offset is five and a half hours, so a length formatted as a clock time in
        // this zone would come out shifted; the drawn times must read as plain durations.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            TvBox.launch();
            media(2 * 3600000, 300);
            VideoProgressBar bar = fullScreenEatPage().controllerView.progressBar;
            List<String> drawn = new ArrayList<>();
            // The Canvas subclass records each text the bar draws instead of rendering it.
            bar.draw(new Canvas(Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888)) {
                @Override
                public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
                    drawn.add(text.subSequence(start, end).toString());
                }
            });
            int time = bar.currentTime;
            // Two hours draws as 2:00:00, with hours; the current time, under one hour here, draws
            // as mm:ss from bar.currentTime, so for example 65000 ms gives 01:05.
            assertEquals(Arrays.asList("2:00:00", String.format("%02d:%02d", time / 60000, time / 1000 % 60)), drawn);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void menuSetsClarityPlayModePlayOrderAndFavourite() {
        TvBox.launch();
        PageFoodsView page = fullScreenEatPage();
        VideoMenuContainer menu = page.controllerView.menuContainer;

        // clarity: the second one, a new P2P task from the same position
        String task = page.playController.infoHash;
        int position = page.videoView.getCurrentPosition();
        TvBox.press("menu");
        assertTrue(menu.isShown());
        TvBox.press("left");
        TvBox.press("down");
        TvBox.press("ok");
        assertFalse(menu.isShown());
        TvBox.waitFor(1000);
        assertNotEquals(task, page.playController.infoHash);
        assertTrue(page.videoView.isPlaying() && page.videoView.getCurrentPosition() >= position);

        // play mode: the second one
        TvBox.press("menu");
        TvBox.press("down");
        TvBox.press("left");
        TvBox.press("down");
        TvBox.press("ok");
        assertEquals(1, page.videoView.videoMode);

        // play order: loop, with its toast
        TvBox.press("menu");
        TvBox.press("down");
        TvBox.press("left");
        TvBox.press("ok");
        assertTrue(page.videoView.looping);
        assertEquals("已切换为单集循环", ShadowToast.getTextOfLatestToast());

        // favourite
        TvBox.press("menu");
        TvBox.press("down");
        TvBox.press("ok");
        assertEquals("已加入收藏", ShadowToast.getTextOfLatestToast());
        assertEquals("♥ 已收藏", page.favoriteView.getText().toString());
        // The favourite is stored for media v1 with source 0.
        assertNotEquals(-1, FoodsUtils.findFavoriteId("v1", 0));
    }

    @Test
    public void claritySubmenuKeepsTheFocusedRowInViewWhenTheMarkedOneIsNotFirst() throws Exception {
        JSONArray stock = server.cat.getJSONArray("clarities");
        // 高清, the default clarity in the settings test, is placed second, so the marked row is not
        // the first and the submenu may need to scroll to keep the focused row in view.
        server.cat.put("clarities", new JSONArray().put("超清").put("高清").put("标清"));
        try {
            TvBox.launch();
            PageFoodsView page = fullScreenEatPage();
            TvBox.press("menu");
            for (String key : new String[] {"left", "down", "down"}) {
                TvBox.press(key);
                View focused = page.findFocus();
                View submenu = (View) focused.getParent();
                // The top is measured against the submenu's scroll, so a row scrolled out above
                // gives a negative value and one below ends past the submenu's height.
                int top = focused.getTop() - submenu.getScrollY();
                assertTrue(submenu.isShown() && top >= 0 && top + focused.getHeight() <= submenu.getHeight());
            }
            assertEquals("标清", ((TextView) page.findFocus()).getText().toString());
            TvBox.press("ok");
            TvBox.waitFor(1000);
            // The expected infoHash is the SHA-1 of the media id followed by the clarity name in
            // UTF-8, printed as 40 lowercase hex digits with zero padding.
            byte[] sha1 = MessageDigest.getInstance("SHA-1").digest("v1标清".getBytes(StandardCharsets.UTF_8));
            assertEquals(String.format("%040x", new BigInteger(1, sha1)), page.playController.infoHash);
        } finally {
            server.cat.put("clarities", stock);
        }
    }

    /**
     * Returns null when the player's layout has no error view, which is how the still-loading case
     * is told apart.
     */
    static TextView openPlayer(Activity from) {
        from.startActivity(new Intent(from, VideoPlayerActivity.class).putExtra("mediaId", "v1"));
        TvBox.waitFor(2000);
        return TvBox.top().findViewById(R.id.video_error);
    }

    @Test
    public void playErrorLoadingTimeoutAndEmptyFspShowTheirTexts() {
        Activity home = TvBox.launch();
        MediaInfo failing = new MediaInfo(30000, 300);
        // The error is scheduled 500 ms into playback with an unknown type and an IO extra, so the
        // player shows its play error text.
        failing.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        ShadowMediaPlayer.setMediaInfoProvider(source -> failing);
        assertEquals("播放出错", openPlayer(home).getText().toString());

        // never prepared: 60 s of loading
        media(30000, -1);
        assertNull(openPlayer(home));
        VideoPlayerActivity player = (VideoPlayerActivity) TvBox.top();
        assertTrue(player.controller.loadingView.isShown());
        // Advancing the main looper by 60 s runs the loading timeout without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("加载超时", ((TextView) player.findViewById(R.id.video_error)).getText().toString());

        // the second clarity's fsp is empty in the play answer
        media(30000, 300);
        openPlayer(home);
        player = (VideoPlayerActivity) TvBox.top();
        ((DataMap) player.videoInfo.getList("torrents").get(1)).entries.put("fsp", "");
        TvBox.press("menu");
        TvBox.press("left");
        TvBox.press("down");
        TvBox.press("ok");
        View error = player.findViewById(R.id.video_error);
        assertTrue(error.isShown());
        assertEquals("视频数据错误", ((TextView) error).getText().toString());
    }
}
