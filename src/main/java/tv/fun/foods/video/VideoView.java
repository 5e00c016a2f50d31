/*
 * Holds one MediaPlayer at a time and stores commands until it is prepared. setVideoURI releases
 * the old player and prepares the new one asynchronously. Until onPrepared, seekTo, start and
 * setLooping only record their values; onPrepared then applies looping, then the seek, then start,
 * and finally calls the listener. The surface callbacks attach or detach the display whenever both
 * the surface and a player exist, so the surface and the player may appear in either order.
 */
package tv.fun.foods.video;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Player view over one MediaPlayer. A source starts by itself once prepared; seeks and looping
 * given before that are applied then. Video mode 0 keeps the video's aspect, others fill the view.
 */
public class VideoView extends SurfaceView implements SurfaceHolder.Callback, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnVideoSizeChangedListener {

    /**
     * One object receives all four kinds of event. Completion and seek-complete go straight from
     * the player, while prepare and error pass through this view first.
     */
    public interface OnVideoListener extends MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
            MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {
    }

    public OnVideoListener listener;
    public MediaPlayer player;
    public SurfaceHolder surface;
    public boolean prepared;
    public boolean playWhenPrepared;
    public boolean looping;
    public int seekWhenPrepared;
    public int videoMode;
    public int videoWidth;
    public int videoHeight;

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public void setOnVideoListener(OnVideoListener listener) {
        this.listener = listener;
    }

    public void setVideoURI(Uri uri) {
        // Releases any previous player and clears prepared and the stored seek, so a seek
        // requested before this call is lost; the looping flag is kept.
        stopPlayback();
        playWhenPrepared = true;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnErrorListener(this);
        player.setOnVideoSizeChangedListener(this);
        // The listener is read here, so one set after setVideoURI still gets onPrepared and
        // onError but not completion or seek events until the next source is set.
        player.setOnCompletionListener(listener);
        player.setOnSeekCompleteListener(listener);
        // When the surface does not exist yet, surfaceCreated attaches it later.
        if (surface != null) player.setDisplay(surface);
        try {
            player.setDataSource(getContext(), uri);
            player.prepareAsync();
        } catch (IOException e) {
            // A failed setDataSource goes through the same onError path as player errors, with
            // MEDIA_ERROR_IO as the extra code; prepareAsync is then never called.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
        if (prepared) player.setLooping(looping);
    }

    public void setVideoMode(int mode) {
        videoMode = mode;
        requestLayout();
    }

    public void seekTo(int millis) {
        if (prepared) {
            player.seekTo(millis);
        } else {
            // Only the last seek before preparation is kept. A stored 0 acts as no seek, because
            // onPrepared skips values that are not above 0.
            seekWhenPrepared = millis;
        }
    }

    public void start() {
        playWhenPrepared = true;
        if (prepared) player.start();
    }

    public void pause() {
        playWhenPrepared = false;
        if (isPlaying()) player.pause();
    }

    public boolean isPlaying() {
        return prepared && player.isPlaying();
    }

    public int getCurrentPosition() {
        // Before preparation this returns the pending seek, so a position saved and restored in
        // that window comes back unchanged.
        return prepared ? player.getCurrentPosition() : seekWhenPrepared;
    }

    public void stopPlayback() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        seekWhenPrepared = 0;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        mp.setLooping(looping);
        if (seekWhenPrepared > 0) mp.seekTo(seekWhenPrepared);
        seekWhenPrepared = 0;
        if (playWhenPrepared) mp.start();
        if (listener != null) listener.onPrepared(mp);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        prepared = false;
        // With no listener this returns false; MediaPlayer then goes on to call its completion
        // listener. When called from setVideoURI, the return value is ignored.
        return listener != null && listener.onError(mp, what, extra);
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        videoWidth = width;
        videoHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize uses the video size only for an UNSPECIFIED spec; AT_MOST and EXACTLY
        // give the spec's size.
        int width = getDefaultSize(videoWidth, widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);
        if (videoMode == 0 && videoWidth > 0 && videoHeight > 0) {
            // Compares aspect ratios by cross-multiplying. Example: a 1280x720 video in a
            // 1920x1200 view gives 1280*1200=1536000 against 1920*720=1382400, so the width stays
            // 1920 and the height becomes 1920*720/1280=1080.
            if (videoWidth * height > width * videoHeight) {
                height = width * videoHeight / videoWidth;
            } else {
                width = height * videoWidth / videoHeight;
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surface = holder;
        if (player != null) player.setDisplay(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surface = null;
        // Detaching lets the player keep running without a display until surfaceCreated gives it
        // one again.
        if (player != null) player.setDisplay(null);
    }
}
