/*
 * Runs each list screen against the stub data and compares its row texts as AppHost.rows renders
 * them: a bracketed header per league followed by its games. It also checks that the cursors the
 * screens read are closed, that the largest prediction share is green, and that starring games
 * puts them on My Games until they are unstarred.
 */
package com.dorrirex.azscore;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrirex.azscore.ui.BaseDrawerActivity;

import dalvik.system.CloseGuard;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ListScreensTest extends AppTestBase {

    /**
     * Each game row starts with its status padded to nine characters, then the cut home name, the
     * score or "-", and the away name.
     */
    private static final List<String> TODAY = Arrays.asList(
            "[Premier Division]",
            "34'      Northfield Uni. 1-0 Riverside Athl.",
            "HT       Eastbrook Rove. 0-1 Westmoor Athletic",
            "20:00    Kingsbridge To. - Eastbrook Rovers",
            "F12:30   Westmoor A. 3-2 Kingsbridge Town",
            "[Liga Litoral]",
            "live     Puerto Azul CF 2-2 Valle Verde",
            "18:00    Sierra Blanca - Ciudad Alta",
            "S21:00   Valle Verde - Ciudad Alta");

    @Test
    public void todayListsTodaysGamesWithOneHeaderPerLeague() {
        // The main screen and the today screen must list exactly the same rows.
        assertEquals(TODAY, rows(show(MainActivity.class)));
        assertEquals(TODAY, rows(show(TodayActivity.class)));
    }

    @Test
    public void yesterdayListsYesterdaysGames() {
        assertEquals(Arrays.asList(
                "[Premier Division]",
                "F19:00   Northfield . 2-1 Eastbrook Rove.",
                "[Liga Litoral]",
                "F20:30   Puerto Azul. 0-0 Sierra Blanc."), rows(show(YesterdayActivity.class)));
    }

    @Test
    public void listScreensCloseTheCursorsTheyRead() {
        List<Throwable> leaks = new CopyOnWriteArrayList<>();
        CloseGuard.Reporter reporter = CloseGuard.getReporter();
        // The reporter records where each object was made that is collected without being closed.
        // Any entry fails the test.
        CloseGuard.setReporter((message, allocationSite) -> leaks.add(allocationSite));
        try {
            for (Class<? extends BaseDrawerActivity> screen : Arrays.asList(MainActivity.class, LiveActivity.class,
                    TodayActivity.class, TomorrowActivity.class, YesterdayActivity.class, PredictionsActivity.class)) {
                show(screen);
            }
            // Several rounds of gc and finalization give unreachable cursors a chance to be
            // finalized and reported before the check.
            for (int i = 0; i < 3; i++) {
                System.gc();
                System.runFinalization();
            }
            assertEquals(Collections.emptyList(), leaks);
        } finally {
            // The previous reporter is restored even when the check fails, so later tests are not
            // affected.
            CloseGuard.setReporter(reporter);
        }
    }

    @Test
    public void tomorrowListsTomorrowsGames() {
        assertEquals(Arrays.asList(
                "[Premier Division]",
                "15:00    Riverside Athl. - Westmoor Athletic",
                "[Liga Litoral]",
                "19:00    Ciudad Alta - Puerto Azul CF"), rows(show(TomorrowActivity.class)));
    }

    @Test
    public void liveListsRunningGames() {
        assertEquals(Arrays.asList(
                "[Premier Division]",
                "34'      Northfield Uni. 1-0 Riverside Athl.",
                "HT       Eastbrook Rove. 0-1 Westmoor Athletic",
                "[Liga Litoral]",
                "live     Puerto Azul CF 2-2 Valle Verde"), rows(show(LiveActivity.class)));
    }

    @Test
    public void notStartedListsTodaysGamesToCome() {
        assertEquals(Arrays.asList(
                "[Premier Division]",
                "20:00    Kingsbridge To. - Eastbrook Rovers",
                "[Liga Litoral]",
                "18:00    Sierra Blanca - Ciudad Alta"), rows(show(NotStartedActivity.class)));
    }

    @Test
    public void finishedListsTodaysFinishedGames() {
        assertEquals(Arrays.asList(
                "[Premier Division]",
                "F12:30   Westmoor A. 3-2 Kingsbridge Town"), rows(show(FinishedActivity.class)));
    }

    @Test
    public void predictionsShowThePercentagesWithTheHighestInGreen() {
        ListView list = show(PredictionsActivity.class).findViewById(R.id.gamesList);
        // Adapter row 0 is Kingsbridge with 30, 30 and 40, and row 1 is Sierra Blanca with 40, 35
        // and 25.
        assertEquals("Kingsbridge To. 30% 30% 40%", prediction(list, 0));
        assertEquals("Sierra Blanca 40% 35% 25%", prediction(list, 1));
        View row = list.getAdapter().getView(0, null, list);
        // bet2 holds the largest share, 40, so it is green, while bet1 stays grey.
        assertEquals(Color.parseColor("#00bc0d"), ((TextView) row.findViewById(R.id.bet2)).getCurrentTextColor());
        assertEquals(Color.parseColor("#606060"), ((TextView) row.findViewById(R.id.bet1)).getCurrentTextColor());
    }

    private static String prediction(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return text(row, R.id.team1) + " " + text(row, R.id.bet1) + " " + text(row, R.id.betx) + " " + text(row, R.id.bet2);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void starredGamesShowOnMyGamesUntilUnstarred() {
        ListView today = show(MainActivity.class).findViewById(R.id.gamesList);
        View gameRow = today.getAdapter().getView(0, null, today);
        // Adapter position 0 of the today list is game 1004. Position 1 of the predictions list is
        // game 1007.
        gameRow.findViewById(R.id.myGame).performClick();
        ListView predictions = show(PredictionsActivity.class).findViewById(R.id.gamesList);
        View predictionRow = predictions.getAdapter().getView(1, null, predictions);
        predictionRow.findViewById(R.id.myGame).performClick();
        // Both stars must be written to the games table, whichever screen set them.
        assertEquals("1004 1007", dbValue("SELECT group_concat(server_id, ' ') FROM games WHERE star=1"));

        MyGamesActivity myGames = show(MyGamesActivity.class);
        assertEquals(Arrays.asList(
                "[Premier Division]",
                "34'      Northfield Uni. 1-0 Riverside Athl.",
                "[Liga Litoral]",
                "18:00    Sierra Blanca - Ciudad Alta"), rows(myGames));

        // Clicking the same stars again clears them, so a star click toggles.
        gameRow.findViewById(R.id.myGame).performClick();
        predictionRow.findViewById(R.id.myGame).performClick();
        // The asserts that follow expect no starred games left, the noData view shown and the list
        // hidden.
        myGames.getLastUpdateTime();
        assertEquals("0", dbValue("SELECT count(*) FROM games WHERE star=1"));
        assertEquals(View.VISIBLE, myGames.findViewById(R.id.noData).getVisibility());
        assertEquals(View.INVISIBLE, myGames.findViewById(R.id.gamesList).getVisibility());
    }
}
