/*
 * Hosts the playback popup menu: a column of items, with a scrolling submenu for clarity, play
 * mode and play order. Focusing an item shows its submenu and hides the others. A click confirms
 * the focused item's submenu selection, notifies the selection or playback listener, and closes
 * the menu. bindMedia fills the clarity submenu from the media's torrents and loads the favorite
 * state, which toggleFavorite flips by deleting or inserting a stored favorite.
 */
package tv.fun.foods.widget;

import app.media.DataMap;
import app.media.FoodsUtils;
import app.media.JsonUtil;
import app.media.ObjectList;
import app.media.PlayerUtils;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import tv.fun.foods.FoodsModule;
import tv.fun.foods.R;

public class VideoMenuContainer extends RelativeLayout implements
	View.OnFocusChangeListener, View.OnClickListener {
	public interface PlaybackListener {
		void onVideoModeChanged(int mode);

		void onPlayOrderChanged(boolean loop, String tips);
	}

	public interface SelectionListener {
		void onClaritySelected(int clarity, String fsp, boolean update);

		void onFavoriteChanged(boolean added);
	}

	public VideoMenuView menuView;
	public ScrollLinearLayout clarityLayout;
	public ScrollLinearLayout playModeLayout;
	public ScrollLinearLayout playOrderLayout;
	public TextView favoriteView;
	/**
	 * The last menu item that gained focus; clicks act on it rather than on the clicked view, and
	 * focus returns to it when the container is focused again.
	 */
	public View focusedView;
	public DataMap currentMedia;
	public PlaybackListener playbackListener;
	public SelectionListener selectionListener;
	/**
	 * -1 means not a favorite; any other value is the id from findFavoriteId or insertFavorite,
	 * which deleteFavoriteById later uses.
	 */
	public long favoriteId;
	public int clarityIndex;

	public VideoMenuContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VideoMenuContainer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onFinishInflate() {
		super.onFinishInflate();

		clarityLayout = (ScrollLinearLayout) findViewById(R.id.video_sub_menu_clarity);

		playModeLayout = (ScrollLinearLayout) findViewById(R.id.video_sub_menu_play_mode);
		playModeLayout.bindItems(this);

		playOrderLayout = (ScrollLinearLayout) findViewById(R.id.video_sub_menu_play_order);
		playOrderLayout.bindItems(this);

		menuView = (VideoMenuView) findViewById(R.id.video_menu);
		menuView.bindFocusListener(this);
		favoriteView = (TextView) menuView.findViewById(R.id.video_menu_favorite);
		favoriteView.setOnClickListener(this);
		menuView.findViewById(R.id.video_menu_clarity).requestFocus();
	}

	/**
	 * A clarity of 0 means none was chosen, so the first torrent whose "clarity" equals the module
	 * default is used; with no match, 0 stays. Example: torrents sd and hd with default hd give 1,
	 * so the submenu selects 1, marks a pending scroll, and the listener gets (1, fsp of torrent
	 * 1, false). With no torrents, the clarity menu and listener are left untouched.
	 */
	public final void bindMedia(DataMap media, int clarity) {
		currentMedia = media;
		favoriteId = FoodsUtils.findFavoriteId(
			JsonUtil.asText(media.entries.get("media_id"), ""),
			0);
		refreshFavoriteState();

		ObjectList torrents = PlayerUtils.getTorrents(media);
		Log.i("VideoMenuContainer", "torrents = " + torrents);
		if (FoodsUtils.sizeOf(torrents) > 0) {
			clarityLayout.populateMenu(torrents, this);
			if (clarity == 0) {
				String defaultClarity = FoodsModule.instance.getClarity();
				for (int i = 0, c = torrents.size(); i < c; ++i) {
					DataMap torrent = torrents.getMapAt(i);
					if (JsonUtil.asText(torrent.entries.get("clarity"), "").equals(defaultClarity)) {
						clarity = i;
						break;
					}
				}
			}
			clarityIndex = clarity;
			clarityLayout.selectIndex(clarity);
			if (clarity > 0) {
				clarityLayout.pendingScroll = true;
			}
			if (selectionListener != null) {
				selectionListener.onClaritySelected(clarity, getFsp(clarity), false);
			}
		}
	}

	/**
	 * Returns null when the list or the entry at clarity cannot be read, because every exception
	 * is swallowed, and an empty string when the entry has no "fsp".
	 */
	public final String getFsp(int clarity) {
		String fsp = null;
		try {
			ObjectList torrents = currentMedia.getList("torrents");
			Log.i("VideoMenuContainer", "torrents = " + torrents);
			DataMap torrent = torrents.getMapAt(clarity);
			fsp = JsonUtil.asText(torrent.entries.get("fsp"), "");
		} catch (Exception e) {
			// just eat it up.
		}
		return fsp;
	}

	public final void setLooping(boolean loop) {
		// Index 1 means loop and 0 means in order; the submenu moves only when it differs, but the
		// listener is always told, with null tips.
		if ((loop ? 1 : 0) != playOrderLayout.getSelectedIndex()) {
			playOrderLayout.selectIndex(loop ? 1 : 0);
			playOrderLayout.scrollToSelected();
		}
		if (playbackListener != null) {
			playbackListener.onPlayOrderChanged(loop, null);
		}
	}

	public final void refreshFavoriteState() {
		boolean added = favoriteId != -1L;
		if (added) {
			favoriteView.setSelected(true);
			favoriteView.setText(R.string.menu_favorite_ok);
		} else {
			favoriteView.setSelected(false);
			favoriteView.setText(R.string.menu_favorite);
		}
		if (selectionListener != null) {
			selectionListener.onFavoriteChanged(added);
		}
	}

	/**
	 * Deletes the stored favorite if there is one, otherwise inserts currentMedia when it is set;
	 * with neither, the state stays unchanged. The toast shows only while the menu is visible.
	 */
	public final void toggleFavorite() {
		int tipsResId = 0;
		if (favoriteId != -1L) {
			FoodsUtils.deleteFavoriteById(favoriteId);
			favoriteId = -1L;
			tipsResId = R.string.menu_delete_favorite_tips;
		} else if (currentMedia != null) {
			favoriteId = FoodsUtils.insertFavorite(currentMedia, 0);
			tipsResId = R.string.menu_add_favorite_tips;
		}
		if (getVisibility() == VISIBLE && tipsResId != 0) {
			Toast.makeText(getContext(), tipsResId, Toast.LENGTH_SHORT).show();
		}

		refreshFavoriteState();
	}

	public final void resetSubMenus() {
		playModeLayout.scrollToSelected();
		playOrderLayout.scrollToSelected();
		clarityLayout.scrollToSelected();
	}

	@Override
	public boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
		// Sends focus back to the last focused item; if that item refuses focus, false is returned
		// with no fallback search.
		if (focusedView != null) {
			return focusedView.requestFocus();
		}
		return super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
	}

	@Override
	public void onClick(View v) {
		// Clicks before any item has gained focus are ignored and leave the menu open; every other
		// click closes the menu after it is handled.
		if (focusedView == null) {
			return;
		}
		switch (focusedView.getId()) {
		case R.id.video_menu_clarity:
			if (selectionListener != null) {
				// The clarity index is stored only when a listener exists to receive it.
				clarityIndex = clarityLayout.getSelectedIndex();
				selectionListener.onClaritySelected(clarityIndex,
					getFsp(clarityIndex), true);
			}
			break;
		case R.id.video_menu_play_mode:
			if (playbackListener != null) {
				playbackListener.onVideoModeChanged(playModeLayout.getSelectedIndex());
			}
			break;
		case R.id.video_menu_play_order: {
			if (playbackListener != null) {
				int index = playOrderLayout.getSelectedIndex();
				// The selected item's text goes along as tips, which the controller shows in a
				// toast.
				playbackListener.onPlayOrderChanged(index == 1,
					playOrderLayout.getItem(index));
			}
			break;
		}
		case R.id.video_menu_favorite:
			toggleFavorite();
			break;
		default:
			break;
		}
		setVisibility(GONE);
	}

	@Override
	public void onFocusChange(View view, boolean focused) {
		if (focused) {
			focusedView = view;

			switch (view.getId()) {
			case R.id.video_menu_clarity:
				showSubMenu(clarityLayout, playModeLayout, playOrderLayout);
				break;
			case R.id.video_menu_play_mode:
				showSubMenu(playModeLayout, clarityLayout, playOrderLayout);
				break;
			case R.id.video_menu_play_order:
				showSubMenu(playOrderLayout, playModeLayout, clarityLayout);
				break;
			case R.id.video_menu_favorite:
				// Favorite has no submenu, so all three submenus are hidden and scrolled to their
				// selections.
				playModeLayout.setVisibility(GONE);
				playModeLayout.scrollToSelected();
				playOrderLayout.setVisibility(GONE);
				playOrderLayout.scrollToSelected();
				clarityLayout.setVisibility(GONE);
				clarityLayout.scrollToSelected();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Hides both other submenus and calls scrollToSelected on each before showing the chosen one.
	 */
	public static void showSubMenu(View showing, ScrollLinearLayout first, ScrollLinearLayout second) {
		first.setVisibility(GONE);
		first.scrollToSelected();
		second.setVisibility(GONE);
		second.scrollToSelected();
		showing.setVisibility(VISIBLE);
	}
}
