/*
 * Shows a grid page of the user's subscriptions, favorites and history, followed by settings,
 * upgrade and about entries, each section under a header. Broadcasts about the history, favorite
 * and subscribe tables only mark the page stale. reload, called on activation or resume, then runs
 * PageLoadTask, which reads the three cursors in the background into a flat list of DataMap rows
 * tagged with "@viewType", "@floor" and "@addr". applyItems hands that list to PageAdapter, whose
 * view type picks span width, bottom margin and click action. deliver must run before any click,
 * since it creates the params each click extends.
 */
package tv.fun.foods.pages;

import app.media.BaseReceiver;
import app.media.BaseRecyclerAdapter;
import app.media.DataLoader;
import app.media.DataMap;
import app.media.FoodsUtils;
import app.media.JsonUtil;
import app.media.MediaController;
import app.media.ObjectList;
import app.media.PlayerUtils;
import app.media.TitleViewHolder;
import app.media.UpgradeChecker;
import app.media.WeakActivityTask;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecipeGridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import tv.fun.foods.FoodsModule;
import tv.fun.foods.R;
import tv.fun.foods.ui.AboutActivity;
import tv.fun.foods.ui.SettingActivity;

public class PageSettingView extends FrameLayout implements MediaController {
    /**
     * Any of the three broadcasts registered in deliver only sets the stale flag; the list is
     * rebuilt on the next reload, not when the broadcast arrives.
     */
    public final BaseReceiver receiver = new BaseReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            needsRefresh = true;
        }
    };
    /**
     * Starts true so the first activation or resume loads the page.
     */
    public boolean needsRefresh = true;
    /**
     * Extra values passed to every detail or list opened by a click; created in deliver and given
     * a fresh "floor" entry on each click.
     */
    public ContentValues params;
    public PageAdapter adapter;
    public RecyclerView recyclerView;

    public PageSettingView(Context ctx, AttributeSet attrs) {
        this(ctx, attrs, 0);
    }

    public PageSettingView(Context ctx, AttributeSet attrs, int defStyleAttr) {
        super(ctx, attrs, defStyleAttr);
    }

    public final void reload() {
        if (needsRefresh) {
            needsRefresh = false;
            // Clearing the flag before executing means repeated resume and activation calls start
            // at most one task until another broadcast arrives. The second argument records
            // whether the grid holds focus now, so applyItems can move focus to the first item
            // once loading ends.
            new PageLoadTask(this, recyclerView.getFocusedChild() != null).execute();
        }
    }

    @Override
    public void deliver(DataLoader<String, DataMap> loader, DataMap info) {
        Context ctx = getContext();
        // Receivers are registered here and released in onDetachedFromWindow.
        receiver.register(ctx, "foods.db.history", null);
        receiver.register(ctx, "foods.db.favorite", null);
        receiver.register(ctx, "foods.db.subscribe", null);

        params = new ContentValues();
        // The delivered info's "name" entry, or an empty string when absent, travels as "is_hp"
        // with every click.
        params.put("is_hp", JsonUtil.asText(info.entries.get("name"), ""));
    }

    @Override
    public void setActive(boolean active) {
        // Only the active call reloads, and it does nothing unless a broadcast marked the page
        // stale.
        if (active) {
            reload();
        }
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
        reload();
    }

    @Override
    public boolean onBackPressed() {
        // The grid returns to its first row, and false is returned whatever the scroll position
        // was.
        recyclerView.scrollToPosition(0);
        return false;
    }

    @Override
    public void focusContent() {
        recyclerView.requestFocus();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        receiver.unregister(getContext());
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        recyclerView = (RecyclerView) findViewById(R.id.page_setting_content);
        // Item animations are off; contents change only through the full notifyDataSetChanged in
        // applyItems.
        recyclerView.setItemAnimator(null);
        recyclerView.setHasFixedSize(true);
        adapter = new PageAdapter();
        recyclerView.setAdapter(adapter);
        // The grid has 12 spans per row, and FloorSpanSizeLookup gives each item a width in spans
        // from its view type, so how many items share a row depends on FoodsUtils.getSpanCount.
        GridLayoutManager layout = new RecipeGridLayoutManager(getContext(), 12,
                R.dimen.dimen_80);
        layout.setSpanSizeLookup(new FloorSpanSizeLookup());
        recyclerView.setLayoutManager(layout);
        FoodsUtils.setFocusedChildDrawingOrder(recyclerView);
    }

    public final class FloorSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
        @Override
        public int getSpanSize(int position) {
            return FoodsUtils.getSpanCount(adapter.getItemViewType(position));
        }
    }

    public final void applyItems(ObjectList items, boolean prefFocus) {
        // A reference check: the same list object skips the notification, while each load builds a
        // new list, so every finished reload rebinds.
        if (adapter.items != items) {
            adapter.items = items;
            adapter.notifyDataSetChanged();
        }

        // Only when the grid had focus as the load started does it scroll to the top and target
        // the first entry below the top header.
        if (prefFocus) {
            recyclerView.scrollToPosition(0);
            adapter.scrollToPositionSafely(1);    // position 0 is always a header
        }
    }

    /**
     * Binds the flat list built by PageLoadTask; every item is shown by a TitleViewHolder, and the
     * adapter is passed to each new holder as its click listener.
     */
    public final class PageAdapter extends BaseRecyclerAdapter implements OnClickListener {
        public ObjectList items;
        public final int smallMargin;
        public final int largeMargin;

        public PageAdapter() {
            Resources res = getResources();
            // Starts on JsonUtil.EMPTY so counts and lookups work before the first load.
            items = JsonUtil.EMPTY;
            smallMargin = res.getDimensionPixelOffset(R.dimen.dimen_10);
            largeMargin = res.getDimensionPixelOffset(R.dimen.dimen_30);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int pos) {
            // Items without "@viewType" count as type 0, the header type.
            return JsonUtil.asInt(items.getMapAt(pos).entries.get("@viewType"), 0);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = FoodsUtils.createViewHolder(LayoutInflater.from
                    (getContext()), viewType, parent, this);
            // view type values match the "@viewType" entries built by PageLoadTask
            switch (viewType) {
                // Video rows (2) and recipe rows (6) get the small bottom margin, subscription
                // rows and the more item (3) the large one; other types keep their layout's
                // margin.
                case 2:
                case 6:
                    ((MarginLayoutParams) holder.itemView.getLayoutParams()).bottomMargin =
                            smallMargin;
                    break;

                case 3:
                    ((MarginLayoutParams) holder.itemView.getLayoutParams()).bottomMargin =
                            largeMargin;
                    break;
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {

            ((TitleViewHolder) holder).bind(items.getMapAt(pos));

        }

        @Override
        public void onClick(View v) {
            TitleViewHolder holder = (TitleViewHolder) recyclerView.getChildViewHolder(v);
            if (holder == null) {
                return;
            }
            DataMap item = items.getMapAt(holder.getAdapterPosition());
            if (item == null) {
                return;
            }

            // The floor written here stays in the shared params until the next click replaces it.
            params.put("floor", JsonUtil.asText(item.entries.get("@floor"), ""));
            final int addr = JsonUtil.asInt(item.entries.get("@addr"), 0);
            switch (holder.getItemViewType()) {
                // Type 3 covers both subscription rows and the more item; an empty or missing
                // anchor_id, as on the more item, opens list 0 instead of an anchor detail.
                case 3:
                    if (TextUtils.isEmpty(JsonUtil.asText(item.entries.get("anchor_id"), ""))) {

                        openSection(0, addr);

                    } else {

                        PlayerUtils.openAnchorDetailFromItem(getContext(), item, params, addr);
                    }
                    break;

                case 2:
                    PlayerUtils.openVideoDetailFromItem(getContext(), item, params, addr);
                    break;

                // Types 8 and 9 are the trailing items from addTypedItem: 8 ends a full history
                // section and opens list 2, 9 ends a full favorites section and opens list 1.
                case 8:
                    openSection(2, addr);
                    break;

                case 9:
                    openSection(1, addr);
                    break;

                case 6:
                    // A missing media_id is passed on as 0.
                    PlayerUtils.openRecipeDetail(getContext(), JsonUtil.asInt(item.entries.get
                            ("media_id"), 0), params, addr);
                    break;
                case 10:
                    Context context = getContext();
                    // Icon items store a string resource id as "title", so the id itself picks the
                    // target; any other id does nothing.
                    int itemTitle = JsonUtil.asInt(item.entries.get("title"), 0);
                    switch (itemTitle) {
                        case R.string.setting:
                            Intent intent = new Intent(context, SettingActivity.class);
                            context.startActivity(intent);
                            break;
                        case R.string.about:
                            Intent abtIntent = new Intent(context, AboutActivity.class);
                            context.startActivity(abtIntent);
                            break;
                        case R.string.upgrade:
                            // The cast needs the view's context to be an Activity.
                            UpgradeChecker.check((Activity) context, true);
                            break;
                    }
                    break;
            }
        }


        public final void openSection(int type, int initPos) {
            Context ctx = getContext();
            // Copies params so "level_1" is added only to this request, not to the shared values
            // later clicks reuse.
            ContentValues values = new ContentValues(params);
            values.put("level_1", ctx.getResources()
                    .getString(R.string.more));
            PlayerUtils.openHistory(ctx, type, values, initPos);
        }
    }

    /**
     * The host view is read back through getHost in onPostExecute, which drops the result when it
     * is null.
     */
    public static final class PageLoadTask extends WeakActivityTask {
        public final boolean hasFocus;

        public PageLoadTask(PageSettingView view, boolean hasFocus) {
            super(view);

            this.hasFocus = hasFocus;
        }

        @Override
        public Object doInBackground(Object... params) {
            ObjectList dataList = new ObjectList();

            // cursor, list, full size, row view type, header text, view type of the last slot
            addCursorSection(FoodsUtils.querySubscriptions(13), dataList, 13,
                    3,
                    R.string.subscribe_title, 3);
            addCursorSection(FoodsUtils.queryFavorites(5), dataList, 5,
                    6,
                    R.string.favorite_title, 9);
            addCursorSection(FoodsUtils.queryHistory(5), dataList, 5,
                    2,
                    R.string.history_title, 8);

            // Strings come from the image loader's context, not from the host view.
            Resources res = FoodsModule.instance.imageLoader.context.getResources();
            String title = res.getString(R.string.setting_title);
            addHeader(dataList, title);
            addIconItem(dataList, R.string.setting, R.drawable.setting_item_bg, title);
            addIconItem(dataList, R.string.upgrade, R.drawable.upgrade_item_bg, title);
            addIconItem(dataList, R.string.about, R.drawable.about_item_bg, title);

            return dataList;
        }

        /**
         * Stores resource ids, not text: "title" is a string id that onClick compares, "image" a
         * drawable id.
         */
        public static void addIconItem(ObjectList dataList, int titleRes,int bg, String floor) {
            DataMap item = new DataMap();
            item.entries.put("@floor", floor);
            item.entries.put("@viewType", 10);
            item.entries.put("title", titleRes);
            item.entries.put("image", bg);
            dataList.items.add(item);
        }

        public static void addCursorSection(Cursor cursor, ObjectList dataList, int len,
                                     int viewType, int stringRes, int lastPosViewType) {
            try {
                int count = cursor.getCount();
                // An empty section adds nothing, not even its header.
                if (count <= 0) {   // no data
                    return;
                }
                String floor = FoodsModule.instance.imageLoader.context.getResources().getString(stringRes);
                addHeader(dataList, floor);

                // A query that fills its limit is treated as having more: 13 subscriptions show 11
                // rows plus the more item, and 5 favorites show 3 rows plus a type 9 item, so
                // count minus one slots appear. A shorter result, say 4 history entries, is shown
                // in full with no trailing item.
                if (count == len) {
                    addCursorRows(cursor, dataList, viewType, count - 2, floor);
                    if (lastPosViewType == 3) {
                        addMoreItem(dataList, floor);   // full list ends with a more item
                    } else {
                        addTypedItem(dataList, lastPosViewType, floor);
                    }
                } else {
                    addCursorRows(cursor, dataList, viewType, count, floor);
                }

            } finally {
                // The cursor is closed on every path, including the empty return and a failing
                // column lookup.
                cursor.close();
            }
        }

        public static void addCursorRows(Cursor cursor, ObjectList dataList, int viewType,
                                  int len, String floor) {
            String[] columnNames = cursor.getColumnNames();
            int[] columnIndices = new int[columnNames.length];
            // Column indices are resolved once per cursor rather than once per row.
            for (int i = 0; i < columnNames.length; i++) {
                columnIndices[i] = cursor.getColumnIndexOrThrow(columnNames[i]);
            }
            // i becomes the row's "@addr"; a row that throws is dropped but still uses up its
            // index and one of the len slots, so after a failure at row 1 the next row gets
            // address 2.
            for (int i = 0; i < len && cursor.moveToNext(); i++) {
                try {
                    DataMap map = buildRow(cursor, columnIndices, columnNames, viewType, floor, i);
                    dataList.items.add(map);
                } catch (Exception ex) {
                    // skip error row
                }
            }
        }

        public static DataMap buildRow(Cursor cursor, int[] columnIndices, String[] columnNames,
                                int viewType, String floor, int addr) {
            DataMap row = new DataMap();
            row.entries.put("@floor", floor);
            row.entries.put("@addr", addr);
            for (int j = 0; j < columnIndices.length; j++) { // read row
                int index = columnIndices[j];
                String key = columnNames[j];

                // A favorites row whose "source" column is 0 becomes a video row (2), which
                // changes its margin and opens a video detail instead of a recipe. The change
                // holds only for this row, since viewType is a local copy; "@viewType" is
                // rewritten on each column, so it ends with the final value.
                if (viewType == 6 && key.equals("source")) {
                    if (cursor.getInt(index) == 0) {
                        viewType = 2;
                    }
                }
                row.entries.put("@viewType", viewType);

                // NULL and blob columns are left out of the map, so readers fall back to their
                // defaults.
                switch (cursor.getType(index)) {
                    case Cursor.FIELD_TYPE_INTEGER:
                        row.entries.put(key, cursor.getLong(index));
                        break;
                    case Cursor.FIELD_TYPE_FLOAT:
                        row.entries.put(key, cursor.getDouble(index));
                        break;
                    case Cursor.FIELD_TYPE_STRING:
                        row.entries.put(key, cursor.getString(index));
                        break;
                }
            }
            return row;
        }

        public static void addHeader(ObjectList dataList, String title) {
            DataMap header = new DataMap();
            header.entries.put("@viewType", 0);
            header.entries.put("title", title);
            dataList.items.add(header);
        }

        public static void addTypedItem(ObjectList dataList, int viewType, String floor) {
            DataMap item = new DataMap();
            // For a full favorites or history section the rows take addresses 0 to 2, so this
            // trailing item's 3 follows them.
            item.entries.put("@addr", 3);
            item.entries.put("@floor", floor);
            item.entries.put("@viewType", viewType);
            dataList.items.add(item);
        }

        public static void addMoreItem(ObjectList dataList, String floor) {
            Context ctx = FoodsModule.instance.imageLoader.context;
            DataMap item = new DataMap();
            // A full subscription section has rows at addresses 0 to 10, so the more item takes
            // 11.
            item.entries.put("@addr", 11);
            item.entries.put("@floor", floor);
            item.entries.put("@viewType", 3);
            item.entries.put("anchor_id", "");    // empty anchor_id opens the full list on click
            // The image is an android.resource URI to the bundled more icon, built from the
            // package name and the drawable id.
            item.entries.put("img", "android.resource://" + ctx.getPackageName() + "/"
                    + R.drawable.ic_more_anchor);
            item.entries.put("name", ctx.getResources().getString(R.string.more));
            dataList.items.add(item);
        }

        @Override
        public void onPostExecute(Object data) {
            ObjectList dataList = (ObjectList) data;
            PageSettingView view = (PageSettingView) getHost();
            // When the view is gone the result is dropped, and needsRefresh stays false as reload
            // left it.
            if (view == null) {
                return;
            }

            view.applyItems(dataList, hasFocus);
        }
    }
}
