/*
 * Lists the games whose part equals getPart() (13 here) and whose start time falls in a window
 * around today, reading them from the local SQLite database and refreshing them on a repeating
 * Handler timer while the screen is in the foreground. onResume calls getLastUpdateTime, which
 * returns the newest sync time and also queries and displays the games, then schedules
 * refreshRunnable. Each run of refreshRunnable reloads the list and re-posts itself until onPause
 * clears the Handler. The time window starts at 22:00 yesterday before 09:00 and at today's
 * midnight after that, and it ends at tomorrow's midnight. Subclasses can list another part by
 * overriding getPart.
 */
package com.dorrirex.azscore;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrirex.azscore.ui.BaseDrawerActivity;
import com.dorrirex.azscore.database.ScoreDatabaseHelper;
import com.dorrirex.azscore.network.NetworkUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class NotStartedActivity extends BaseDrawerActivity {

    /**
     * The no-argument Handler binds to the main thread that builds the activity, so posted
     * refreshes run on the UI thread.
     */
    public Handler handler = new Handler();

    @Override
    protected int getLayoutId() {
        return R.layout.activity_not_started;
    }

    /**
     * The part of the games listed: 13, not started. FinishedActivity lists 14 instead.
     */
    protected int getPart() {
        return 13;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Clearing all callbacks with a null token stops the self-re-posting refreshRunnable chain
     * when the activity leaves the foreground.
     */
    public void onPause() {
        if (this.handler !=null ) {
            this.handler.removeCallbacksAndMessages(null);
        }
        super.onPause();
    }

    /**
     * Shows the inherited progressBar, reloads through getLastUpdateTime, and re-posts itself
     * after game_refresh_interval_slow seconds, multiplied by 1000 to get milliseconds.
     */
    public Runnable refreshRunnable = new Runnable() {
        public void run() {
            progressBar.setVisibility(ProgressBar.VISIBLE);
            getLastUpdateTime();
            handler.postDelayed(refreshRunnable, getResources().getInteger(R.integer.game_refresh_interval_slow) * 1000);
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Both values are in seconds. Example: now 5000 and a sync at 4995 give 5, under 10, so
        // the fast delay applies. A return of 0 (no sync yet) gives a large difference and the
        // normal delay.
        long currentTimeInSec = System.currentTimeMillis()/1000;
        long dbLastUpdateTimeInSec = getLastUpdateTime();
        long secondsAfterLastUpdate = currentTimeInSec - dbLastUpdateTimeInSec;
        if (secondsAfterLastUpdate < 10) {
            //We have full update in last 10 sec
            handler.postDelayed(refreshRunnable, getResources().getInteger(R.integer.get_games_from_db_handler_start_after_fast) * 1000);
        }
        else {
            // Hides the no-data text, which getLastUpdateTime may just have shown, before the
            // slower first refresh.
            findViewById(R.id.noData).setVisibility(ProgressBar.INVISIBLE);
            handler.postDelayed(refreshRunnable, getResources().getInteger(R.integer.get_games_from_db_handler_start_after) * 1000);
        }

        // Only a warning; the list is read from the local database regardless.
        boolean havenetwork = NetworkUtils.isNetworkAvailable(this);

        if (!havenetwork) {
            Toast.makeText(getApplicationContext(), "No Network. Please check your internet connection.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the newest sync time in seconds and, as a side effect, queries and shows the games
     * for getPart() in the date window. When the sync time is 0 it returns before querying games.
     */
    public long getLastUpdateTime() {
        SQLiteDatabase db = ScoreDatabaseHelper.getDatabase(this);
        String[] projection1 = {
                "updateTime"
        };

        // LIMIT 1 is carried in the orderBy string after ORDER BY, so only the row with the
        // highest lastId is read.
        Cursor c = db.query("syncTable", projection1, null, null, null, null, "lastId DESC LIMIT 1");

        if (c != null) {
            c.moveToFirst();
            long val = c.getLong(c.getColumnIndex("updateTime"));
            c.close();
            if (val == 0) {
                return val;
            }

            String[] projection2 = {
                    "server_id",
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
                    "red2",

            };

            // Within each pos value, rows are ordered by league, so one league's games sit
            // together for the label blanking below. The LIMIT 500 carried in the orderBy string
            // caps the result at 500 rows.
            String sortOrder = "pos DESC, league DESC, part ASC, minutes DESC, time ASC LIMIT 500";

            // Formatting to yyyy-MM-dd and parsing back below drops the time of day, turning each
            // Calendar into local midnight of its date.
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd");

            // Start date
            Calendar minusDay = Calendar.getInstance();
            // The hour is read before minusDay is moved back a day, so it is the current local
            // hour.
            int hour = minusDay.get(Calendar.HOUR_OF_DAY);

            // plus starts as now and is moved forward one day, so after truncation it marks the
            // start of tomorrow.
            Calendar plus = Calendar.getInstance();
            // Yesterday
            minusDay.add(Calendar.DATE, -1);
            // Date after adding the days to the start
            plus.add(Calendar.DATE, 1);

            // Date format
            String minusDate = df.format(minusDay.getTime());
            String plusDate = df.format(plus.getTime());

            // SQL DateFormat
            SimpleDateFormat dbDfmt = new SimpleDateFormat("yyyy-MM-dd");

            // If parsing fails, both bounds stay 1, and the comparisons time>=1 AND time<1
            // then match no rows.
            long epoch = 1;
            long epochPlus = 1;

            // Parsing Date & converting to epoch time
            try {
                Date minusT = dbDfmt.parse(minusDate);
                Date plusT = dbDfmt.parse(plusDate);

                // Until 08:59 also show matches from 22:00 yesterday, later from today's midnight
                if (hour <= 8) {
                    // Example at 07:30 on the 10th: minusT is the 9th at 00:00 local time, and
                    // adding 22 hours gives the 9th at 22:00. At 14:00, adding 24 hours gives the
                    // 10th at 00:00. Dividing by 1000 turns milliseconds into the seconds stored
                    // in the time column.
                    epoch = (minusT.getTime() + 22 * 60 * 60 * 1000) / 1000;
                }
                else {
                    epoch = (minusT.getTime() + 24 * 60 * 60 * 1000) / 1000;
                }
                // Local midnight at the start of the 11th, so in the example the window runs from
                // the 9th at 22:00 or the 10th at 00:00 up to the end of the 10th.
                epochPlus = plusT.getTime() / 1000;
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // The lower bound is inclusive, the upper one exclusive. A game at exactly tomorrow
            // 00:00 is excluded.
            String selection = "part=? AND time>=" + epoch + " AND time<" + epochPlus;

            // part is bound as a selection argument ("13" here, or what an overriding getPart
            // returns), while the two epoch bounds are written into the SQL as numbers.
            Cursor cursor = db.query("games", projection2, selection, new String[]{String.valueOf(getPart())}, null, null, sortOrder);

            // Counted before the trailing empty item is appended, so the no-data check below
            // reflects only real rows.
            final int count = cursor.getCount();
            int i = 0;
            String lastLeague = null;

            final ArrayList<GameItem> resultList = new ArrayList<GameItem>();
            try {
                while (cursor.moveToNext()) {

                    String league = cursor.getString(cursor.getColumnIndex("league"));
                    String country = cursor.getString(cursor.getColumnIndex("country"));
                    // A row whose league matches the previous row's gets an empty league and
                    // country, so each league is labelled once per run. Example: A, A, B become A,
                    // empty, B.
                    if (lastLeague != null && lastLeague.equals(league)) {
                        league = "";
                        country = "";
                    } else {
                        lastLeague = cursor.getString(cursor.getColumnIndex("league"));
                    }
                    String team1 = cursor.getString(cursor.getColumnIndex("team1"));
                    String team2 = cursor.getString(cursor.getColumnIndex("team2"));
                    long time = cursor.getLong(cursor.getColumnIndex("time"));
                    String score1 = cursor.getString(cursor.getColumnIndex("score1"));
                    String score2 = cursor.getString(cursor.getColumnIndex("score2"));
                    String halfScore1 = cursor.getString(cursor.getColumnIndex("halfScore1"));
                    String halfScore2 = cursor.getString(cursor.getColumnIndex("halfScore2"));

                    int red1 = cursor.getInt(cursor.getColumnIndex("red1"));
                    int red2 = cursor.getInt(cursor.getColumnIndex("red2"));
                    int yellow1 = cursor.getInt(cursor.getColumnIndex("yellow1"));
                    int yellow2 = cursor.getInt(cursor.getColumnIndex("yellow2"));

                    int server_id = cursor.getInt(cursor.getColumnIndex("server_id"));
                    int part = cursor.getInt(cursor.getColumnIndex("part"));
                    String minutes = cursor.getString(cursor.getColumnIndex("minutes"));

                    // i is this game's index in resultList, counting from 0.
                    GameItem matchInLeague = new GameItem(i, server_id, team1, team2, time, part, minutes, country, league, score1, score2, halfScore1, halfScore2, red1, red2, yellow1, yellow2);


                    resultList.add(matchInLeague);
                    i++;
                }
            }
            finally {
                // Runs even if reading a row throws, so the cursor is closed and the progress view
                // hidden.
                if (cursor != null) {
                    cursor.close();
                }
                View v = findViewById(R.id.progressBar);
                v.setVisibility(android.widget.ProgressBar.INVISIBLE);
            }

            //Empty record
            resultList.add(new GameItem(0, 0, "", "", 1L, 0, "", "", "", "", "", "", "", 0, 0, 0, 0));

            // The adapter receives count real games plus the empty item. runOnUiThread runs the
            // block immediately when called on the main thread.
            runOnUiThread(new Runnable() {
                public void run() {
                    ListView scoreList = findViewById(R.id.gamesList);


                    // When no game matches, the no-data text replaces the list, even though
                    // resultList still holds the empty item.
                    if (count == 0) {
                        TextView noData = findViewById(R.id.noData);
                        noData.setVisibility(TextView.VISIBLE);
                        scoreList.setVisibility(ListView.INVISIBLE);
                    } else {
                        TextView noData = findViewById(R.id.noData);
                        GamesAdapter adapter = new GamesAdapter(NotStartedActivity.this, resultList);
                        // Saving the list state before setAdapter and restoring it after keeps the
                        // scroll position across the periodic refresh.
                        Parcelable state = scoreList.onSaveInstanceState();
                        noData.setVisibility(TextView.INVISIBLE);
                        scoreList.setVisibility(ListView.VISIBLE);

                        scoreList.setAdapter(adapter);
                        scoreList.onRestoreInstanceState(state);
                    }
                }
            });
            return val;
        }
        else {
            TextView noData = findViewById(R.id.noData);
            noData.setText(R.string.fullRefreshText);
            noData.setVisibility(TextView.VISIBLE);
            return 0;
        }
    }
}
