/*
 * Shows a head-to-head screen for one game, whose id comes from the launching intent's "id" extra.
 * FetchH2hTask downloads the game's summary and its earlier meetings on a background thread,
 * parses the JSON, and posts the team names, score, status and one row per earlier match to the
 * views on the UI thread. A fetch starts in onCreate, on every swipe-to-refresh, and from
 * refreshRunnable, which reposts itself on the shared handler every h2h_refresh_interval seconds
 * between onResume and onPause. Three links open this screen, the game info screen or the
 * prediction screen for the same id.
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
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class H2hActivity extends BaseDrawerActivity {

    public static final String TAG = H2hActivity.class.getSimpleName();

    SwipeRefreshLayout refreshLayout;
    /**
     * Built while the activity is constructed on the main thread, so everything posted here runs
     * on the UI thread; onPause and the swipe listener clear it.
     */
    public Handler handler = new Handler();

    /**
     * Each run shows the progress bar, starts one fetch and posts itself again, so fetches repeat
     * every interval until onPause removes it; the resource is in seconds, so e.g. 30 becomes a
     * 30000 ms delay.
     */
    final Runnable refreshRunnable = new Runnable() {
        public void run() {
            Log.e(TAG, "Handler");
            progressBar.setVisibility(View.VISIBLE);
            new H2hActivity.FetchH2hTask().execute();
            //Repeating Task
            handler.postDelayed(this, getResources().getInteger(R.integer.h2h_refresh_interval) * 1000);
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.activity_h2h;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        refreshLayout = findViewById(R.id.swipeRefresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clearing first leaves only one pending refreshRunnable, so a manual refresh
                // pushes the next timed fetch a full interval later instead of starting a second
                // repeating loop.
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(refreshRunnable, getResources().getInteger(R.integer.h2h_refresh_interval) * 1000);
                new H2hActivity.FetchH2hTask().execute();
            }
        });

        // The first load happens at once; the timed loop only starts one interval after onResume.
        new FetchH2hTask().execute();

        // Read once and captured by the three click listeners; id + "" turns a missing extra into
        // the text "null".
        final String id = getIntent().getStringExtra("id");

        TextView matchInfoLink = findViewById(R.id.matchInfoLink);
        matchInfoLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(H2hActivity.this.getBaseContext(), GameInfoActivity.class);
                intent.putExtra("id", id+"");
                H2hActivity.this.startActivity(intent);
            }
        });

        TextView h2hLink = findViewById(R.id.h2hLink);
        h2hLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts this same activity again with the same id.
                Intent intent = new Intent(H2hActivity.this.getBaseContext(), H2hActivity.class);
                intent.putExtra("id", id+"");
                H2hActivity.this.startActivity(intent);
            }
        });

        TextView predictLink = findViewById(R.id.predictionLink);
        predictLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(H2hActivity.this.getBaseContext(), PredictionActivity.class);
                intent.putExtra("id", id+"");
                H2hActivity.this.startActivity(intent);
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the repeating refresh while the screen is not in front; a fetch that has already
        // started still runs to the end.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!NetworkUtils.isNetworkAvailable(this)) {
            CharSequence text = "No Network. Please check your internet connection.";
            int duration = Toast.LENGTH_LONG;

            Toast toast = Toast.makeText(getApplicationContext(), text, duration);
            toast.show();
        }

        // Restarts the loop that onPause cleared, with the first timed fetch one interval from
        // now.
        handler.postDelayed(refreshRunnable, getResources().getInteger(R.integer.h2h_refresh_interval) * 1000);
    }

    /**
     * Returns 0 rather than a stored time and, as a side effect, starts one extra fetch on every
     * call.
     */
    @Override
    protected long getLastUpdateTime() {
        new H2hActivity.FetchH2hTask().execute();
        return 0;
    }

    /**
     * The fetching, the parsing and the posting of view updates all happen in doInBackground; the
     * URL arguments to execute are ignored and the result passed on is null.
     */
    private class FetchH2hTask extends AsyncTask<URL, Void, EmptyHolder> {
        @Override
        protected EmptyHolder doInBackground(URL... urls) {
            String jsonHResponse = "";

            Locale locale = Locale.getDefault();
            String lang = locale.getLanguage();
            // The id comes from the intent extra and lang is the device's language code, e.g. id
            // 42 on an English locale gives the query id=42&lang=en.
            String updateUrlString = "https://api.scores.example/app/api/h2h.php?id=" + getIntent().getStringExtra("id") + "&lang=" + lang;

            URL urlFull = NetworkUtils.createUrl(updateUrlString);

            // Perform HTTP request to the URL and receive a JSON response back
            try {
                jsonHResponse = NetworkUtils.fetchText(urlFull);
            } catch (IOException e) {
                // On failure the response stays empty, so the JSONObject constructor throws, the
                // error is logged and the screen keeps what it showed before.
                Log.e(TAG, "Problem making the HTTP request", e);
            }

            // Extract relevant fields from the JSON response and update the screen
            return parseResponse(jsonHResponse);
        }

        /**
         * Parses the head-to-head response and updates the screen with the game details
         * and the list of previous matches.
         */
        private EmptyHolder parseResponse(String jsonHResponse) {
            try {
                JSONObject jsonResponse = new JSONObject(jsonHResponse);
                JSONObject jsonH2h = jsonResponse.getJSONObject("GameDetails");

                // team1, team2, score1, score2, part and time are read with get and so are
                // required; if any is missing the catch below skips the whole update. minutes is
                // optional and defaults to 0.
                JSONObject gameInfo = jsonH2h.getJSONObject("GameGeneralInfo");

                final String team1 = gameInfo.getString("team1");
                final String team2 = gameInfo.getString("team2");
                final String score1 = gameInfo.getString("score1");
                final String score2 = gameInfo.getString("score2");
                final String scoreText = score1 + "-" + score2;
                final int part = gameInfo.getInt("part");
                final Long time = gameInfo.getLong("time");
                final int minutes = gameInfo.optInt("minutes");

                String statusText = "";

                // time is in seconds and Date wants milliseconds; HH:mm is formatted in the
                // device's default time zone.
                Date gameDate = new Date(time * 1000);
                final SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm");
                final String dateText = sdfTime.format(gameDate);
                statusText = dateText;

                // part 1 or 3 shows the minute, e.g. 67 becomes 67'; part 2 shows HT; part 4 shows
                // F plus the clock time, e.g. F 19:45; any other part keeps just the clock time.
                if(part == 1 || part == 3){
                    statusText = "" + minutes;
                    statusText += "'";
                }else if(part == 2){
                    statusText = "HT";
                }else if(part == 4){
                    statusText = "F " + dateText;
                }

                final String statusTextFinal = statusText;

                // H2h may be absent: length then stays 0 and the no-data view is shown.
                JSONArray jsonH2hGames = jsonH2h.optJSONArray("H2h");
                int length = 0;
                if (jsonH2hGames != null) {
                    length = jsonH2hGames.length();
                }

                final ArrayList<H2hMatch> h2hMatches = new ArrayList<>();

                for(int i = 0; i < length; i++) {
                    // Each entry must wrap its fields in a data object, or getJSONObject throws
                    // and nothing on screen is updated; inside it every field is optional and
                    // falls back to an empty string or 0.
                    final JSONObject h2hGameObject = jsonH2hGames.getJSONObject(i);
                    final JSONObject jsonH2hGame = h2hGameObject.getJSONObject("data");

                    final String h2hTeam1 = jsonH2hGame.optString("team1");
                    final String h2hTeam2 = jsonH2hGame.optString("team2");
                    final long t = jsonH2hGame.optLong("time");
                    final String league = jsonH2hGame.optString("league_code");
                    final String s1 = jsonH2hGame.optString("score1");
                    final String s2 = jsonH2hGame.optString("score2");
                    final int id = jsonH2hGame.optInt("id");
                    final int p = jsonH2hGame.optInt("part");
                    final int m = jsonH2hGame.optInt("minutes");

                    h2hMatches.add(new H2hMatch(i, id, t, p, m,
                                league, h2hTeam1, h2hTeam2, s1, s2));
                }

                final int lenFinal = length;

                // doInBackground runs off the UI thread, so every view change is posted back to
                // it.
                H2hActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TextView team1TV = H2hActivity.this.findViewById(R.id.team1);
                        TextView team2TV = H2hActivity.this.findViewById(R.id.team2);
                        TextView scoreTV = H2hActivity.this.findViewById(R.id.score);
                        TextView statusTV = H2hActivity.this.findViewById(R.id.date);

                        team1TV.setText(team1);
                        team2TV.setText(team2);
                        scoreTV.setText(scoreText);
                        statusTV.setText(statusTextFinal);

                        // Clearing the container stops rows from an earlier refresh from staying
                        // under the no-data text.
                        if (lenFinal == 0) {
                            TextView noData = H2hActivity.this.findViewById(R.id.noData);
                            noData.setVisibility(View.VISIBLE);
                            ((LinearLayout) H2hActivity.this.findViewById(R.id.h2hGames)).removeAllViews();
                        } else {
                            H2hActivity.this.findViewById(R.id.noData).setVisibility(View.GONE);
                            HeadToHeadAdapter adapter = new HeadToHeadAdapter(H2hActivity.this, h2hMatches);

                            LinearLayout h2hGamesLL = H2hActivity.this.findViewById(R.id.h2hGames);
                            final int adapterCount = adapter.getCount();

                            // Removing the old children first keeps repeated refreshes from
                            // stacking duplicate rows.
                            if (h2hGamesLL.getChildCount() > 0) {
                                h2hGamesLL.removeAllViews();
                            }

                            // Rows are built straight from getView with no recycled view and no
                            // parent, then added to a plain LinearLayout, so each refresh builds
                            // all rows anew.
                            for (int i = 0; i < adapterCount; i++) {
                                View item = adapter.getView(i, null, null);
                                h2hGamesLL.addView(item);
                            }
                        }
                    }
                });
            } catch (JSONException e) {
                // If an error is thrown when executing any of the above statements in the "try" block,
                // catch the exception here, so the app doesn't crash. Print a log message
                // with the message from the exception.
                Log.e(TAG, "Problem parsing the games JSON results", e);
            }
            return null;
        }

        private void onResult(EmptyHolder h2hData) {

        }

        @Override
        protected void onPostExecute(EmptyHolder h2hData) {
            // Both spinners are turned off before the null check, so they clear after every fetch
            // whatever the result.
            refreshLayout.setRefreshing(false);
            findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);

            if (h2hData == null) {
                return;
            }
            onResult(h2hData);
        }
    }
}
