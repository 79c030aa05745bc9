/*
 * Shows the user's starred games (rows of the games table with star=1) as a list, reloading them
 * from the local SQLite database on a repeating Handler timer while the screen is in the
 * foreground. onResume calls getLastUpdateTime, which reads the newest sync time and also loads
 * and displays the games, and then schedules refreshRunnable. Each run of refreshRunnable reloads
 * the list and re-posts itself, and onPause cancels every pending post so the chain stops. The
 * list comes from one query, with repeated league and country names blanked, plus one trailing
 * empty GameItem, and it is swapped into the ListView while keeping the scroll position.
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

import java.util.ArrayList;

public class MyGamesActivity extends BaseDrawerActivity {

    /**
     * The no-argument Handler binds to the thread that builds the activity, which is the main
     * thread, so every Runnable posted here runs on the UI thread.
     */
    public Handler handler = new Handler();

    @Override
    protected int getLayoutId() {
        return R.layout.activity_my_games;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Removing callbacks with a null token cancels the pending refreshRunnable. Without this it
     * would keep re-posting itself after the activity leaves the foreground.
     */
    public void onPause() {
        if (this.handler !=null ) {
            this.handler.removeCallbacksAndMessages(null);
        }
        super.onPause();
    }

    /**
     * Shows the inherited progressBar, reloads the list through getLastUpdateTime, then schedules
     * itself again after game_refresh_interval_slow seconds, multiplied by 1000 to get
     * milliseconds. One post from onResume therefore starts an open-ended chain that only onPause
     * stops.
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
        // Both values are in seconds. Example: now 1000 and a sync at 995 give 5, which is under
        // 10, so the fast start delay is used. A return of 0 (no sync recorded) gives a very large
        // difference and the normal delay.
        long currentTimeInSec = System.currentTimeMillis()/1000;
        long dbLastUpdateTimeInSec = getLastUpdateTime();
        long secondsAfterLastUpdate = currentTimeInSec - dbLastUpdateTimeInSec;
        if (secondsAfterLastUpdate < 10) {
            //We have full update in last 10 sec
            handler.postDelayed(refreshRunnable, getResources().getInteger(R.integer.get_games_from_db_handler_start_after_fast) * 1000);
        }
        else {
            // Hides the no-data text before the slower first refresh, since getLastUpdateTime may
            // just have shown it.
            findViewById(R.id.noData).setVisibility(ProgressBar.INVISIBLE);
            handler.postDelayed(refreshRunnable, getResources().getInteger(R.integer.get_games_from_db_handler_start_after) * 1000);
        }

        // The network check only warns; the list is read from the local database either way.
        boolean havenetwork = NetworkUtils.isNetworkAvailable(this);

        if (!havenetwork) {
            Toast.makeText(getApplicationContext(), "No Network. Please check your internet connection.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the updateTime of the newest sync row in seconds and, as a side effect, queries the
     * starred games and rebuilds the list. When that time is 0 it returns at once and leaves the
     * list as it was.
     */
    public long getLastUpdateTime() {
        SQLiteDatabase db = ScoreDatabaseHelper.getDatabase(this);
        String[] projection1 = {
                "updateTime"
        };

        // The LIMIT clause rides inside the orderBy argument, which SQLiteDatabase places after
        // ORDER BY, so only the row with the highest lastId is read.
        Cursor c = db.query("syncTable", projection1, null, null, null, null, "lastId DESC LIMIT 1");

        if (c != null) {
            c.moveToFirst();
            long val = c.getLong(c.getColumnIndex("updateTime"));
            c.close();
            if (val == 0) {
                return val;
            }

            // Only starred games are listed, ordered by pos alone, with no part, date or row
            // limit.
            String selection = "star=1";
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

            String sortOrder = "pos DESC";

            Cursor cursor = db.query("games", projection2, selection, null, null, null, sortOrder);

            // The count is taken before the trailing empty item is added, so the no-data check
            // below sees only real rows.
            final int count = cursor.getCount();
            int i = 0;
            String lastLeague = null;

            final ArrayList<GameItem> resultList = new ArrayList<GameItem>();
            try {
                while (cursor.moveToNext()) {

                    String league = cursor.getString(cursor.getColumnIndex("league"));
                    String country = cursor.getString(cursor.getColumnIndex("country"));
                    // A row whose league equals the previous row's gets an empty league and
                    // country, so each run of one league is labelled once. Example: leagues A, A,
                    // B become A, empty, B. Because sorting is by pos only, a league split by
                    // another league is labelled again.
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
                // Closing the cursor and hiding the progress view happen in finally, so they still
                // run if reading a row throws.
                if (cursor != null) {
                    cursor.close();
                }
                View v = findViewById(R.id.progressBar);
                v.setVisibility(android.widget.ProgressBar.INVISIBLE);
            }

            //Empty record
            resultList.add(new GameItem(0, 0, "", "", 1L, 0, "", "", "", "", "", "", "", 0, 0, 0, 0));

            // The list passed to the adapter holds count real games plus the empty item.
            // runOnUiThread runs the block at once when called on the main thread, as it is from
            // onResume and the Handler.
            runOnUiThread(new Runnable() {
                public void run() {
                    ListView scoreList = findViewById(R.id.gamesList);

                    // With no real rows, the no-data text is shown and the list hidden, even
                    // though resultList still holds the empty item.
                    if (count == 0) {
                        TextView noData = findViewById(R.id.noData);
                        noData.setVisibility(TextView.VISIBLE);
                        scoreList.setVisibility(ListView.INVISIBLE);
                    } else {
                        TextView noData = findViewById(R.id.noData);
                        GamesAdapter adapter = new GamesAdapter(MyGamesActivity.this, resultList);
                        // The scroll state is saved before the new adapter replaces the old one
                        // and restored after it. This keeps a periodic refresh from jumping the
                        // list back to the top.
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
