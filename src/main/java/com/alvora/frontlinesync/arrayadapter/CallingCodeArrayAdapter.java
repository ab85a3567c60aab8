/*
 * Renders CallingCode entries as spinner or list rows that show the country name, the ISO code
 * and, for entries that are not dummies, the phone code with a leading "+". Both getView and
 * getDropDownView go through getCustomView. That method inflates a new row on every call and never
 * reuses convertView, so the holder only groups the three TextView lookups. The context must be an
 * Activity, because its layout inflater is obtained by a cast.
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
import com.alvora.frontlinesync.model.CallingCode;

import java.util.ArrayList;
import java.util.List;

public class CallingCodeArrayAdapter extends ArrayAdapter<CallingCode> {

    Context context;
    int layoutResourceId;
    public ArrayList<CallingCode> callingCodeArrayList = new ArrayList<CallingCode>();

    public CallingCodeArrayAdapter(Context context, int layoutResourceId, List<CallingCode> callingcodeArrayList) {
        super(context, layoutResourceId, callingcodeArrayList);
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        // The cast requires the caller to pass an ArrayList; any other List implementation throws
        // ClassCastException here. getCustomView reads items from this field.
        this.callingCodeArrayList = (ArrayList<CallingCode>) callingcodeArrayList;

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
        CallingCodeRowHolder holder = null;

        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        row = inflater.inflate(layoutResourceId, parent, false);
        holder = new CallingCodeRowHolder();
        holder.phoneCode = (TextView) row.findViewById(R.id.phoneCodeTextView);
        holder.countryName = (TextView) row.findViewById(R.id.countryNameTextView);
        holder.countryIsoCode = (TextView) row.findViewById(R.id.countryIsoCodeTextView);

        // The position must be within the list's bounds, or get throws IndexOutOfBoundsException.
        CallingCode callingCode = callingCodeArrayList.get(position);
        holder.countryName.setText(callingCode.getCountryName());
        holder.countryIsoCode.setText(callingCode.getCountryIsoCode());

        // For a dummy entry the phone code view keeps whatever text the layout gives it, because
        // the row was just inflated and nothing from an earlier item carries over.
        if(!callingCode.isDummyCallingCode())
            holder.phoneCode.setText("+"+callingCode.getPhoneCode());

        return row;
    }

    static class CallingCodeRowHolder {
        TextView phoneCode;
        TextView countryName;
        TextView countryIsoCode;
    }

}
