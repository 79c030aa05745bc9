/*
 * Shows one match's header, event list and stats, reloading them on a repeating timer and on
 * pull-to-refresh. Each load runs a FetchGameTask: doInBackground requests the match by the
 * intent's "id" extra and parses the JSON, then posts the view updates to the UI thread.
 * onPostExecute only stops the refresh spinner and hides the progress bar. The shared handler
 * holds one self-rescheduling refreshRunnable chain: onResume starts it, onPause clears it, and a
 * pull restarts it. The three links open other screens for the same match id.
 */
package com.dorrirex.azscore;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dorrirex.azscore.network.NetworkUtils;
import com.dorrirex.azscore.ui.BaseDrawerActivity;

import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameInfoActivity extends BaseDrawerActivity {

    public static final String TAG = GameInfoActivity.class.getSimpleName();
    /**
     * Its spinner is turned off in onPostExecute after every fetch, whether or not parsing
     * succeeded.
     */
    SwipeRefreshLayout refreshLayout;

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the activity. It carries the single refresh timer chain, and clearing it with
     * removeCallbacksAndMessages(null) stops that chain.
     */
    public Handler handler = new Handler();

    @Override
    protected int getLayoutId() {
        return R.layout.activity_game_info;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Refresh
        refreshLayout = findViewById(R.id.swipeRefresh);
        // A pull fetches at once and resets the timer, so the next automatic refresh comes a full
        // interval after the pull.
        refreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Clearing first keeps a single timer chain; without it each pull would
                        // add another repeating refresh. The restart uses
                        // game_info_refresh_interval, as onResume and refreshRunnable do.
                        handler.removeCallbacksAndMessages(null);
                        handler.postDelayed(refreshRunnable, getResources().getInteger(R.integer.game_info_refresh_interval)*1000);
                        new FetchGameTask().execute();
                    }
                }
        );

        //Get data from server
        new FetchGameTask().execute();

        // Final so the click listeners below can capture it; it is the same extra that
        // doInBackground reads for the request.
        final String matchId = getIntent().getStringExtra("id");

        TextView matchInfoLink = findViewById(R.id.matchInfoLink);
        matchInfoLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a new instance of this same screen for the same match, with its own first
                // fetch and its own timer.
                Intent intent = new Intent(getBaseContext(), GameInfoActivity.class);
                intent.putExtra("id", matchId+"");
                startActivity(intent);
            }
        });

        TextView h2hLink = findViewById(R.id.h2hLink);
        h2hLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), H2hActivity.class);
                intent.putExtra("id", matchId+"");
                startActivity(intent);
            }
        });

        TextView predictionLink = findViewById(R.id.predictionLink);
        predictionLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), PredictionActivity.class);
                intent.putExtra("id", matchId+"");
                startActivity(intent);
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removing all callbacks here stops refreshRunnable from reposting itself while the screen
        // is not in the foreground.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The warning does not stop scheduling. Later fetches still run, and a failed request
        // leaves the previous contents on screen.
        if (NetworkUtils.isNetworkAvailable(this) == false) {
            Toast.makeText(getApplicationContext(), "No Network. Please check your internet connection.", Toast.LENGTH_LONG).show();
        }
        // The resource value is in seconds and is multiplied by 1000 for postDelayed; a value of
        // 30 gives 30000 ms.
        handler.postDelayed(refreshRunnable, getResources().getInteger(R.integer.game_info_refresh_interval)*1000);
    }

    /**
     * Each run shows the progress bar, starts a fetch and posts itself again one interval later,
     * so the chain keeps going until the handler is cleared.
     */
    final Runnable refreshRunnable = new Runnable() {
        public void run() {
            Log.e(TAG, "Handler");
            progressBar.setVisibility(View.VISIBLE);
            new FetchGameTask().execute();
            handler.postDelayed(this, getResources().getInteger(R.integer.game_info_refresh_interval)*1000);
        }
    };

    /**
     * Each call starts a new fetch and reports 0.
     */
    @Override
    protected long getLastUpdateTime() {
        new FetchGameTask().execute();
        return 0;
    }

    /**
     * Does not read its URL arguments; the request is built from the activity's intent.
     */
    private class FetchGameTask extends AsyncTask<URL,Void,EmptyHolder> {

        /**
         * Any missing required key or malformed text throws JSONException, which is logged, and
         * then no views are touched. It returns null on both paths, because the UI is updated from
         * here through runOnUiThread.
         */
        private EmptyHolder parseGameJson( String gameJSONString) {

            try {

                JSONObject jsonG = new JSONObject(gameJSONString);
                JSONObject jsonDetails = jsonG.getJSONObject("GameDetails");

                JSONObject jsonGeneralInfo = jsonDetails.getJSONObject("GameGeneralInfo");

                final String team1 = jsonGeneralInfo.getString("team1");
                final String team2 = jsonGeneralInfo.getString("team2");
                String score1 = jsonGeneralInfo.getString("score1");
                String score2 = jsonGeneralInfo.getString("score2");
                int part = jsonGeneralInfo.getInt("part");
                final String score = score1+"-"+score2;
                // The value is in Unix seconds and is multiplied by 1000 below to get the
                // milliseconds Date expects.
                Long time = jsonGeneralInfo.getLong("time");
                // optInt gives 0 when "minutes" is absent, so a running match with no minutes
                // shows 0'.
                int minutes = jsonGeneralInfo.optInt("minutes");

                final String dateText;

                //Date
                java.util.Date date= new java.util.Date(time*1000L);
                // Formats with the device's default time zone.
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                String timeAsText = sdf.format(date);

                // With part 1 and minutes 37 the label is "37'". Part 2 gives "HT", part 4 gives
                // "F " plus the clock time, and any other part gives the clock time alone.
                if (part == 1 || part == 3) {
                    dateText = minutes + "'";
                } else if (part == 2) {
                    dateText = "HT";
                } else if (part == 4) {
                    dateText = "F "+timeAsText;
                } else {
                    dateText = timeAsText;
                }

                JSONArray jArrayEvents = jsonDetails.getJSONArray("GameInfo");
                int eventsSize = jArrayEvents.length();

                final ArrayList<GameEvent> gameEvents = new ArrayList<GameEvent>();

                for (int i=0;i<=eventsSize-1;i++) {
                    JSONObject jsonEvent = jArrayEvents.getJSONObject(i);

                    String action = jsonEvent.getString("action");
                    String time1 = jsonEvent.getString("time");
                    String name = jsonEvent.getString("name");
                    int team = jsonEvent.getInt("team");

                    // Each event gets its array position as its index.
                    GameEvent gameEvent = new GameEvent(i, action, time1, name, team);
                    gameEvents.add(gameEvent);
                }

                JSONArray jArrayStats = jsonDetails.getJSONArray("GameInfoMore");
                int statsSize = jArrayStats.length();

                final ArrayList<GameStat> gameStats = new ArrayList<GameStat>();

                for (int i=0;i<=statsSize-1;i++) {
                    JSONObject jsonStat = jArrayStats.getJSONObject(i);

                    String action = jsonStat.getString("action");
                    String value1 = jsonStat.getString("value1");
                    String value2 = jsonStat.getString("value2");

                    GameStat gameStat = new GameStat(i, action, value1, value2);
                    gameStats.add(gameStat);
                }

                // Views may only be changed on the UI thread, and this method runs in
                // doInBackground. The final locals above are captured by this Runnable.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        //Header: teams, score and time
                        TextView scTeam1 = findViewById(R.id.team1);
                        TextView scTeam2 = findViewById(R.id.team2);
                        TextView scScore = findViewById(R.id.score);
                        TextView scDate = findViewById(R.id.date);

                        scTeam1.setText(team1);
                        scTeam2.setText(team2);
                        scScore.setText(score);
                        scDate.setText(dateText);


                        //General info
                        GameInfoAdapter adapter = new GameInfoAdapter(GameInfoActivity.this, gameEvents);
                        LinearLayout listView = findViewById(R.id.gameInfo);

                        final int adapterCount = adapter.getCount();

                        // Old rows are cleared first; otherwise every timer refresh would append a
                        // second copy of the list.
                        if (listView.getChildCount() > 0) {
                            listView.removeAllViews();
                        }

                        for (int i = 0; i < adapterCount; i++) {
                            // Passing null as convertView makes the adapter build a fresh row view
                            // on every refresh.
                            View item = adapter.getView(i, null, null);
                            listView.addView(item);
                        }

                        //More info
                        MoreInfoAdapter adapter2 = new MoreInfoAdapter(GameInfoActivity.this, gameStats);
                        LinearLayout listView2 = findViewById(R.id.gameInfoMore);

                        final int adapterCount2 = adapter2.getCount();

                        if (listView2.getChildCount() > 0) {
                            listView2.removeAllViews();
                        }

                        for (int i2 = 0; i2 < adapterCount2; i2++) {
                            View item2 = adapter2.getView(i2, null, null);
                            listView2.addView(item2);
                        }
                    }
                });

            } catch (JSONException e) {
                // No partial update happens, because the runOnUiThread post is reached only after
                // every field and array has parsed.
                Log.e(TAG, "Problem parsing the games JSON results", e);
            }
            return null;
        }

        private void onResult(EmptyHolder emptyHolder) {
        }

        @Override
        protected EmptyHolder doInBackground( URL... params ) {

            // The query carries the intent's "id" extra and the device's language code.
            URL gameURL = NetworkUtils.createUrl("https://api-mob-prod.sportstat24.com/app/api/game_info.php?id="+getIntent().getStringExtra("id")+"&lang="+Locale.getDefault().getLanguage());
            // The empty default means a failed request leads parseGameJson to throw JSONException
            // on "", which is then logged.
            String gameJSONResponse = "";
            try {
                gameJSONResponse = NetworkUtils.fetchText(gameURL);
            } catch (IOException e) {
                Log.e(TAG, "Problem making the HTTP request", e);
            }

            // Parses the response and updates the views on the UI thread
            return parseGameJson(gameJSONResponse);
        }

        @Override
        protected void onPostExecute( EmptyHolder result) {

            // Runs on the UI thread after every fetch, so a pull-to-refresh spinner never stays
            // on, even after a failure.
            refreshLayout.setRefreshing(false);

            View progressBar = findViewById(R.id.progressBar);
            progressBar.setVisibility(View.INVISIBLE);

            // parseGameJson always returns null, so this check ends the method.
            if ( result == null) {
                return;
            }
            onResult(result);
        }
    }
}
