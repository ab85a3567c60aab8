/*
 * Checks whether a newer app build is available and shows an update notification if so. It calls
 * the "getCurrentVersion" HTTPS callable function, takes the "version" field from its result as a
 * string, and parses it as an int. That int is compared with the installed versionCode. The call
 * runs asynchronously, and a HandleLatestVersion callback receives the number only on success.
 * isTimeNowGreaterThanOneDay and the stored last-check time let callers limit checks to about once
 * a day.
 */
package com.alvora.frontlinesync.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.FirebaseFunctionsException;
import com.google.firebase.functions.HttpsCallableResult;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.Date;

import org.apache.log4j.Logger;

public class AppUpdateUtil {

    private static final Logger log = Logger.getLogger(AppUpdateUtil.class);

    private static FirebaseFunctions firebaseFunctions;


    /**
     * Returns 0 when the package info can't be found, so any positive latest version then counts
     * as newer.
     */
    private static int getInstalledVersionCode(Context context) {
        int versionCodeInstalled = 0;

        try {
            versionCodeInstalled = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            log.info("Installed Version is " + versionCodeInstalled);

        } catch (PackageManager.NameNotFoundException ex) {
            log.error(ex);
        }

        return versionCodeInstalled;

    }


        /**
         * Reassigns the shared FirebaseFunctions field on every call. The continuation converts
         * the callable's result by serializing it to JSON and reading "version" back out, whatever
         * map type the SDK returned.
         */
        private static Task<String> getLatestVersionFromFireStore(){
        firebaseFunctions = FirebaseFunctions.getInstance();

        return firebaseFunctions.getHttpsCallable("getCurrentVersion")
                .call()
                .continueWith(new Continuation<HttpsCallableResult, String>() {
                    @Override
                    public String then(@NonNull Task<HttpsCallableResult> task) throws Exception {
                        Gson gson = new Gson();
                        log.info("Method triggered.....");
                        // getResult throws if the callable failed, which makes the continued task
                        // fail too. The listener then sees an unsuccessful task rather than a
                        // string.
                        Object resultObj = task.getResult().getData();
                        String json = gson.toJson(resultObj);
                        JsonObject jsonObject = gson.fromJson(json, JsonObject.class);
                        return  jsonObject.get("version").getAsString();

                    }
                });

    }


    /**
     * Failures are only logged and the callback is never invoked, so the last-check time isn't
     * updated and a later check will try again.
     */
    private static void processFireBaseOnCompleteListener(HandleLatestVersion handleLatestVersion){
        getLatestVersionFromFireStore().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                if (!task.isSuccessful()) {
                    Exception e = task.getException();
                    // Function errors are logged with their code and server details. Any other
                    // exception is logged with its message only.
                    if (e instanceof FirebaseFunctionsException) {
                        FirebaseFunctionsException ffe = (FirebaseFunctionsException) e;
                        FirebaseFunctionsException.Code code = ffe.getCode();
                        Object details = ffe.getDetails();
                        log.error("Error:: " + code + " " + details, ffe);
                        return;
                    }

                    log.error("Error:: " + e);
                    return;
                }
                String results = task.getResult();
                // A null version string is skipped silently. A non-null one is passed to parseInt,
                // for example "42" becomes 42.
                if (results!=null) {

                    int latestVersionCode = Integer.parseInt(results);
                    handleLatestVersion.processLatestVersion(latestVersionCode);
                }
            }
        });
    }





    public static void runCheckAndShowUpdateAvailableNotification(Context context){
        processFireBaseOnCompleteListener(new HandleLatestVersion() {
            @Override
            public void processLatestVersion(int latestVersion) {

                // Example: installed 40 and latest 42 shows the notification. Installed 42 and
                // latest 42 shows nothing.
                if (getInstalledVersionCode(context) < latestVersion) {
                    log.info("A new version is available please update now!!");
                    UiUtils.showUpdateAppNotification(context);
                }
                // Stored whenever a version was obtained, whether or not an update exists. This
                // resets the one-day window.
                PreferenceUtils.setLastTimeVersionChecked(context, new Date().getTime());
                log.info("Installed version = " +getInstalledVersionCode(context) +
                        ". Available Version for Download = " + latestVersion);
            }

        });
    }





    public static Intent  getPlayStoreIntent(Context context){
        String appPackageName =context.getPackageName(); // getPackageName() from Context or Activity object
        Intent intent =new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
        // Pins the intent to that store app's package, so only that app can handle the listing
        // URL.
        intent.setPackage("com.android.vending");
        return intent;
    }

    /**
     * Returns true when the last stored check is at least 24 hours old.
     */
    public static boolean isTimeNowGreaterThanOneDay(Context context) {
        long timeNow = new Date().getTime();
        long lastVersionCheckTime = PreferenceUtils.getLastTimeVersionChecked(context);
        // On the first call the current time is stored, but the comparison below still uses the 0
        // that was read. So the first call returns true, and later calls measure from that stored
        // time.
        if(lastVersionCheckTime == 0) {
            PreferenceUtils.setLastTimeVersionChecked(context, timeNow);
        }
        // 1000*24*60*60 is 86,400,000 ms, which fits in an int. Example: a check stored exactly
        // 86,400,000 ms before now gives true, and one stored 1 ms later gives false.
        long timeOneDayEarlier = timeNow - (1000*24*60*60);
        return  (timeOneDayEarlier >= lastVersionCheckTime);
    }

    /**
     * Callback that receives the parsed latest versionCode once the remote call succeeds.
     */
    public interface HandleLatestVersion {
        void processLatestVersion(int latestVersionCode);
    }
}
