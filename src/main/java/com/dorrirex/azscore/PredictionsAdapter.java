/*
 * Binds prediction items to list_item_predictions rows, showing league and flag, kickoff time, the
 * three percentages with the strict favourite in green, and a star toggle. On the first getView it
 * reads the ids of starred games from the games table into starredIds. After that the list drives
 * the star icons, and each tap updates both the list and the star column through updateStar. A
 * game id of 0 marks a row with no game, which gets no time and an invisible star.
 */
package com.dorrirex.azscore;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import com.dorrirex.azscore.database.ScoreDatabaseHelper;

public class PredictionsAdapter extends ArrayAdapter<PredictionItem> {
    /**
     * Readable handle from the shared helper, used only for the one-time load of starred ids.
     */
    private SQLiteDatabase database;

    /**
     * Server ids of starred games, shared between getView, which draws the icons, and the star
     * click listeners, which change it.
     */
    final ArrayList<Integer> starredIds = new ArrayList<>();
    /**
     * Zero until the first getView loads starredIds; later calls skip the query, so star values
     * written to the database by other code afterwards are not seen by this adapter.
     */
    int starsLoaded = 0;

    public PredictionsAdapter(Activity context, ArrayList<PredictionItem> games) {
        super(context, 0, games);
        database = ScoreDatabaseHelper.getInstance(getContext()).getReadableDatabase();
    }

    /**
     * Writes 1 or 0 into the star column of the row whose server_id matches; server_id is unique
     * in the table, so at most one row changes, and none if the game is not stored.
     */
    private void updateStar(int gameId, int starVal) {
        SQLiteDatabase db = ScoreDatabaseHelper.getInstance(getContext()).getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(ScoreDatabaseHelper.STAR, starVal);
        db.update(ScoreDatabaseHelper.TABLE_NAME, cv, ScoreDatabaseHelper.C_SERVER_ID + "=" + gameId, null);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // load starred ids into memory
        if (starsLoaded == 0) {
            // The counter is raised before the query runs, so if the query throws, later binds do
            // not try it again.
            starsLoaded++;
            String[] columns = {ScoreDatabaseHelper.C_SERVER_ID};
            String where = ScoreDatabaseHelper.STAR + "=1";

            Cursor cursor = database.query(ScoreDatabaseHelper.TABLE_NAME, columns, where, null, null, null, null);
            try {
                while (cursor.moveToNext()) {
                    int game_id = cursor.getInt(cursor.getColumnIndex(ScoreDatabaseHelper.C_SERVER_ID));
                    starredIds.add(game_id);
                }
            } finally {
                cursor.close();
            }
        }

        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_predictions, parent, false);
        }

        final PredictionItem item = getItem(position);

        // Same striping as the head-to-head list: odd row index grey, even white.
        double mod = item.getRowIndex()/2d;
        convertView.setBackgroundColor(Color.parseColor(mod != Math.ceil(mod) ? "#f2f2f2": "#ffffff"));

        TextView leagueName = convertView.findViewById(R.id.leagueName);
        TextView date = convertView.findViewById(R.id.date);
        TextView team1 = convertView.findViewById(R.id.team1);
        TextView team2 = convertView.findViewById(R.id.team2);
        TextView score = convertView.findViewById(R.id.score);
        TextView bet1  = convertView.findViewById(R.id.bet1);
        TextView betx  = convertView.findViewById(R.id.betx);
        TextView bet2  = convertView.findViewById(R.id.bet2);
        LinearLayout leagueLayout = convertView.findViewById(R.id.leagueLinearLayout);
        ImageView countryImage    = convertView.findViewById(R.id.countryFlag);

        leagueName.setText(item.getLeagueName());

        // Rows with an empty league name hide the whole league bar, flag included.
        if (item.getLeagueName().isEmpty()) {
            leagueLayout.setVisibility(View.GONE);
        } else {
            leagueLayout.setVisibility(View.VISIBLE);
            try {
                // The flag drawable is looked up by using the country code as a resource name; any
                // exception here is printed and the rest of the row is still drawn.
                int id = getContext().getResources().getIdentifier(item.getCountryCode(), "drawable", getContext().getPackageName());
                countryImage.setImageResource(id);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Long unix_time = item.getTimestamp();
        Date date1 = new Date(unix_time*1000L);
        SimpleDateFormat jdf = new SimpleDateFormat("HH:mm");
        String localTime = jdf.format(date1);
        date.setText(localTime);
        date.setTextColor(Color.parseColor("#808080"));

        bet1.setText(item.getBet1() + "%");
        betx.setText(item.getBetX() + "%");
        bet2.setText(item.getBet2() + "%");

        // Only a strict maximum is highlighted green. On a tie for the top value all three stay
        // grey.
        if (item.getBet1() > item.getBetX() && item.getBet1() > item.getBet2()) {
            // With 45, 30 and 25 only this branch matches, so bet1 turns green and the other two
            // grey.
            bet1.setTextColor(Color.parseColor("#00bc0d"));
            betx.setTextColor(Color.parseColor("#606060"));
            bet2.setTextColor(Color.parseColor("#606060"));
        } else if (item.getBetX() > item.getBet1() && item.getBetX() > item.getBet2()) {
            betx.setTextColor(Color.parseColor("#00bc0d"));
            bet1.setTextColor(Color.parseColor("#606060"));
            bet2.setTextColor(Color.parseColor("#606060"));
        } else if (item.getBet2() > item.getBet1() && item.getBet2() > item.getBetX()) {
            bet2.setTextColor(Color.parseColor("#00bc0d"));
            betx.setTextColor(Color.parseColor("#606060"));
            bet1.setTextColor(Color.parseColor("#606060"));
        } else {
            bet1.setTextColor(Color.parseColor("#606060"));
            betx.setTextColor(Color.parseColor("#606060"));
            bet2.setTextColor(Color.parseColor("#606060"));
        }

        String input1 = item.getTeam1Name();
        String input2 = item.getTeam2Name();

        String output1 = input1.length() > 14 ? input1.substring(0, 14) + "." : input1;
        // Home names are cut to 14 characters plus a dot and away names to 20, so a 25-character
        // away name shows as 21 characters.
        String output2 = input2.length() > 20 ? input2.substring(0, 20) + "." : input2;
        team1.setText(output1);
        team2.setText(output2);

        final ImageView star = convertView.findViewById(R.id.myGame);
        int visibility = View.VISIBLE;

        // Rows with id 0 blank the time and use INVISIBLE rather than GONE, which keeps the star's
        // space so the columns stay aligned.
        if (item.getGameId() == 0) {
            date.setText("");
            visibility = View.INVISIBLE;
        }

        star.setVisibility(visibility);

        final int game_id = item.getGameId();

        score.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), GameInfoActivity.class);
                intent.putExtra("id", game_id+"");
                getContext().startActivity(intent);
            }
        });

        star.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Toggling follows membership in the in-memory list: tapping a starred game
                // removes its id, shows no_star and writes 0; tapping an unstarred one adds it,
                // shows star and writes 1.
                if (starredIds.contains(item.getGameId())) {
                    // The id is boxed because remove(int) would delete by position; remove(Object)
                    // deletes the matching value.
                    starredIds.remove(new Integer(item.getGameId()));
                    star.setImageResource(R.drawable.no_star);
                    updateStar(item.getGameId(), 0);
                } else {
                    starredIds.add(item.getGameId());
                    star.setImageResource(R.drawable.star);
                    updateStar(item.getGameId(), 1);
                }
            }
        });

        // The icon is set on every bind because a recycled view still holds the previous row's
        // icon.
        star.setImageResource(starredIds.contains(item.getGameId()) ? R.drawable.star : R.drawable.no_star);

        return convertView;
    }
}
