/*
 * Renders GameItem objects as match rows and lets the user star or unstar a game. The constructor
 * loads the server ids marked star=1 from the games table into starredIds. getView inflates
 * list_item once per recycled view, keeps a ViewHolder in its tag and calls bind, which fills
 * texts, colours, card counts and star state. The single starListener, shared by every row, reads
 * the game's server id from the tapped icon's tag and updates starredIds, the icon and the games
 * row together. Tapping elsewhere on a row opens GameInfoActivity for that game.
 */
package com.dorrirex.azscore;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.dorrirex.azscore.database.ScoreDatabaseHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class GamesAdapter extends ArrayAdapter<GameItem> {

    /**
     * In-memory copy of the starred server ids; bind reads it to draw each star, and starListener
     * changes it in step with the database.
     */
    private final ArrayList<Integer> starredIds = new ArrayList<>();

    private LayoutInflater inflater;

    private SQLiteDatabase db;

    /**
     * One HH:mm formatter in the device locale, shared by every bind call.
     */
    private SimpleDateFormat sdf;

    public GamesAdapter(Context context, ArrayList<GameItem> objects) {
        super(context, 0, objects);
        inflater = LayoutInflater.from(context);

        ScoreDatabaseHelper dbHelper = ScoreDatabaseHelper.getInstance(context);
        db = dbHelper.getWritableDatabase();
        sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());

        try {
            // The star set is read only here, so stars changed outside this adapter appear only
            // once a new adapter is created, as the yesterday screen does on each refresh.
            Cursor cursor = db.query("games", new String[]{"server_id"}, "star=1", null, null, null, null);

            try {
                while (cursor.moveToNext()) {
                    int serverId = cursor.getInt(cursor.getColumnIndex("server_id"));
                    starredIds.add(serverId);
                }
            } finally {
                cursor.close();
            }

        } catch (Exception e) {
            // If the query fails, the error is logged and starredIds keeps whatever was read
            // before, so the affected rows simply show no star.
            Log.e("GamesAdapter", "getView: ", e);
        }
    }

    /**
     * Writes the star flag, 0 or 1, to every games row with this server id; any failure is
     * ignored, so the icon and starredIds still change even if no row is updated.
     */
    private void setStarred(int serverId, int star) {
        try {
            ContentValues values = new ContentValues();
            values.put("star", star);
            db.update("games", values, "server_id=" + serverId, null);
        } catch (Exception ignored) {

        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        GameItem model = getItem(position);
        View listItemView = convertView;

        // A holder is created only together with a new view; recycled views carry theirs in the
        // tag, so the findViewById lookups run once per view rather than once per bind.
        if (convertView == null) {
            listItemView = inflater.inflate(R.layout.list_item, parent, false);
            ViewHolder viewHolder = new ViewHolder((ViewGroup) listItemView);
            listItemView.setTag(viewHolder);
        }
        ViewHolder viewHolder = (ViewHolder) listItemView.getTag();
        // Passes the list's context for resources and starting activities, along with the shared
        // formatter, the star set and the shared listener.
        viewHolder.bind(parent.getContext(), model, sdf, starredIds, starListener);

        return listItemView;
    }

    /**
     * The icon's tag holds the boxed server id, and its selected state mirrors whether the game is
     * starred; bind sets both. A click flips the list entry, the icon and the database flag
     * together.
     */
    private View.OnClickListener starListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Integer gameId = (Integer) view.getTag();
            if (view.isSelected()) {
                // gameId is an Integer, so ArrayList.remove(Object) deletes that id by value; an
                // int would remove by index instead.
                starredIds.remove(gameId);
                ((ImageView) view).setImageResource(R.drawable.no_star);
                setStarred(gameId, 0);
            } else {
                starredIds.add(gameId);
                ((ImageView) view).setImageResource(R.drawable.star);
                setStarred(gameId, 1);
            }
            // Toggled last, after the branch above has read the old selected state.
            view.setSelected(!view.isSelected());
        }
    };

    /**
     * Holds the child views of one inflated row; the same holder is rebound to different games as
     * the view is recycled.
     */
    private static class ViewHolder {

        ViewGroup root;

        TextView leagueName;
        TextView date;
        TextView team1;
        TextView team2;
        TextView score;
        TextView red1;
        TextView red2;
        TextView yellow1;
        TextView yellow2;

        LinearLayout leagueLayout;

        ImageView countryFlag;
        View clickPlaceholder;
        ImageView starIcon;
        /**
         * gameId and context are reset on each bind, so detailsClickListener always opens the game
         * currently shown in the row rather than the one the view first displayed.
         */
        int gameId;
        Context context;

        public ViewHolder(ViewGroup view) {
            leagueName = view.findViewById(R.id.leagueName);
            date = view.findViewById(R.id.date);
            team1 = view.findViewById(R.id.team1);
            team2 = view.findViewById(R.id.team2);
            score = view.findViewById(R.id.score);
            red1 = view.findViewById(R.id.red1);
            red2 = view.findViewById(R.id.red2);
            yellow1 = view.findViewById(R.id.yellow1);
            yellow2 = view.findViewById(R.id.yellow2);
            leagueLayout = view.findViewById(R.id.leagueLinearLayout);
            countryFlag = view.findViewById(R.id.countryFlag);
            clickPlaceholder = view.findViewById(R.id.click_placeholder);
            starIcon = view.findViewById(R.id.myGame);
            root = view;
        }

        private View.OnClickListener detailsClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, GameInfoActivity.class);
                // The server id is passed as a string extra under the key "id".
                intent.putExtra("id", gameId + "");
                context.startActivity(intent);
            }
        };

        public void bind(Context appContext, final GameItem model, SimpleDateFormat sdf, ArrayList<Integer> starredIds, View.OnClickListener starListener) {
            // Odd positions get the grey background and even ones white; the yesterday screen
            // numbers rows from 0, so its first game is white.
            if ((model.getPosition() / 2.0) != Math.ceil(model.getPosition() / 2.0)) {

                root.setBackgroundColor(Color.parseColor("#f2f2f2"));

            } else {

                root.setBackgroundColor(Color.parseColor("#ffffff"));

            }

            leagueName.setText(model.getLeagueName());

            // An empty league name marks a follow-on row of the same league, so the header is
            // removed from the layout with GONE rather than just hidden.
            if (model.getLeagueName().isEmpty()) {

                leagueLayout.setVisibility(View.GONE);

            } else {

                leagueLayout.setVisibility(View.VISIBLE);

                try {
                    // The flag is looked up as a drawable named after the country value; a failure
                    // is only printed and the row is still drawn.
                    int id = appContext.getResources().getIdentifier(model.getCountry(), "drawable", appContext.getPackageName());
                    countryFlag.setImageResource(id);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            int part = model.getPart();

            Long time = model.getTime();
            String minutes = model.getMinutes();

            // Stored times are epoch seconds, so they are multiplied by 1000 for Date and printed
            // in local time. This default text survives only in the final else branch; every other
            // branch below replaces it.
            date.setText(sdf.format(new Date(time * 1000)));

            // Parts 12 and 10 show the minute with an apostrophe, or "live" when the stored
            // minutes text is the literal string "null", and colour both the time and the score
            // with #dc0303.
            if (part == 12 || part == 10) {
                if (minutes.equals("null")) {
                    date.setText("live");
                } else {
                    date.setText(minutes + "'");
                }

                date.setTextColor(Color.parseColor("#dc0303"));
                score.setTextColor(Color.parseColor("#dc0303"));

            } else if (part == 11) {

                // Part 11 shows "HT" in #2196F3 while the score keeps #dc0303.
                date.setTextColor(Color.parseColor("#2196F3"));
                score.setTextColor(Color.parseColor("#dc0303"));
                date.setText("HT");

            } else if (part == 14) {
                // The one-letter prefix gets its own colour span over index 0 to 1, and the start
                // time after it is grey, so a 19:45 start reads "F19:45".
                String s = "F" + sdf.format(new Date(time * 1000));
                SpannableString ss = new SpannableString(s);
                ss.setSpan(new ForegroundColorSpan(Color.parseColor("#4CAF50")), 0, 1, 0);
                ss.setSpan(new ForegroundColorSpan(Color.parseColor("#808080")), 1, ss.length(), 0);
                date.setText(ss, TextView.BufferType.SPANNABLE);
                score.setTextColor(Color.parseColor("#000000"));
            } else if (part == 15) {
                String s = "S" + sdf.format(new Date(time * 1000));
                SpannableString ss = new SpannableString(s);
                ss.setSpan(new ForegroundColorSpan(Color.parseColor("#2196F3")), 0, 1, 0);
                ss.setSpan(new ForegroundColorSpan(Color.parseColor("#808080")), 1, ss.length(), 0);
                date.setText(ss, TextView.BufferType.SPANNABLE);
                score.setTextColor(Color.parseColor("#000000"));

            } else {

                // Every other part shows the plain start time in grey with a black score.
                date.setTextColor(Color.parseColor("#808080"));
                score.setTextColor(Color.parseColor("#000000"));

            }

            score.setText(model.getScore());
            red1.setText(model.getRed1() + "");
            red2.setText(model.getRed2() + "");
            yellow1.setText(model.getYellow1() + "");
            yellow2.setText(model.getYellow2() + "");

            /*
             * Layout changing
             */
            int redCount1 = model.getRed1();
            int redCount2 = model.getRed2();
            int yellowCount1 = model.getYellow1();
            int yellowCount2 = model.getYellow2();

            // Zero counts are hidden with INVISIBLE rather than GONE, and yellow1's layout
            // parameters receive R.id.date or R.id.red1 depending on whether red1 is shown.
            if (redCount1 == 0) {
                red1.setVisibility(View.INVISIBLE);
                ((ConstraintLayout.LayoutParams) yellow1.getLayoutParams()).leftToRight = R.id.date;
            } else {
                red1.setVisibility(View.VISIBLE);
                ((ConstraintLayout.LayoutParams) yellow1.getLayoutParams()).leftToRight = R.id.red1;
            }
            // Passing the in-place modified params back through setLayoutParams makes yellow1
            // request a new layout, so the change made above takes effect on this bind.
            yellow1.setLayoutParams(yellow1.getLayoutParams());

            // The second team follows the same pattern, choosing R.id.myGame or R.id.red2 for
            // yellow2.
            if (redCount2 == 0) {
                red2.setVisibility(View.INVISIBLE);
                ((ConstraintLayout.LayoutParams) yellow2.getLayoutParams()).rightToLeft = R.id.myGame;
            } else {
                red2.setVisibility(View.VISIBLE);
                ((ConstraintLayout.LayoutParams) yellow2.getLayoutParams()).rightToLeft = R.id.red2;
            }
            yellow2.setLayoutParams(yellow2.getLayoutParams());

            if (yellowCount1 == 0) {
                yellow1.setVisibility(View.INVISIBLE);
            } else {
                yellow1.setVisibility(View.VISIBLE);
            }

            if (yellowCount2 == 0) {
                yellow2.setVisibility(View.INVISIBLE);

            } else {
                yellow2.setVisibility(View.VISIBLE);
            }

            /*
             * Team name change if it too long
             */

            String team1name = model.getTeam1();
            String team2name = model.getTeam2();

            // Name limits shrink when cards take up room, and more so under part 14; a cut name
            // keeps that many characters and adds a dot. A 16-character first team with no cards
            // becomes 14 characters plus ".", while with both card kinds under part 14 it becomes
            // 10 plus ".".
            if ((yellowCount1 > 0 && redCount1 > 0) && part == 14) {

                if (team1name.length() > 10) {
                    team1name = team1name.substring(0, 10) + ".";
                }

            } else if ((yellowCount1 > 0 || redCount1 > 0) && part == 14) {

                if (team1name.length() > 11) {
                    team1name = team1name.substring(0, 11) + ".";
                }

            } else if (yellowCount1 == 0 && redCount1 == 0) {

                if (team1name.length() > 14) {
                    team1name = team1name.substring(0, 14) + ".";
                }

            } else {

                if (team1name.length() > 14) {
                    team1name = team1name.substring(0, 14) + ".";
                }
            }

            // The second team allows more room than the first, up to 20 characters with no cards
            // before it is cut.
            if ((yellowCount2 > 0 && redCount2 > 0) && part == 14) {

                if (team2name.length() > 14) {
                    team2name = team2name.substring(0, 14) + ".";
                }

            } else if ((yellowCount2 > 0 || redCount2 > 0) && part == 14) {

                if (team2name.length() > 12) {
                    team2name = team2name.substring(0, 12) + ".";
                }

            } else if (yellowCount2 == 0 && redCount2 == 0) {

                if (team2name.length() > 20) {
                    team2name = team2name.substring(0, 20) + ".";
                }

            } else {

                if (team2name.length() > 14) {
                    team2name = team2name.substring(0, 14) + ".";
                }
            }

            team1.setText(team1name);
            team2.setText(team2name);

            // Server id 0 marks a filler row, such as the one the yesterday screen appends, so its
            // time and score are blanked and its star hidden.
            if (model.getServerId() == 0) {
                date.setText("");
                score.setText("");
                starIcon.setVisibility(View.INVISIBLE);
            } else {

                starIcon.setVisibility(View.VISIBLE);

            }

            gameId = model.getServerId();
            context = appContext;

            clickPlaceholder.setOnClickListener(detailsClickListener);

            // The boxed server id in the tag is what starListener reads; setting the selected
            // state from starredIds stops a recycled icon from keeping the previous game's state.
            starIcon.setTag(model.getServerId());
            starIcon.setOnClickListener(starListener);
            if (starredIds.contains(model.getServerId())) {
                starIcon.setImageResource(R.drawable.star);
                starIcon.setSelected(true);
            } else {
                starIcon.setImageResource(R.drawable.no_star);
                starIcon.setSelected(false);
            }
        }
    }
}
