/*
 * Stand-in for the Android device: Robolectric is the app's host here. The start command runs
 * main, which starts the stand-in scores API with the sample data (stubs/games.json), points the
 * app's API setting at it and launches MainActivity, the launcher. Like Android, it hands
 * GamesService's binder to the screen's bind and lets time pass so that the service syncs and the
 * screen reads the games; then it prints what the screen lists.
 */
package com.dorrirex.azscore.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrirex.azscore.GamesService;
import com.dorrirex.azscore.MainActivity;
import com.dorrirex.azscore.R;
import com.dorrirex.azscore.network.NetworkUtils;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppHost {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppHost.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        ScoresServer server = new ScoresServer(Paths.get("stubs", "games.json"), 0);
        System.setProperty(NetworkUtils.API_ADDRESS, server.address());
        bindGamesService();
        Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView games = screen.findViewById(R.id.gamesList);
        for (int second = 0; second < 60 && games.getAdapter() == null; second++) {
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        System.out.println(screen.getTitle());
        for (String row : rows(games)) {
            System.out.println(row);
        }
        server.stop();
    }

    /** Hands GamesService's binder to every bind of it, as Android does. */
    public static GamesService bindGamesService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, GamesService.class);
        GamesService service = Robolectric.buildService(GamesService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, GamesService.class), service.onBind(intent));
        return service;
    }

    /** What each listed row shows: its league header, then time or status, teams and score. */
    public static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            View header = row.findViewById(R.id.leagueLinearLayout);
            if (header.getVisibility() == View.VISIBLE) {
                rows.add("[" + text(row, R.id.leagueName) + "]");
            }
            String line = String.format("%-8s %s %s %s", text(row, R.id.date), text(row, R.id.team1),
                    text(row, R.id.score), text(row, R.id.team2)).trim();
            if (!line.isEmpty()) {
                rows.add(line);
            }
        }
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
