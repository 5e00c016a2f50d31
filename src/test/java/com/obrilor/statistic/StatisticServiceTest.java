/*
 * Tests StatisticService. Events are sent as GET requests to the stat host through the test
 * server, and rows that fail to go out stay in the "statistics" table until a later report
 * succeeds. rows counts only this test's own func values, because the app queues its own events in
 * the same table. sent and requests read the request lines the server received.
 */
package com.obrilor.statistic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;

import foods.stub.TvBox;
import tv.fun.foods.AppTestBase;

public class StatisticServiceTest extends AppTestBase {

    /** Queued rows of this test's own events (the app reports its own beside them). */
    private static long rows() {
        return DatabaseUtils.queryNumEntries(StatisticService.DatabaseHelper.getInstance(RuntimeEnvironment.getApplication())
                .getReadableDatabase(), "statistics", "func IN ('offline', 'unanswered', 'online')");
    }

    /** Whether the stat host received the event with the parameter. */
    private static boolean sent(String func, String param) {
        // The parameter must come after ? or & and be followed by another &, so "ok=1" does not
        // match "ok=10". It also means a parameter that ends the query string is never found.
        return server.received().stream().anyMatch(line ->
                line.startsWith("GET http://stat.example/fun_ott/" + func + "?") && line.matches(".*[?&]" + param + "&.*"));
    }

    /** Launch, an open and the playback it stops are reported to the stat host. */
    @Test
    public void launchOpenAndStoppedPlaybackAreReported() {
        TvBox.launch();
        TvBox.waitFor(3000);
        TvBox.press("down");
        TvBox.press("ok");
        TvBox.waitFor(2000);
        assertTrue(sent("food_start", "ok=1"));
        assertTrue(sent("food_click", "click_type=2"));
        assertTrue(sent("food_play", "content_id=v1"));
        assertTrue(sent("food_playtm", "pbre=1"));
    }

    /**
     * A queued row stays while there is no network or no answer, and goes with the next run, even
     * one whose own event has no values and is not stored.
     */
    @Test
    public void rowsWaitForTheNextSuccessfulRun() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TvBox.launch();
        TvBox.waitFor(1000);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network the report cannot be sent, so the "offline" row is queued and the
        // count becomes 1.
        shadowOf(cm).setActiveNetworkInfo(null);
        StatisticService.report(app, "fun_ott", "offline", values());
        TvBox.waitFor(1000);
        assertEquals(1, rows());
        shadowOf(cm).setActiveNetworkInfo(network);
        String port = System.getProperty("http.proxyPort");
        // Port 0 gives a free port, and closing the socket leaves nothing listening there. Proxy
        // connections are then refused, the "unanswered" report fails, and both rows stay queued
        // (2). The real proxy port is restored afterwards.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", Integer.toString(closed.getLocalPort()));
        }
        StatisticService.report(app, "fun_ott", "unanswered", values());
        TvBox.waitFor(1000);
        System.setProperty("http.proxyPort", port);
        assertEquals(2, rows());
        // A report with null values stores no row of its own, but its run still sends the two
        // queued rows, so the count drops to 0.
        StatisticService.report(app, "fun_ott", "online", null);
        TvBox.waitFor(1000);
        assertEquals(0, rows());
        StatisticService.report(app, "fun_ott", "online", values());
        TvBox.waitFor(1000);
        assertEquals(0, rows());
        // Each event reaches the server exactly once with k=1. Queued rows are not sent again, and
        // the null-valued "online" produced no k=1 request.
        for (String func : new String[]{"offline", "unanswered", "online"}) {
            assertEquals(1, requests("GET http://stat.example/fun_ott/" + func + "?k=1&"));
        }
    }

    private static ContentValues values() {
        ContentValues v = new ContentValues();
        v.put("k", 1);
        return v;
    }
}
