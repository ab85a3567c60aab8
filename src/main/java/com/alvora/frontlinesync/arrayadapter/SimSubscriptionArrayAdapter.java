/*
 * Lists SIM subscriptions with a display name, a "Sim <id>" label and a check box that marks the
 * selected one, and lets a tap choose the SIM. getView and getDropDownView both go through
 * getCustomView. It inflates a new row on every call, binds it from the shared list and attaches a
 * click listener to the check box and to both labels. A click saves the choice through
 * SimSubscriptionUtil, leaves only the clicked entry marked selected and calls
 * notifyDataSetChanged, so every row is rebuilt from the isSelected flags.
 */
package com.alvora.frontlinesync.arrayadapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.alvora.frontlinesync.R;
import com.alvora.frontlinesync.model.SimSubscription;
import com.alvora.frontlinesync.util.SimSubscriptionUtil;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class SimSubscriptionArrayAdapter extends ArrayAdapter<SimSubscription> {
    private final Logger log = Logger.getLogger(SimSubscriptionArrayAdapter.class);

    Context context;
    int layoutResourceId;
    private ArrayList<SimSubscription> simSubscriptionArrayList;

    public SimSubscriptionArrayAdapter(Context context, int layoutResourceId, ArrayList<SimSubscription> simSubscriptionList) {
        super(context, layoutResourceId, simSubscriptionList);
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.simSubscriptionArrayList = simSubscriptionList;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    public View getCustomView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        SimSubscriptionRowHolder holder = null;

        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        row = inflater.inflate(layoutResourceId, parent, false);
        holder = new SimSubscriptionRowHolder();
        holder.simDisplayName = (TextView) row.findViewById(R.id.network_name);
        holder.simId = (TextView) row.findViewById(R.id.simId);
        holder.checkBox = (CheckBox) row.findViewById(R.id.radio_button);

        // Each listener captures this row's position. Rows are never reused, so the captured
        // position always matches the item the row displays.
        holder.checkBox.setOnClickListener(handleItemClick(position));
        holder.simDisplayName.setOnClickListener(handleItemClick(position));
        holder.simId.setOnClickListener(handleItemClick(position));

        SimSubscription simSubscription = simSubscriptionArrayList.get(position);
        holder.simDisplayName.setText(simSubscription.getDisplayName());
        // The check box state comes from the model flag, so any toggle made by a click is replaced
        // when the redraw rebinds the row.
        holder.checkBox.setChecked(simSubscription.isSelected());
        holder.simId.setText("Sim " + simSubscription.getId());

        return row;
    }

    View.OnClickListener handleItemClick(final int position) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The preference is saved from the list and the clicked position before the
                // selection flags are changed.
                SimSubscriptionUtil.savePreferredSimToSharedPreference(context,simSubscriptionArrayList,position);
                // Every flag is cleared and only the clicked index is set, so exactly one entry
                // ends up selected. For example, with three SIMs, clicking position 1 leaves
                // false, true, false.
                for (int i = 0; i < simSubscriptionArrayList.size(); i++) {
                    simSubscriptionArrayList.get(i).setSelected(false);
                    if (i == position) {
                        simSubscriptionArrayList.get(i).setSelected(true);
                    }
                }
                SimSubscriptionArrayAdapter.this.notifyDataSetChanged();
            }
        };
    }

    static class SimSubscriptionRowHolder {
        TextView simDisplayName;
        CheckBox checkBox;
        TextView simId;
    }
}
