/*
 * Shows ThrottlingConfig entries in a spinner or list, with each row a single TextView holding the
 * text from getDisplayText(context). Both the closed view and the drop-down view come from
 * getCustomView. It inflates a new row on every call and ignores convertView, so the holder only
 * groups one lookup. The context must be an Activity, because its inflater is obtained by a cast,
 * and it is also passed to getDisplayText.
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
import com.alvora.frontlinesync.model.ThrottlingConfig;

import java.util.List;

public class ThrottlingConfigArrayAdapter extends ArrayAdapter<ThrottlingConfig> {

    Context context;
    int layoutResourceId;
    public List<ThrottlingConfig> throttlingConfigArrayList;

    public ThrottlingConfigArrayAdapter(Context context, int layoutResourceId, List<ThrottlingConfig> throttlingConfigArrayList) {
        super(context, layoutResourceId, throttlingConfigArrayList);
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        // The list is stored without a cast, so any List implementation works here. The public
        // field gives callers the same list object that getCustomView reads.
        this.throttlingConfigArrayList = throttlingConfigArrayList;

    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        return getCustomView(position, convertView, parent);
    }

    public View getCustomView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ThrottlingConfigRowHolder holder = null;

        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        row = inflater.inflate(layoutResourceId, parent, false);
        holder = new ThrottlingConfigRowHolder();
        holder.throttlingConfigDisplayTextView = (TextView) row.findViewById(R.id.throttlingConfigDisplayTextView);

        // The position must be within the list's bounds, or get throws IndexOutOfBoundsException.
        ThrottlingConfig throttlingConfig = throttlingConfigArrayList.get(position);
        holder.throttlingConfigDisplayTextView.setText(throttlingConfig.getDisplayText(context));

        return row;
    }

    static class ThrottlingConfigRowHolder {
        TextView throttlingConfigDisplayTextView;
    }

}
