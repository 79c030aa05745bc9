/*
 * Builds single rows through GamesAdapter from hand-made GameItems and checks the status text, how
 * team names are cut, and where the card badges sit. Every game kicks off at 19:45 today in the
 * local zone. Both teams use a 26-letter name, so any cutting shows in the text.
 */
package com.dorrirex.azscore;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;

public class GameRowTest extends AppTestBase {

    /**
     * Built from today's date in the system zone, so the row shows "19:45" whatever day the test
     * runs.
     */
    private static final long KICK_OFF = LocalDate.now().atTime(19, 45).atZone(ZoneId.systemDefault()).toEpochSecond();
    private static final String LONG_NAME = "Abcdefghijklmnopqrstuvwxyz";

    private static View row(int serverId, int part, String minutes, int red1, int red2, int yellow1, int yellow2) {
        // The scores are always "1" and "0". Only the server id, part, minutes and card counts
        // vary between rows.
        GameItem game = new GameItem(1, serverId, LONG_NAME, LONG_NAME, KICK_OFF, part, minutes, "", "",
                "1", "0", "0", "0", red1, red2, yellow1, yellow2);
        GamesAdapter adapter = new GamesAdapter(RuntimeEnvironment.getApplication(), new ArrayList<>(Collections.singletonList(game)));
        // A null convertView makes the adapter inflate a new row. The FrameLayout only serves as
        // the parent for layout params.
        return adapter.getView(0, null, new FrameLayout(RuntimeEnvironment.getApplication()));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void statusShowsTheMinuteOrLiveHalfTimeFinishedOrSuspendedWithTheKickOff() {
        assertEquals("67'", text(row(5, 10, "67", 0, 0, 0, 0), R.id.date));
        // Part 12 shows "live" even though minutes holds the text "null".
        assertEquals("live", text(row(5, 12, "null", 0, 0, 0, 0), R.id.date));
        assertEquals("HT", text(row(5, 11, "45", 0, 0, 0, 0), R.id.date));
        assertEquals("F19:45", text(row(5, 14, "", 0, 0, 0, 0), R.id.date));
        assertEquals("S19:45", text(row(5, 15, "", 0, 0, 0, 0), R.id.date));
        assertEquals("19:45", text(row(5, 13, "", 0, 0, 0, 0), R.id.date));

        // Server id 0 gives a filler row, with empty date and score and the star hidden.
        View filler = row(0, 13, "", 0, 0, 0, 0);
        assertEquals("", text(filler, R.id.date) + text(filler, R.id.score));
        assertEquals(View.INVISIBLE, filler.findViewById(R.id.myGame).getVisibility());
    }

    @Test
    public void longNamesAreCutToTheRoomTheCardsLeave() {
        View noCards = row(5, 13, "", 0, 0, 0, 0);
        // Without cards, team1 keeps 14 letters plus a dot and team2 keeps 20.
        assertEquals(LONG_NAME.substring(0, 14) + ".", text(noCards, R.id.team1));
        assertEquals(LONG_NAME.substring(0, 20) + ".", text(noCards, R.id.team2));

        // A finished game with red and yellow cards on the home side and only yellow away cuts the
        // names to 10 and 12 letters.
        View finishedBothCardsThenOne = row(5, 14, "", 1, 0, 2, 3);
        assertEquals(LONG_NAME.substring(0, 10) + ".", text(finishedBothCardsThenOne, R.id.team1));
        assertEquals(LONG_NAME.substring(0, 12) + ".", text(finishedBothCardsThenOne, R.id.team2));

        // With the sides swapped to one card home and both away, the names keep 11 and 14 letters.
        View finishedOneCardThenBoth = row(5, 14, "", 0, 1, 2, 3);
        assertEquals(LONG_NAME.substring(0, 11) + ".", text(finishedOneCardThenBoth, R.id.team1));
        assertEquals(LONG_NAME.substring(0, 14) + ".", text(finishedOneCardThenBoth, R.id.team2));

        // A running game with cards on both sides keeps 14 letters per name, so the cut depends on
        // the part as well as the cards.
        View runningWithCards = row(5, 10, "50", 1, 1, 1, 1);
        assertEquals(LONG_NAME.substring(0, 14) + ".", text(runningWithCards, R.id.team1));
        assertEquals(LONG_NAME.substring(0, 14) + ".", text(runningWithCards, R.id.team2));
    }

    @Test
    public void cardsShowOnlyWhenCountedAndRedCardsPushYellowAside() {
        View yellowHomeRedAway = row(5, 10, "50", 0, 1, 2, 0);
        assertEquals(View.INVISIBLE, yellowHomeRedAway.findViewById(R.id.red1).getVisibility());
        assertEquals(View.VISIBLE, yellowHomeRedAway.findViewById(R.id.yellow1).getVisibility());
        assertEquals("2", text(yellowHomeRedAway, R.id.yellow1));
        // With no home red card, yellow1 is anchored directly right of the date view.
        assertEquals(R.id.date, params(yellowHomeRedAway, R.id.yellow1).leftToRight);
        assertEquals(View.VISIBLE, yellowHomeRedAway.findViewById(R.id.red2).getVisibility());
        assertEquals(View.INVISIBLE, yellowHomeRedAway.findViewById(R.id.yellow2).getVisibility());
        // The anchor to red2 is set even though yellow2 is hidden because its count is 0.
        assertEquals(R.id.red2, params(yellowHomeRedAway, R.id.yellow2).rightToLeft);

        View redHomeYellowAway = row(5, 10, "50", 1, 0, 0, 3);
        assertEquals(View.VISIBLE, redHomeYellowAway.findViewById(R.id.red1).getVisibility());
        assertEquals(R.id.red1, params(redHomeYellowAway, R.id.yellow1).leftToRight);
        assertEquals(View.INVISIBLE, redHomeYellowAway.findViewById(R.id.red2).getVisibility());
        // With no away red card, yellow2 moves next to the star instead.
        assertEquals(R.id.myGame, params(redHomeYellowAway, R.id.yellow2).rightToLeft);
    }

    /**
     * The cast holds only because the row's views sit in a ConstraintLayout. Any other parent
     * would throw ClassCastException.
     */
    private static ConstraintLayout.LayoutParams params(View row, int id) {
        return (ConstraintLayout.LayoutParams) row.findViewById(id).getLayoutParams();
    }
}
