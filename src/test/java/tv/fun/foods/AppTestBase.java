package tv.fun.foods;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

import foods.stub.StandInServer;

/**
 * Tests run the app as the TV box does (foods.stub.TvBox), against the stand-in server, which the
 * JVM's HTTP proxy setting points the app's hosts at.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    public static StandInServer server;

    @BeforeClass
    public static void startServer() throws IOException {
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
        return server.received().stream().filter(line -> line.contains(part)).count();
    }
}
