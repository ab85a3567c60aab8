/*
 * Starts a login by sending LoginService the LOGIN_ACTION action together with the username,
 * password and local URL as intent extras.
 */
package com.alvora.frontlinesync.util;

import android.content.Context;
import android.content.Intent;

import com.alvora.frontlinesync.intentservice.LoginService;

public class LoginUtils {

    /**
     * LOGIN_TO_CLOUD and LOGIN_ACTION hold different strings, and only LOGIN_ACTION is set on the
     * intent built below.
     */
    public static final String LOGIN_TO_CLOUD = "loginToCloud" ;

    public static final String URL_EXTRA = "localUrl" ;

    public static final String LOGIN_ACTION = "logInToCloud";

    public static final String PASSWORD_EXTRA = "password";


    /**
     * Despite its name, this key holds the username argument under the extra name "username".
     */
    public static final String EMAIL_EXTRA ="username";

    public static void attemptLogin(Context context,
                              final String username, final String password, final String localUrl){
        context.startService( new Intent(context, LoginService.class)
                .setAction(LOGIN_ACTION)
                .putExtra(EMAIL_EXTRA, username)
                .putExtra(URL_EXTRA, localUrl)
                .putExtra(PASSWORD_EXTRA, password));

    }

}
