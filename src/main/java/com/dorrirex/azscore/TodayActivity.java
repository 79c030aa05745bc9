/*
 * Lists every game in the local database whose time falls between local midnight today (22:00
 * yesterday when the hour is 8 or less) and local midnight tomorrow, with scores, half-time
 * scores, cards, part and minutes. getLastUpdateTime reads the newest updateTime from syncTable
 * and, when it is non-zero, queries games, builds GameItem rows and swaps a new GamesAdapter into
 * the ListView. onResume runs it once directly and then schedules refreshTask, which reruns it and
 * reposts itself on refreshHandler every game_refresh_interval_fast seconds. onPause clears the
 * handler, so polling stops while the activity is not in the foreground.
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

public class TodayActivity extends BaseDrawerActivity {
    /**
     * Created on the main thread with the activity. refreshTask and the lifecycle methods all post
     * to or clear this one handler.
     */
    public Handler refreshHandler = new Handler();
    @Override protected int getLayoutId() { return R.layout.activity_today; }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    /**
     * Shows the progress bar, rebuilds the list, then queues itself again after the fast interval
     * in seconds. The bar is hidden inside getLastUpdateTime once the games query has been read.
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
        // Clearing every callback with a null token stops the refreshTask chain. Without this,
        // each onResume would add another chain alongside the old one.
        if (refreshHandler!=null) refreshHandler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    @Override
    public void onResume(){
        super.onResume();
        // getLastUpdateTime has already refreshed the list at this point. A sync younger than 10
        // seconds selects the fast start delay. An older sync, or a return of 0, hides the no-data
        // text and selects the normal delay.
        if ((System.currentTimeMillis()/1000) - getLastUpdateTime() < 10) {
            refreshHandler.postDelayed(refreshTask,getResources().getInteger(R.integer.get_games_from_db_handler_start_after_fast)*1000);
        } else {
            findViewById(R.id.noData).setVisibility(View.INVISIBLE);
            refreshHandler.postDelayed(refreshTask,getResources().getInteger(R.integer.get_games_from_db_handler_start_after)*1000);
        }
        // Warns only; the list is still built from whatever the database holds.
        if (!NetworkUtils.isNetworkAvailable(this)) Toast.makeText(getApplicationContext(), "No Network. Please check your internet connection.", Toast.LENGTH_LONG).show();
    }

    @Override
    public long getLastUpdateTime() {
        long lastUpdateTime = 0; //UTC seconds
        SQLiteDatabase database = ScoreDatabaseHelper.getDatabase(this);
        // LIMIT 1 sits inside the ordering argument, so the query yields just the row with the
        // highest lastId.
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
            // No cursor means no games query: noData shows the full-refresh text instead.
            TextView textView = findViewById(R.id.noData);
            textView.setText(R.string.fullRefreshText);
            textView.setVisibility(View.VISIBLE);
            return lastUpdateTime;
        }

        // Zero is returned at once, without reading games or changing any view.
        if (lastUpdateTime == 0) {
            return lastUpdateTime;
        }

        String[] columnsGames = new String[] {  "server_id",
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
        final ArrayList<GameItem> items = new ArrayList<GameItem>();
        final int count;

        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        Calendar calendar = Calendar.getInstance();

        // Local hour of day; 0 through 8 widens the window back into yesterday evening.
        int hour = calendar.get(Calendar.HOUR_OF_DAY);

        Calendar calendarMinus = Calendar.getInstance();
        Calendar calendarPlus = Calendar.getInstance();
        calendarMinus.add(Calendar.DATE, -1);
        calendarPlus.add(Calendar.DATE, 1);

        // The round trip through yyyy-MM-dd strips the time of day, leaving local midnight of
        // yesterday and of tomorrow.
        String minTime = df.format(calendarMinus.getTime());
        String maxTime = df.format(calendarPlus.getTime());

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date minDate = null;
        Date maxDate = null;
        // These 1s survive only if parsing fails. The filter then selects nothing, and the empty
        // view appears.
        long minDateLong = 1;
        long maxDateLong = 1;

        try {
            minDate = sdf.parse(minTime);
            maxDate = sdf.parse(maxTime);
            // Until 8 o'clock the window also takes in the last two hours of yesterday
            if (hour <= 8) {
                // 79200 s is 22 hours, so at 05:00 the window opens at yesterday 22:00. From 09:00
                // onward, 86400 s moves the start to today 00:00. maxDateLong is tomorrow 00:00,
                // and all three are in seconds.
                minDateLong = (minDate.getTime() + 79200*1000)/1000;
            } else {
                minDateLong = (minDate.getTime() + 86400*1000)/1000;
            }
            maxDateLong = maxDate.getTime()/1000;

        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Unlike the predictions query, this one has no part filter and no row limit. The lower
        // bound is inclusive and the upper one exclusive.
        Cursor cursor = database.query(
                "games",
                columnsGames,
                "time>=" + minDateLong + " AND time<" + maxDateLong,
                null,
                null,
                null,
                "pos DESC, league DESC, part ASC, minutes DESC, time ASC");

        // Counts real games only, since the trailing row is appended later. A value of 0 selects
        // the empty view below.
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
        int yellow1 = 0;
        int yellow2 = 0;
        int red1 = 0;
        int red2 = 0;
        int positionCount = 0;
        String minutes = null;
        int gamePart = 0;
        int serverId = 0;

        try {
            while( cursor.moveToNext() ) {
                leagueName = cursor.getString(cursor.getColumnIndex("league"));
                leagueCountry = cursor.getString(cursor.getColumnIndex("country"));
                // Ordering by pos and then league keeps a league's games adjacent, so only the
                // first game of each run keeps its league and country. Example: B, B, A, A becomes
                // "B", "", "A", "".
                if (leagueSaver != null && leagueSaver.equals(leagueName)) {
                    leagueName = "";
                    leagueCountry = "";
                } else {
                    leagueSaver = cursor.getString(cursor.getColumnIndex("league"));
                }
                team1 = cursor.getString(cursor.getColumnIndex("team1"));
                team2 = cursor.getString(cursor.getColumnIndex("team2"));
                gameTime = cursor.getLong(cursor.getColumnIndex("time"));

                // Scores and half-time scores are read as strings and passed on unchanged; card
                // counts, part and server id are read as ints.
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
                // minutes is also kept as a string, matching the GameItem parameter type.
                minutes = cursor.getString(cursor.getColumnIndex("minutes"));

                // The red counts are passed before the yellow ones, the reverse of the read order
                // above. Any edit must keep the constructor's parameter order.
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
            // The cursor is closed and the progress bar hidden even when reading a row throws.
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

        // Already on the main thread here, so the block runs immediately. When count is 0, the
        // list is hidden even though items holds the trailing row.
        runOnUiThread(new Runnable() {
            public void run() {
                final ListView listView = findViewById(R.id.gamesList);

                if (count == 0) {
                    findViewById(R.id.noData).setVisibility(View.VISIBLE);
                    listView.setVisibility(View.INVISIBLE);
                } else {
                    findViewById(R.id.noData).setVisibility(View.INVISIBLE);
                    listView.setVisibility(View.VISIBLE);

                    GamesAdapter adapter = new GamesAdapter(TodayActivity.this, items);
                    Parcelable state = listView.onSaveInstanceState();
                    // Restoring the state saved before setAdapter keeps the scroll position, which
                    // a fresh adapter would otherwise reset on every refresh.
                    listView.setAdapter(adapter);
                    listView.onRestoreInstanceState(state);
                }
            }
        });
        return lastUpdateTime;
        }
}
