/*
 * Paged RecyclerView adapter that loads JSON pages from a base URL. loadPage adds a 1-based page
 * number and a page size to baseUrl as query parameters. It reads either from the network or from
 * a bundled asset copy, and passes the zero-based page index as the attachment. onLoaded accepts
 * two response shapes. On page 0 it resets the total item count and scrolls to the top before
 * handing the list to onPageLoaded. The loader field must be assigned before load is called.
 */
package app.media;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;

public abstract class PagedFoodsAdapter<VH extends RecyclerView.ViewHolder>
        extends PagedRecyclerAdapter<DataMap, VH> implements DataLoader.LoadCallback<String, DataMap> {

    public DataLoader<String, DataMap> loader;

    public String baseUrl;

    public PagedFoodsAdapter(int cacheSize, int firstPageOffset, int pageSize, int prefetchDistance) {
        super(cacheSize, firstPageOffset, pageSize, prefetchDistance);
    }

    public final void load(String url, String assetName, DataLoader.LoadCallback<String, DataMap> callback) {
        baseUrl = url;
        // load stores baseUrl first because loadPage builds every page URL from it.
        loadPage(0, assetName, callback);
    }

    public final void loadPage(int page, String assetName, DataLoader.LoadCallback<String, DataMap> callback) {
        // Page 0 sends pg=1 and pz=firstPageOffset, while page 2 sends pg=3 and pz=pageSize, so
        // the first request can ask for a different count than later pages.
        String url = Uri.parse(baseUrl).buildUpon()
                .appendQueryParameter("pg", Integer.toString(page + 1))
                .appendQueryParameter("pz", Integer.toString(page > 0 ? pageSize : firstPageOffset)).toString();
        DataLoader.LoadRequest<String, DataMap> request = FoodsRequestLoader.instance;
        if (assetName != null) {
            // When an asset name is given, the response comes from the asset copied to local
            // storage instead of the shared network request.
            request = new AssetFileCache(assetName);
        }
        // The page index travels as attach and returns to onResult as page.
        loader.load(url, request, callback, page);
    }

    @Override
    public void onLoaded(String url, DataLoader.LoadRequest<String, DataMap> request, Object attach, DataMap result) {
        // Accepts either {"data": [...]} or {"data": {"items": [...]}}; after the fallback, result
        // points at the inner data object so the totals are read from there.
        ObjectList list = JsonUtil.getArray(result, "data");
        if (FoodsUtils.sizeOf(list) == 0) {
            result = JsonUtil.getObject(result, "data");
            list = JsonUtil.getArray(result, "items");
        }
        int page = (int) attach;
        // A null result skips the reset, but the page is still reported below, with whatever list
        // conversion yields for a missing array.
        if (result != null && page == 0) {
            // totalnum is preferred; total is read only when totalnum is absent or not positive,
            // and if both are missing the count resets to 0.
            int total = JsonUtil.asInt(result.entries.get("totalnum"), 0);
            if (total <= 0) {
                total = JsonUtil.asInt(result.entries.get("total"), 0);
            }
            resetWithCount(total);
            recyclerView.scrollToPosition(0);
        }
        onPageLoaded(page, FoodsUtils.asNonEmptyList(list), null);
    }
}
