/*
 * Opens VideoPlayerActivity over the launched home screen and checks that it fetches the play info
 * once, plays, and finishes when the video ends. play is public and static so that other tests can
 * start the player the same way.
 */
package tv.fun.foods.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

import foods.stub.TvBox;
import tv.fun.foods.AppTestBase;

public class VideoPlayerActivityTest extends AppTestBase {

    /**
     * Starts the full-screen player on a 5 s video, as the anchor screen does.
     */
    public static Activity play(String mediaId) {
        Activity home = TvBox.launch();
        TvBox.waitFor(2500);
        // The provider is set before the player starts, so its media player reports a 5000 ms
        // length and a 300 ms preparation.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 300));
        home.startActivity(new Intent(home, VideoPlayerActivity.class).putExtra("mediaId", mediaId));
        TvBox.waitFor(3000);
        return TvBox.top();
    }

    @Test
    public void playerPlaysTheVideoAndClosesAtItsEnd() {
        VideoPlayerActivity player = (VideoPlayerActivity) play("v4");
        assertEquals(1, requests("/orange/play?id=v4"));
        assertTrue(player.videoView.isPlaying());
        // Waiting 5.5 s outlasts the 5 s video, so completion has run and the closed player
        // uncovers the home activity.
        TvBox.waitFor(5500);
        assertTrue(player.isFinishing());
        assertTrue(TvBox.top() instanceof FoodsActivity);
    }
}
