/*
 * Renders a mixed list of Renderable items, such as missed calls, outbound text messages, payments
 * and balance requests, as rows. Each row shows an id, a number, a date label based on the item's
 * age, a type icon, text and a status label. getView reuses rows through a holder kept in the
 * row's tag. It then chooses a date format from how many whole days have passed and maps the
 * item's status string to a string resource according to the item's concrete type. refresh refills
 * the held list in place and calls notifyDataSetChanged so the list redraws.
 */
package com.alvora.frontlinesync.arrayadapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvora.frontlinesync.R;
import com.alvora.frontlinesync.face.ManuallyRetriable;
import com.alvora.frontlinesync.face.Renderable;
import com.alvora.frontlinesync.model.BalanceRequest;
import com.alvora.frontlinesync.model.MissedCall;
import com.alvora.frontlinesync.model.OutboundPayment;
import com.alvora.frontlinesync.model.OutboundTextMessage;
import com.alvora.frontlinesync.util.UploadStatus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RenderableArrayAdapter extends ArrayAdapter<Renderable> {
    Context context;
    int layoutResourceId;
    ArrayList<Renderable> renderableList = null;

    public RenderableArrayAdapter(Context context, int layoutResourceId, List<Renderable> data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        // The cast requires an ArrayList; any other List implementation throws ClassCastException.
        // getView and refresh both work on this field.
        this.renderableList = (ArrayList<Renderable>) data;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        RenderableRowHolder holder;

        if(row == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder= new RenderableRowHolder();
            holder.fromNumberTextView = (TextView)row.findViewById(R.id.missed_call_from_number);
            holder.callDateTextView = (TextView)row.findViewById(R.id.missed_call_call_date);
            holder.idTextView = (TextView)row.findViewById(R.id.missed_call_database_id);
            holder.renderableIconType = (ImageView)row.findViewById(R.id.renderable_icon_type);
            holder.uploadStatusTextView = (TextView)row.findViewById(R.id.missed_call_upload_status);
            holder.messageTextTextView = (TextView)row.findViewById(R.id.message_text);
            row.setTag(holder);
        } else {
            holder = (RenderableRowHolder)row.getTag();
        }

        Renderable renderable = renderableList.get(position);
        holder.idTextView.setText(renderable.getUniqueId() + "");
        holder.fromNumberTextView.setText(renderable.getNumber(context));

        SimpleDateFormat formatter = null;
        Date callDate = renderable.getDate();
        Date now = new Date();
        // Gives the item's age in milliseconds. getDate() must not return null here.
        long timeInterval = now.getTime() - callDate.getTime();
        // Integer division truncates to whole days before widening: 30 hours ago gives 1, and 23
        // hours gives 0. A date in the future gives a negative value, so it gets the time-of-day
        // format.
        double daysInterval = timeInterval / (1000L * 3600 * 24);
        // Under one day shows the time of day, for example "3:05 PM". From one to five whole days
        // shows the weekday with an AM/PM marker, for example "Tuesday PM". Six days or more shows
        // the day and month name, for example "4 March". Every pattern uses the default locale and
        // time zone.
        if (daysInterval < 1) {
            formatter = new SimpleDateFormat("h':'mm' 'a");
        } else if (daysInterval >= 1 && daysInterval < 6) {
            formatter = new SimpleDateFormat("EEEE' 'a");
        } else {
            formatter = new SimpleDateFormat("d' 'MMMM");
        }

        String dateString = formatter.format(callDate);
        holder.callDateTextView.setText(dateString);
        holder.renderableIconType.setImageResource(renderable.getIconType());

        // Rows are recycled, so setting "" clears any message text left by the item the row showed
        // before.
        if(renderable instanceof MissedCall) {
            holder.messageTextTextView.setText("");
        } else {
            holder.messageTextTextView.setText(renderable.getText());
        }

        // This default stays in place for any outbound status not matched below. For example, a
        // payment with status "12" shows as failed. For every other item type the default is
        // always overwritten in the else branch.
        int statusStringId = R.string.outbound_failed;
        if(renderable instanceof OutboundTextMessage || renderable instanceof OutboundPayment
                || renderable instanceof BalanceRequest){
            // Balance requests and payments map the same codes: "47" to sent, "99" to queued, and
            // "46" or "90" to in progress. getStatus() must not return null, because equals is
            // called on it in every branch.
            if(renderable instanceof BalanceRequest) {
                if(renderable.getStatus().equals("47")) {
                    statusStringId = R.string.outbound_sent;
                } else if(renderable.getStatus().equals("99")) {
                    statusStringId = R.string.outbound_queued;
                } else if(renderable.getStatus().equals("46") || renderable.getStatus().equals("90")) {
                    statusStringId = R.string.outbound_in_progress;
                }
            } else if(renderable instanceof OutboundPayment) {
                if(renderable.getStatus().equals("47")) {
                    statusStringId = R.string.outbound_sent;
                } else if(renderable.getStatus().equals("99")) {
                    statusStringId = R.string.outbound_queued;
                } else if(renderable.getStatus().equals("46") || renderable.getStatus().equals("90")) {
                    statusStringId = R.string.outbound_in_progress;
                }
            } else {
                // Text messages use "2" for sent and "4" for in progress, and share "99" and "90"
                // with the other outbound types.
                if(renderable.getStatus().equals("2")) {
                    statusStringId = R.string.outbound_sent;
                } else if(renderable.getStatus().equals("99")) {
                    statusStringId = R.string.outbound_queued;
                } else if(renderable.getStatus().equals("4") || renderable.getStatus().equals("90")) {
                    statusStringId = R.string.outbound_in_progress;
                }
            }

        } else {
            if(renderable.getStatus().equals(UploadStatus.FAILED)) {
                // A failed item gets the tap-to-retry label only if it implements
                // ManuallyRetriable and reports itself retriable. Every other failed item shows
                // the will-auto-retry label.
                if(renderable instanceof ManuallyRetriable) {
                    ManuallyRetriable manuallyRetriable = (ManuallyRetriable) renderable;
                    if (manuallyRetriable.isRetriable()) {
                        statusStringId = R.string.status_upload_failed_tap_to_retry;
                    } else {
                        statusStringId = R.string.status_upload_failed_will_auto_retry;
                    }
                } else {
                    statusStringId = R.string.status_upload_failed_will_auto_retry;
                }
            } else if(renderable.getStatus().equals(UploadStatus.IN_PROGRESS)) {
                statusStringId = R.string.missedcall_status_in_progress;
            } else if(renderable.getStatus().equals(UploadStatus.PENDING)) {
                statusStringId = R.string.missedcall_status_pending;
            } else {
                statusStringId = R.string.missedcall_status_success;
            }
        }
        // setText(int) resolves the chosen string resource through the view's resources.
        holder.uploadStatusTextView.setText(statusStringId);

        return row;
    }

    /**
     * The held list object is cleared and refilled, not replaced. Callers must pass a different
     * list: if renderables is the adapter's own list, clear empties it before the loop runs and
     * the list ends up empty.
     */
    public void refresh(ArrayList<Renderable> renderables) {
        this.renderableList.clear();
        for(Renderable renderable:renderables)
            this.renderableList.add(renderable);
        notifyDataSetChanged();
    }

    static class RenderableRowHolder {
        TextView fromNumberTextView;
        TextView callDateTextView;
        TextView idTextView;
        ImageView renderableIconType;
        TextView uploadStatusTextView;
        TextView messageTextTextView;
    }
}
