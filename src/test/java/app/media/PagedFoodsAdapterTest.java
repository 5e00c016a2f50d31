/*
 * Checks PagedFoodsAdapter's paging without any network. The adapter is attached to a
 * RecyclerView, its loader is replaced by one that only records key, request and tag, and answers
 * are fed straight into onLoaded. The tests cover how page URLs are built, which request each page
 * uses, and how the first page sets the total while a later page places its items after the first
 * page's slots.
 */
package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PagedFoodsAdapterTest {
    private final List<Object[]> loads = new ArrayList<>();
    // first page of 5 items, later pages of 10
    private final PagedFoodsAdapter<RecyclerView.ViewHolder> adapter = new PagedFoodsAdapter<RecyclerView.ViewHolder>(4, 5, 10, 0) {
        @Override
        public ItemProvider<DataMap> createPage(int page, int start, int size) {
            return null;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            return null;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        }
    };

    @Before
    public void attach() {
        new RecyclerView(RuntimeEnvironment.getApplication()).setAdapter(adapter);
        // The inline executor and the overridden load mean no request is ever made; every call is
        // only recorded.
        adapter.loader = new DataLoader<String, DataMap>(RuntimeEnvironment.getApplication(), Runnable::run) {
            @Override
            public void load(String key, LoadRequest<String, DataMap> request, LoadCallback<String, DataMap> callback, Object tag) {
                loads.add(new Object[]{key, request, tag});
            }
        };
    }

    @Test
    public void pagesAskForOneBasedPgWithTheFirstOrLaterPageSize() {
        adapter.load("http://api.example/list?id=3", "page_x_contents", adapter);
        adapter.loadPage(2, null, adapter);
        // Page 0 asks for pg=1 with pz=5 through the asset cache with tag 0; page 2, given no
        // cache name, asks for pg=3 with pz=10 through the plain request loader with tag 2.
        assertEquals("http://api.example/list?id=3&pg=1&pz=5", loads.get(0)[0]);
        assertTrue(loads.get(0)[1] instanceof AssetFileCache);
        assertEquals(0, loads.get(0)[2]);
        assertEquals("http://api.example/list?id=3&pg=3&pz=10", loads.get(1)[0]);
        assertSame(FoodsRequestLoader.instance, loads.get(1)[1]);
        assertEquals(2, loads.get(1)[2]);
    }

    @Test
    public void firstPageSetsTheTotalFromTotalnumOrTotalInEitherShape() throws IOException {
        answer(0, "{\"data\":{\"totalnum\":\"12\",\"total\":3,\"items\":[{\"n\":\"a\"}]}}");
        // totalnum "12", given as text, wins over total 3; without totalnum, total 7 is used.
        assertEquals(12, adapter.getItemCount());
        answer(0, "{\"data\":{\"total\":7,\"items\":[{\"n\":\"b\"}]}}");
        assertEquals(7, adapter.getItemCount());
        assertEquals("b", adapter.peekItem(0).get("n"));
        // a later page keeps the total and lands after the first page
        answer(1, "{\"totalnum\":99,\"data\":[{\"n\":\"c\"}]}");
        assertEquals(7, adapter.getItemCount());
        // Page 1's first item lands at index 5, right after the first page's 5 slots.
        assertEquals("c", adapter.peekItem(5).get("n"));
        // A first page whose data is a bare array, with totalnum at the top level, resets the
        // total to 2.
        answer(0, "{\"totalnum\":2,\"data\":[{\"n\":\"d\"},{\"n\":\"e\"}]}");
        assertEquals(2, adapter.getItemCount());
        assertEquals("e", adapter.peekItem(1).get("n"));
    }

    private void answer(int page, String json) throws IOException {
        // The tag carries the page number, as the recorded loads show.
        adapter.onLoaded("url", FoodsRequestLoader.instance, page, (DataMap) JsonUtil.parse(json, null));
    }
}
