/*
 * Shows each JsonConnection as a list row with its name, its id and its secret text. getView uses
 * the view-holder pattern. When no recycled row is passed in, it inflates a row, looks up the
 * three TextViews once and stores the holder as the row's tag. When a row is recycled, it takes
 * the holder back from the tag and only rebinds the text. The context must be an Activity, because
 * its inflater is obtained by a cast.
 */
package com.alvora.frontlinesync.arrayadapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.alvora.frontlinesync.R;
import com.alvora.frontlinesync.util.json.JsonConnection;

import java.util.ArrayList;
import java.util.List;

public class JsonConnectionAdapter extends ArrayAdapter<JsonConnection> {
    Context context;
    int layoutResourceId;
    ArrayList<JsonConnection> connectionList = null;

    public JsonConnectionAdapter(Context context, int layoutResourceId, List<JsonConnection> data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        // The cast requires an ArrayList; any other List implementation throws ClassCastException.
        // getView reads items from this field.
        this.connectionList = (ArrayList<JsonConnection>) data;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        JsonConnectionHolder holder;

        if (row == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new JsonConnectionHolder();
            holder.connectionNameTextView = (TextView) row.findViewById(R.id.connectionNameTextView);
            holder.connectionIdTextView = (TextView) row.findViewById(R.id.connectionIdTextView);
            holder.connectionPasscodeTextView = (TextView) row.findViewById(R.id.connectionPasscodeTextView);
            row.setTag(holder);
        } else {
            // This works only if every recycled row was created by this method, so that its tag is
            // a JsonConnectionHolder.
            holder = (JsonConnectionHolder) row.getTag();
        }

        JsonConnection connection = connectionList.get(position);

        holder.connectionNameTextView.setText(connection.name);
        // Concatenating with "" turns the id into a String, so the CharSequence overload of
        // setText is used whatever numeric type the id has.
        holder.connectionIdTextView.setText(""+connection.id);
        holder.connectionPasscodeTextView.setText(connection.secret);

        return row;
    }

    static class JsonConnectionHolder {
        TextView connectionNameTextView;
        TextView connectionIdTextView;
        TextView connectionPasscodeTextView;
    }
}
