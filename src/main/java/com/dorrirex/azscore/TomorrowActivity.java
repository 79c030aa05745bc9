/*
 * Lists every game in the local database stamped between local midnight tomorrow and local
 * midnight the day after, with scores, half-time scores, cards, part and minutes.
 * getLastUpdateTime returns the newest updateTime from syncTable and, when that is non-zero, reads
 * the games in that window into GameItem rows and installs a new GamesAdapter in the ListView.
 * onResume calls it once and then schedules refreshTask, which repeats the call and reposts itself
 * on refreshHandler every game_refresh_interval_slow seconds. onPause clears the handler so the
 * loop does not run in the background.
 */
package com.dorrirex.azscore;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrirex.azscore.database.ScoreDatabaseHelper;
import com.dorrirex.azscore.network.NetworkUtils;
import com.dorrirex.azscore.ui.BaseDrawerActivity;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class TomorrowActivity extends BaseDrawerActivity {
    /**
     * Main-thread handler shared by the poll and the lifecycle methods; posted tasks run on the UI
     * thread.
     */
    public Handler refreshHandler = new Handler();
    @Override protected int getLayoutId() { return R.layout.activity_tomorrow; }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    /**
     * Shows the progress bar, reloads the list and reschedules itself. It uses the slow interval,
     * unlike the live lists; the bar is hidden again in getLastUpdateTime's finally block.
     */
    public Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            progressBar.setVisibility(View.VISIBLE);
            getLastUpdateTime();
            refreshHandler.postDelayed(refreshTask, getResources().getInteger(R.integer.game_refresh_interval_slow) * 1000);
        }
    };

    @Override
    public void onPause(){
        // A null token removes all pending posts, so refreshTask stops here. onResume can then
        // start exactly one new chain.
        if (refreshHandler!=null) refreshHandler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    @Override
    public void onResume(){
        super.onResume();
        // The list is reloaded by this call itself. A sync under 10 seconds old starts polling
        // after the fast delay. Anything older, or a zero return, hides the no-data text and waits
        // the normal delay; both delays are in seconds.
        if ((System.currentTimeMillis()/1000) - getLastUpdateTime() < 10) {
            refreshHandler.postDelayed(refreshTask,getResources().getInteger(R.integer.get_games_from_db_handler_start_after_fast)*1000);
        } else {
            findViewById(R.id.noData).setVisibility(View.INVISIBLE);
            refreshHandler.postDelayed(refreshTask,getResources().getInteger(R.integer.get_games_from_db_handler_start_after)*1000);
        }
        // Network state only triggers a toast; it does not stop the database read or the polling.
        if (!NetworkUtils.isNetworkAvailable(this)) Toast.makeText(getApplicationContext(), "No Network. Please check your internet connection.", Toast.LENGTH_LONG).show();
    }

    @Override
    public long getLastUpdateTime() {
        long lastUpdateTime = 0; //UTC seconds
        SQLiteDatabase database = ScoreDatabaseHelper.getDatabase(this);
        // Newest sync row only: descending lastId with LIMIT 1 written into the ordering clause.
        Cursor syncCursor = database.query(
                "syncTable",
                new String[] { "updateTime" },
                null,
                null,
                null,
                null,
                "lastId DESC LIMIT 1" );

        if  (syncCursor != null) {
            syncCursor.moveToFirst();
            lastUpdateTime = syncCursor.getLong(syncCursor.getColumnIndex("updateTime")) ;
            syncCursor.close();
        } else {
            // Missing sync cursor: noData shows the full-refresh text and the method returns 0
            // before any games query.
            TextView textView = findViewById(R.id.noData);
            textView.setText(R.string.fullRefreshText);
            textView.setVisibility(View.VISIBLE);
            return lastUpdateTime;
        }

        // Zero returns before the games query, so the current list and noData view stay as they
        // are.
        if (lastUpdateTime == 0) {
            return lastUpdateTime;
        }

        String[] columnsGames = new String[] { "server_id",
                "team1",
                "team2",
                "time",
                "part",
                "minutes",
                "country",
                "league",
                "pos",
                "score1",
                "score2",
                "halfScore1",
                "halfScore2",
                "yellow1",
                "yellow2",
                "red1",
                "red2"};
        final ArrayList<GameItem> items = new ArrayList<GameItem>();
        final int count;

        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        Calendar calendarMin = Calendar.getInstance();
        Calendar calendarMax = Calendar.getInstance();
        // No hour check here: the window is always the whole of the next local calendar day.
        calendarMin.add(Calendar.DATE, 1);
        calendarMax.add(Calendar.DATE, 2);

        // Formatting and reparsing as yyyy-MM-dd truncates to midnight. Example: on any hour of
        // day D, the bounds are D+1 00:00 and D+2 00:00.
        String minTime = df.format(calendarMin.getTime());
        String maxTime = df.format(calendarMax.getTime());

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date minDate = null;
        Date maxDate = null;
        // Both stay 1 if parsing fails, which makes the range empty and leads to the noData view.
        long minDateLong = 1;
        long maxDateLong = 1;
        try {
            minDate = sdf.parse(minTime);
            maxDate = sdf.parse(maxTime);
            // Milliseconds divided by 1000 give seconds since the epoch, the unit the filter
            // compares with time.
            minDateLong = minDate.getTime()/1000;
            maxDateLong = maxDate.getTime()/1000;
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // A game stamped exactly at midnight tomorrow is listed, one at midnight the day after is
        // not. There is no part filter and no limit.
        Cursor cursor = database.query(
                "games",
                columnsGames,
                "time>=" + minDateLong + " AND time<" + maxDateLong,
                null,
                null,
                null,
                "pos DESC, league DESC, part ASC, minutes DESC, time ASC");

        // Counts only real games; the trailing row is added afterwards, so 0 still means no data.
        count = cursor.getCount();

        String leagueSaver = null;
        String leagueName = null;
        String leagueCountry  = null;
        String team1 = null;
        String team2 = null;
        long gameTime = 0;
        String score1 = null;
        String score2 = null;
        String halfScore1 = null;
        String halfScore2 = null;
        String minutes = null;
        int yellow1 = 0;
        int yellow2 = 0;
        int red1 = 0;
        int red2 = 0;
        int positionCount = 0;
        int serverId = 0;
        int gamePart = 0;
        try {
            while( cursor.moveToNext() ) {
                leagueName = cursor.getString(cursor.getColumnIndex("league"));
                leagueCountry = cursor.getString(cursor.getColumnIndex("country"));
                // Sorting by pos and then league puts a league's games together, so rows after the
                // first in a run get empty league and country. Example: leagues C, C, D become
                // "C", "", "D".
                if (leagueSaver != null && leagueSaver.equals(leagueName)) {
                    leagueName = "";
                    leagueCountry = "";
                } else {
                    leagueSaver = cursor.getString(cursor.getColumnIndex("league"));
                }
                team1 = cursor.getString(cursor.getColumnIndex("team1"));
                team2 = cursor.getString(cursor.getColumnIndex("team2"));
                gameTime = cursor.getLong(cursor.getColumnIndex("time"));
                // Scores are strings and card counts are ints; all are passed through to GameItem
                // as read.
                score1 = cursor.getString(cursor.getColumnIndex("score1"));
                score2 = cursor.getString(cursor.getColumnIndex("score2"));
                halfScore1 = cursor.getString(cursor.getColumnIndex("halfScore1"));
                halfScore2 = cursor.getString(cursor.getColumnIndex("halfScore2"));
                red1 = cursor.getInt(cursor.getColumnIndex("red1"));
                red2 = cursor.getInt(cursor.getColumnIndex("red2"));
                yellow1 = cursor.getInt(cursor.getColumnIndex("yellow1"));
                yellow2 = cursor.getInt(cursor.getColumnIndex("yellow2"));
                serverId = cursor.getInt(cursor.getColumnIndex("server_id"));
                gamePart = cursor.getInt(cursor.getColumnIndex("part"));
                minutes = cursor.getString(cursor.getColumnIndex("minutes"));
                // Argument order follows the constructor, with red counts before yellow, which
                // differs from the read order above.
                GameItem gameItem = new GameItem(positionCount,
                        serverId,
                        team1,
                        team2,
                        gameTime,
                        gamePart,
                        minutes,
                        leagueCountry,
                        leagueName,
                        score1,
                        score2,
                        halfScore1,
                        halfScore2,
                        red1,
                        red2,
                        yellow1,
                        yellow2);
                items.add(gameItem);
                positionCount++;
            }
        }
        finally {
            // Always closes the cursor and hides the progress bar, even if a row read throws.
            if (cursor != null)
                cursor.close();
            findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
        }

        // Empty trailing row
        items.add(new GameItem(0,
                0,
                "",
                "",
                1L,
                0,
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                0,
                0,
                0,
                0));
        // Runs immediately because callers are on the main thread. An empty result hides the list
        // and shows noData; otherwise a fresh adapter replaces the old one.
        runOnUiThread(new Runnable() {
            public void run() {
                final ListView listView = findViewById(R.id.gamesList);

                if (count == 0) {
                    findViewById(R.id.noData).setVisibility(View.VISIBLE);
                    listView.setVisibility(View.INVISIBLE);
                } else {
                    findViewById(R.id.noData).setVisibility(View.INVISIBLE);
                    listView.setVisibility(View.VISIBLE);

                    GamesAdapter adapter = new GamesAdapter(TomorrowActivity.this, items);
                    Parcelable state = listView.onSaveInstanceState();
                    // The ListView state saved just before this call is restored after it, so
                    // periodic refreshes keep the scroll position.
                    listView.setAdapter(adapter);
                    listView.onRestoreInstanceState(state);
                }
            }
        });
        return lastUpdateTime;
    }
}
