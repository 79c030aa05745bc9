package com.dorrirex.azscore;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.dorrirex.azscore.database.ScoreDatabaseHelper;
import com.dorrirex.azscore.network.NetworkUtils;
import com.dorrirex.azscore.stubs.AppHost;
import com.dorrirex.azscore.stubs.ScoresServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the app as the start does: the stand-in API on a copy of stubs/games.json, the API setting
 * pointed at it and GamesService's binder handed to every bind.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected Path data;
    protected ScoresServer server;
    protected GamesService service;
    private List<Looper> serviceLoopers;

    @Before
    public void startApp() throws Exception {
        // Each test is a new app install, so the database helper is made anew.
        Field instance = ScoreDatabaseHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        data = Files.createTempFile("games", ".json");
        Files.write(data, Files.readAllBytes(Paths.get("stubs", "games.json")));
        server = new ScoresServer(data, 0);
        System.setProperty(NetworkUtils.API_ADDRESS, server.address());
        List<Looper> loopers = new ArrayList<>(ShadowLooper.getAllLoopers());
        service = AppHost.bindGamesService();
        serviceLoopers = new ArrayList<>(ShadowLooper.getAllLoopers());
        serviceLoopers.removeAll(loopers);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopApp() throws Exception {
        service.onDestroy();
        ScoreDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).close();
        server.stop();
        Files.delete(data);
    }

    /** Starts a list screen, lets the service sync and the screen read the games. */
    protected <T extends Activity> T show(Class<T> screen) {
        T activity = Robolectric.buildActivity(screen).setup().get();
        awaitSync();
        idleSeconds(RuntimeEnvironment.getApplication().getResources()
                .getInteger(R.integer.get_games_from_db_handler_start_after));
        return activity;
    }

    /** Starts a detail screen for one game. */
    protected <T extends Activity> T showGame(Class<T> screen, int id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("id", id + "");
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    /** Runs what the main thread has been sent, then waits until the service's thread is idle. */
    protected void awaitSync() {
        shadowOf(getMainLooper()).idle();
        for (Looper looper : serviceLoopers) {
            shadowOf(looper).idle();
        }
    }

    protected void idleSeconds(int seconds) {
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    protected List<String> rows(Activity screen) {
        return AppHost.rows(screen.findViewById(R.id.gamesList));
    }

    protected SQLiteDatabase db() {
        return ScoreDatabaseHelper.getDatabase(RuntimeEnvironment.getApplication());
    }

    protected String dbValue(String sql) {
        return DatabaseUtils.stringForQuery(db(), sql, null);
    }

    /** Changes one field of a game in the API's data file. */
    protected void setGame(int id, String field, Object value) throws Exception {
        JSONObject all = new JSONObject(new String(Files.readAllBytes(data), StandardCharsets.UTF_8));
        JSONArray games = all.getJSONArray("games");
        for (int i = 0; i < games.length(); i++) {
            if (games.getJSONObject(i).getInt("id") == id) {
                games.getJSONObject(i).put(field, value);
            }
        }
        Files.write(data, all.toString().getBytes(StandardCharsets.UTF_8));
    }
}
