/*
 * Builds a settings screen as a fixed list of four rows in a RecyclerView, where each row's icon
 * resource also serves as its identity for click handling and divider placement. onCreate fills
 * settingItems, attaches the adapter and divider decoration, and starts a background task that
 * measures the image cache directory. Clicking the clean row runs the same task type in delete
 * mode. Its result returns through onPostExecute into updateCacheSummary, which rewrites the
 * subtitle of row 1 and refreshes only that row. The cacheTask field marks a running clean and
 * blocks a second one until it finishes.
 */
package tv.fun.foods.ui;

import app.media.CacheTrimmer;
import app.media.RectFFactory;
import app.media.UpgradeChecker;
import app.media.WeakActivityTask;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrilor.util.FileUtils;

import java.io.File;

import tv.fun.foods.FoodsModule;
import tv.fun.foods.R;

public class SettingActivity extends Activity {
    public RecyclerView recyclerView;
    /**
     * Row order is fixed: index 1 must stay the clean row, because updateCacheSummary and its
     * notifyItemChanged(1) address it by index.
     */
    public SettingItem[] settingItems;
    /**
     * Non-null only while a clean started from onClick is running; onClick sets it and
     * onPostExecute clears it.
     */
    public CacheSizeTask cacheTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        Resources res = getResources();
        // The arrow is shown as indicator text, and TextItemHolder gives the indicator the icon
        // font so the glyph renders.
        String rightArrow = res.getString(R.string.right_arrow);
        // The clarity row has no subtitle and uses the switcher type, so it gets a plain
        // ItemViewHolder with no click listener; the other three rows use the text layout and are
        // clickable.
        settingItems = new SettingItem[] {
                new SettingItem(res, R.drawable.ic_setting_clarity, R.string.setting_clarity_title,
                        null, SETTING_SWITCHER),
                new SettingItem(res, R.drawable.ic_setting_clean, R.string.setting_clean_title,
                        rightArrow, SETTING_TEXT),
                new SettingItem(res, R.drawable.ic_setting_upgrade, R.string.upgrade,
                        res.getString(R.string.setting_upgrade_content, "1.0.0.2"), SETTING_TEXT),
                new SettingItem(res, R.drawable.ic_setting_about, R.string.about,
                        res.getString(R.string.about_qq) + ' ' + rightArrow, SETTING_TEXT)
        };

        recyclerView = (RecyclerView) findViewById(R.id.setting_container);
        // With no item animator, the notifyItemChanged(1) calls from updateCacheSummary redraw the
        // row in place without a change animation.
        recyclerView.setItemAnimator(null);
        // The item count is the array length and never changes after onCreate.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerDecoration());
        recyclerView.setAdapter(new SettingAdapter());

        // Initial run only measures the cache size
        new CacheSizeTask(this).execute(new Boolean[] {true});
    }

    /**
     * These are the values getItemViewType returns; onCreateViewHolder treats any value other than
     * SETTING_SWITCHER as a text row.
     */
    private static final int SETTING_SWITCHER = 1;
    private static final int SETTING_TEXT = 0;

    /**
     * Data for one row: the title is resolved once from its string resource, while subtitle stays
     * mutable so the cache row can be rewritten.
     */
    public static final class SettingItem {
        public final int viewType;
        public final int iconRes;
        public final String title;
        public String subtitle;

        public SettingItem(Resources res, int icon, int title,
                    String subtitle, int viewType) {
            this.viewType = viewType;
            this.subtitle = subtitle;
            this.iconRes = icon;
            this.title = res.getString(title);
        }
    }

    /**
     * Binds only title and icon, which is all a switcher row shows.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public final TextView titleView;
        public final ImageView iconView;

        public ItemViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.setting_title);
            iconView = (ImageView) itemView.findViewById(R.id.setting_icon);
        }

        public void bind(SettingItem item) {
            titleView.setText(item.title);
            iconView.setImageResource(item.iconRes);
        }
    }

    public static final class TextItemHolder extends ItemViewHolder {
        public final TextView indicatorView;

        /**
         * Adds the right-hand indicator text that carries the subtitle and arrow glyph.
         */
        public TextItemHolder(View itemView) {
            super(itemView);
            indicatorView = (TextView) itemView.findViewById(R.id.setting_indicator);
            indicatorView.setTypeface(FoodsModule.instance.iconFont);
        }

        @Override
        public void bind(SettingItem item) {
            super.bind(item);
            // For the clean row this shows the latest text written by updateCacheSummary.
            indicatorView.setText(item.subtitle);
        }
    }

    /**
     * One task type serves both modes: a true parameter measures the cache directory and false
     * deletes its contents. onPostExecute skips its work when getActivity() returns null.
     */
    public static final class CacheSizeTask extends WeakActivityTask {
        public CacheSizeTask(SettingActivity activity) {
            super(activity);
        }

        @Override
        public Object doInBackground(Object[] params) {
            // Callers must pass a Boolean[] with at least one element, as both execute calls here
            // do.
            boolean isCount = ((Boolean[]) params)[0];
            long size = 0;
            if (isCount) {
                File rootDir = ((CacheTrimmer) FoodsModule.instance.imageLoader.getCache()).cacheDir;
                // A directory is summed through FileUtils. A plain file gives its own length, and
                // a missing path gives 0 from File.length().
                size = rootDir.isDirectory()? FileUtils.getDirectorySize(rootDir) : rootDir.length();
            } else {
                String path = ((CacheTrimmer) FoodsModule.instance.imageLoader.getCache()).cacheDir.getPath();
                // Delete mode leaves size at 0, so a finished clean shows the formatted size of
                // zero.
                FileUtils.deleteFiles(path, false);
            }
            return size;
        }

        @Override
        public void onPostExecute(Object size) {
            SettingActivity activity = (SettingActivity) getActivity();
            // The measuring task from onCreate is never stored in cacheTask; it is ignored while a
            // clean runs, so it neither shows a stale size nor allows a second clean.
            if (activity != null && (activity.cacheTask == null || activity.cacheTask == this)) {
                // 100M
                final long maxSize = 100 * 1024 * 1024;
                // The parameter is reused to hold the display text. For example, 150 MiB is
                // 157286400 bytes, which exceeds 104857600 and shows max_cache_size, while 5 MiB
                // is passed to FileUtils.formatSize.
                size = (long)size > maxSize?
                        activity.getResources().getString(R.string.max_cache_size)
                        : FileUtils.formatSize((long)size);
                activity.updateCacheSummary((String) size);
                // Clearing cacheTask allows the next clean click.
                activity.cacheTask = null;
            }
        }
    }

    /**
     * For a summary S, the subtitle becomes S followed by two spaces and the arrow glyph. Only row
     * 1 is rebound.
     */
    public final void updateCacheSummary(String summary) {
        settingItems[1].subtitle = summary + "  " + getResources().getString(R.string.right_arrow);
        recyclerView.getAdapter().notifyItemChanged(1);
    }

    /**
     * Creates holders by view type, binds rows from settingItems, and handles clicks on text rows.
     */
    public final class SettingAdapter
            extends RecyclerView.Adapter implements View.OnClickListener {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = getLayoutInflater();
            // Only text rows register this adapter as click listener, so the switcher row never
            // reaches onClick.
            if (viewType == SETTING_SWITCHER) {
                View itemView = inflater.inflate(R.layout.setting_item_switcher, parent, false);
                return new ItemViewHolder(itemView);
            } else {
                View itemView = inflater.inflate(R.layout.setting_item_text, parent, false);
                itemView.setOnClickListener(this);
                return new TextItemHolder(itemView);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((ItemViewHolder) holder).bind(settingItems[position]);
        }

        @Override
        public int getItemCount() {
            return settingItems.length;
        }

        @Override
        public int getItemViewType(int position) {
            return settingItems[position].viewType;
        }

        @Override
        public void onClick(View view) {
            // The position is NO_POSITION when the view is detached or layout is pending;
            // returning early keeps -1 from indexing the array.
            int pos = recyclerView.getChildAdapterPosition(view);
            if (pos == RecyclerView.NO_POSITION) {
                return;
            }
            // Rows are told apart by icon resource, since each of the four rows has a distinct
            // icon.
            switch (settingItems[pos].iconRes) {
                case R.drawable.ic_setting_about:
                    // Launch About screen
                    startActivity(new Intent(SettingActivity.this, AboutActivity.class));
                    break;
                case R.drawable.ic_setting_clean:
                    // Launch clear cache task
                    if (cacheTask == null) {
                        updateCacheSummary(getResources().getString(R.string.setting_clear_cache_state));
                        cacheTask = new CacheSizeTask(SettingActivity.this);
                        cacheTask.execute(new Boolean[] {false});
                    }
                    break;
                case R.drawable.ic_setting_upgrade:
                    UpgradeChecker.check(SettingActivity.this, true);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Reserves a gap of dividerHeight pixels under the clean row only, and draws one thin line
     * across the middle of that gap.
     */
    public final class DividerDecoration extends RecyclerView.ItemDecoration {
        public final Paint dividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public final int dividerHeight;

        public DividerDecoration() {
            dividerPaint.setStrokeWidth(1);
            // ARGB white with alpha 0x19, which is 25 of 255, roughly 10% opacity.
            dividerPaint.setColor(0x19FFFFFF);
            dividerHeight = getResources().getDimensionPixelOffset(R.dimen.dimen_20);
        }

        public final boolean shouldDrawDivider(RecyclerView parent, View view) {
            int itemPos = parent.getChildAdapterPosition(view);
            // The NO_POSITION check keeps a detached child from indexing settingItems with -1.
            return itemPos != RecyclerView.NO_POSITION && settingItems[itemPos].iconRes == R.drawable.ic_setting_clean;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                                   RecyclerView.State state) {
            if (shouldDrawDivider(parent, view)) {
                // The bottom offset creates the gap that onDraw paints into; every other row gets
                // no offset.
                outRect.set(0, 0, 0, dividerHeight);
            } else {
                outRect.setEmpty();
            }
        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            // The loop stops at the first match, since only the clean row qualifies.
            for (int i = 0, count = parent.getChildCount(); i < count; i++) {
                View child = parent.getChildAt(i);
                if (child != null && shouldDrawDivider(parent, child)) {
                    float left = child.getLeft();
                    float top = child.getBottom();
                    float right = child.getRight();
                    float bottom = child.getBottom() + dividerHeight;
                    // A RectF is borrowed from RectFFactory and offered back after drawing through
                    // compareAndSet(null, tmp).
                    RectF tmp = (RectF) RectFFactory.instance.get();
                    tmp.set(left, top, right, bottom);
                    // Both edges are collapsed to the midpoint. For example, with a child bottom
                    // of 300 and a dividerHeight of 20, the span 300 to 320 gives a horizontal
                    // line at y = 310.
                    tmp.bottom = tmp.top = (tmp.top + tmp.bottom) * .5f; // y of middle point
                    c.drawLine(tmp.left, tmp.top, tmp.right, tmp.bottom, dividerPaint);
                    RectFFactory.instance.value.compareAndSet(null, tmp);
                    break;
                }
            }
        }
    }
}
