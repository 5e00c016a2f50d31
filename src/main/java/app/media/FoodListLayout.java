/*
 * Shows saved rows in a RecyclerView, or an empty-state TextView when a query yields no rows, and
 * offers a context menu for the focused row. The layout's children must be a ViewStub at index 0
 * and the RecyclerView at index 1, and a subclass must set adapter before init, since later calls
 * read it. init creates a ContentLoader whose results come back through onCursorLoaded, which
 * swaps the adapter's cursor and closes the one it replaces. Menu clicks and adapter change
 * callbacks start further queries on the same loader. Detaching from the window unregisters the
 * adapter's receiver and releases its cursor.
 */
package app.media;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.OnContentScrollListener;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obrilor.util.FileUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import tv.fun.foods.FoodsModule;
import tv.fun.foods.R;
import tv.fun.foods.menu.MenuView;

public abstract class FoodListLayout extends FrameLayout implements
		View.OnClickListener, MenuDialog.OnItemClickListener, CursorTarget {
	
	public RecyclerView recyclerView;
	public TextView emptyView;
	public CursorRecyclerAdapter adapter;
	
	public ContentLoader loader;
	public ContentValues values;

	public FoodListLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public FoodListLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	/**
	 * Stores the values and starts the first query.
	 * 
	 * @param executor  executor that runs the queries
	 * @param contentValues
	 */
	public void init(Executor executor, ContentValues contentValues) {
		values = contentValues;
		
		// init should run once per layout: each call adds another scroll listener and replaces the
		// loader.
		recyclerView.addOnScrollListener(new OnContentScrollListener());

		loader = new ContentLoader(executor, this);
		// Token 0 is the same query that FoodCursorAdapter.onChanged restarts with true when the
		// data changes.
		loader.startQuery(0, false);
	}

	@Override
	public void onFinishInflate() {
		super.onFinishInflate();
		// Child 1 must be the RecyclerView; child 0 is the ViewStub that onCursorLoaded inflates
		// on the first empty result.
		recyclerView = (RecyclerView) getChildAt(1);
		recyclerView.setItemAnimator(null); // explicitly turn off animation
		// Tells the RecyclerView that item changes don't alter its own size, so it can skip a full
		// relayout.
		recyclerView.setHasFixedSize(true);
	}
	
	/**
	 * Creates a new {@link android.database.Cursor}
	 * for the current {@link android.support.v7.widget.RecyclerView}.
	 */
	public abstract Cursor createCursor();
	
	/**
	 * Deletes the row related to id passed in for the table.
	 */
	public abstract void deleteRow(long rowId);
	
	/**
	 * Creates the inner menu item within the <code>root</code>.
	 * 
	 * @param root The inner menu dialog root menu items
	 */
	public void buildMenu(Resources res, List<MenuView.MenuItem> root, long rowId) {
		// The delete item carries the focused row's id and the clear item carries -1, which
		// FoodsDatabase.deleteRowSafe reads as deleting every row of the table.
		root.add(new RowMenuItem(res, R.string.menu_delete_icon, R.string.menu_delete, rowId));
		root.add(new RowMenuItem(res, R.string.menu_clear_icon, R.string.menu_clear, -1));
	}
	
	/**
	 * Sets up the empty view after it has been inflated.
	 */
	public abstract void setupEmptyView(TextView emptyView);

    /**
     * Returns the adapter id of the row whose view holds focus, or -1 when no child has focus,
     * which makes showMenu do nothing.
     */
    private long getRowID() {
    	long rowId = -1;
    	
    	View view = recyclerView.getFocusedChild();
		if ( view != null) {
			int position = recyclerView.getChildAdapterPosition(view);
			rowId = adapter.getItemId(position);
		}
		
		return rowId;
    }

	public final void showMenu() {
		long rowId = getRowID();
		if ( rowId != -1) {
			MenuDialog dialog = new MenuDialog(getContext(),
					FoodsModule.instance.iconFont);
			// Setup the context menu items
			List<MenuView.MenuItem> root = new ArrayList<MenuView.MenuItem>(2);
			buildMenu(getResources(), root, rowId);
			dialog.items = root;
			// The dialog reports the chosen item back to onItemClick, since this layout is its
			// listener.
			dialog.listener = this;
			dialog.show();
		}
	}

	public final void scrollToTop() {
		recyclerView.scrollToPosition(0);
	}

	@Override
	public void onItemClick(DialogInterface dialog, MenuView.MenuItem item,
			View view) {
		// The cast holds because buildMenu adds only RowMenuItem entries; a subclass overriding
		// buildMenu must keep that. The id sent is the focused row's id, or -1 for the clear item.
		loader.startQuery(1, ((RowMenuItem) item).rowId);
		dialog.dismiss();
	}
	
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		// unregister the registered local broadcast receiver
		CursorRecyclerAdapter.IntentReceiver receiver = adapter.receiver;
		// Cleared after unregistering so a second detach does not unregister it again.
		if (receiver != null) {
			LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
			adapter.receiver = null;
		}

		Cursor cursor = adapter.cursor;
		if (cursor != null) {
			// The adapter drops the cursor and is notified before the cursor is closed, so no bind
			// can read a closed cursor.
			adapter.setCursor(null);
			adapter.notifyDataSetChanged();
		}
		// release the old cursor, if any
		FileUtils.closeQuietly(cursor);
	}
	
	public final void onCursorLoaded(Cursor cursor, boolean scrollToTop) {
		if (cursor.getCount() > 0) {
			Cursor old = adapter.cursor;
			// When the loader returns the cursor already shown, old is set to null so the live
			// cursor is not closed below.
			if (old != cursor) {
				adapter.setCursor(cursor);
				adapter.notifyDataSetChanged();
			} else {
				old = null;
			}
			// Closes the replaced cursor only after the adapter has moved to the new one.
			FileUtils.closeQuietly(old);
			
			recyclerView.setVisibility(View.VISIBLE);
			if (emptyView != null)
				emptyView.setVisibility(View.GONE);
			if (scrollToTop) {
				recyclerView.scrollToPosition(0);
				adapter.scrollToPositionSafely(0);
			}
		} else {
			recyclerView.setVisibility(View.GONE);
			if (emptyView == null) {
				// A ViewStub inflates only once and replaces itself in the parent, so the
				// emptyView null check limits this to the first empty result.
				emptyView = (TextView) ((ViewStub) getChildAt(0)).inflate();
				setupEmptyView(emptyView);
			}
			emptyView.setVisibility(View.VISIBLE);
			// An empty cursor is closed unless the adapter already holds it; in that case it stays
			// open and still backs the hidden list.
			if (cursor != adapter.cursor)
				FileUtils.closeQuietly(cursor);
		}
	}

	public static final class ContentLoader extends AsyncQueryTask {
		
		public ContentLoader(Executor executor, Object layout) {
			// Every loader runs its queries on the writable database of the module's
			// FoodsDatabase.
			super(executor, FoodsModule.instance.database.getWritableDatabase(), layout);
		}
	}
	
	/**
	 * Menu item that carries the id of the row it acts on.
	 */
	public static final class RowMenuItem extends MenuView.MenuItem {
		public final long rowId;

		public RowMenuItem(Resources res, int icon, int title, long rowID) {
			super(res, -1, icon, title);
			rowId = rowID;
		}
	}
	
	/**
	 * Cursor adapter for the {@link android.support.v7.widget.RecyclerView}
	 * built in this {@link FoodListLayout}.
	 * 
	 */
	public final class FoodCursorAdapter extends CursorRecyclerAdapter {
		
		public FoodCursorAdapter() {
			// Starts with no cursor; onCursorLoaded supplies one.
			super(null, 0);
		}

		@Override
		public void onChanged(boolean selfChange, Uri uri) {
			// Any change notice reruns query 0 with true, while init starts it with false.
			loader.startQuery(0, true);
		}

		@Override
		public int getItemViewType(int position) {
			Cursor cursor = getCursorAt(position);
			// A column 4 value of 0 selects view type 2, the video layout; any other value selects
			// 6, the image layout. Indices 2, 3, 4 and 5 line up with name, img, source and
			// duration in FoodsDatabase's favorite and history tables.
			int type = cursor.getInt(4);
			return type == 0 ? 2 : 6;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			View view;
			RecyclerView.ViewHolder holder;
			if (viewType == 2) {
				view = inflater.inflate(R.layout.video_item, parent, false);
				holder = new VideoViewHolder(view);
			} else {
				view = inflater.inflate(R.layout.recipe_favorite_item, parent,
						false);
				holder = new TitleImageHolder(view);
			}
			// Clicks go to this layout's onClick, which the abstract class leaves to its subclass.
			view.setOnClickListener(FoodListLayout.this);
			return holder;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holderParam, int position) {
			TitleViewHolder holder = (TitleViewHolder)holderParam;
			Cursor cursor = getCursorAt(position);
			// Both holder kinds show column 2 in titleView and singleTitleView and load column 3
			// as the image. Only the video layout shows column 5 as duration, and the two kinds
			// load images with different transform params.
			if (holder.getItemViewType() == 2) {
				VideoViewHolder videoHolder = (VideoViewHolder) holder;
				videoHolder.titleView.setText(cursor.getString(2));
				videoHolder.singleTitleView.setText(cursor.getString(2));
				videoHolder.durationView.setText(cursor.getString(5));
				PlayerUtils.loadImageWithTransform(cursor.getString(3),
						R.xml.video_params, R.xml.video_binder,
						R.drawable.ic_placeholder, videoHolder.imageView);
			} else {
				TitleImageHolder imageHolder = (TitleImageHolder) holder;
				imageHolder.titleView.setText(cursor.getString(2));
				imageHolder.singleTitleView.setText(cursor.getString(2));
				PlayerUtils.loadImageWithTransform(cursor.getString(3),
						R.xml.recipe_params, R.xml.video_binder,
						R.drawable.ic_placeholder, imageHolder.imageView);
			}
		}
	}
}
