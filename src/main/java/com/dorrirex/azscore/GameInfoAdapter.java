/*
 * Binds a list of GameEvent objects to rows of list_item_game_info, one event per row. The event's
 * team side decides whether the team name and icon go in the left or the right column, and the
 * icon is looked up by name among the app's drawables. Rows alternate between two background
 * colours by position.
 */
package com.dorrirex.azscore;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class GameInfoAdapter extends ArrayAdapter<GameEvent> {

    private Context context;

    public GameInfoAdapter(Activity context,
                          ArrayList<GameEvent> arrayList) {
        super(context, 0, arrayList);
        this.context = context;
    }

    @Override
    public View getView(int position,
                        View convertView,
                        ViewGroup parent) {

        View listItemView = convertView;

        // Check if the existing view is being reused, otherwise inflate the view
        if (listItemView == null) {
            // Inflated only when no recycled view is offered; attachToRoot false leaves adding the
            // row to the list view.
            listItemView = LayoutInflater.from(getContext()).inflate(
                    R.layout.list_item_game_info, parent, false);
        }

        GameEvent gameEvent = getItem(position);
        TextView timeText =  listItemView.findViewById(R.id.time);
        final TextView name1 =  listItemView.findViewById(R.id.name1);
        final TextView name2 =  listItemView.findViewById(R.id.name2);
        final ImageView image1 =  listItemView.findViewById(R.id.image1);
        final ImageView image2 =  listItemView.findViewById(R.id.image2);

        int teamSide = gameEvent.getTeamSide();

        String imageName = gameEvent.getImageName();

        // getIdentifier resolves the drawable by name at run time and returns 0 when no drawable
        // of that name exists.
        int id = context.getResources().getIdentifier(imageName, "drawable", context.getPackageName());

        // Side 1 fills the left column; any other value fills the right one.
        if (teamSide == 1) {
            name1.setText(gameEvent.getTeamName());
            name2.setText("");
            image1.setImageResource(id);

        } else {
            name1.setText("");
            name2.setText(gameEvent.getTeamName());
            image2.setImageResource(id);
        }

        timeText.setText(gameEvent.getMinute() + "'");

        // Odd positions turn grey: 3 / 2.0 is 1.5, whose ceiling 2 differs, while 4 / 2.0 equals
        // its ceiling and stays white.
        if((gameEvent.getPosition()/2.0) != Math.ceil(gameEvent.getPosition()/2.0)) {

            listItemView.setBackgroundColor(Color.parseColor("#f2f2f2"));

        } else {

            listItemView.setBackgroundColor(Color.parseColor("#ffffff"));

        }
        return listItemView;
    }

}
