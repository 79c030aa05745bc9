/*
 * Shows games whose part is 13 between local midnight today (22:00 yesterday before 09:00) and
 * local midnight tomorrow, with three bet values per game, read from the local SQLite database.
 * getLastUpdateTime does two jobs: it returns the newest updateTime from syncTable and, when that
 * is non-zero, rebuilds the ListView from the games table. onResume calls it once straight away
 * and then starts refreshTask, which calls it again and reposts itself on refreshHandler at a
 * fixed interval. onPause removes every pending callback, so polling runs only while the activity
 * is in the foreground.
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

public class PredictionsActivity extends BaseDrawerActivity {
    /**
     * Shared by refreshTask, onPause and onResume. It is created with the activity on the main
     * thread, so posted tasks run on the UI thread.
     */
    public Handler refreshHandler = new Handler();
    @Override protected int getLayoutId() { return R.layout.activity_predictions; }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    /**
     * Self-rescheduling poll. It shows the progress bar and reloads the list, and
     * getLastUpdateTime hides the bar again in its finally block. It then posts itself after
     * game_refresh_interval_fast seconds, so one chain stays alive until onPause clears it.
     */
    public Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            progressBar.setVisibility(View.VISIBLE);
            getLastUpdateTime();
            refreshHandler.postDelayed(refreshTask, getResources().getInteger(R.integer.game_refresh_interval_fast) * 1000);
        }
    };

    @Override
    public void onPause(){
        // A null token removes every callback and message, including the pending refreshTask. No
        // reload then runs while the activity is paused, and the next onResume does not start a
        // second chain.
        if (refreshHandler!=null) refreshHandler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    @Override
    public void onResume(){
        super.onResume();
        // The call here already reloads the list once. If the last sync is under 10 seconds old,
        // the first poll uses the fast start delay. Otherwise the no-data text is hidden and the
        // normal delay is used; this includes a return of 0, where the difference is the whole
        // epoch time. Both delays are integer resources in seconds.
        if ((System.currentTimeMillis()/1000) - getLastUpdateTime() < 10) {
            refreshHandler.postDelayed(refreshTask,getResources().getInteger(R.integer.get_games_from_db_handler_start_after_fast)*1000);
        } else {
            findViewById(R.id.noData).setVisibility(View.INVISIBLE);
            refreshHandler.postDelayed(refreshTask,getResources().getInteger(R.integer.get_games_from_db_handler_start_after)*1000);
        }
        // Only a warning: the database read above happens whether or not a network is available.
        if (!NetworkUtils.isNetworkAvailable(this)) Toast.makeText(getApplicationContext(), "No Network. Please check your internet connection.", Toast.LENGTH_LONG).show();
    }

    @Override
    public long getLastUpdateTime(){
        long lastUpdateTime = 0; //UTC seconds
        SQLiteDatabase database = ScoreDatabaseHelper.getDatabase(this);
        // The ordering clause carries LIMIT 1, so only the row with the highest lastId is read.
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
            // Without a sync cursor, the noData view shows the full-refresh text and no games are
            // read.
            TextView textView = findViewById(R.id.noData);
            textView.setText(R.string.fullRefreshText);
            textView.setVisibility(View.VISIBLE);
            return lastUpdateTime;
        }

        // A zero update time stops here, leaving the list and the noData view as they are.
        if (lastUpdateTime == 0) {
            return lastUpdateTime;
        }

        String[] columnsPredicitons = new String[] { "server_id",
                "team1",
                "team2",
                "time",
                "part",
                "minutes",
                "country",
                "league",
                "pos",
                "bet1",
                "betx",
                "bet2"};

        final ArrayList<PredictionItem> items = new ArrayList<PredictionItem>();
        final int count;

        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        Calendar calendar = Calendar.getInstance();

        // Local hour from 0 to 23; it picks one of the two lower bounds below.
        int hour = calendar.get(Calendar.HOUR_OF_DAY);

        Calendar calendarMinus = Calendar.getInstance();
        Calendar calendarPlus = Calendar.getInstance();
        calendarMinus.add(Calendar.DATE, -1);
        calendarPlus.add(Calendar.DATE, 1);

        // Formatting to yyyy-MM-dd and parsing back drops the time of day, which yields local
        // midnight of yesterday and of tomorrow.
        String minTime = df.format(calendarMinus.getTime());
        String maxTime = df.format(calendarPlus.getTime());

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date minDate = null;
        Date maxDate = null;
        // If parsing fails, both bounds stay 1, so the filter time>=1 AND time<1 matches no rows
        // and the noData view is shown.
        long minDateLong = 1;
        long maxDateLong = 1;

        try {
            minDate = sdf.parse(minTime);
            maxDate = sdf.parse(maxTime);
            // Until 8 o'clock the window also takes in the last two hours of yesterday
            if (hour <= 8) {
                // Example: at 07:30, minDate is yesterday 00:00 and 79200 s is 22 hours, so the
                // window starts yesterday at 22:00. From 09:00 on, adding 86400 s starts it at
                // today 00:00. Both products fit in an int, and the results are seconds since the
                // epoch.
                minDateLong = (minDate.getTime() + 79200*1000)/1000;
            } else {
                minDateLong = (minDate.getTime() + 86400*1000)/1000;
            }
            maxDateLong = maxDate.getTime()/1000;

        } catch (ParseException e) {
            e.printStackTrace();
        }

        // The lower bound is inclusive and the upper one exclusive, so a game stamped exactly at
        // the end is left out. At most 500 rows are read.
        Cursor cursor = database.query(
                "games",
                columnsPredicitons,
                "part=13 AND time>=" + minDateLong + " AND time<" + maxDateLong,
                null,
                null,
                null,
                "pos DESC, league DESC, part ASC, minutes DESC, time ASC LIMIT 500" );

        // Taken before the trailing row is added, so it counts only real games and drives the
        // empty check below.
        count = cursor.getCount();


        String leagueSaver = null;
        String leagueName = null;
        String leagueCountry  = null;
        String team1 = null;
        String team2 = null;
        long gameTime = 0;
        int positionCount = 0;
        int bet1 = 0;
        int bet2 = 0;
        int betX = 0;
        int serverId = 0;
        try {
            while( cursor.moveToNext() ) {
                leagueName = cursor.getString(cursor.getColumnIndex("league"));
                leagueCountry = cursor.getString(cursor.getColumnIndex("country"));
                // Rows arrive sorted by pos and then league, so games of one league sit next to
                // each other. Every row after the first of a run gets an empty league and country.
                // Example: leagues A, A, B become "A", "", "B".
                if (leagueSaver != null && leagueSaver.equals(leagueName)) {
                    leagueName = "";
                    leagueCountry = "";
                } else {
                    leagueSaver = cursor.getString(cursor.getColumnIndex("league"));
                }
                team1 = cursor.getString(cursor.getColumnIndex("team1"));
                team2 = cursor.getString(cursor.getColumnIndex("team2"));
                bet1 = cursor.getInt(cursor.getColumnIndex("bet1"));
                betX = cursor.getInt(cursor.getColumnIndex("betx"));
                bet2 = cursor.getInt(cursor.getColumnIndex("bet2"));
                gameTime = cursor.getLong(cursor.getColumnIndex("time"));
                serverId = cursor.getInt(cursor.getColumnIndex("server_id"));
                // positionCount is the row's index among the real games, starting at 0.
                PredictionItem gameItem = new PredictionItem(positionCount,
                        serverId,
                        team1,
                        team2,
                        gameTime,
                        leagueCountry,
                        leagueName,
                        bet1,
                        betX,
                        bet2);
                items.add(gameItem);
                positionCount++;
            }
        }
        finally {
            if (cursor != null)
                cursor.close();
            // Runs even if reading throws, so the bar shown by refreshTask is hidden after each
            // read that reaches the query.
            findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
        }

        // Empty trailing row
        items.add(new PredictionItem(0,
                0,
                "",
                "",
                1L,
                "",
                "",
                0,
                0,
                0));

        // Callers here run on the main thread, so runOnUiThread runs the block at once. With no
        // games, the list is hidden and noData is shown, although items still holds the trailing
        // row.
        runOnUiThread(new Runnable() {
            public void run() {
                final ListView listView = findViewById(R.id.gamesList);

                if (count == 0) {
                    findViewById(R.id.noData).setVisibility(View.VISIBLE);
                    listView.setVisibility(View.INVISIBLE);
                } else {
                    findViewById(R.id.noData).setVisibility(View.INVISIBLE);
                    listView.setVisibility(View.VISIBLE);

                    PredictionsAdapter adapter = new PredictionsAdapter(PredictionsActivity.this, items);
                    Parcelable state = listView.onSaveInstanceState();
                    // setAdapter resets the scroll position. Saving the ListView state before the
                    // call and restoring it afterwards keeps the user's place across the periodic
                    // reloads.
                    listView.setAdapter(adapter);
                    listView.onRestoreInstanceState(state);
                }
            }
        });

        return lastUpdateTime;
    }
}
