/*
 * Shows a grid of anchor items fetched in pages. onFinishInflate creates the RecyclerView's
 * adapter and a six-column grid layout; deliver then gives the adapter its loader and stores the
 * item URL and the "name" parameter. The first setActive(true) after delivery requests the first
 * page, and the adapter requests further pages on demand. Clicking an item opens its detail,
 * passing the stored parameters and the item's position.
 */
package tv.fun.foods.pages;

import app.media.DataLoader;
import app.media.DataMap;
import app.media.ItemProvider;
import app.media.JsonUtil;
import app.media.MediaController;
import app.media.NameIconHolder;
import app.media.PagedFoodsAdapter;
import app.media.PlayerUtils;

import android.content.ContentValues;
import android.content.Context;
import android.support.v7.widget.OnContentScrollListener;
import android.support.v7.widget.PageGridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import tv.fun.foods.R;

public class PageAnchorView extends FrameLayout implements MediaController {
    public ContentAdapter adapter;
    public RecyclerView contentView;
    /**
     * Holds only "is_hp", copied from the delivered "name"; it is sent with every item click.
     */
    public ContentValues params;
    /**
     * Null before deliver and again after the one load setActive performs.
     */
    public String anchorUrl;


    public PageAnchorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public PageAnchorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void pause() {

    }

    @Override
    public void deliver(DataLoader<String, DataMap> loader, DataMap data) {
        // Relies on onFinishInflate having already created adapter and contentView; calling it
        // earlier throws a NullPointerException.
        adapter.loader = loader;
        // Each call adds another listener; all of them stay registered until onDetachedFromWindow
        // clears them.
        contentView.addOnScrollListener(new OnContentScrollListener());
        // A missing "url" entry yields the default rather than null, so setActive(true) still
        // triggers a load.
        anchorUrl = JsonUtil.asText(data.entries.get("url"), "");
        params = new ContentValues();
        params.put("is_hp", JsonUtil.asText(data.entries.get("name"), ""));
    }

    @Override
    public void setActive(boolean active) {
        // The contents are requested only once, the first time this is called with true
        if (anchorUrl != null && active) {
            adapter.load(anchorUrl, "page_anchor_contents", adapter);
            anchorUrl = null;
        }
    }

    @Override
    public boolean onBackPressed() {
        // Returning false leaves the back press unconsumed, so the caller still handles it after
        // the grid jumps back to the top.
        contentView.scrollToPosition(0);
        return false;
    }

    @Override
    public void resume() {
    }

    @Override
    public void focusContent() {
        adapter.scrollToPositionSafely(0);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        contentView.clearOnScrollListeners();
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        contentView = (RecyclerView) findViewById(R.id.page_anchor_content);
        adapter = new ContentAdapter();
        // With no item animator, rows appear without change animations as pages are filled in.
        contentView.setItemAnimator(null);
        contentView.setHasFixedSize(true);
        contentView.setAdapter(adapter);
        // The grid has six columns per row.
        contentView.setLayoutManager(new PageGridLayoutManager(getContext(), 6));

    }

    public final class ContentAdapter extends PagedFoodsAdapter implements OnClickListener {

        public ContentAdapter() {
            super(8, 64, 64, 6);
        }

        @Override
        public ItemProvider<DataMap> createPage(int page, int startIndex, int size) {
            // Only the first page is loaded under the "page_anchor_contents" key, the same key
            // setActive uses; later pages pass null. Returning null means the items arrive later
            // through the loader rather than from this method.
            loadPage(page, page == 0 ? "page_anchor_contents" : null, this);
            return null;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
            View itemView = inflater.inflate(R.layout.anchor_item, viewGroup, false);
            itemView.setOnClickListener(this);
            return new NameIconHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int index) {
            DataMap item = (DataMap) getItem(index);
            ((NameIconHolder) viewHolder).bind(item);
        }

        @Override
        public void onClick(View view) {
            // NO_POSITION is returned for a view that is no longer bound to an adapter position;
            // the item is then null and the click is ignored.
            int index = recyclerView.getChildAdapterPosition(view);
            DataMap item = (DataMap) (index == RecyclerView.NO_POSITION? null: getItem(index));
            if (item != null) {
                // The position is read again from the clicked view and passed with the item and
                // the stored params.
                PlayerUtils.openAnchorDetailFromItem(PageAnchorView.this.getContext(), item, params, contentView.getChildAdapterPosition(view));
            }
        }
    }
}
