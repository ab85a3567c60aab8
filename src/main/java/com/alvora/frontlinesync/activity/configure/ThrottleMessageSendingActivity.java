/*
 * Lets the user choose a message throttling option from ThrottlingConfig.options and stores the
 * chosen option's list index under THROTTLING_CONFIG. The UI is rebuilt in onResume, so the
 * spinner reselects the stored index each time the screen returns; saving logs, toasts and goes
 * back.
 */
package com.alvora.frontlinesync.activity.configure;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.alvora.frontlinesync.R;
import com.alvora.frontlinesync.arrayadapter.ThrottlingConfigArrayAdapter;
import com.alvora.frontlinesync.model.ThrottlingConfig;
import com.alvora.frontlinesync.util.PreferenceUtils;

import org.apache.log4j.Logger;

public class ThrottleMessageSendingActivity extends Activity {

    private final Logger log = Logger.getLogger(ThrottleMessageSendingActivity.class);
    private Spinner throttleConfigSpinner;
    private ThrottlingConfigArrayAdapter throttlingConfigArrayAdapter;
    private Button saveThrottlingConfigButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_throttle_message_sending);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilding here rather than in onCreate resets the adapter, selection and listener on
        // every resume.
        initialiseUI();
    }

    private void initialiseUI() {
        throttleConfigSpinner = findViewById(R.id.throttlingConfig);
        throttlingConfigArrayAdapter = new ThrottlingConfigArrayAdapter(this, R.layout.throttle_config_item_row, ThrottlingConfig.options);
        throttleConfigSpinner.setAdapter(throttlingConfigArrayAdapter);
        //      now pick the value in the spinner based on what has been saved in the preferences
        throttleConfigSpinner.setSelection(PreferenceUtils.getInteger(getApplicationContext(), PreferenceUtils.THROTTLING_CONFIG, 0));
        saveThrottlingConfigButton = findViewById(R.id.saveThrottlingConfigButton);

        saveThrottlingConfigButton.setOnClickListener(onClickListener);
        TextView helpDocsTextView = (TextView) findViewById(R.id.throttlingHelpDocsLink);
        // Makes links in the help text clickable.
        helpDocsTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    View.OnClickListener onClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            ThrottlingConfig config = (ThrottlingConfig) throttleConfigSpinner.getSelectedItem();
            String resultsString = "Setting message throttling to : " + config.getDisplayText(getBaseContext());
            log.debug(resultsString);
            // Stores the option's position in options, the same index setSelection reads back
            // above.
            PreferenceUtils.saveIntegerPreference(getBaseContext(), PreferenceUtils.THROTTLING_CONFIG, ThrottlingConfig.options.indexOf(config));
            Toast.makeText(getApplicationContext(), resultsString, Toast.LENGTH_SHORT).show();
            // Leaves the screen once the choice is saved.
            onBackPressed();

        }
    };
}
