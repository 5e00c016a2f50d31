/*
 * Overlays playback controls on a video view: title and hints, pause and tips views, a loading
 * indicator, a seek bar, a popup menu and a lazily inflated error view. dispatchKeyEvent handles
 * the keys, mostly only in full screen with nothing loading: they pause or resume the player, seek
 * with left and right, open the menu, or pass up and down to the navigation listener. Delayed
 * messages on a main-looper handler hide hints, the menu and the seek bar, show loading after a
 * seek, and report a download timeout. stateFlags bits let later calls cancel those pending
 * actions. setup must run before key handling, since videoView is used there without a null check.
 */
package tv.fun.foods.widget;

import app.media.DataMap;
import app.media.JsonUtil;
import app.media.PlayerUtils;

import android.content.Context;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import tv.fun.foods.FoodsModule;
import tv.fun.foods.R;
import tv.fun.foods.video.VideoView;

public class VideoControllerView extends FrameLayout implements Handler.Callback,
	SeekBar.OnSeekBarChangeListener, VideoMenuContainer.PlaybackListener {
	/**
	 * MESSAGE_SHOW_LOADING, MESSAGE_DOWNLOAD_TIMEOUT and MESSAGE_HIDE_PROGRESS act only if their
	 * matching STATE_ bit is still set when they arrive; the hint and menu messages always act.
	 */
	private static final int MESSAGE_SHOW_LOADING = 1;
	private static final int MESSAGE_DOWNLOAD_TIMEOUT = 2;
	private static final int MESSAGE_HIDE_HINT = 3;
	private static final int MESSAGE_HIDE_MENU = 4;
	private static final int MESSAGE_HIDE_PROGRESS = 8;
	private static final int STATE_SHOW_LOADING = 0x1;
	private static final int STATE_DOWNLOAD_TIMEOUT = 0x2;
	private static final int STATE_AUTO_HIDE_PROGRESS = 0x8;

	public interface NavigationListener extends MediaPlayer.OnErrorListener {
		void onVerticalKey(boolean forward);
	}

	/**
	 * Bound to the main looper with this view as its callback, so handleMessage touches views on
	 * the UI thread.
	 */
	public Handler handler = new Handler(Looper.getMainLooper(), this);
	public View pauseView;
	public TextView tipsView;
	public TextView currentTimeView;
	public TextView titleView;
	public TextView topHintView;
	public TextView bottomHintView;
	public VideoLoadingView loadingView;
	public VideoProgressBar progressBar;
	public VideoMenuContainer menuContainer;
	public View errorView;

	public NavigationListener navigationListener;
	public VideoView videoView;

	public int stateFlags;
	/**
	 * -1 means no seek target; any other value is the time from a drag or a released seek. While
	 * it is set, updateDownloadProgress leaves the bar's position alone.
	 */
	public int pendingSeekPosition = -1;
	public boolean fullScreen;

	public VideoControllerView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public VideoControllerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onFinishInflate() {
		super.onFinishInflate();

		Resources res = getResources();

		topHintView = (TextView) findViewById(R.id.video_top_hint);
		bottomHintView = (TextView) findViewById(R.id.video_bottom_hint);

		setHintText(topHintView, res, R.string.video_top_hint);
		setHintText(bottomHintView, res, R.string.video_bottom_hint);

		loadingView = (VideoLoadingView) findViewById(R.id.video_loading_view);

		titleView = (TextView) findViewById(R.id.video_title);

		pauseView = findViewById(R.id.video_pause);

		tipsView = (TextView) findViewById(R.id.video_tips);
		tipsView.setTypeface(FoodsModule.instance.iconFont);

		currentTimeView = (TextView) findViewById(R.id.video_current_time);

		progressBar = (VideoProgressBar) findViewById(R.id.video_progress);
		progressBar.setOnSeekBarChangeListener(this);

		menuContainer = (VideoMenuContainer) findViewById(R.id.video_menu_container);
		menuContainer.playbackListener = this;
	}

	/**
	 * Paints characters 5 and 6 of the hint in a fixed opaque color; the string needs at least 7
	 * characters, or setSpan throws IndexOutOfBoundsException.
	 */
	public static void setHintText(TextView view, Resources res, int hintRes) {
		ForegroundColorSpan span = new ForegroundColorSpan(0xffffe400);
		SpannableString hint = new SpannableString(res.getString(hintRes));
		int start = 5;
		hint.setSpan(span, start, start + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		view.setText(hint);
	}

	public final void setup(VideoView videoView, VideoMenuContainer.SelectionListener listener, NavigationListener navigationListener, boolean fullscreen) {
		this.navigationListener = navigationListener;
		this.videoView = videoView;
		fullScreen = fullscreen;
		menuContainer.selectionListener = listener;
	}

	/**
	 * Entering full screen makes this view focusable and shows both hints for 5 s. Leaving also
	 * hides the title and cancels the pending hint hide.
	 */
	public final void setFullScreen(boolean fullscreen) {
		fullScreen = fullscreen;
		setFocusable(fullscreen);
		if (fullscreen) {
			topHintView.setVisibility(VISIBLE);
			bottomHintView.setVisibility(VISIBLE);
			handler.sendEmptyMessageDelayed(MESSAGE_HIDE_HINT, 5000L);
		} else {
			titleView.setVisibility(GONE);
			topHintView.setVisibility(GONE);
			bottomHintView.setVisibility(GONE);
			handler.removeMessages(MESSAGE_HIDE_HINT);
		}
	}

	public final void bindMedia(DataMap media, int clarity) {
		titleView.setText(JsonUtil.asText(media.entries.get("name"), ""));
		menuContainer.bindMedia(media, clarity);
	}

	public final void updateDownloadProgress(int speed, int downloadProgress) {
		// The speed is passed on only while the loading view is visible.
		if (loadingView.getVisibility() == VISIBLE) {
			loadingView.setDownloadSpeed(speed);
		}
		if (pendingSeekPosition == -1) {
			progressBar.setCurrentTime(videoView.getCurrentPosition(), downloadProgress);
		}
	}

	public final void updateTotalTime(int totalTime) {
		progressBar.setTotalTime(totalTime);
		hideLoadingView();
	}

	public final void showError(int errorCode) {
		hideControls(true, true);
		// The stub is inflated on the first error only; later errors reuse the same view.
		if (errorView == null) {
			errorView = ((ViewStub) findViewById(R.id.video_error_view_stub)).inflate();
		}
		((TextView) errorView.findViewById(R.id.video_error)).setText(
			PlayerUtils.playerErrorResource(errorCode));
		errorView.setVisibility(VISIBLE);
	}

	public final void hideLoadingView() {
		hideLoading(true);
	}

	public final void setLooping(boolean looping) {
		menuContainer.setLooping(looping);
	}

	public final boolean isPlayOrderLooping() {
		// Index 1 of the play-order menu is the looping choice, the same index
		// VideoMenuContainer.setLooping selects for loop.
		return menuContainer.playOrderLayout.getSelectedIndex() == 1;
	}

	public final void toggleFavorite() {
		menuContainer.toggleFavorite();
	}

	public final int getClarity() {
		return menuContainer.clarityIndex;
	}

	/**
	 * A key press while loading is visible skips all handling except cancelling the menu hide
	 * timer. Back closes an open menu or seek bar and resumes play if it was paused. Other keys
	 * act only in full screen with the menu closed; anything not handled goes to the children,
	 * such as an open menu.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int action = event.getAction();
		int keyCode = event.getKeyCode();
		boolean handled = false;
		boolean menuVisible = menuContainer.getVisibility() == VISIBLE;

		if (action == KeyEvent.ACTION_DOWN) {
			if (loadingView.getVisibility() == GONE) {
				if (keyCode == KeyEvent.KEYCODE_BACK && (menuVisible || progressBar.getVisibility() == VISIBLE)) {
					hideControls(true, true);
					if (!videoView.isPlaying()) {
						videoView.start();
					}
					return true;
				}
				if (!menuVisible && fullScreen) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_DPAD_LEFT:
					case KeyEvent.KEYCODE_DPAD_RIGHT:
						// Let progress bar consume this event.
						handled = videoView.isPlaying();
						// While paused, left and right are not consumed and fall through to super.
						if (handled) {
							progressBar.setVisibility(VISIBLE);
							handled = progressBar.dispatchKeyEvent(event);
						}
						break;
					case KeyEvent.KEYCODE_ENTER:
					case KeyEvent.KEYCODE_DPAD_CENTER:
					case KeyEvent.KEYCODE_SPACE:
					case KeyEvent.KEYCODE_NUMPAD_ENTER:
						// Catch the event.
						handled = true;
						// Pausing in full screen reveals pause, tips, title and bar; resuming goes
						// through hideLoadingView, whose hideControls call hides them again.
						if (videoView.isPlaying()) {
							videoView.pause();
							if (fullScreen) {
								pauseView.setVisibility(VISIBLE);
								tipsView.setVisibility(VISIBLE);
								titleView.setVisibility(VISIBLE);
								progressBar.setVisibility(VISIBLE);
							}
						} else {
							videoView.start();
							if (fullScreen) {
								hideLoadingView();
							}
						}
						break;
					case KeyEvent.KEYCODE_DPAD_UP:
						// Do not catch event when loading.
						handled = loadingView.getVisibility() == GONE && navigationListener != null;
						if (handled) {
							navigationListener.onVerticalKey(false);
						}
						break;
					case KeyEvent.KEYCODE_DPAD_DOWN:
						// Do not catch event when loading.
						handled = loadingView.getVisibility() == GONE && navigationListener != null;
						if (handled) {
							navigationListener.onVerticalKey(true);
						}
						break;
					case KeyEvent.KEYCODE_MENU:
						// The menu opens only while the seek bar is hidden, so a seek preview and
						// the menu never overlap.
						if (progressBar.getVisibility() != VISIBLE) {
							handled = true;
							menuContainer.setVisibility(VISIBLE);
							menuContainer.requestFocus();
						}
						break;
					}
				}
				if (handled) {
					return true;
				}
			}
			// Any key press while the menu is open cancels its auto-hide; the release re-arms it
			// for 5 s, so the menu stays while it is in use.
			if (menuContainer.getVisibility() == VISIBLE) {
				handler.removeMessages(MESSAGE_HIDE_MENU);
			}
		} else if (action == KeyEvent.ACTION_UP) {
			if (!menuVisible && fullScreen && loadingView.getVisibility() == GONE && videoView.isPlaying()) {
				switch (keyCode) {
				case KeyEvent.KEYCODE_DPAD_LEFT:
				case KeyEvent.KEYCODE_DPAD_RIGHT: {
					// Release commits the seek. Progress auto-hide is cancelled, and loading is
					// shown after 2 s unless startAutoHide clears STATE_SHOW_LOADING first.
					stateFlags &= ~STATE_AUTO_HIDE_PROGRESS;
					handler.removeMessages(MESSAGE_HIDE_PROGRESS);

					stateFlags |= STATE_SHOW_LOADING;
					handler.sendEmptyMessageDelayed(MESSAGE_SHOW_LOADING, 2000L);

					// Example: if the bar's progress maps to 90000, the player seeks to 90000, and
					// download updates stop moving the bar until MESSAGE_HIDE_PROGRESS resets the
					// value to -1.
					pendingSeekPosition = progressBar.progressToTime(progressBar.getProgress());
					videoView.seekTo(pendingSeekPosition);
					return true;
				}
				}
			} else if (menuContainer.getVisibility() == VISIBLE) {
				handler.sendEmptyMessageDelayed(MESSAGE_HIDE_MENU, 5000L);
			}
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Returns true for every message. A timeout reports MEDIA_ERROR_UNKNOWN with extra
	 * MEDIA_ERROR_TIMED_OUT through the listener's onError, passing a null player.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case MESSAGE_SHOW_LOADING:
			if ((stateFlags & STATE_SHOW_LOADING) != 0) {
				showLoading();
			}
			break;
		case MESSAGE_DOWNLOAD_TIMEOUT:
			if ((stateFlags & STATE_DOWNLOAD_TIMEOUT) != 0) {
				if (navigationListener != null) {
					navigationListener.onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN,
						MediaPlayer.MEDIA_ERROR_TIMED_OUT);
				}
			}
			break;
		case MESSAGE_HIDE_HINT:
			topHintView.setVisibility(GONE);
			bottomHintView.setVisibility(GONE);
			break;
		case MESSAGE_HIDE_MENU:
			menuContainer.setVisibility(GONE);
			break;
		case MESSAGE_HIDE_PROGRESS:
			if ((stateFlags & STATE_AUTO_HIDE_PROGRESS) != 0) {
				pendingSeekPosition = -1;
				progressBar.setVisibility(INVISIBLE);
			}
			break;
		}
		return true;
	}

	public final void showLoading() {
		if (errorView != null) {
			errorView.setVisibility(GONE);
		}

		if (fullScreen) {
			titleView.setVisibility(VISIBLE);
		}

		loadingView.setVisibility(VISIBLE);

		// The 60 s timeout is armed once per loading period, so repeated showLoading calls do not
		// push the deadline back; hideLoading disarms it.
		if ((stateFlags & STATE_DOWNLOAD_TIMEOUT) == 0) {
			stateFlags |= STATE_DOWNLOAD_TIMEOUT;
			handler.sendEmptyMessageDelayed(MESSAGE_DOWNLOAD_TIMEOUT, 60000L);
		}
	}

	/**
	 * Clears the timeout that showLoading armed, then hides the controls; hideProgress false keeps
	 * the seek bar up.
	 */
	public final void hideLoading(boolean hideProgress) {
		stateFlags &= ~STATE_DOWNLOAD_TIMEOUT;
		handler.removeMessages(MESSAGE_DOWNLOAD_TIMEOUT);

		loadingView.setVisibility(GONE);

		hideControls(false, hideProgress);
	}

	/**
	 * Full screen only. Ends loading but keeps the bar, cancels the loading that a released seek
	 * scheduled, and after 3 s hides the bar and resets pendingSeekPosition to -1.
	 */
	public final void startAutoHide() {
		if (fullScreen) {
			hideLoading(false);

			stateFlags &= ~STATE_SHOW_LOADING;
			handler.removeMessages(MESSAGE_SHOW_LOADING);

			stateFlags |= STATE_AUTO_HIDE_PROGRESS;
			handler.sendEmptyMessageDelayed(MESSAGE_HIDE_PROGRESS, 3000L);
		}
	}

	/**
	 * Tips, current time, pause, title and menu are always hidden and the submenus are reset;
	 * hints and the seek bar are hidden only when asked.
	 */
	public final void hideControls(boolean hideHint, boolean hideProgress) {
		if (hideHint) {
			topHintView.setVisibility(GONE);
			bottomHintView.setVisibility(GONE);
		}
		if (hideProgress) {
			progressBar.setVisibility(INVISIBLE);
		}
		tipsView.setVisibility(GONE);
		currentTimeView.setVisibility(GONE);
		pauseView.setVisibility(GONE);
		titleView.setVisibility(GONE);

		menuContainer.setVisibility(GONE);
		menuContainer.resetSubMenus();
	}

	// implement SeekBar.OnSeekBarChangeListener
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only user changes are handled, and only after setup has set videoView.
		if (fromUser && videoView != null) {
			int current = progressBar.progressToTime(progress);
			pendingSeekPosition = current;
			// Drag previews the target time. -1 leaves the secondary progress as it is, where
			// updates from download pass the download progress.
			progressBar.setCurrentTime(current, -1);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	// implement VideoMenuContainer.PlaybackListener
	@Override
	public void onVideoModeChanged(int mode) {
		videoView.setVideoMode(mode);
	}

	@Override
	public void onPlayOrderChanged(boolean loop, String tips) {
		videoView.setLooping(loop);
		// Null tips, as sent by VideoMenuContainer.setLooping, changes looping without a toast.
		if (tips != null) {
			Toast.makeText(getContext(), getResources().getString(
				R.string.video_play_order_message, tips), Toast.LENGTH_LONG).show();
		}
	}
}
