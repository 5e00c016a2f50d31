/*
 * Base class for app tests. It runs Robolectric, starts one test server per test class, and points
 * the JVM's HTTP proxy properties at that server. It also has helpers to count received requests,
 * open a single activity directly and collect the texts shown under a view. Subclasses share the
 * static server; a test that changes server.cat has to put it back for the tests that follow.
 */
package tv.fun.foods;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import foods.stub.StandInServer;
import foods.stub.TvBox;

/**
 * Tests run the app as the TV box does (foods.stub.TvBox), against the stand-in server, which the
 * JVM's HTTP proxy setting points the app's hosts at.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    public static StandInServer server;

    @BeforeClass
    public static void startServer() throws IOException {
        // Runs once before the class's tests. Port 0 picks a free port, which server.port() then
        // reports for the proxy setting.
        server = StandInServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(server.port()));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * The request lines the server received whose URL contains the given part.
     */
    public static long requests(String part) {
        // Counts every matching line since the server started, including lines from earlier tests
        // in the same class. That is why tests take a count first and compare against it plus one.
        return server.received().stream().filter(line -> line.contains(part)).count();
    }

    /**
     * Starts one screen directly with the intent its opener sends, as the box's top activity.
     */
    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        // Outside touch mode, views can hold focus as they do under D-pad keys, which TvBox.press
        // relies on.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        // Emptying TvBox's activity stack leaves the new activity as the only entry, so top()
        // returns it.
        TvBox.activities.clear();
        // setClass points the intent at the given type, so callers only need to supply the extras.
        TvBox.activities.push(Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup());
        TvBox.waitFor(1000);
        return type.cast(TvBox.top());
    }

    /** The texts shown under the view. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        TvBox.collectTexts(view, texts);
        return texts;
    }
}
