/*
 * Plays a media item chosen by a "mediaId" intent extra. MediaInfoLoader fetches the item's
 * details in the background and passes the "data" object to setVideoInfo, which binds it to the
 * controller. Choosing a clarity queues that path on the P2pLoader. Its onReady callback gives the
 * URI to the VideoView and seeks to any saved position. Pause, destroy and completion record the
 * position and state, stop the view and release the loader task.
 */
package tv.fun.foods.ui;

import app.media.BaseConnection;
import app.media.ByteArrayBuilder;
import app.media.ConnectionTask;
import app.media.DataMap;
import app.media.EncodedJsonLoader;
import app.media.FoodsRequestLoader;
import app.media.FoodsUtils;
import app.media.JsonUtil;
import app.media.P2pLoader;
import app.media.PlayerUtils;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.IOException;
import java.net.URLConnection;

import tv.fun.foods.FoodsModule;
import tv.fun.foods.R;
import tv.fun.foods.video.VideoView;
import tv.fun.foods.widget.VideoControllerView;
import tv.fun.foods.widget.VideoMenuContainer;

public class VideoPlayerActivity extends Activity implements
        VideoMenuContainer.SelectionListener, VideoControllerView.NavigationListener,
        VideoView.OnVideoListener, P2pLoader.LoaderCallback {

    /**
     * Stays null until MediaInfoLoader returns a non-null result, and onResume skips rebinding
     * while it is null.
     */
    public DataMap videoInfo;
    /**
     * Read from the intent in onCreate, and each recordPlayState call copies it, so it must be set
     * before the first pause.
     */
    public ContentValues mediaValues;

    public VideoView videoView;
    public VideoControllerView controller;
    public P2pLoader playbackTracker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);

        videoView = (VideoView) findViewById(R.id.video_player);
        videoView.setOnVideoListener(this);

        controller = (VideoControllerView) findViewById(R.id.video_controller);
        controller.setup(videoView, this, this, true);
        controller.setFocusable(true);
        // onClaritySelected, onReady and recordPlayState all use this loader, so it is created
        // before any of them can run.
        playbackTracker = new P2pLoader(this);

        Intent intent = getIntent();
        mediaValues = PlayerUtils.getPathValues(intent);

        String mediaId = intent.getStringExtra("mediaId");
        // Runs asynchronously, and the controller gets media only when the result reaches
        // setVideoInfo.
        new MediaInfoLoader(this).execute(new String[] {mediaId});
    }

    @Override
    public void onPause() {
        super.onPause();
        // Every pause records state "1" and stops playback, and onResume later rebinds the media
        // at the controller's current clarity.
        recordPlayState("1");
    }
    @Override
    public void onResume() {
        super.onResume();

        if (videoInfo != null) {
            int clarity = controller.getClarity();
            controller.bindMedia(videoInfo, clarity);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        recordPlayState("1");
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        onPlayError(extra);
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Completion records "0". finish() then leads through onPause and onDestroy, which each
        // record again with "1".
        recordPlayState("0");
        finish();
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        controller.startAutoHide();
    }

    @Override
    public void onVerticalKey(boolean forward) {
    }

    @Override
    public void onFavoriteChanged(boolean added) {
    }

    @Override
    public void onClaritySelected(int position, String path, boolean keepTime) {
        // A null or empty path shows an error and queues nothing.
        if (TextUtils.isEmpty(path)) {
            onPlayError(-269488146);
            return;
        }

        // -1 is the same no-seek value onReady checks on the loader's startPosition. With
        // keepTime, switching clarity at 90000 ms passes 90000 so playback resumes there.
        // Otherwise the start timestamp is reset to now.
        int startTime = -1;
        if (keepTime) {
           startTime = videoView.getCurrentPosition();
        } else {
            playbackTracker.startTimeMillis = System.currentTimeMillis();
        }

        controller.showLoading();
        playbackTracker.addTask(path, startTime);
    }

    public final void setVideoInfo(DataMap info) {
        if(info != null) {
            this.videoInfo = info;
            if (videoInfo != null) {
                int clarity = controller.getClarity();
                controller.bindMedia(videoInfo, clarity);
            }
        } else {
            // A null result, such as from a non-200 response in handle, is shown as a play error.
            onPlayError(-269488146);
        }
    }

    public final void recordPlayState(String playState) {
        // Each report gets its own copy, so the report cannot change the shared mediaValues.
        ContentValues values = new ContentValues(mediaValues);
        // The position is read before stopPlayback, so the report has the point where playback
        // stopped.
        int playPos = videoView.getCurrentPosition();
        playbackTracker.reportPlayStatistics(videoInfo, values,
                "3", playPos, playState);
        videoView.stopPlayback();
        playbackTracker.releaseTask();
    }

    @Override
    public void onReady(Uri uri) {
        // The current stream is stopped before the new URI is set, so a clarity switch does not
        // keep the old stream open.
        videoView.stopPlayback();
        videoView.setVideoURI(uri);
        videoView.setLooping(controller.isPlayOrderLooping());
        int startTime = playbackTracker.startPosition;
        if (startTime != -1) {
            videoView.seekTo(startTime);
            // The position is reset so the seek happens once, not again on a later onReady.
            playbackTracker.startPosition = -1;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        //播放的总时长
        int duration = mediaPlayer.getDuration();
        playbackTracker.startPlayback(duration);
        FoodsUtils.submitTask(videoInfo);
        controller.updateTotalTime(duration);
        // true marks a successful buffer, and onPlayError reports false for the same media.
        playbackTracker.reportBufferStatistics(videoInfo, true);
    }

    @Override
    public void onProgress(int speed, int progress) {
        controller.updateDownloadProgress(speed, progress);
    }

    @Override
    public void onPlayError(int error) {
        // The task is released before the error is shown, so a failed path is not kept.
        playbackTracker.releaseTask();
        controller.hideLoadingView();
        controller.showError(error);
        playbackTracker.reportBufferStatistics(videoInfo, false);
    }

    public static class MediaInfoLoader extends ConnectionTask {
        public MediaInfoLoader(Object owner) {
            super(owner);
        }

        @Override
        public BaseConnection createLoader(Object[] args) throws IOException {
            // args is the one-element String[] passed in onCreate.
            String mediaId = ((String[])args)[0];

            String url = PlayerUtils.buildPlayUrl(mediaId);
            return FoodsRequestLoader.instance.createRequest(FoodsModule.instance.imageLoader.context, url);
        }

        // Forwards the untyped result to the typed handler below
        @Override
        public void onPostExecute(Object result) {
            onPostExecute((DataMap) result);
        }

        public void onPostExecute(DataMap result) {
            VideoPlayerActivity activity = (VideoPlayerActivity) getActivity();
            // If the owning activity is gone, the result is dropped.
            if (activity == null) {
                return;
            }
            activity.setVideoInfo(result);
        }

        @Override
        public Object handle(URLConnection connection, int code, Object[] args)
                throws IOException {
            DataMap results = null;

            // Any other code returns null, which setVideoInfo turns into a play error.
            if (code == 200) {
                ByteArrayBuilder bytes = new ByteArrayBuilder();
                loader.copyResponse(bytes, this, null);

                DataMap json = EncodedJsonLoader.decodeResponse(bytes);
                // Only the "data" member of the decoded response is passed on.
                results = JsonUtil.getObject(json, "data");
            }

            return results;
        }
    }

}
