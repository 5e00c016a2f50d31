/*
 * Splits positions into pages: page 0 holds the first firstPageOffset items and each later page
 * holds pageSize items. getItem turns a position into a page and index and calls loadPage, which
 * checks the cache, then the loading bitset, then asks the subclass's createPage. A page that
 * comes back empty stays marked as loading until onPageLoaded caches it and notifies that item
 * range. The cache is a PageLruCache sized by cacheSize, or an ArrayMap when cacheSize is 0 or
 * less. resetWithCount clears the cache and the loading marks.
 */
package app.media;

import android.support.v7.widget.RecyclerView;
import android.util.ArrayMap;

import java.util.BitSet;

public abstract class PagedRecyclerAdapter<E, VH extends RecyclerView.ViewHolder> extends BaseRecyclerAdapter<VH> {
    public final KeyValueCache<Integer, ItemProvider<E>> pageCache;
    public final BitSet loadingPages;
    public final int firstPageOffset;
    public final int pageSize;
    /**
     * Distance from a page edge at which the neighbouring page is requested; 0 or less turns
     * prefetching off.
     */
    public final int prefetchDistance;
    public int itemCount;

    public PagedRecyclerAdapter(int cacheSize, int firstPageOffset, int pageSize, int prefetchDistance) {
        this.pageCache = cacheSize > 0 ? new PageLruCache(cacheSize) : new PageCacheMap<>();
        this.pageSize = pageSize;
        this.loadingPages = new BitSet();
        this.firstPageOffset = firstPageOffset;
        this.prefetchDistance = prefetchDistance;
    }

    /**
     * The loading bit is cleared even for an empty page, which is not cached, so the page can be
     * requested again.
     */
    public void onPageLoaded(final int page, final ItemProvider<? extends E> itemProvider, final Object payload) {
        this.loadingPages.clear(page);
        int count = itemProvider != null ? itemProvider.getCount() : 0;
        if (count > 0) {
            this.pageCache.put(page, (ItemProvider<E>) itemProvider);
            // With firstPageOffset 5 and pageSize 10, page 2 starts at (2-1)*10+5 = 15; page 0
            // always starts at 0.
            int start = page > 0 ? ((page - 1) * this.pageSize) + this.firstPageOffset : 0;
            final RecyclerView rv = this.recyclerView;
            if (rv != null && rv.isComputingLayout()) {
                // changes may not be notified while the RecyclerView computes its layout
                this.recyclerView.post(() -> notifyItemRangeChanged(start, count, payload));
            } else {
                notifyItemRangeChanged(start, count, payload);
            }
        }
    }

    /**
     * The previous page loads at index prefetchDistance-1; the next loads at index (page length -
     * prefetchDistance), unless this is the last page.
     */
    public E getItem(int position) {
        long key = computePageKey(position);
        int page = (int) (key >> 32);
        ItemProvider<E> itemProvider = loadPage(page);
        if (this.prefetchDistance > 0) {
            int pos = (int) key;
            // prefetch the neighbouring page when getting close to its edge
            if (page > 0 && pos == this.prefetchDistance - 1) {
                loadPage(page - 1);
            }
            // The page bound for 25 items is (20-1)/10+1 = 2, so last page 2 never requests page
            // 3. Position 13 (page 1, index 10-2 = 8) loads page 2, and for page 0 index 5-2 = 3
            // loads page 1.
            if (page < ((this.itemCount - this.firstPageOffset) - 1) / this.pageSize + 1 && pos == (page > 0 ? this.pageSize : this.firstPageOffset) - this.prefetchDistance) {
                loadPage(page + 1);
            }
        }
        return itemProvider != null ? itemProvider.getItem((int) key) : null;
    }

    /**
     * position is a page index. While a page is loading, a cache miss returns null without calling
     * createPage again.
     */
    public ItemProvider<E> loadPage(int position) {
        ItemProvider<E> itemProvider = this.pageCache.get(position);
        if (itemProvider != null || this.loadingPages.get(position)) {
            return itemProvider;
        }

        int start, count;
        if (position == 0) {
            start = 0;
            count = this.firstPageOffset;
        } else {
            start = this.firstPageOffset + ((position - 1) * this.pageSize);
            count = this.pageSize;
        }
        // Set before createPage so a re-entrant request for the same page is ignored. Only a
        // non-empty synchronous result is unmarked and cached.
        this.loadingPages.set(position);
        itemProvider = createPage(position, start, count);
        if ((itemProvider != null ? itemProvider.getCount() : 0) > 0) {
            this.loadingPages.clear(position);
            this.pageCache.put(position, itemProvider);
        }
        return itemProvider;
    }

    public abstract ItemProvider<E> createPage(int page, int startIndex, int size);

    // page index in the upper 32 bits, index within the page in the lower 32 bits
    public final long computePageKey(int position) {
        // With offset 5 and pageSize 10, position 3 gives page 0 index 3, and position 27 gives
        // pos 22, page 3, index 2.
        int pos = position - this.firstPageOffset;
        int page;
        if (pos < 0) {
            page = 0;
        } else {
            page = (pos / this.pageSize) + 1;
            position = pos % this.pageSize;
        }
        // The low word is masked so a negative index cannot sign-extend into the page bits.
        return ((long) page << 32) | (position & 4294967295L);
    }

    /**
     * Unlike getItem, this never triggers a load.
     */
    public E peekItem(int position) {
        long key = computePageKey(position);
        ItemProvider<E> itemProvider = this.pageCache.get((int) (key >> 32));
        return itemProvider != null ? itemProvider.getItem((int) key) : null;
    }

    public void onCacheEvicted() {
    }

    /**
     * Clearing the loading bits lets every page be requested again after the reset.
     */
    public void resetWithCount(int count) {
        this.pageCache.clear();
        this.loadingPages.clear();
        this.itemCount = count;
        notifyDataSetChangedSafely();
    }

    @Override
    public int getItemCount() {
        return this.itemCount;
    }

    public final class PageLruCache extends LruCache<Integer, ItemProvider<E>> {

        public PageLruCache(int maxSize) {
            super(maxSize);
        }

        @Override
        public void entryRemoved(boolean evicted, Integer key, ItemProvider<E> oldValue, ItemProvider<E> newValue) {
            // Reports an eviction, or a replacement by a different provider; putting back the same
            // provider does not trigger onCacheEvicted.
            if (evicted || oldValue != newValue) {
                PagedRecyclerAdapter.this.onCacheEvicted();
            }
        }

        @Override
        public void clear() {
            // trimToSize(-1) is used to empty the cache.
            this.trimToSize(-1);
        }
    }

    public static final class PageCacheMap<E> implements KeyValueCache<Integer, ItemProvider<E>> {
        /**
         * Has no size limit; 8 is only the initial capacity.
         */
        public final ArrayMap<Integer, ItemProvider<E>> pages = new ArrayMap<>(8);

        @Override
        public void clear() {
            this.pages.clear();
        }

        @Override
        public ItemProvider<E> get(Integer key) {
            return this.pages.get(key);
        }

        @Override
        public ItemProvider<E> put(Integer key, ItemProvider<E> value) {
            return this.pages.put(key, value);
        }

        @Override
        public ReusableBitmapDecoder getDecoder() {
            return DecoderFactory.createDecoder(this);
        }
    }
}
