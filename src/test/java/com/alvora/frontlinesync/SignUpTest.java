/*
 * Checks the sign-up web page flow: the page and headers SignUpActivity loads, the redirect that
 * stores the connection and turns the app on, and the return to login when the page cannot be
 * reached. Both tests drive the WebViewClient the activity installed, reached through
 * Robolectric's WebView shadow.
 */
package com.alvora.frontlinesync;

import static com.alvora.frontlinesync.TestSupport.context;
import static com.alvora.frontlinesync.TestSupport.next;
import static com.alvora.frontlinesync.TestSupport.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alvora.frontlinesync.activity.SignUpActivity;
import com.alvora.frontlinesync.activity.configure.FrontlinecloudLoginActivity;
import com.alvora.frontlinesync.activity.configure.SyncConfigActivity;
import com.alvora.frontlinesync.util.DeviceUtils;
import com.alvora.frontlinesync.util.PreferenceUtils;
import com.alvora.frontlinesync.util.ServiceStateUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    @Test
    public void theSignUpRedirectSetsThePhoneUp() {
        SignUpActivity activity = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.signup_webview);
        assertEquals("https://cloud.signup-service.example/register/details", shadowOf(webView).getLastLoadedUrl());
        // The extra headers carry the sign-up source, the device's manufacturer and model joined
        // by a space, and the id from DeviceUtils.getDeviceId.
        Map<String, String> headers = shadowOf(webView).getLastAdditionalHttpHeaders();
        assertEquals("frontline-sync", headers.get("remote-signup"));
        assertEquals(Build.MANUFACTURER + " " + Build.MODEL, headers.get("phone-id"));
        assertEquals(DeviceUtils.getDeviceId(), headers.get("device-identifier"));

        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The client takes over the app's own redirect scheme. It appends the id 31 to the cloud
        // URL's API path, saves the secret, turns the app on, and opens sync config with SETUP
        // set.
        assertTrue(client.shouldOverrideUrlLoading(webView, "frontlinesync://signupactivity?id=31&secret=new-secret"));
        assertEquals(FrontlinecloudLoginActivity.CLOUD_URL + "/api/1/frontlinesync/31", PreferenceUtils.getString(context(), "url.pref.key", null));
        assertEquals("new-secret", PreferenceUtils.getString(context(), "secret.pref.key", null));
        assertTrue(ServiceStateUtils.isAppOn(context()));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SyncConfigActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("SETUP", false));
    }

    @Test
    public void anUnreachableSignUpPageSendsTheUserBackToLoginWithTheConnectivityError() {
        SignUpActivity activity = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.signup_webview);
        // A host lookup error on the sign-up page opens login with the connection error view shown
        // and finishes the sign-up activity.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP,
                "host not found", "https://cloud.signup-service.example/register/details");
        FrontlinecloudLoginActivity login = next(activity, FrontlinecloudLoginActivity.class);
        assertTrue(shows(login, R.id.connection_error));
        assertTrue(activity.isFinishing());
    }
}
