package com.alvora.frontlinesync.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.alvora.frontlinesync.R;
import com.alvora.frontlinesync.activity.configure.FrontlinecloudLoginActivity;
import com.alvora.frontlinesync.activity.configure.SyncConfigActivity;
import com.alvora.frontlinesync.util.DeviceUtils;
import com.alvora.frontlinesync.util.PreferenceUtils;
import com.alvora.frontlinesync.util.ServiceStateUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Activity that displays the sign up form for frontlinecloud
 *
 */
public class SignUpActivity extends Activity {

    /**
     * Extra keys that goToLoginActivity sets to true on the login intent to say which kind of
     * error occurred.
     */
    public static String CONNECTIVITY_ERROR_EXTRA = "connectivity_error";
    public static String OTHER_ERROR_EXTRA = "other_error";

    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);

        progressBar = findViewById(R.id.webview_progress);

        // Set up the request parameters to send to frontlinecloud
        Map<String,String > requestHeaders = new HashMap<>();
        requestHeaders.put("remote-signup", "frontline-sync");
        // Make and model are joined with one space; for example, manufacturer M and model X1 give
        // "M X1".
        String phone = Build.MANUFACTURER + " " + Build.MODEL;
        requestHeaders.put("phone-id", phone);
        requestHeaders.put("device-identifier", DeviceUtils.getDeviceId());

        WebView signUpWebView = findViewById(R.id.signup_webview);
        signUpWebView.getSettings().setJavaScriptEnabled(true);
        signUpWebView.setWebViewClient(new SignUpWebViewClient());
        // Load frontlinecloud signup page
        signUpWebView.loadUrl("https://cloud.signup-service.example/register/details", requestHeaders);
    }

    /**
     * Starts the login screen with the given extra set to true and finishes this activity.
     * CLEAR_TOP removes any activities above an existing login instance in the task, so the user
     * lands back on it rather than on a new copy.
     */
    private void goToLoginActivity(String extra) {
        Intent loginIntent = new Intent(this, FrontlinecloudLoginActivity.class);
        loginIntent.putExtra(extra, true);
        loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(loginIntent);
        finish();
    }

    class SignUpWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if(url.contains("frontlinesync://signupactivity")) {
                // Get the phone id and secret from the url
                String connectionData = url.substring("frontlinesync://signupactivity".length() + 1);
                Map<String,String> connectionMap = parseConnectionUrl(connectionData);
                Log.d("Connection data", connectionMap.keySet().toString());
                // Save url to the shared preferences
                PreferenceUtils.saveStringPreference(SignUpActivity.this.getApplicationContext(),
                        PreferenceUtils.URL_PREF_KEY,
                        FrontlinecloudLoginActivity.CLOUD_URL + "/api/1/frontlinesync/" + connectionMap.get("id"));
                // Save secret to shared preferences
                PreferenceUtils.saveStringPreference(SignUpActivity.this.getApplicationContext(),
                        PreferenceUtils.SECRET_PREF_KEY,
                        connectionMap.get("secret"));
                // Turn the app on, continue with sync configuration
                ServiceStateUtils.toggleGlobalOnOffStatus(SignUpActivity.this.getApplicationContext(), true);
                // Setup continues in SyncConfigActivity with the SETUP extra set to true; this
                // activity is not finished here.
                Intent syncConfigIntent = new Intent(SignUpActivity.this, SyncConfigActivity.class);
                syncConfigIntent.putExtra("SETUP", true);
                startActivity(syncConfigIntent);
                // return true to avoid loading the url in the webview
                return true;
            }
            // Any other URL falls back to the default handling, so the WebView loads it normally.
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Show progress bar
            progressBar.setVisibility(View.VISIBLE);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Hide progress bar
            progressBar.setVisibility(View.GONE);
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // The WebView is hidden, and both branches then leave for the login screen.
            view.setVisibility(View.GONE);
            // A failed DNS lookup is treated as a connectivity problem; every other error code
            // takes the generic path and also shows a toast.
            if(errorCode == ERROR_HOST_LOOKUP) {
                // Go back to login activity and tell it to show the connection error
                goToLoginActivity(CONNECTIVITY_ERROR_EXTRA);
            } else {
                goToLoginActivity(OTHER_ERROR_EXTRA);
                // Show a toast explaining the problem
                Toast.makeText(SignUpActivity.this, R.string.signup_request_error, Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Parses a url string to a Map. Eg "a=1&b=2" would become:
         * Map(
         * "a" => "1",
         * "b" => "2"
         * )
         */
        private Map<String,String> parseConnectionUrl(String url) {
            // Expects each &-separated part to be key=value. A part with no '=' makes valuePair[1]
            // throw, and a repeated key keeps its last value.
            Map<String,String> map = new HashMap<>();
            String[] values = url.split("&");
            for(String val : values) {
                String[] valuePair = val.split("=");
                map.put(valuePair[0], valuePair[1]);
            }
            return map;
        }
    }
}
