/*
 * Login screen that collects an email, a password and, in local mode, a sync server address,
 * passes them to LoginUtils.attemptLogin and then waits for the result as a broadcast. A boolean
 * intent extra read in onCreate picks cloud or local mode, and initializeLayout shows or hides the
 * address field, prompts and switch links to match. The switch links start this same activity
 * again with the other mode. Each onResume rebinds views and listeners and registers the response
 * receiver, which onPause unregisters. A 200 response is parsed with Gson into connections: a
 * single one is applied by useConnection, and several are stored in retrievedConnections and
 * passed to a chooser screen.
 */
package com.alvora.frontlinesync.activity.configure;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.alvora.frontlinesync.R;
import com.alvora.frontlinesync.activity.SignUpActivity;
import com.alvora.frontlinesync.activity.TermsOfServiceActivity;
import com.alvora.frontlinesync.intentservice.util.UploadServiceUtil;
import com.alvora.frontlinesync.util.LoginUtils;
import com.alvora.frontlinesync.util.PreferenceUtils;
import com.alvora.frontlinesync.util.ServiceStateUtils;
import com.alvora.frontlinesync.util.TermsOfServiceLaunchSource;
import com.alvora.frontlinesync.util.TermsOfServiceUtils;
import com.alvora.frontlinesync.util.json.FrontlineSMSLoginResponseTemplate;
import com.alvora.frontlinesync.util.json.JsonConnection;

import java.net.URI;
import java.util.List;

import org.apache.log4j.Logger;

public class FrontlinecloudLoginActivity extends Activity {

    private TextView connectionError;
    private TextView loginError;
    private TextView missingEmailError;
    private TextView missingPasswordError;
    private TextView missingSyncUrlError;
    private TextView connectToDesktopTextView;
    private TextView connectToCloudTextView;
    private EditText passwordInput;
    private EditText emailInput;
    private EditText localUrlInput;
    private TextView termsOfServiceLink;
    private Button loginButton;
    private TextView signUpTextView;
    ProgressBar editProgress;
    /**
     * Set once from the sign-up screen's extra in onCreate and never cleared, so each
     * initializeLayout shows the connection error again on entry.
     */
    private boolean signUpConnectivityError;
    private Intent loginIntent;
    /**
     * Local address captured at click time after validation; handleLoginResponse uses it as the
     * base of the saved sync URL in local mode, because the response carries only connection ids
     * and secrets.
     */
    private String computedLocalUrl;
    /**
     * Mode flag. True (also the default when the extra is absent) targets CLOUD_URL and hides the
     * address field; false requires a local address.
     */
    boolean loggingInToCloud = true;
    private TextView localUrlSummaryTextView;

    public static final String CONNECTION_TYPE = "connection.type";
    private final org.apache.log4j.Logger log = Logger.getLogger(FrontlinecloudLoginActivity.class);
    public static String CLOUD_URL = "https://cloud.vendor.example";
    /**
     * Port that setUrlPort inserts when the typed local address names none.
     */
    public static String FRONTLINE_LOCAL_PORT = "8080";
    /**
     * Endpoint path that buildSyncUrl appends to the local address.
     */
    public static String LOGIN_URL = "/frontlineSyncAutoProvision";
    /**
     * Static so the connection chooser screen can read the list. It is assigned only when a
     * response holds more than one connection.
     */
    public static List<JsonConnection> retrievedConnections;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loginIntent = getIntent();
        loggingInToCloud = loginIntent.getBooleanExtra(LoginUtils.LOGIN_TO_CLOUD, true);
        setContentView(R.layout.frontlinecloud_login);
        signUpConnectivityError = getIntent().getBooleanExtra(SignUpActivity.CONNECTIVITY_ERROR_EXTRA, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Views and listeners are bound on every resume rather than once in onCreate, so returning
        // to the screen re-enables the form and hides all errors.
        initializeLayout();
        addLoginButtonListener();
        addConnectToDesktopButtonListener();
        addConnectToCloudListener();
        addHelpDocsListener();
        // The receiver is live only between here and onPause, so login results are delivered only
        // while the screen is in the foreground.
        registerBroadcastReceivers();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Must pair with the registration in onResume; Android throws IllegalArgumentException
        // when unregistering a receiver that is not registered.
        unregisterReceiver(cloudLoginResponseBroadcastReceiver);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Reverse slide, the mirror of overrideTransition used when switching modes.
        this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    private void initializeLayout() {
        localUrlInput = findViewById(R.id.sync_url);
        localUrlSummaryTextView = findViewById(R.id.sync_url_summary);
        passwordInput = findViewById(R.id.password);
        emailInput = findViewById(R.id.email);
        termsOfServiceLink = findViewById(R.id.terms_of_service_link);
        loginButton = findViewById(R.id.login_submit);
        signUpTextView = findViewById(R.id.sign_up_label);
        loginError =  findViewById(R.id.login_error);
        connectionError =  findViewById(R.id.connection_error);
        connectToDesktopTextView = findViewById(R.id.connect_to_desktop);
        connectToCloudTextView = findViewById(R.id.local_connect_cloud);
        editProgress = findViewById(R.id.editProgress);
        missingEmailError = findViewById(R.id.missing_email_error);
        missingPasswordError = findViewById(R.id.missing_password_error);
        missingSyncUrlError = findViewById(R.id.missing_sync_url_error);
        enableFormElements();
        hideAllErrors();
        // Runs after hideAllErrors so the flag wins; setConnectionErrorVisibility also re-enables
        // the form.
        if (signUpConnectivityError) {
            setConnectionErrorVisibility(true);
        }
        // Cloud mode hides the address field, its summary, the switch-to-cloud link and the local
        // help text; local mode shows the address field, hides sign-up and the switch-to-desktop
        // link and swaps the prompt text.
        if (loggingInToCloud) {
            localUrlSummaryTextView.setVisibility(View.GONE);
            localUrlInput.setVisibility(View.GONE);
            connectToCloudTextView.setVisibility(View.GONE);
            findViewById(R.id.local_help_text).setVisibility(View.GONE);
        } else {
            localUrlSummaryTextView.setVisibility(View.VISIBLE);
            localUrlInput.setVisibility(View.VISIBLE);
            signUpTextView.setVisibility(View.GONE);
            connectToDesktopTextView.setVisibility(View.GONE);
            TextView loginPromptMsg = findViewById(R.id.login_prompt_msg);
            loginPromptMsg.setText(R.string.label_frontlinelocal_credentials);
        }
    }

    private void hideAllErrors() {
        loginError.setVisibility(View.GONE);
        connectionError.setVisibility(View.GONE);
        missingEmailError.setVisibility(View.GONE);
        missingPasswordError.setVisibility(View.GONE);
        missingSyncUrlError.setVisibility(View.GONE);
        // The progress bar is hidden here as well, so each call also ends any in-progress look.
        editProgress.setVisibility(View.GONE);
    }

    public void setLoginErrorVisibility(boolean shouldBeVisible) {
        // In local mode the message is swapped for the local-credentials text; cloud mode keeps
        // the layout's text.
        if (!loggingInToCloud) {
            loginError.setText(R.string.error_invalid_frontlinelocal_credentials);
        }

        if (shouldBeVisible) {
            loginError.setVisibility(View.VISIBLE);
        } else {
            loginError.setVisibility(View.GONE);
        }
    }

    public void setConnectionErrorVisibility(boolean shouldBeVisible) {
        if (!loggingInToCloud) {
            connectionError.setText(R.string.error_connecting_to_local);
        }

        // Showing this error also ends the connecting state by hiding the progress bar and
        // re-enabling the form, since no login response follows a connection error. Hiding it
        // leaves the form unchanged.
        if (shouldBeVisible) {
            connectionError.setVisibility(View.VISIBLE);
            editProgress.setVisibility(View.GONE);
            enableFormElements();
        } else {
            connectionError.setVisibility(View.GONE);
        }
    }

    // This method ensures that the frontlinesms desktop url and port number is correctly captured
    // for later appropriate post submissions.
    private String setUrlPort(String finalLocalUrlString) {
        URI postUrl;
        try {
            postUrl = new URI(finalLocalUrlString);
            if(postUrl.getPort() == -1){

                String path = postUrl.getPath();
                // if path is null or blank, set it to empty string
                if ((path == null) || (path.trim() == "")) {
                    path = "";
                }

                String newPostUrl = postUrl.getScheme() + "://" + postUrl.getHost() + ":"+ FRONTLINE_LOCAL_PORT +path;
                finalLocalUrlString = newPostUrl;
                log.info("scheme"+getClass().getName()+finalLocalUrlString);
            }
        }catch(Exception e){
            // A string that does not parse as a URI is logged and returned as it came in.
            log.error("error setting post url", e);
        }
        return finalLocalUrlString;
    }

    private void populateUrlField(String syncUrl) {
        String finalSyncUrl;
        if (!syncUrl.matches("(http)s?:.*")) {
            finalSyncUrl = "http://"+syncUrl;
        } else {
            finalSyncUrl = syncUrl;
        }
        log.info("The url : "+finalSyncUrl);
        finalSyncUrl = setUrlPort(finalSyncUrl);
        log.info("The url after port is set : "+finalSyncUrl);
        localUrlInput.setText(finalSyncUrl);
    }

    /**
     * Returns true when any error was shown. All three checks run without stopping early, so every
     * missing field is flagged in one pass. An empty address counts as an error only in local
     * mode. A non-empty address is normalised into the field in either mode, even when the email
     * or password is missing.
     */
    private boolean validateFields() {
        boolean errorState = false;
        String email = emailInput.getText().toString();
        String password = passwordInput.getText().toString();

        String rawUrl = localUrlInput.getText().toString();
        final String syncUrl = rawUrl.replaceAll("\\s", "");

        if (email.trim().isEmpty()) {
            missingEmailError.setVisibility(View.VISIBLE);
            errorState = true;
        }
        if (password.trim().isEmpty()) {
            missingPasswordError.setVisibility(View.VISIBLE);
            errorState = true;
        }
        if (syncUrl.trim().isEmpty()) {
            if (!loggingInToCloud) {
                // The view may still hold the invalid-URL text of an earlier attempt.
                missingSyncUrlError.setText(R.string.error_missing_sync_url);
                missingSyncUrlError.setVisibility(View.VISIBLE);
                errorState = true;
            }
        }
        else {
            populateUrlField(syncUrl);
        }
        return errorState;
    }

    private String buildSyncUrl(String syncUrlString) {
        if (syncUrlString.endsWith("/")) {
            syncUrlString = syncUrlString.substring(0, syncUrlString.length() - 1);
        }

        log.info("Sync url " + syncUrlString + LOGIN_URL);
        return syncUrlString + LOGIN_URL;
    }

    private void addLoginButtonListener() {
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // validateFields only ever makes errors visible, so the errors of an earlier
                // attempt are cleared first.
                hideAllErrors();
                boolean errorsDisplayed = validateFields();
                if (errorsDisplayed) {
                    return;
                }

                // Terms acceptance is saved as soon as the fields pass, before the URL check and
                // before any login result.
                PreferenceUtils.saveBooleanPreferences(getApplicationContext(), TermsOfServiceUtils.TERMS_OF_SERVICE_ACCEPTED, true);

                // Read back after validateFields, so this is the address already normalised by
                // populateUrlField.
                final String syncUrl = localUrlInput.getText().toString().trim();

                final String email = emailInput.getText().toString();
                final String password = passwordInput.getText().toString();

                if (!loggingInToCloud) {
                    // Checked after normalisation, so the scheme and port have already been added.
                    // The shared error view receives the invalid-URL text, which validateFields
                    // replaces on a later attempt with an empty address.
                    if (!URLUtil.isValidUrl(syncUrl)) {
                        missingSyncUrlError.setText(R.string.sync_url_invalid_url);
                        missingSyncUrlError.setVisibility(View.VISIBLE);
                        return;
                    }

                    computedLocalUrl = syncUrl;
                    log.info("Setting computedLocalUrl = "+computedLocalUrl);
                }

                loginButton.setText(R.string.action_connecting);
                // The form stays disabled until the receiver handles a failure or the next
                // onResume re-enables it through initializeLayout.
                disableFormElements();
                // Cloud mode passes null as the URL; local mode passes the full endpoint from
                // buildSyncUrl.
                LoginUtils.attemptLogin(getApplicationContext(), email, password,
                        loggingInToCloud ? null : buildSyncUrl(syncUrl));
            }
        });

        signUpTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent SignUpActvityIntent = new Intent(FrontlinecloudLoginActivity.this, SignUpActivity.class);
                startActivity(SignUpActvityIntent);

            }
        });

        termsOfServiceLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent termsOfServiceActivity = new Intent(FrontlinecloudLoginActivity.this, TermsOfServiceActivity.class);
                termsOfServiceActivity.putExtra(TermsOfServiceUtils.TERMS_OF_SERVICE_LAUNCH_SOURCE, TermsOfServiceLaunchSource.LOGIN.toString());
                startActivity(termsOfServiceActivity);
            }
        });
    }

    private void handleLoginResponse(String response, int responseStatus) {
        // Only status 200 counts as success; any other status shows the login error and re-enables
        // the form.
        if (responseStatus == 200) {
            setLoginErrorVisibility(false);
            FrontlineSMSLoginResponseTemplate responseTemplate = new Gson().fromJson(response, FrontlineSMSLoginResponseTemplate.class);

            // Base of the stored sync URL: the fixed cloud address, or the local address captured
            // at click time.
            String partialUrl = loggingInToCloud ? CLOUD_URL : computedLocalUrl;

            if (responseTemplate == null || responseTemplate.connections == null || responseTemplate.connections.isEmpty()) {
                // An empty body or connection list leaves nothing to sync with: handled as a
                // failed login, so the form can be used again.
                setLoginErrorVisibility(true);
                enableFormElements();
            } else if (responseTemplate.connections.size() == 1) {
                // With exactly one connection there is nothing to choose, so setup completes
                // without the chooser.
                useConnection(this, partialUrl, responseTemplate.connections.get(0));
            }

            if (responseTemplate.connections.size() > 1) {
                // Several connections: the list goes to the static field and only the base URL
                // travels as an extra, and the chooser screen handles the rest.
                retrievedConnections = responseTemplate.connections;
                Intent connectionChooser = new Intent(this, FrontlinecloudChooseConnectionActivity.class)
                        .putExtra(FrontlinecloudChooseConnectionActivity.PARTIAL_URL_EXTRA, partialUrl);
                startActivity(connectionChooser);
            }
        }
        else {
            setLoginErrorVisibility(true);
            enableFormElements();
        }

        // The response body holds connection secrets, so only the status is logged
        log.info("response status : "+responseStatus);
    }

    /**
     * Sets the phone up to sync with one connection of a login response, switches it on and moves
     * on to the sync settings.
     */
    static void useConnection(Activity activity, String partialUrl, JsonConnection connection) {
        PreferenceUtils.saveStringPreference(activity.getApplicationContext(), PreferenceUtils.URL_PREF_KEY,
                partialUrl + "/api/1/frontlinesync/" + connection.id);
        PreferenceUtils.saveStringPreference(activity.getApplicationContext(), PreferenceUtils.SECRET_PREF_KEY,
                connection.secret);
        ServiceStateUtils.toggleGlobalOnOffStatus(activity.getApplicationContext(), true);
        Intent goToConfig = new Intent(activity, SyncConfigActivity.class)
                .putExtra("SETUP", true);
        activity.startActivity(goToConfig);
    }

    private void registerBroadcastReceivers() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(UploadServiceUtil.CLOUD_LOGIN_RESPONSE);
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within the app.
        ContextCompat.registerReceiver(this, cloudLoginResponseBroadcastReceiver, intentFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private BroadcastReceiver cloudLoginResponseBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String response = intent.getStringExtra(UploadServiceUtil.CLOUD_LOGIN_RESPONSE_EXTRA);
            // A broadcast without a status code defaults to 400 and is handled as a failed login.
            int responseStatus = intent.getIntExtra(UploadServiceUtil.RESPONSE_CODE, 400);
            boolean isConnectionErrorResponse = intent.getBooleanExtra(UploadServiceUtil.CONNECTION_ERROR, false);

            // Also called with false, so a normal response clears any connection error left over.
            // On a connection error the body is not parsed.
            setConnectionErrorVisibility(isConnectionErrorResponse);
            if (isConnectionErrorResponse) {
                return;
            }

            log.info("\n\nHere is the status:\n" + responseStatus + "\n\n");

            handleLoginResponse(response, responseStatus);
        }
    };

    private void addConnectToDesktopButtonListener() {
        connectToDesktopTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts a new instance of this activity in local mode on top of the current one
                // instead of reconfiguring in place, so Back returns to the previous mode with the
                // reverse slide.
                Intent connectToDesktop = new Intent(FrontlinecloudLoginActivity.this, FrontlinecloudLoginActivity.class)
                        .putExtra(LoginUtils.LOGIN_TO_CLOUD, false);
                startActivity(connectToDesktop);
                overrideTransition();
            }
        });
    }

    private void addConnectToCloudListener() {
        connectToCloudTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent connectToCloud = new Intent(FrontlinecloudLoginActivity.this, FrontlinecloudLoginActivity.class)
                    .putExtra(LoginUtils.LOGIN_TO_CLOUD, true);
                startActivity(connectToCloud);
                overrideTransition();
            }
        });
    }

    private void addHelpDocsListener() {
        findViewById(R.id.local_help_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String localTutorialUrl = "https://help.vendor.example/hc/en-us/articles/360038544812";
                Intent goToDocsIntent = new Intent(
                        Intent.ACTION_VIEW, Uri.parse(localTutorialUrl));
                startActivity(goToDocsIntent);
            }
        });
    }

    private void overrideTransition() {
        this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * The button label is left alone here because the click handler has already set the connecting
     * text.
     */
    private void disableFormElements() {
        loginButton.setEnabled(false);
        emailInput.setEnabled(false);
        passwordInput.setEnabled(false);
        editProgress.setVisibility(View.VISIBLE);
        localUrlInput.setEnabled(false);
    }

    private void enableFormElements() {
        // Restores the login label that the click handler replaced with the connecting text.
        loginButton.setText(R.string.action_login);
        loginButton.setEnabled(true);
        emailInput.setEnabled(true);
        passwordInput.setEnabled(true);
        editProgress.setVisibility(View.GONE);
        localUrlInput.setEnabled(true);
    }

}
