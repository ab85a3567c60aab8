/*
 * Shows a dialog asking whether to sync what arrived while sync was disabled, and displays the
 * stored disable time. The yes button shows a toast naming the enabled receiving services, resumes
 * sync through ServiceStateUtils and then closes. The no button moves the last missed call date
 * and the last text message date to now and then closes.
 */
package com.alvora.frontlinesync.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.alvora.frontlinesync.R;
import com.alvora.frontlinesync.util.Constants;
import com.alvora.frontlinesync.util.PreferenceUtils;
import com.alvora.frontlinesync.util.ServiceStateUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

public class UploadContentFromDisabledPeriodPrompt extends DialogFragment {

    private final Logger log = Logger.getLogger(UploadContentFromDisabledPeriodPrompt.class);

    public static UploadContentFromDisabledPeriodPrompt newInstance() {

        return new UploadContentFromDisabledPeriodPrompt();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.upload_content_from_disabled_period_prompt, container, false);
        // Back presses and outside touches can't close the dialog, so the user must pick one of
        // the two buttons.
        setCancelable(false);
        // This must run before the dialog's content is set, because a window feature can't be
        // requested after that point.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        TextView timeText = (TextView) view.findViewById(R.id.time_value);
        // If no disable time is stored, the default of 0 formats as the epoch instant in the
        // device's time zone.
        long disabledTime = PreferenceUtils.getLong(getActivity(), Constants.SyncState.SYNC_DISABLE_TIME, 0L);
        // The format gives the day, the full month name, a four-digit year, then the hour in the
        // 1–24 range and the minutes.
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MMMMMMMM/yyyy kk:mm");
        timeText.setText(formatter.format(new Date(disabledTime)));

        Button yesButton = (Button) view.findViewById(R.id.sync_from_ok_btn);
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                log.info("proceed with sync");
                StringBuilder toastMessage = new StringBuilder();

                boolean missedCallEnabled = ServiceStateUtils.missedCallEnabled(getActivity());
                boolean smsReceivingEnabled = ServiceStateUtils.smsReceivingEnabled(getActivity());
                // At most one of these three branches applies. For example, with missed calls on
                // and SMS receiving off, only the missed calls text is appended.
                if (missedCallEnabled && !smsReceivingEnabled) {
                    toastMessage.append(getString(R.string.missed_calls));
                }
                if (smsReceivingEnabled && !missedCallEnabled) {
                    toastMessage.append(getString(R.string.messages));
                }
                if (smsReceivingEnabled && missedCallEnabled) {
                    toastMessage.append(getString(R.string.missed_calls_and_messages));
                }
                // A prefix string and a space go in front only when a service was named; otherwise
                // the toast is just the enable text.
                if (toastMessage.toString().length() != 0) {
                    toastMessage.insert(0, getString(2131492933) + " ");
                } else {
                    toastMessage.append(getString(R.string.enable_frontline_sync));
                }
                Toast.makeText(getActivity(), toastMessage.toString(), Toast.LENGTH_SHORT).show();
                ServiceStateUtils.resumeSync(getActivity());
                dismiss();
            }
        });

        Button noButton = (Button) view.findViewById(R.id.sync_from_cancel_btn);
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                log.info("no sync");

                // Declining resets both last-seen dates to now instead of resuming sync, so items
                // from the disabled period fall before the new marks.
                PreferenceUtils.setLastMissedCallDate(getActivity(), new Date());
                PreferenceUtils.setLastTextMessageReceivedDate(getActivity(), new Date());
                dismiss();
            }
        });

        return view;
    }
}
