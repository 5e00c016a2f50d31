/*
 * Checks DataLoader's callbacks against the test server. A cached load answers first from the
 * asset cache and then from the network, and saves the fresh answer to the cache file. A failed
 * network load gives null unless a cached answer was shown, and shutdown stops all later
 * callbacks.
 */
package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import foods.stub.TvBox;
import tv.fun.foods.AppTestBase;
import tv.fun.foods.FoodsModule;

public class DataLoaderTest extends AppTestBase {
    private static final String ANCHORS = "http://api.example/orange/anchors";
    private final Context context = RuntimeEnvironment.getApplication();
    private final DataLoader<String, DataMap> loader = new DataLoader<>(context, FoodsModule.executor);
    private final List<String> results = new ArrayList<>();
    /**
     * Each callback appends "tag:totalnum", using null for a null result and -1 for a missing
     * totalnum, so the list shows both the order and the content of every answer.
     */
    private final DataLoader.LoadCallback<String, DataMap> record = (key, request, tag, result) ->
            results.add(tag + ":" + (result == null ? null : JsonUtil.getInt(result.getMap("data"), "totalnum", -1)));

    @Test
    public void cachedAnswerFirstThenTheFreshOneWhichReplacesTheCache() throws Exception {
        AssetFileCache cache = new AssetFileCache("page_anchor_contents");
        loader.load(ANCHORS, cache, record, "t");
        TvBox.waitFor(2000);
        int fresh = server.cat.getJSONArray("anchors").length();
        // The cached answer has totalnum 1; the fresh one arrives second, with totalnum equal to
        // the number of anchors the test server holds.
        assertEquals(Arrays.asList("t:1", "t:" + fresh), results);
        String saved = new String(Files.readAllBytes(cache.getCacheFile(context, ANCHORS).toPath()), "UTF-8");
        assertTrue(saved.contains("\"totalnum\":" + fresh));
    }

    @Test
    public void failureGivesNullUnlessACachedAnswerWasShown() {
        loader.load("http://api.example/none", FoodsRequestLoader.instance, record, "net");
        TvBox.waitFor(2000);
        assertEquals(Arrays.asList("net:null"), results);
        loader.load("http://api.example/none", new AssetFileCache("page_anchor_contents"), record, "cache");
        TvBox.waitFor(2000);
        // The same failing URL with a cache reports only the cached value, with no null after it.
        assertEquals(Arrays.asList("net:null", "cache:1"), results);
    }

    @Test
    public void shutdownCallsBackNoMore() {
        loader.load(ANCHORS, new AssetFileCache("page_anchor_contents"), record, null);
        loader.shutdown();
        loader.load(ANCHORS, FoodsRequestLoader.instance, record, null);
        TvBox.waitFor(2000);
        // Neither the load begun before shutdown nor the one started after it calls back.
        assertEquals(0, results.size());
    }
}
