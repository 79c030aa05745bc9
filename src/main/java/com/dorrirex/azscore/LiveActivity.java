/*
 * Shows the games still in play, read from the local score database rather than the network.
 * getLastUpdateTime reads the newest sync time and, when it is not zero, queries the games table,
 * marks league headers and swaps a fresh adapter into the list while keeping its scroll position.
 * onResume calls it once, picks a start delay from how recent that sync was, and starts
 * refreshRunnable, which calls it again every game_refresh_interval_fast seconds until onPause
 * clears the handler.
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

import java.util.ArrayList;

public class LiveActivity extends BaseDrawerActivity {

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
        return R.layout.activity_live;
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
        SQLiteDatabase database = ScoreDatabaseHelper.getDatabase(LiveActivity.this);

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

            String[] projection = {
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

            // Games still running that were updated in the last six minutes
            String whereClause = "part<13 AND last_updated>" + (System.currentTimeMillis()/1000 - 360);

            // Games that share pos and league come out next to each other, and the header marking
            // in the loop relies on that.
            String orderByLimit = "pos DESC, league DESC, part ASC, minutes DESC, time ASC";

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
            LiveActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ListView gamesListView = LiveActivity.this.findViewById(R.id.gamesList);
                    if (count == 0) {
                        TextView noData = LiveActivity.this.findViewById(R.id.noData);
                        noData.setVisibility(View.VISIBLE);
                        gamesListView.setVisibility(View.INVISIBLE);
                    } else {
                        TextView noData = LiveActivity.this.findViewById(R.id.noData);
                        noData.setVisibility(View.INVISIBLE);
                        gamesListView.setVisibility(View.VISIBLE);
                        GamesAdapter adapter = new GamesAdapter(LiveActivity.this, games);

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
            TextView noDataTextView = LiveActivity.this.findViewById(R.id.noData);
            noDataTextView.setText(R.string.fullRefreshText);
            noDataTextView.setVisibility(View.VISIBLE);
            return 0;
        }
    }
}
