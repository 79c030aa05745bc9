/*
 * Binds each head-to-head match to a list_item_h2h row. It stripes the background by row index and
 * shows the league code, a time cell that depends on status, the score and shortened team names.
 * Tapping the score opens GameInfoActivity for that match. Rows are recycled through convertView,
 * so every field and the click listener are set again on each call.
 */
package com.dorrirex.azscore;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class HeadToHeadAdapter extends ArrayAdapter<H2hMatch> {

    public HeadToHeadAdapter(Activity context, ArrayList<H2hMatch> games) {
        super(context, 0, games);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_h2h, parent, false);
        }

        final H2hMatch game = getItem(position);

        // Odd row indexes get the grey stripe and even ones white: index 3 gives 1.5, whose
        // ceiling 2 differs, so grey; index 4 gives 2.0, equal to its ceiling, so white.
        double mod = game.getRowIndex()/2d;
        convertView.setBackgroundColor(Color.parseColor(mod != Math.ceil(mod) ? "#f2f2f2": "#ffffff"));

        TextView leagueCode = convertView.findViewById(R.id.leagueCode);
        TextView date = convertView.findViewById(R.id.date);
        TextView team1 = convertView.findViewById(R.id.team1);
        TextView team2 = convertView.findViewById(R.id.team2);
        TextView score = convertView.findViewById(R.id.score);

        leagueCode.setText(game.getLeagueCode());

        int part = game.getStatus();
        Long unix_time = game.getTimestamp();
        int minutes = game.getMinute();
        String localTime = "";
        // The timestamp is in seconds and Date wants milliseconds, hence the factor 1000; the
        // HH:mm text uses the device's default time zone.
        Date date1 = new Date(unix_time*1000L);
        SimpleDateFormat jdf = new SimpleDateFormat("HH:mm");
        localTime = jdf.format(date1);

        // Status 1 or 3 shows the minute with an apostrophe, 2 shows HT, 4 shows F followed by the
        // time, and any other status shows only the kickoff time.
        if (part == 1 || part == 3) {
            date.setText(minutes + "'");
            date.setTextColor(Color.parseColor("#dc0303"));
        } else if (part == 2) {
            date.setTextColor(Color.parseColor("#2196F3"));
            date.setText("HT");
        } else if (part == 4) { // finished
            SpannableString ss = new SpannableString("F" + localTime);
            // Spans colour only the leading F green and the time after it grey, so F21:30 shows as
            // a green F and a grey 21:30.
            ss.setSpan(new ForegroundColorSpan(Color.parseColor("#4CAF50")), 0, 1, 0);
            ss.setSpan(new ForegroundColorSpan(Color.parseColor("#808080")), 1, ss.length(), 0);
            date.setText(ss, TextView.BufferType.SPANNABLE);
        } else {
            date.setText(localTime);
            date.setTextColor(Color.parseColor("#808080"));
        }

        score.setText(game.getScore());

        String input1 = game.getTeam1Name();
        String input2 = game.getTeam2Name();

        // A home name over 14 characters keeps its first 14 and gains a dot, so a 20-character
        // name shows as 15 characters; the away name allows 16 before cutting.
        String output1 = input1.length() > 14 ? input1.substring(0, 14) + "." : input1;
        String output2 = input2.length() > 16 ? input2.substring(0, 16) + "." : input2;
        team1.setText(output1);
        team2.setText(output2);

        // The font is loaded from assets on every bind and is applied only to the home team name.
        Typeface type1 = Typeface.createFromAsset(getContext().getAssets(),"fonts/arial.ttf");

        team1.setTypeface(type1);
        final int game_id = game.getGameId();

        // The listener captures this row's id, so a recycled view opens the game it now shows; the
        // id is sent as a string extra named id.
        score.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), GameInfoActivity.class);
                intent.putExtra("id", game_id+"");
                getContext().startActivity(intent);
            }
        });

        return convertView;
    }
}
