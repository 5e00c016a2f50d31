/*
 * Checks P2pLoader and P2pManager once the manager is ready. The add commands are caught by
 * replacing workerHandler with a main-looper handler that decodes each message's JSON. The second
 * test checks that starting a new play task deactivates the previous one.
 */
package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import org.json.JSONObject;
import org.junit.Test;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import foods.stub.TvBox;
import tv.fun.foods.AppTestBase;
import tv.fun.foods.FoodsModule;

public class P2pLoaderTest extends AppTestBase {

    @Test
    public void addTaskRewritesFspLinksInTheAddCommand() throws Exception {
        P2pManager manager = FoodsModule.instance.p2pManager;
        // Polls up to 50 times at 100 ms, about 5 s in all; the test goes on even if the manager
        // never becomes ready.
        for (int i = 0; i < 50 && !manager.isReady(); i++) {
            TvBox.waitFor(100);
        }
        // The add commands on their way to the P2P worker.
        List<JSONObject> sent = new ArrayList<>();
        // The message's obj is a pair whose second.first is the command JSON, and only the first
        // task_list entry is kept. A parse failure becomes an AssertionError, so a malformed
        // command fails the test.
        manager.workerHandler = new Handler(Looper.getMainLooper(), msg -> {
            Pair<String, Pair<String, Object>> task = (Pair<String, Pair<String, Object>>) msg.obj;
            try {
                sent.add(new JSONObject(task.second.first).getJSONObject("param").getJSONArray("task_list").getJSONObject(0));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return true;
        });
        P2pLoader loader = new P2pLoader(null);
        loader.addTask("fsp://ABC|mn=a%20b.mp4|vt=3|t=5", -1);
        loader.addTask("fsp://DEF", -1);
        loader.addTask("fsp://GHI|mn=g.mp4|vt=2", -1);
        // Idling the main looper delivers the three queued messages.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, sent.size());

        String sha1 = String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest("ABCa b.mp4".getBytes())));
        assertEquals(3, sent.get(0).getInt("task_type"));
        assertEquals("a b.mp4", sent.get(0).getString("file_name"));
        // With an mn name, the link's hash is replaced by the SHA-1 of the hash followed by the
        // decoded name ("ABC" + "a b.mp4"). vt 3 becomes 101 and task_type takes the old 3, t is
        // renamed td, and the hash moves to fhash.
        assertEquals("fsp://" + sha1 + "|mn=a%20b.mp4|vt=101|td=5|fhash=ABC", sent.get(0).getString("url"));

        assertEquals(1, sent.get(1).getInt("task_type"));
        // A link with no parameters gets vt=0 appended, task_type 1 and no file_name.
        assertEquals("fsp://DEF|vt=0", sent.get(1).getString("url"));
        assertTrue(sent.get(1).isNull("file_name"));

        assertEquals(2, sent.get(2).getInt("task_type"));
        // A link with vt=2 passes through unchanged, with task_type 2.
        assertEquals("fsp://GHI|mn=g.mp4|vt=2", sent.get(2).getString("url"));
    }

    @Test
    public void aNewPlayTaskStopsTheOneStillPolling() {
        P2pManager manager = FoodsModule.instance.p2pManager;
        for (int i = 0; i < 50 && !manager.isReady(); i++) {
            TvBox.waitFor(100);
        }
        P2pManager.ResponseListener listener = (requestId, triggerId, statusCode, payload) -> { };
        manager.manageTask("a.mp4", "AAA", new int[]{1, 6}, listener);
        P2pManager.PlayTask first = manager.playTask;
        manager.manageTask("b.mp4", "BBB", new int[]{1, 6}, listener);
        // Starting the BBB task marks the AAA play task inactive and leaves the new one active.
        assertFalse(first.active);
        assertTrue(manager.playTask.active);
        manager.manageTask("b.mp4", "BBB", new int[]{7, 2, 5}, null);
    }
}
