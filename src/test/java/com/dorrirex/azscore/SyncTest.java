package com.dorrirex.azscore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.sun.net.httpserver.HttpServer;

import com.dorrirex.azscore.network.NetworkUtils;

import org.junit.Test;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

public class SyncTest extends AppTestBase {

    /**
     * Joins every game into one space-separated string of
     * id:part:minutes:score1-score2:bet1/betx/bet2:star, for example "1004:10:34:1-0:55/25/20:0",
     * so one assert compares all the columns that matter.
     */
    private static final String GAMES = "SELECT group_concat(server_id || ':' || part || ':' || minutes || ':' || score1 || '-' || score2 || ':' || bet1 || '/' || betx || '/' || bet2 || ':' || star, ' ') FROM games";
    private static final String SYNC = "SELECT lastId || ':' || updateTime || ':' || fullRefreshTime FROM syncTable";

    /**
     * Appends a WHERE clause to GAMES, so the result covers only that server id.
     */
    private String game(int id) {
        return dbValue(GAMES + " WHERE server_id=" + id);
    }

    @Test
    public void boundScreenSyncsGamesThenAppliesChangesAndKeepsStars() throws Exception {
        show(MainActivity.class);
        assertEquals("13", dbValue("SELECT count(*) FROM games"));
        assertEquals("1011", dbValue("SELECT lastId FROM syncTable"));
        assertNotEquals("0", dbValue("SELECT updateTime FROM syncTable"));
        assertEquals("1004:10:34:1-0:55/25/20:0", game(1004));

        // The star is set only in the local table, so the refresh has to apply the changed score
        // while keeping star=1.
        db().execSQL("UPDATE games SET star=1 WHERE server_id=1005");
        setGame(1004, "minutes", "35");
        setGame(1005, "score1", "1");
        service.requestRefresh();
        awaitSync();

        assertEquals("1004:10:35:1-0:55/25/20:0", game(1004));
        assertEquals("1005:11:45:1-1:33/33/34:1", game(1005));
    }

    @Test
    public void failedEmptyOrBrokenResponseLeavesTablesAndStarsAsTheyWere() throws Exception {
        show(MainActivity.class);
        // A full refresh is due: it must not empty the table until an answer has been applied.
        db().execSQL("UPDATE syncTable SET fullRefreshTime=1");
        db().execSQL("UPDATE games SET star=1 WHERE server_id=1005");
        setGame(1004, "score1", "5");
        String games = dbValue(GAMES);
        String sync = dbValue(SYNC);

        String[] answers = {"", "{}"};
        AtomicInteger calls = new AtomicInteger();
        HttpServer broken = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        broken.createContext("/", exchange -> {
            // The first request gets an empty body and every later one gets "{}", because Math.min
            // keeps the index at 1.
            byte[] body = answers[Math.min(calls.getAndIncrement(), 1)].getBytes();
            // A length of -1 tells HttpServer that the response has no body.
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        broken.start();
        System.setProperty(NetworkUtils.API_ADDRESS, "http://127.0.0.1:" + broken.getAddress().getPort());
        for (int i = 0; i < 3; i++) {
            // In the third round the server is stopped, so the request fails to connect, and the
            // tables must still match the snapshots.
            if (i == 2) {
                broken.stop(0);
            }
            service.requestRefresh();
            awaitSync();
            assertEquals(games, dbValue(GAMES));
            assertEquals(sync, dbValue(SYNC));
        }

        System.setProperty(NetworkUtils.API_ADDRESS, server.address());
        service.requestRefresh();
        awaitSync();
        assertEquals("13", dbValue("SELECT count(*) FROM games"));
        assertEquals("1004:10:34:5-0:55/25/20:0", game(1004));
        assertEquals("1005:11:45:0-1:33/33/34:1", game(1005));
        assertNotEquals("1", dbValue("SELECT fullRefreshTime FROM syncTable"));
    }
}
