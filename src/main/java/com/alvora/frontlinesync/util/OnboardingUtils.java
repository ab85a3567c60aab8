/*
 * Decides which screen the app opens after the splash screen and checks the permissions it needs.
 * The checks run in a fixed order: missing permissions, then missing configuration, then
 * unaccepted terms, then the dashboard. The first check that applies wins, and the calling
 * activity is always finished so it doesn't stay on the back stack.
 */
package com.alvora.frontlinesync.util;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.alvora.frontlinesync.activity.AskForPermissionsActivity;
import com.alvora.frontlinesync.activity.DashboardActivity;
import com.alvora.frontlinesync.activity.SplashScreenActivity;
import com.alvora.frontlinesync.activity.TermsOfServiceActivity;
import com.alvora.frontlinesync.activity.configure.FrontlinecloudLoginActivity;

import org.apache.log4j.Logger;

public class OnboardingUtils {

    private final static Logger log = Logger.getLogger(SplashScreenActivity.class);
    /**
     * Every permission here must be granted before onboarding moves past the permissions screen.
     * Permissions granted at install time still pass the check, so including them doesn't block
     * anyone.
     */
    public static String appPermissions[] = { Manifest.permission.READ_CALL_LOG,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.INTERNET,
            Manifest.permission.RECEIVE_BOOT_COMPLETED,
            Manifest.permission.RECEIVE_SMS,
            Manifest.permission.READ_SMS,
            Manifest.permission.SEND_SMS,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};

    /*
      call this method in the splash screen. it will start the correct path.
     */
    public static void start(Activity activity) {
        // The notification channel is created on every start, whichever branch follows.
        UiUtils.createNotificationChannel(activity.getApplicationContext());
        if (atLeastOnePermissionNotGranted(activity)) {
            Intent intent = new Intent(activity, AskForPermissionsActivity.class);
            activity.startActivity(intent);
            activity.finish();
        } else if (isNotFullyConfigured(activity)) {
            Intent intent = new Intent(activity, FrontlinecloudLoginActivity.class);
            activity.startActivity(intent);
            activity.finish();
        } else if (!TermsOfServiceUtils.isTermsOfServiceAccepted(activity.getApplicationContext())) {
            Intent intent = new Intent(activity.getApplicationContext(), TermsOfServiceActivity.class);
            intent.putExtra(TermsOfServiceUtils.TERMS_OF_SERVICE_LAUNCH_SOURCE, TermsOfServiceLaunchSource.SPLASH_SCREEN.toString());
            activity.startActivity(intent);
            activity.finish();
        } else {
            Intent intent = new Intent(activity, DashboardActivity.class);
            activity.startActivity(intent);
            activity.finish();
        }
    }

    private static boolean isNotFullyConfigured(Activity activity) {
        SharedPreferences sharedPrefs = PreferenceUtils.getSharedPreferences(activity.getApplicationContext());
        String url = sharedPrefs.getString(PreferenceUtils.URL_PREF_KEY, null);
        // Only a missing URL counts as unconfigured. An empty stored string is treated as
        // configured.
        return  (null == url ) ? true : false;
    }


    private static boolean atLeastOnePermissionNotGranted(Activity activity) {
        boolean isNotGranted =  false;
        for (int i = 0; i < appPermissions.length; i++) {
            // Stops at the first permission that isn't granted, so the log lists the granted ones
            // before it and the first missing one. Later permissions aren't checked.
            if (ContextCompat.checkSelfPermission(activity, appPermissions[i]) != PackageManager.PERMISSION_GRANTED) {
                isNotGranted = true;
                log.info(appPermissions[i] + " not granted");
                break;
            } else {
                log.info(appPermissions[i] + " granted");
            }
        }
        return isNotGranted;
    }
}
