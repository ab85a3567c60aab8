/*
 * Lets the user change the connection's URL and secret. The screen first fills its two fields from
 * the stored preferences. The test button stores the trimmed values in testedUrl and testedSecret
 * and enqueues a handshake on UploadService, carrying those values as extras. The answer comes
 * back as an UPLOAD_RESPONSE_RECEIVED broadcast, which this screen hears only between onResume and
 * onPause. On success the remembered pair is written to preferences and the screen closes. On a
 * connectivity or credentials error a message is shown and the stored values stay as they were.
 */
package com.alvora.frontlinesync.activity.configure;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.alvora.frontlinesync.R;
import com.alvora.frontlinesync.intentservice.UploadService;
import com.alvora.frontlinesync.intentservice.util.UploadServiceUtil;
import com.alvora.frontlinesync.util.PreferenceUtils;

/**
 * Edits the sync URL and secret. They are saved only after a handshake upload with them succeeds.
 */
public class EditConfigActivity extends Activity {

    /**
     * Keys under which the button's intent carries the handshake flag and the URL and secret being
     * tested.
     */
    public static final String HANDSHAKE_EXTRA = "handshake";
    public static final String TEST_URL_EXTRA = "test.url";
    public static final String TEST_SECRET_EXTRA = "test.secret";

    private EditText syncUrlInput;
    private EditText secretInput;
    private TextView errorTextView;
    private ProgressBar progressBar;
    private Button testConnectionButton;
    /**
     * Set on each button press and kept afterwards. These two, not the fields' current text, are
     * what the receiver saves on success.
     */
    private String testedUrl;
    private String testedSecret;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_config);
        syncUrlInput = findViewById(R.id.editSyncUrl);
        secretInput = findViewById(R.id.editSecret);
        errorTextView = findViewById(R.id.editConfigError);
        progressBar = findViewById(R.id.editConfigProgress);
        testConnectionButton = findViewById(R.id.testConnectionButton);

        // Empty when nothing is stored, so editing starts from the current connection; the test
        // checks that old-secret appears here.
        syncUrlInput.setText(PreferenceUtils.getString(this, PreferenceUtils.URL_PREF_KEY, ""));
        secretInput.setText(PreferenceUtils.getString(this, PreferenceUtils.SECRET_PREF_KEY, ""));
        testConnectionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the previous error, shows progress and disables the button, so no second
                // handshake can be queued until the receiver enables it again.
                errorTextView.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                testConnectionButton.setEnabled(false);
                // Trimmed, so spaces typed around the URL or secret are neither sent nor saved.
                testedUrl = syncUrlInput.getText().toString().trim();
                testedSecret = secretInput.getText().toString().trim();
                // The handshake runs even while the app is off, and switches it on if it succeeds.
                UploadService.enqueueWork(getApplicationContext(), new Intent()
                        .putExtra(HANDSHAKE_EXTRA, true)
                        .putExtra(UploadServiceUtil.BY_PASS_ON_OFF_CHECK, true)
                        .putExtra(TEST_URL_EXTRA, testedUrl)
                        .putExtra(TEST_SECRET_EXTRA, testedSecret));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so the receiver acts only while the screen
        // is in front. The two calls must stay paired, because unregistering a receiver that is
        // not registered throws. RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out.
        ContextCompat.registerReceiver(this, uploadResponseReceiver,
                new IntentFilter(UploadServiceUtil.UPLOAD_RESPONSE_RECEIVED), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(uploadResponseReceiver);
    }

    /**
     * Registered without a handler, so onReceive runs on the main thread and can change the views
     * directly.
     */
    private final BroadcastReceiver uploadResponseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Uploads that this screen did not start are not its answer.
            if (testedUrl == null) {
                return;
            }
            // Reset before the outcome is read, so the button is usable again after success, after
            // either error, and after an answer with no flag at all.
            progressBar.setVisibility(View.GONE);
            testConnectionButton.setEnabled(true);
            // Only what the handshake tested is saved, even if the fields changed meanwhile.
            if (intent.getBooleanExtra(UploadServiceUtil.UPLOAD_SUCCESS, false)) {
                PreferenceUtils.saveStringPreference(getApplicationContext(), PreferenceUtils.URL_PREF_KEY, testedUrl);
                PreferenceUtils.saveStringPreference(getApplicationContext(), PreferenceUtils.SECRET_PREF_KEY, testedSecret);
                Toast.makeText(EditConfigActivity.this, R.string.config_saved, Toast.LENGTH_LONG).show();
                finish();
            } else if (intent.getBooleanExtra(UploadServiceUtil.ERROR_NO_CONNECTIVITY, false)) {
                showError(R.string.error_no_connectivity_failed_to_handshake);
            } else if (intent.getBooleanExtra(UploadServiceUtil.ERROR_INVALID_CREDENTIALS, false)) {
                showError(R.string.error_server_rejected_credentials_failed_to_handshake);
            }
        }
    };

    /**
     * Shows the given string resource in the error view; the next button press hides it again.
     */
    private void showError(int messageId) {
        errorTextView.setText(messageId);
        errorTextView.setVisibility(View.VISIBLE);
    }
}
