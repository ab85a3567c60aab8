/*
 * Handles each LOGIN_ACTION intent on the IntentService worker thread. It builds a JSON object
 * holding the username and password from the intent's extras. It posts that object to the given
 * URL, or to the cloud login address when no URL is given. It then broadcasts the status code and
 * the response body. Any exception while posting or reading is turned into a CONNECTION_ERROR flag
 * instead, so every handled intent yields exactly one broadcast.
 */
package com.alvora.frontlinesync.intentservice;

import android.app.IntentService;
import android.content.Intent;

import com.google.gson.Gson;
import com.alvora.frontlinesync.activity.configure.FrontlinecloudLoginActivity;
import com.alvora.frontlinesync.intentservice.util.UploadServiceUtil;
import com.alvora.frontlinesync.util.LoginUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

/**
 * Posts the login form to the sync server and broadcasts the answer as CLOUD_LOGIN_RESPONSE, which
 * FrontlinecloudLoginActivity receives.
 */
public class LoginService extends IntentService {

    private final Logger log = Logger.getLogger(LoginService.class);

    /**
     * The name passed to super names the service's worker thread.
     */
    public LoginService() {
        super("LoginService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Null intents and other actions return before any broadcast, so the login screen hears
        // nothing for them.
        if (intent == null || !LoginUtils.LOGIN_ACTION.equals(intent.getAction())) {
            return;
        }
        // A null URL means a cloud login.
        String url = intent.getStringExtra(LoginUtils.URL_EXTRA);
        if (url == null) {
            url = FrontlinecloudLoginActivity.CLOUD_URL + FrontlinecloudLoginActivity.LOGIN_URL;
        }
        Map<String, String> credentials = new HashMap<>();
        credentials.put("username", intent.getStringExtra(LoginUtils.EMAIL_EXTRA));
        credentials.put("password", intent.getStringExtra(LoginUtils.PASSWORD_EXTRA));

        // setPackage keeps the answer, which may hold the server's reply to the credentials,
        // inside this app.
        Intent loginResponse = new Intent(UploadServiceUtil.CLOUD_LOGIN_RESPONSE).setPackage(getPackageName());
        try {
            HttpPost httppost = new HttpPost(url);
            httppost.setEntity(new StringEntity(new Gson().toJson(credentials), "UTF-8"));
            httppost.setHeader(new BasicHeader("Content-Type", "application/json; charset=UTF-8"));
            HttpResponse response = new DefaultHttpClient().execute(httppost);
            log.info("login to " + url + " answered " + response.getStatusLine().getStatusCode());
            // Every status code is passed on, errors included, and the receiver decides what it
            // means. The body is read as UTF-8 text.
            loginResponse.putExtra(UploadServiceUtil.RESPONSE_CODE, response.getStatusLine().getStatusCode());
            loginResponse.putExtra(UploadServiceUtil.CLOUD_LOGIN_RESPONSE_EXTRA, EntityUtils.toString(response.getEntity(), "UTF-8"));
        } catch (Exception e) {
            log.error("could not reach " + url, e);
            loginResponse.putExtra(UploadServiceUtil.CONNECTION_ERROR, true);
        }
        sendBroadcast(loginResponse);
    }
}
