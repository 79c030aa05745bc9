/*
 * Shows one game's teams, score, status and three win/draw/win percentages, fetched as JSON from a
 * remote prediction endpoint for the id passed in the launching Intent. A PredictionLoader task
 * does the HTTP request and parsing off the main thread and pushes the values into the views
 * through runOnUiThread. Loads start in onCreate, on a swipe-to-refresh gesture, and on a
 * repeating Handler timer that onResume starts and onPause cancels. Three links open the info,
 * head-to-head and prediction screens for the same id.
 */
package com.dorrirex.azscore;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dorrirex.azscore.ui.BaseDrawerActivity;
import com.dorrirex.azscore.network.NetworkUtils;

import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PredictionActivity extends BaseDrawerActivity {
    @Override
    protected int getLayoutId() {
        return R.layout.activity_prediction;
    }

    /** Tag for the log messages */
    public static final String TAG = PredictionActivity.class.getSimpleName();

    /**
     * Set in onCreate; every completed load turns its spinner off.
     */
    SwipeRefreshLayout refreshLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        refreshLayout = findViewById(R.id.swipeRefresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pending timer posts are cleared before re-posting, so a swipe restarts the
                // refresh interval instead of adding a second chain.
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(refreshRunnable, getResources().getInteger(R.integer.prediction_refresh_interval) * 1000);
                new PredictionLoader().execute();
            }
        });

        // Starts the first load at once instead of waiting for the first timer tick.
        new PredictionLoader().execute();

        // Captured once for the link handlers. Each handler builds its extra as ""+id, so a
        // missing extra is sent on as the text "null".
        final String id = getIntent().getStringExtra("id");

        TextView matchInfoLink = findViewById(R.id.matchInfoLink);

        matchInfoLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), GameInfoActivity.class);
                intent.putExtra("id", ""+id);
                startActivity(intent);
            }
        });

        TextView h2hLink = findViewById(R.id.h2hLink);

        h2hLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), H2hActivity.class);
                intent.putExtra("id", ""+id);
                startActivity(intent);
            }
        });

        TextView predictionLink = findViewById(R.id.predictionLink);

        predictionLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a new PredictionActivity for the same id on top of this one.
                Intent intent = new Intent(getBaseContext(), PredictionActivity.class);
                intent.putExtra("id", ""+id);
                startActivity(intent);
            }
        });
    }

    /**
     * Clearing callbacks with a null token stops the refreshRunnable chain that onResume starts.
     */
    public void onPause() {
        super.onPause();
        if (handler !=null ) {
            handler.removeCallbacksAndMessages(null);
        }

    }

    /**
     * Field initializers run before onCreate, so handler is already set when the swipe listener
     * and refreshRunnable use it, even though it is declared below them.
     */
    public Handler handler = new Handler();

    /**
     * Each tick shows the inherited progressBar, starts a new load, and re-posts itself after
     * prediction_refresh_interval seconds, multiplied by 1000 to get milliseconds.
     */
    final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            Log.e(TAG, "Handler");
            progressBar.setVisibility(ProgressBar.VISIBLE);
            new PredictionLoader().execute();
            handler.postDelayed(refreshRunnable, getResources().getInteger(R.integer.prediction_refresh_interval) * 1000);
        }
    };

    @Override
    public void onResume() {
        super.onResume();

        boolean havenetwork = NetworkUtils.isNetworkAvailable(this);

        if (!havenetwork) {
            Toast.makeText(getApplicationContext(), "No Network. Please check your internet connection.", Toast.LENGTH_LONG).show();
        }

        // Starts the repeating timer; the first tick comes one full interval after resuming,
        // because onCreate has already started a load.
        handler.postDelayed(refreshRunnable, getResources().getInteger(R.integer.prediction_refresh_interval) * 1000);
    }

    /**
     * Starts a load and returns 0 rather than any timestamp.
     */
    protected long getLastUpdateTime() {

        new PredictionLoader().execute();

        return 0;
    }

    /**
     * The URL varargs passed to execute are not used; the request URL is built from the Intent id
     * and the device language, for example lang=en.
     */
    private class PredictionLoader extends AsyncTask<URL, Void, EmptyHolder> {
        protected EmptyHolder doInBackground(URL... urls) {

            // Create URL object
            URL url = NetworkUtils.createUrl("https://api.matchdata.example/app/api/prediction.php?id="+getIntent().getStringExtra("id")+"&lang=" + Locale.getDefault().getLanguage());

            // Perform HTTP request to the URL and receive a JSON response back
            String jsonResponse = "";
            // If the request throws, jsonResponse stays empty. Parsing then fails with a
            // JSONException that is caught and logged, and no view changes.
            try {
                jsonResponse = NetworkUtils.fetchText(url);
            } catch (IOException e) {
                Log.e(TAG, "Problem making the HTTP request", e);
            }

            // Parse the response and show it on screen
            return parsePrediction(jsonResponse);
        }

        /**
         * Stops the refresh indicator and hides the progress bar.
         */
        @Override
        protected void onPostExecute(EmptyHolder data) {

            // Runs on the UI thread after each load, whether it succeeded or not, so the swipe
            // spinner and progress view never stay visible.
            refreshLayout.setRefreshing(false);
            View v = findViewById(R.id.progressBar);
            v.setVisibility(ProgressBar.INVISIBLE);

            if (data == null) {
                return;
            }

            handleResult(data);
        }


        private void handleResult(EmptyHolder data) {

        }

        /**
         * Parses the prediction JSON and shows the game and prediction on screen.
         * Always returns null.
         */
        private EmptyHolder parsePrediction(String responseString) {
            try {
                // Any missing key or malformed response throws before runOnUiThread is reached, so
                // either all fields are shown together or none are.
                JSONObject allResp = new JSONObject(responseString);
                JSONObject gameDet = allResp.getJSONObject("GameDetails");
                JSONObject gameGen = gameDet.getJSONObject("GameGeneralInfo");

                final String team1 = gameGen.getString("team1");
                final String team2 = gameGen.getString("team2");
                final String score1 = gameGen.getString("score1");
                final String score2 = gameGen.getString("score2");
                final int part = gameGen.getInt("part");
                // Adding a char to a String concatenates, so scores 2 and 1 become "2-1".
                final String score = score1+'-'+score2;
                final Long time = gameGen.getLong("time");
                // optInt yields 0 when minutes is absent, where getInt would throw.
                final int minutes = gameGen.optInt("minutes");

                // The time value is in seconds and is scaled to milliseconds. It is formatted as
                // HH:mm in the device's default time zone.
                Date d = new Date(time * 1000L);
                SimpleDateFormat outputFmt = new SimpleDateFormat("HH:mm");
                String formatedDate = outputFmt.format(d);

                final String status;

                // Example mapping: part 1 or 3 with minutes 67 gives "67'", part 2 gives "HT",
                // part 4 gives "F 21:45", and any other part gives just the kickoff time "21:45".
                if (part == 1 || part == 3) {
                    status = minutes+"'";
                }
                else if (part == 2) {
                    status = "HT";
                }
                else if (part == 4) {
                    status = "F"+" "+formatedDate;
                }
                else {
                    status = formatedDate;
                }

                JSONObject prediction = gameDet.getJSONObject("Prediction");
                // Each value gets a percent sign appended, so "45" is shown as "45%".
                final String team1pred = prediction.getString("team1")+'%';
                final String drawpred = prediction.getString("draw")+'%';
                final String team2pred = prediction.getString("team2")+'%';

                // The parsing runs in doInBackground on a worker thread, so the views are updated
                // through runOnUiThread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        TextView team1Text = findViewById(R.id.team1);
                        TextView team2Text = findViewById(R.id.team2);
                        TextView scoreText = findViewById(R.id.score);
                        TextView statusText = findViewById(R.id.date);

                        team1Text.setText(team1);
                        team2Text.setText(team2);
                        scoreText.setText(score);
                        statusText.setText(status);

                        TextView pred1Text = findViewById(R.id.pred1);
                        TextView predxText = findViewById(R.id.predX);
                        TextView pred2Text = findViewById(R.id.pred2);

                        pred1Text.setText(team1pred);
                        predxText.setText(drawpred);
                        pred2Text.setText(team2pred);

                    }
                });



            } catch (JSONException e) {
                Log.e(TAG, "Problem parsing the games JSON results", e);
            }
            return null;
        }
    }

}
