/*
 * Opens the detail screens for fixed games in the stub data and checks what they show. It covers
 * the header texts, event rows placed on their team's side, statistic rows, head-to-head rows or
 * the no-data view, and prediction percentages. One test changes the API file so the next reply
 * can't be parsed, refreshes, and expects the screen to stay as it was.
 */
package com.dorrirex.azscore;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Shadows;

import java.util.StringJoiner;

public class DetailScreensTest extends AppTestBase {

    /** The texts of the given views, joined with "|". */
    private static String texts(View root, int... ids) {
        // Joining with "|" keeps a place for each view even when its text is empty. For example,
        // "J. Carter|23'|" means name2 is empty.
        StringJoiner texts = new StringJoiner("|");
        for (int id : ids) {
            texts.add(((TextView) root.findViewById(id)).getText());
        }
        return texts.toString();
    }

    private static String header(Activity screen) {
        return texts(screen.getWindow().getDecorView(), R.id.date, R.id.team1, R.id.score, R.id.team2);
    }

    private static View row(Activity screen, int list, int index) {
        // The index counts child views, so an index past the end gives null. The caller would then
        // fail inside texts.
        return ((ViewGroup) screen.findViewById(list)).getChildAt(index);
    }

    private static int rowCount(Activity screen, int list) {
        return ((ViewGroup) screen.findViewById(list)).getChildCount();
    }

    @Test
    public void gameInfoShowsHeaderEventsOnTheirTeamsSideAndStats() {
        GameInfoActivity screen = showGame(GameInfoActivity.class, 1004);
        assertEquals("34'|Northfield United|1-0|Riverside Athletic Wanderers", header(screen));
        assertEquals(2, rowCount(screen, R.id.gameInfo));
        // The first event has only name1 filled and the second only name2, so each event shows on
        // its own team's side.
        assertEquals("J. Carter|23'|", texts(row(screen, R.id.gameInfo, 0), R.id.name1, R.id.time, R.id.name2));
        assertEquals("|30'|M. Okafor", texts(row(screen, R.id.gameInfo, 1), R.id.name1, R.id.time, R.id.name2));
        assertEquals(3, rowCount(screen, R.id.gameInfoMore));
        assertEquals("58%|Possession|42%", texts(row(screen, R.id.gameInfoMore, 0), R.id.value1, R.id.action, R.id.value2));
    }

    @Test
    public void detailsThatDoNotParseLeaveTheScreenAsItWas() throws Exception {
        GameInfoActivity screen = showGame(GameInfoActivity.class, 1004);
        // score1 changes to 2 and the only event lacks a name and a team. If any part of this
        // reply were applied, the header would read 2-0 and there would be one event.
        setGame(1004, "score1", "2");
        setGame(1004, "events", new JSONArray().put(new JSONObject().put("action", "goal").put("time", "50")));
        Shadows.shadowOf(screen).clickMenuItem(R.id.action_refresh);
        awaitSync();

        assertEquals("34'|Northfield United|1-0|Riverside Athletic Wanderers", header(screen));
        assertEquals(2, rowCount(screen, R.id.gameInfo));
        // The progress bar must be hidden again even though the refresh failed.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void headToHeadListsEarlierMeetingsOrNoData() {
        H2hActivity screen = showGame(H2hActivity.class, 1004);
        assertEquals("34'|Northfield United|1-0|Riverside Athletic Wanderers", header(screen));
        assertEquals(2, rowCount(screen, R.id.h2hGames));
        // A finished earlier meeting shows "F" before its time, and the long team names are cut
        // and end in a dot.
        assertEquals("PD|F17:30|Riverside Athl.|1-1|Northfield Unite.",
                texts(row(screen, R.id.h2hGames, 0), R.id.leagueCode, R.id.date, R.id.team1, R.id.score, R.id.team2));
        assertEquals("2-0", texts(row(screen, R.id.h2hGames, 1), R.id.score));
        assertEquals(View.GONE, screen.findViewById(R.id.noData).getVisibility());

        // Game 1007 has no earlier meetings in the stub data, so the list is empty and noData is
        // shown.
        H2hActivity none = showGame(H2hActivity.class, 1007);
        assertEquals(0, rowCount(none, R.id.h2hGames));
        assertEquals(View.VISIBLE, none.findViewById(R.id.noData).getVisibility());
    }

    @Test
    public void predictionShowsHeaderAndThePercentages() {
        PredictionActivity screen = showGame(PredictionActivity.class, 1007);
        // A game that hasn't started shows its kick-off time in the date view and "-" as its
        // score.
        assertEquals("18:00|Sierra Blanca|-|Ciudad Alta", header(screen));
        assertEquals("40%|35%|25%", texts(screen.getWindow().getDecorView(), R.id.pred1, R.id.predX, R.id.pred2));
    }
}
