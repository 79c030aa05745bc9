/*
 * Shows the games set in a window around today, read from the local score database rather than the
 * network. getLastUpdateTime reads the newest sync time and, when it is not zero, works out the
 * window in epoch seconds, queries up to 500 games, marks league headers and swaps a fresh adapter
 * into the list while keeping its scroll position. onResume calls it once, picks a start delay
 * from how recent that sync was, and starts refreshRunnable, which calls it again every
 * game_refresh_interval_fast seconds until onPause clears the handler.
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class MainActivity extends BaseDrawerActivity {

    /**
     * Built on the main thread along with the activity, so refreshRunnable and the list rebuild
     * run on the UI thread.
     */
    public Handler handler = new Handler();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    /**
     * Calls getLastUpdateTime only to reload the list and ignores the time it returns; the delay
     * resource is in seconds, hence times 1000.
     */
    public Runnable refreshRunnable = new Runnable() {
        public void run() {
            progressBar.setVisibility(View.VISIBLE);

            getLastUpdateTime();

            //Repeating Task
            handler.postDelayed(this, getResources().getInteger(R.integer.game_refresh_interval_fast) * 1000);
        }
    };


    @Override
    public void onPause() {
        // Stopping the loop before super.onPause means no further reloads run while the screen is
        // in the background.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        int resource = R.integer.get_games_from_db_handler_start_after;
        // Seconds since the last sync, e.g. a sync 4 seconds ago picks the fast start delay; a
        // return of 0 leaves the whole current epoch time, so it takes the normal delay.
        long updateTime = System.currentTimeMillis()/1000 - getLastUpdateTime();
        if( updateTime < 10 ) {
            resource = R.integer.get_games_from_db_handler_start_after_fast;
        }else{
            // Runs after getLastUpdateTime has set this view, so for an older sync it hides the
            // no-data text even when the query found no games.
            TextView noData = this.findViewById(R.id.noData);
            noData.setVisibility(View.INVISIBLE);
        }

        handler.postDelayed(refreshRunnable, getResources().getInteger(resource) * 1000);

        if (!NetworkUtils.isNetworkAvailable(this)) {
            CharSequence text = "No Network. Please check your internet connection.";
            int duration = Toast.LENGTH_LONG;

            Toast toast = Toast.makeText(getApplicationContext(), text, duration);
            toast.show();
        }
    }

    @Override
    public long getLastUpdateTime() {
        SQLiteDatabase database = ScoreDatabaseHelper.getDatabase(MainActivity.this);

        String orderBy = "lastId DESC LIMIT 1";
        Cursor cursor = database.query("syncTable", new String[] {"updateTime"}, null, null, null, null, orderBy);
        if (cursor != null) {
            cursor.moveToFirst();
            int lastUpdatedIndex = cursor.getColumnIndex("updateTime");
            long lastUpdated = cursor.getLong(lastUpdatedIndex);
            cursor.close();
            // A stored time of 0 returns at once and leaves the list and the progress bar as they
            // were.
            if( lastUpdated == 0 ) {
                return lastUpdated;
            }
            String [] projection = {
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

            // Formatting to yyyy-MM-dd and parsing back with sdfDate drops the time of day, which
            // gives local midnight of yesterday and of tomorrow.
            final SimpleDateFormat sdfDateTime = new SimpleDateFormat("yyyy-MM-dd");
            final Calendar nowCal = Calendar.getInstance();
            // Local hour from 0 to 23, read before nowCal is moved back a day.
            final int hour = nowCal.get(java.util.Calendar.HOUR_OF_DAY);

            final Calendar todayPlusOne = Calendar.getInstance();
            // After this nowCal holds yesterday and todayPlusOne holds tomorrow.
            nowCal.add(Calendar.DATE, -1);
            todayPlusOne.add(Calendar.DATE, 1);

            final String fromDateText = sdfDateTime.format(nowCal.getTime());
            final String toDateText = sdfDateTime.format(todayPlusOne.getTime());

            SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd");
            long fromDateLong = 1;
            long toDateLong;
            try {
                Date strDateFrom = sdfDate.parse(fromDateText);
                Date strDateTo = sdfDate.parse(toDateText);
                // Early in the morning the list also shows games from late yesterday
                fromDateLong = strDateFrom.getTime()/1000 + 1*86400;
                // At 07:30 the window runs from 22:00 yesterday to 00:00 tomorrow. From 09:00 on
                // it starts at 00:00 today. A game exactly at the start is listed, one exactly at
                // the end is left out.
                if( hour <= 8 ) {
                    fromDateLong = strDateFrom.getTime() / 1000 + 22 * 3600;
                }
                // getTime is in milliseconds, and dividing by 1000 matches the seconds stored in
                // the time column.
                toDateLong = strDateTo.getTime()/1000;
            } catch (ParseException e) {
                e.printStackTrace();
                // fromDateLong also stays 1, so "time>=1 AND time<1" matches nothing and the empty
                // view is shown.
                toDateLong = 1;
            }

            // The bounds go into the query as plain numbers, with the lower one inclusive and the
            // upper one exclusive.
            String whereClause = "time>=" + fromDateLong + " AND time<" + toDateLong;

            // Games that share pos and league come out next to each other, which the header
            // marking relies on; LIMIT 500 caps the list, so count is at most 500.
            String orderByLimit = "pos DESC, league DESC, part ASC, minutes DESC, time ASC LIMIT 500";

            Cursor cursorG;
            cursorG = database.query("games", projection, whereClause, null, null, null, orderByLimit);

            // Taken before the blank trailing item is added, so it is the real number of matching
            // games.
            final int count = cursorG.getCount();
            final ArrayList<GameItem> games = new ArrayList<GameItem>();
            int i = 0;
            String lastLeague = null;

            try {
                while (cursorG.moveToNext()) {
                    String leagueName = cursorG.getString(cursorG.getColumnIndex("league"));
                    String country = cursorG.getString(cursorG.getColumnIndex("country"));
                    // Only the first row of each run of one league keeps its league and country,
                    // which makes it the header, e.g. leagues A, A, B give A, blank, B.
                    if( lastLeague != null && lastLeague.equals(leagueName) ) {
                        leagueName = "";
                        country = "";
                    }else {
                        lastLeague = cursorG.getString(cursorG.getColumnIndex("league"));
                    }
                    String team1 = cursorG.getString(cursorG.getColumnIndex("team1"));
                    String team2 = cursorG.getString(cursorG.getColumnIndex("team2"));
                    long time = cursorG.getLong(cursorG.getColumnIndex("time"));
                    String sc1 = cursorG.getString(cursorG.getColumnIndex("score1"));
                    String sc2 = cursorG.getString(cursorG.getColumnIndex("score2"));
                    String hs1 = cursorG.getString(cursorG.getColumnIndex("halfScore1"));
                    String hs2 = cursorG.getString(cursorG.getColumnIndex("halfScore2"));
                    int red1 = cursorG.getInt(cursorG.getColumnIndex("red1"));
                    int red2 = cursorG.getInt(cursorG.getColumnIndex("red2"));
                    int yellow1 = cursorG.getInt(cursorG.getColumnIndex("yellow1"));
                    int yellow2 = cursorG.getInt(cursorG.getColumnIndex("yellow2"));
                    int id = cursorG.getInt(cursorG.getColumnIndex("server_id"));
                    int part = cursorG.getInt(cursorG.getColumnIndex("part"));
                    String minutes = cursorG.getString(cursorG.getColumnIndex("minutes"));

                    GameItem gameItem = new GameItem(i, id, team1, team2, time, part, minutes, country, leagueName,
                            sc1, sc2, hs1, hs2, red1, red2, yellow1, yellow2);
                    games.add(gameItem);
                    i++;
                }
            } finally {
                // This will close the cursor and release all of its resources, making it invalid.
                if (cursorG != null) {
                    cursorG.close();
                }
                // Sits in finally so the bar is hidden even if reading a row throws.
                findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
            }

            // games always ends with this blank item, so the adapter gets one extra row after the
            // real games.
            GameItem lastEmptyItem = new GameItem(0, 0, "", "", 1L, 0, "", "", "",
                    "", "", "", "", 0, 0, 0, 0);

            games.add(lastEmptyItem);

            // When called from onResume or the handler this is already the UI thread, so
            // runOnUiThread runs the block at once.
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ListView gamesListView = MainActivity.this.findViewById(R.id.gamesList);
                    if (count == 0) {
                        TextView noData = MainActivity.this.findViewById(R.id.noData);
                        noData.setVisibility(View.VISIBLE);
                        gamesListView.setVisibility(View.INVISIBLE);
                    } else {
                        TextView noData = MainActivity.this.findViewById(R.id.noData);
                        noData.setVisibility(View.INVISIBLE);
                        gamesListView.setVisibility(View.VISIBLE);
                        GamesAdapter adapter = new GamesAdapter(MainActivity.this, games);

                        // setAdapter resets the scroll position; saving and restoring the list
                        // state around it keeps the user's place across refreshes.
                        Parcelable state = gamesListView.onSaveInstanceState();
                        // Setting the list adapter for the ListView
                        gamesListView.setAdapter(adapter);
                        gamesListView.onRestoreInstanceState(state);
                    }
                }
            });
            // The sync time in seconds, which onResume compares with the clock.
            return lastUpdated;
        } else {
            // Reached only when the query returns no cursor; shows the full-refresh prompt.
            TextView noDataTextView = MainActivity.this.findViewById(R.id.noData);
            noDataTextView.setText(R.string.fullRefreshText);
            noDataTextView.setVisibility(View.VISIBLE);
            return 0;
        }
    }
}
