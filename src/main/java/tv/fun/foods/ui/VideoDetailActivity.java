/*
 * Shows one video with its player, anchor details and a related-video play list. onCreate wires
 * the views and starts RelatedVideoTask with the media id. Its result reaches onVideoLoaded, where
 * the selected video sits at index 0 of the related list and its details are shown. Choosing
 * another list item reruns the task without a related url, which only refreshes the details.
 * Playback runs through callbacks: onClaritySelected queues a path on playbackTracker, onReady
 * loads the resulting uri and seeks once, and onPrepared, onCompletion and onError report
 * statistics or advance the list. selectedIndex and each item's "@state" entry record which item
 * is current.
 */
package tv.fun.foods.ui;

import app.media.FoodsRequestLoader;
import app.media.PlayerUtils;
import app.media.ObjectList;
import app.media.DataMap;
import app.media.JsonUtil;
import app.media.ImageTitleViewHolder;
import app.media.P2pLoader;
import app.media.LogHelper;
import app.media.FoodsUtils;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.FocusLinearLayoutManager;
import android.support.v7.widget.OnContentScrollListener;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import tv.fun.foods.FoodsModule;
import tv.fun.foods.R;
import tv.fun.foods.video.VideoView;
import tv.fun.foods.widget.LoadingView;
import tv.fun.foods.widget.VideoContainer;
import tv.fun.foods.widget.VideoControllerView;
import tv.fun.foods.widget.VideoMenuContainer;

public class VideoDetailActivity extends Activity implements View.OnClickListener,
        VideoMenuContainer.SelectionListener, VideoControllerView.NavigationListener,
        VideoView.OnVideoListener, P2pLoader.LoaderCallback {
    public RecyclerView playListView;
    public PlayListAdapter playListAdapter;
    public FocusLinearLayoutManager playListLayoutManager;
    public VideoContainer videoContainer;
    public ProgressBar progressBar;
    public VideoView videoView;
    public VideoControllerView controllerView;
    public TextView favoriteButton, subscribeButton;
    /**
     * These are the path values from the launching intent. Each report copies them into a new
     * ContentValues before adding ids, so the base set stays unchanged.
     */
    public ContentValues baseValues;
    public View playerFocusView, anchorContainer;
    /** actual video data with detail information */
    public DataMap currentVideo;
    /** subscription id of the current anchor, -1 if not subscribed */
    public long subscribeId;
    /**
     * Receives this activity as its LoaderCallback. Its startPosition and bufferStartMillis fields
     * are read and written by the playback callbacks below.
     */
    public P2pLoader playbackTracker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_detail);
        playbackTracker = new P2pLoader(this);
        playerFocusView = findViewById(R.id.detail_video_player_focus);
        playerFocusView.setOnClickListener(this);
        anchorContainer = findViewById(R.id.detail_anchor_container);
        videoContainer = (VideoContainer) findViewById(R.id.detail_video_container);
        progressBar = (ProgressBar) videoContainer.findViewById(R.id.detail_video_progress);
        videoView = (VideoView) videoContainer.findViewById(R.id.detail_video_player);
        controllerView = (VideoControllerView) videoContainer.findViewById(R.id.detail_video_controller);
        controllerView.setup(videoView, this, this, false);

        videoView.setOnVideoListener(this);

        playListView = (RecyclerView) findViewById(R.id.detail_video_play_list);
        playListAdapter = new PlayListAdapter();
        playListView.setAdapter(playListAdapter);
        playListView.setItemAnimator(null);
        playListView.setHasFixedSize(true);
        playListView.addOnScrollListener(new OnContentScrollListener());
        playListLayoutManager = new FocusLinearLayoutManager(this);
        playListView.setLayoutManager(playListLayoutManager);

        favoriteButton = (TextView) anchorContainer.findViewById(R.id.detail_video_favorite);
        favoriteButton.setTypeface(FoodsModule.instance.iconFont);
        favoriteButton.setOnClickListener(this);
        subscribeButton = (TextView) anchorContainer.findViewById(R.id.detail_video_subscribe);
        subscribeButton.setTypeface(FoodsModule.instance.iconFont);
        subscribeButton.setOnClickListener(this);

        Intent intent = getIntent();
        baseValues = PlayerUtils.getPathValues(intent);
        String mediaId = intent.getStringExtra("mediaId");
        String relatedUrl = LogHelper
                .concat("http://media.example/relate?id=", mediaId);
        // A non-null related url makes the task fetch the related list as well as the detail.
        new RelatedVideoTask(this, relatedUrl).execute(new String[] {mediaId});
        // onVideoLoaded removes this loading view when the first result arrives.
        findViewById(R.id.loading_view).setVisibility(View.VISIBLE);
    }

    @Override
    public void onVerticalKey(boolean forward) {
        // Selection wraps around. With five items, forward from 4 gives 0, back from 0 gives 4,
        // and back from 3 gives 2. The play list must be non-empty here.
        if (forward) {
            playListAdapter.selectItem((playListAdapter.selectedIndex + 1) % playListAdapter.playList.size());
        } else {
            playListAdapter.selectItem(
                    (playListAdapter.selectedIndex > 0? playListAdapter.selectedIndex : playListAdapter.playList.size()) - 1);
        }
    }

    /**
     * Full screen hides everything except the video container and makes sure the current item
     * plays. Leaving full screen restores the views and returns focus to the player focus view.
     */
    public final void setFullScreenMode(boolean fullScreen) {
        videoContainer.setFullScreen(fullScreen);
        controllerView.setFullScreen(fullScreen);
        if (fullScreen) {
            progressBar.setVisibility(View.GONE);
            anchorContainer.setVisibility(View.GONE);
            playerFocusView.setVisibility(View.GONE);
            playListView.setVisibility(View.GONE);
            playListAdapter.playCurrent(true);
        } else {
            progressBar.setVisibility(View.VISIBLE);
            anchorContainer.setVisibility(View.VISIBLE);
            playListView.setVisibility(View.VISIBLE);
            playerFocusView.setVisibility(View.VISIBLE);
            playerFocusView.requestFocus();
        }
    }

    @Override
    public void onFavoriteChanged(boolean favorite) {
        favoriteButton.setText(favorite? R.string.favorite_ok : R.string.menu_favorite);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The play event reads videoView.getCurrentPosition(), so it has to run before
        // stopPlayback.
        reportPlayEvent("1");
        progressBar.setProgress(0);
        videoView.stopPlayback();
        playbackTracker.releaseTask();
    }

    @Override
    public void onPause() {
        super.onPause();
        // This is the same teardown as onDestroy, so a paused activity holds no playback or loader
        // task.
        reportPlayEvent("1");
        progressBar.setProgress(0);
        videoView.stopPlayback();
        playbackTracker.releaseTask();
    }

    @Override
    public void onResume() {
        super.onResume();
        // currentVideo is null until the first detail arrives. After that, the media is rebound at
        // the clarity in use, because onPause stopped playback and released the tracker task.
        if (currentVideo != null) {
            int clarity = controllerView.getClarity();
            controllerView.bindMedia(currentVideo, clarity);
            // With false, this only marks the selected item again and does not start the player
            // itself.
            playListAdapter.playCurrent(false);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first leaves full screen and only then closes the activity.
        if (videoContainer.isFullScreen()) {
            setFullScreenMode(false);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.detail_video_player_focus:
                setFullScreenMode(true);
                break;
            case R.id.detail_video_anchor_container:
                if (currentVideo != null) {
                    // Anchor owns all the playList.videos
                    PlayerUtils.openAnchorDetail(this,
                            JsonUtil.asText(currentVideo.entries.get("anchor_id"), ""),
                            baseValues, 0);
                }
                break;
            case R.id.detail_video_favorite:
                controllerView.toggleFavorite();
                break;
            case R.id.detail_video_subscribe:
                // -1 means not subscribed. Inserting stores the returned id so a later click can
                // delete that same subscription.
                if (subscribeId == -1) {
                    if (currentVideo != null) {
                        subscribeId = FoodsUtils.insertSubscription(currentVideo);
                        subscribeButton.setText(R.string.subscribe_ok);
                    }
                } else {
                    FoodsUtils.deleteSubscriptionById(subscribeId);
                    subscribeId = -1;
                    subscribeButton.setText(R.string.subscribe);
                }
                break;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Completion reports with type "0", where stops report "1", and then advances to the next
        // item with wrap-around.
        reportPlayEvent("0");
        playListAdapter.selectItem((playListAdapter.selectedIndex + 1) % playListAdapter.playList.size());
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // The error's extra code is passed on as the cause shown by the controller.
        onPlayError(extra);
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // The duration becomes the progress bar maximum, so the positions that onProgress writes
        // are in the same millisecond units.
        int millis = mediaPlayer.getDuration();
        progressBar.setMax(millis);
        playbackTracker.startPlayback(millis);
        FoodsUtils.submitTask(currentVideo);
        controllerView.updateTotalTime(millis);
        // Buffer statistics are reported as a success here, while onPlayError reports them with
        // false.
        playbackTracker.reportBufferStatistics(currentVideo, true);
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        controllerView.startAutoHide();
    }

    @Override
    public void onClaritySelected(int clarity, String path, boolean keepTime) {
        // An empty path is treated as a playback error with the same cause code that
        // showVideoDetail uses for a null video.
        if (TextUtils.isEmpty(path)) {
            onPlayError(-269488146);
        } else {
            int position;
            // With keepTime the new clarity resumes at the current position. Otherwise it
            // restarts, signalled by -1, and records a buffer start time for the buffer statistics.
            if (keepTime) {
                position = videoView.getCurrentPosition();
            } else {
                position = -1;
                // Marks when buffering began for the restart case; playbackTracker uses it for the
                // buffer statistics.
                playbackTracker.bufferStartMillis = System.currentTimeMillis();
            }
            controllerView.showLoading();
            progressBar.setProgress(0);
            playbackTracker.addTask(path, position);
        }
    }

    @Override
    public void onReady(Uri url) {
        // Any previous stream is stopped before the new uri is set. A startPosition other than -1
        // is applied once and then reset, so a later onReady does not seek again.
        videoView.stopPlayback();
        videoView.setVideoURI(url);
        videoView.setLooping(controllerView.isPlayOrderLooping());
        int startPosition = playbackTracker.startPosition;
        if (startPosition != -1) {
            videoView.seekTo(startPosition);
            playbackTracker.startPosition = -1;
        }
    }

    @Override
    public void onPlayError(int cause) {
        // Releases the loader task, swaps the loading view for the error, and reports the buffer
        // statistics as failed.
        playbackTracker.releaseTask();
        controllerView.hideLoadingView();
        controllerView.showError(cause);
        playbackTracker.reportBufferStatistics(currentVideo, false);
    }

    @Override
    public void onProgress(int speed, int progress) {
        controllerView.updateDownloadProgress(speed, progress);
        progressBar.setProgress(videoView.getCurrentPosition());
    }

    /**
     * A null video reports an error and returns without touching currentVideo. Otherwise the play
     * event for the outgoing video is sent first, because reportPlayEvent reads currentVideo
     * before it is replaced. Then the subscription state, text fields, click listeners and avatar
     * are refreshed, and the media is bound at clarity 0 with looping off.
     */
    public final void showVideoDetail(DataMap video) {
        if (video != null) {
            reportPlayEvent("1");
        } else {
            onPlayError(-269488146);
            return;
        }
        currentVideo = video;
        // The subscription is looked up by anchor_id; -1 selects the unsubscribed label.
        subscribeId =
                FoodsUtils.findSubscriptionId(JsonUtil.asText(video.entries.get("anchor_id"), ""));
        subscribeButton.setText(subscribeId != -1? R.string.subscribe_ok : R.string.subscribe);
        TextView titleView = (TextView) anchorContainer.findViewById(R.id.detail_video_title);
        titleView.setText(JsonUtil.asText(video.entries.get("name"), ""));
        TextView descView = (TextView) anchorContainer.findViewById(R.id.detail_video_desc);
        descView.setText(PlayerUtils.formatVideoDesc(video));

        View anchor = anchorContainer.findViewById(R.id.detail_video_anchor_container);
        TextView anchorName = (TextView) anchor.findViewById(R.id.detail_video_anchor_name);
        anchorName.setText(JsonUtil.asText(video.entries.get("anchor_name"), ""));
        anchor.setOnClickListener(this);
        anchorContainer.findViewById(R.id.detail_video_favorite).setOnClickListener(this);
        anchorContainer.findViewById(R.id.detail_video_subscribe).setOnClickListener(this);

        ImageView avatarView = (ImageView) anchor.findViewById(R.id.detail_video_anchor_icon);
        PlayerUtils.loadImage(JsonUtil.asText(video.entries.get("anchor_icon"), null),
                R.drawable.ic_anchor_placeholder_small, avatarView);

        controllerView.setLooping(false);
        controllerView.bindMedia(video, 0);
    }

    /**
     * The loading view is removed on both paths. If either the detail or the related list is
     * missing, only the error view is shown.
     */
    public final void onVideoLoaded(DataMap selected, ObjectList data) {
        LoadingView view = (LoadingView) findViewById(R.id.loading_view);
        view.removeFromParent();
        if (selected != null && data != null) {
            // Set video detail container and show related videos
            playerFocusView.setVisibility(View.VISIBLE);
            videoContainer.setVisibility(View.VISIBLE);
            anchorContainer.setVisibility(View.VISIBLE);
            playListView.setVisibility(View.VISIBLE);
            playerFocusView.requestFocus();
            showVideoDetail(selected);

            // The adapter is reset only when a different list instance arrives.
            if (playListAdapter.playList != data) {
                playListAdapter.playList = data;
                playListAdapter.notifyDataSetChanged();
            }
        } else {
            findViewById(R.id.error_view).setVisibility(View.VISIBLE);
        }
    }

    /**
     * The first play list item serves as relevance id. When the list has no map at index 0, for
     * example before loading, nothing is reported.
     */
    public final void reportPlayEvent(String type) {
        // the first item of the play list is used as relevance id
        DataMap video = playListAdapter.playList.getMapAt(0);
        if (video != null) {
            ContentValues path = new ContentValues(baseValues);
            String videoId = JsonUtil.asText(video.entries.get("media_id"), "");
            path.put("relevance_id", videoId);
            playbackTracker.reportPlayStatistics(currentVideo,
                    path, "4", videoView.getCurrentPosition(), type);
        }
    }

    /**
     * Optionally fetches the related list before the parent loader does its own detail work, then
     * routes the result either to the full first-load path or to a detail-only refresh.
     */
    public static final class RelatedVideoTask extends VideoPlayerActivity.MediaInfoLoader {
        /** url of the related list, null when only the detail is loaded */
        public String relatedUrl;
        public ObjectList relatedList;

        public RelatedVideoTask(VideoDetailActivity activity, String relatedUrl) {
            super(activity);
            this.relatedUrl = relatedUrl;
        }

        @Override
        public Object doInBackground(Object[] params) {
            if (relatedUrl != null) {
                ObjectList array = null;
                try {
                    DataMap json = (DataMap) FoodsRequestLoader.instance
                            .createRequest(FoodsModule.instance.imageLoader.context, relatedUrl)
                            .fetch(this);
                    array = JsonUtil.getArray(json, "data");
                    // A missing or empty data array and any fetch exception all leave relatedList
                    // null, which leads onVideoLoaded to show the error view.
                    if (FoodsUtils.sizeOf(array) <= 0) {
                        array = null;
                    }
                } catch (Exception e) {
                    Log.e("VideoDetailActivity", Log.getStackTraceString(e));
                    array = null;
                }
                relatedList = array;
            }
            return super.doInBackground(params);
        }

        @Override
        public void onPostExecute(DataMap selected) {
            VideoDetailActivity activity = (VideoDetailActivity) getActivity();
            if (activity == null) {
                return;
            }
            // A null url comes from selectItem, so only the details change and the play list stays
            // as it is.
            if (relatedUrl == null) {
                activity.showVideoDetail(selected);
            } else {
                if (relatedList != null && selected != null) {
                    // The selected video is marked current and placed at index 0. This matches the
                    // adapter's starting selectedIndex of 0 and makes it the relevance id for
                    // reports.
                    selected.entries.put("@state", 1);
                    relatedList.items.add(0, selected);
                }
                activity.onVideoLoaded(selected, relatedList);
            }
        }
    }

    public final class PlayListAdapter extends RecyclerView.Adapter
            implements View.OnFocusChangeListener, View.OnClickListener {
        /**
         * JsonUtil.EMPTY stands in until the first load, so size and getMapAt calls before then
         * see an empty list.
         */
        public ObjectList playList = JsonUtil.EMPTY;

        public int selectedIndex;

        /**
         * Clears the old item's state, marks the new one, focuses it, and loads its details
         * through a detail-only RelatedVideoTask. selectedIndex changes even when the position has
         * no item, in which case null is returned.
         */
        public final DataMap selectItem(int position) {
            DataMap selectedItem = playList.getMapAt(selectedIndex);
            if (selectedItem != null) {
                // Update state of selected item to not-selected
                selectedItem.entries.put("@state", 0);
                notifyItemChanged(selectedIndex);
            }

            selectedIndex = position;
            DataMap curItem = playList.getMapAt(selectedIndex);
            if (curItem != null) {
                // Update state of current item
                curItem.entries.put("@state", 1);
                notifyItemChanged(selectedIndex);
                playListLayoutManager.requestItemFocus(selectedIndex, 5);

                // Update to new video
                new RelatedVideoTask(VideoDetailActivity.this, null)
                        .execute(new String[] {JsonUtil.asText(curItem.entries.get("media_id"), "")});
            }

            return curItem;
        }

        /**
         * Starts the player only when asked and not already playing, then marks the current item
         * as selected.
         */
        public final void playCurrent(boolean startPlayer) {
            DataMap current = playList.getMapAt(selectedIndex);
            if (current != null) {
                if (startPlayer && !videoView.isPlaying()) {
                    videoView.start();
                }

                // Set state of selected item to selected
                current.entries.put("@state", 1);
                notifyItemChanged(selectedIndex);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = getLayoutInflater();

            View itemView = inflater.inflate(R.layout.detail_play_video_item, parent, false);
            itemView.setOnClickListener(this);
            itemView.setOnFocusChangeListener(this);
            return new ImageTitleViewHolder(itemView);
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                // Tells the layout manager which child has focus, so focus handling follows the
                // list.
                playListLayoutManager.setFocusedChild(v);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((ImageTitleViewHolder) holder).bind(playList.getMapAt(position));
        }

        @Override
        public int getItemCount() {
            return playList.size();
        }

        @Override
        public void onClick(View view) {
            int pos = playListView.getChildAdapterPosition(view);
            if (pos == RecyclerView.NO_POSITION) {
                return;
            }

            // Clicking the selected item toggles pause and play, setting states 2 and 1. Clicking
            // another item selects it and reports the click with content_id and relevance_id.
            if (selectedIndex == pos) {
                DataMap video = playList.getMapAt(selectedIndex);
                if (videoView.isPlaying()) {
                    videoView.pause();
                    video.entries.put("@state", 2);
                } else {
                    // Restart or continue to play
                    videoView.start();
                    video.entries.put("@state", 1);
                }
                notifyItemChanged(selectedIndex);
            } else {
                DataMap newVideo = selectItem(pos);
                if (newVideo != null) {
                    // Switched to another video, report the click event
                    ContentValues path = new ContentValues(baseValues);
                    // This is copied from baseValues like the play events, so the base path stays
                    // unchanged.
                    path.put("content_id", JsonUtil.asText(newVideo.entries.get("media_id"), ""));
                    // relevance_id is the id of the first item of the play list
                    path.put("relevance_id",
                            JsonUtil.asText(playList.getMapAt(0).entries.get("media_id"), ""));
                    FoodsUtils.reportFoodClick(path, "2", pos);
                }
            }
        }
    }
}
