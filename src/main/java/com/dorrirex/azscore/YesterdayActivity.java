/*
 * Shows the games stored for the previous local calendar day and keeps refreshing them while the
 * screen is in front. onResume runs one load straight away, then posts refreshRunnable, which
 * reloads and reposts itself until onPause clears the handler. Each load, in getLastUpdateTime,
 * reads the newest sync time from syncTable. If one is recorded, it queries the games table for
 * times between yesterday's and today's local midnight, turns the rows into GameItem objects with
 * repeated league headers blanked, and hands them to a new GamesAdapter. The progress bar is shown
 * before each periodic load and hidden once the rows have been read.
 */
package com.dorrirex.azscore;

import android.content.Context;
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class YesterdayActivity  extends BaseDrawerActivity {

    /**
     * Overrides the base class hook with this screen's layout resource.
     */
    @Override
    protected int getLayoutId() {
        return R.layout.activity_yesterday;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Created with the no-argument constructor while the activity is being built on the main
     * thread, so it posts to the main looper and every refresh, database query included, runs on
     * the UI thread.
     */
    public Handler handler = new Handler();
    /**
     * Self-rescheduling loop: each run shows the progress bar, reloads the list through
     * getLastUpdateTime and posts itself again after game_refresh_interval_slow seconds; only the
     * removeCallbacksAndMessages call in onPause ends it.
     */
    public Runnable refreshRunnable = new Runnable() {

        @Override
        public void run() {

            progressBar.setVisibility(View.VISIBLE);

            // Refresh code
            getLastUpdateTime();  // refresh

            // The resource integer is treated as seconds and multiplied by 1000 because
            // postDelayed takes milliseconds; a value of 60 gives a 60000 ms wait.
            handler.postDelayed(refreshRunnable, getResources().getInteger(R.integer.game_refresh_interval_slow) * 1000);
        }

    };

    @Override
    public void onPause() {

        if (handler != null) {
            // A null token removes every pending post on this handler, including the reposted
            // refreshRunnable, so no reloads happen while paused and onResume can start a single
            // fresh chain.
            handler.removeCallbacksAndMessages(null);
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Both sides are in seconds: the current time is divided by 1000 to match the updateTime
        // value read from syncTable.
        long timeNow = System.currentTimeMillis() / 1000;
        // This call does more than read a time: it also rebuilds the list at once, so the screen
        // is filled before the first delayed refresh.
        long timeBefore = getLastUpdateTime();
        long timeDiff = timeNow - timeBefore;

        // A sync finished under ten seconds ago picks the fast start delay; timeNow 5000 and
        // timeBefore 4995 give 5, the fast branch. When the method returns 0, the difference
        // equals timeNow and the normal delay is used.
        if (timeDiff < 10) {
            handler.postDelayed(refreshRunnable, getResources().getInteger(R.integer.get_games_from_db_handler_start_after_fast) * 1000);
        } else {

            TextView noData = findViewById(R.id.noData);
            noData.setVisibility(View.INVISIBLE);

            handler.postDelayed(refreshRunnable, getResources().getInteger(R.integer.get_games_from_db_handler_start_after) * 1000);
        }

        // The offline notice is independent of the scheduling above; the refresh chain is posted
        // either way and keeps reading the local database.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            Context context = getApplicationContext();
            CharSequence text = "No Network. Please check your internet connection.";
            int duration = Toast.LENGTH_LONG;

            Toast toast = Toast.makeText(context, text, duration);
            toast.show();
        }
    }

    @Override
    public long getLastUpdateTime() {

        SQLiteDatabase db = ScoreDatabaseHelper.getDatabase(YesterdayActivity.this);

        // Orders syncTable by lastId descending and places LIMIT 1 inside the orderBy argument, so
        // only the newest sync row comes back.
        Cursor cursor = db.query("syncTable", new String[]{"updateTime"}, null, null, null, null, "lastId DESC LIMIT 1");

        if (cursor != null){
            cursor.moveToFirst();
            final long lastUpdate = cursor.getLong(cursor.getColumnIndex("updateTime"));
            cursor.close();

            // An updateTime of 0 returns early and leaves the list, progress bar and no-data text
            // as they were.
            if (lastUpdate == 0) {

                return lastUpdate;

            } else {

                String[] projection = new String[]{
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
                        "red2"
                };

                Cursor queryCursor = null;
                final int count;
                // Both bounds start at 1, so if parsing fails the filter time>=1 AND time<1 matches
                // no rows and the no-data state is shown.
                long todayBegin = 1;
                long yesterdayBegin = 1;

                // Formatting each calendar to yyyy-MM-dd and parsing the text back drops the time
                // of day, leaving local midnight; called at 15:30, yesterday becomes yesterday
                // 00:00 and today becomes today 00:00, both in the default time zone.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                Calendar yesterday = Calendar.getInstance();
                Calendar today = Calendar.getInstance();

                yesterday.add(Calendar.DATE, -1);

                String yesterdayBoundaryText = sdf.format(yesterday.getTime());
                String todayBoundaryText = sdf.format(today.getTime());


                SimpleDateFormat sdfo = new SimpleDateFormat("yyyy-MM-dd");

                try {
                    Date yesterdayBoundaryDate = sdfo.parse(yesterdayBoundaryText);
                    Date todayBoundaryDate = sdfo.parse(todayBoundaryText);

                    // Date.getTime is in milliseconds; dividing by 1000 gives epoch seconds, the
                    // unit compared against the time column.
                    yesterdayBegin = yesterdayBoundaryDate.getTime() / 1000;
                    todayBegin = todayBoundaryDate.getTime() / 1000;

                } catch (ParseException e) {
                    e.printStackTrace();
                }


                // Rows need a time from yesterdayBegin on and strictly less than
                // todayBegin. Sorting by pos and then league keeps the games of one league next to
                // each other, which the header blanking in the loop below relies on.
                queryCursor = db.query(
                        "games",  // The table to query
                        projection,  // The array of columns to return (pass null to get all)
                        "time>=" + yesterdayBegin + " AND time<" + todayBegin,   // The columns for the WHERE clause
                        null,    // The values for the WHERE clause
                        null,            // don't group the rows
                        null,             // don't filter by row groups
                        "pos DESC, league DESC, part ASC, minutes DESC, time ASC"  // The sort order
                );

                // Taken before the filler row is appended, so it counts real games only and
                // decides the no-data branch on the UI.
                count = queryCursor.getCount();

                final ArrayList<GameItem> items = new ArrayList<>();
                // Numbers the rows from 0 in query order; GamesAdapter uses its parity to
                // alternate the row background.
                int pos = 0;
                String lastLeagueName = null;

                try {
                    while (queryCursor.moveToNext()) {

                        String leagueName;
                        String country;

                        leagueName = queryCursor.getString(queryCursor.getColumnIndex("league"));
                        country = queryCursor.getString(queryCursor.getColumnIndex("country"));

                        // Only the first row of each run of equal league names keeps league and
                        // country; later rows get empty strings, which makes GamesAdapter hide the
                        // league header. Leagues A, A, B arrive as "A", "", "B".
                        if (lastLeagueName != null) {
                            if (lastLeagueName.equals(leagueName)) {
                                leagueName = "";
                                country = "";
                            } else {
                                lastLeagueName = queryCursor.getString(queryCursor.getColumnIndex("league"));
                            }
                        } else {
                            lastLeagueName = queryCursor.getString(queryCursor.getColumnIndex("league"));
                        }

                        String team1;
                        String team2;
                        String score1;
                        String score2;
                        String halfScore1;
                        String halfScore2;
                        int serverId;
                        int yellow1;
                        int yellow2;
                        int red1;
                        int red2;
                        int part;
                        long time;
                        String minutes;

                        team1 = queryCursor.getString(queryCursor.getColumnIndex("team1"));
                        team2 = queryCursor.getString(queryCursor.getColumnIndex("team2"));

                        time = queryCursor.getLong(queryCursor.getColumnIndex("time"));

                        score1 = queryCursor.getString(queryCursor.getColumnIndex("score1"));
                        score2 = queryCursor.getString(queryCursor.getColumnIndex("score2"));

                        halfScore1 = queryCursor.getString(queryCursor.getColumnIndex("halfScore1"));
                        halfScore2 = queryCursor.getString(queryCursor.getColumnIndex("halfScore2"));


                        red1 = queryCursor.getInt(queryCursor.getColumnIndex("red1"));
                        red2 = queryCursor.getInt(queryCursor.getColumnIndex("red2"));

                        yellow1 = queryCursor.getInt(queryCursor.getColumnIndex("yellow1"));
                        yellow2 = queryCursor.getInt(queryCursor.getColumnIndex("yellow2"));

                        serverId = queryCursor.getInt(queryCursor.getColumnIndex("server_id"));

                        part = queryCursor.getInt(queryCursor.getColumnIndex("part"));
                        minutes = queryCursor.getString(queryCursor.getColumnIndex("minutes"));

                        items.add(new GameItem(pos, serverId, team1, team2, time, part, minutes, country, leagueName, score1, score2, halfScore1, halfScore2, red1, red2, yellow1, yellow2));
                        pos++;
                    }

                } finally {
                    // Runs in finally, so the cursor is closed and the progress bar hidden even if
                    // reading a row throws.
                    if (queryCursor != null) {
                        queryCursor.close();
                    }

                    View progressBarView = findViewById(R.id.progressBar);
                    progressBarView.setVisibility(View.INVISIBLE);
                }

                // Trailing filler item with server id 0 and an empty league: GamesAdapter blanks
                // its time and score and hides its star, so the list ends with an empty row. It is
                // added after count was taken, so it never makes an empty day look non-empty.
                GameItem lastEmptyItem = new GameItem(0, 0, "", "", 1L, 0, "", "", "", "", "", "", "", 0, 0, 0, 0);
                items.add(lastEmptyItem);


                // When called from onResume or refreshRunnable, both on the main thread,
                // runOnUiThread executes this block immediately rather than queuing it.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // stuff that updates ui
                        ListView gamesListView = findViewById(R.id.gamesList);

                        if (count == 0) {

                            TextView noData = findViewById(R.id.noData);
                            noData.setVisibility(View.VISIBLE);

                            gamesListView.setVisibility(View.INVISIBLE);

                        } else {

                            TextView noData = findViewById(R.id.noData);
                            noData.setVisibility(View.INVISIBLE);

                            gamesListView.setVisibility(View.VISIBLE);

                            GamesAdapter adapter = new GamesAdapter(YesterdayActivity.this, items);
                            // The list's state is saved before the new adapter replaces the old
                            // one and restored afterwards, so the scroll position survives each
                            // periodic refresh.
                            Parcelable state = gamesListView.onSaveInstanceState();
                            gamesListView.setAdapter(adapter);
                            gamesListView.onRestoreInstanceState(state);
                        }

                    }
                });

                // Returns the sync time in seconds whether or not any games were found.
                return lastUpdate;
            }

        }  else {

            // When no cursor comes back, the no-data view is reused for the full-refresh message
            // and 0 is returned.
            final TextView noData = findViewById(R.id.noData);
            noData.setText(R.string.fullRefreshText);
            noData.setVisibility(View.VISIBLE);

            return 0;
        }

    }

}
