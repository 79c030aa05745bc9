/*
 * Binds GameStat objects to rows of list_item_game_info_more, each showing an action label between
 * two values, with the same odd/even background striping by position as the other game adapters.
 */
package com.dorrirex.azscore;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class MoreInfoAdapter extends ArrayAdapter<GameStat> {

    public MoreInfoAdapter(Activity context,
                           ArrayList<GameStat> arrayList) {
        super(context, 0, arrayList);
    }

    @Override
    public View getView(int position,
                        View convertView,
                        ViewGroup parent) {

        View listItemView = convertView;

        // Check if the existing view is being reused, otherwise inflate the view
        if (listItemView == null) {
            // Inflated only when no recycled row is passed in; later calls reuse it and overwrite
            // all three texts.
            listItemView = LayoutInflater.from(getContext()).inflate(
                    R.layout.list_item_game_info_more, parent, false);
        }

        GameStat gameEvent = getItem(position);
        TextView actionText =  listItemView.findViewById(R.id.action);
        TextView value1Text =  listItemView.findViewById(R.id.value1);
        TextView value2Text =  listItemView.findViewById(R.id.value2);

        actionText.setText(gameEvent.getAction());
        value1Text.setText(gameEvent.getValue1());
        value2Text.setText(gameEvent.getValue2());

        // An odd position such as 5 gives 2.5 against a ceiling of 3, so the row turns grey; even
        // positions stay white.
        if((gameEvent.getPosition()/2.0) != Math.ceil(gameEvent.getPosition()/2.0)) {

            listItemView.setBackgroundColor(Color.parseColor("#f2f2f2"));

        } else {

            listItemView.setBackgroundColor(Color.parseColor("#ffffff"));

        }
        return listItemView;
    }

}
