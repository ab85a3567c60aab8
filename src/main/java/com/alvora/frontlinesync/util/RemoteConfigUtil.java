/*
 * Wraps Firebase Remote Config behind one lazily created static instance. Every entry point first
 * calls initRemoteConfig, which creates and configures the instance on first use and registers the
 * bundled XML defaults. Reads return the currently active value for a key. fetchRemoteConfig pulls
 * new values in the background and activates them only when the fetch succeeds, so the defaults or
 * the previously activated values stay in effect otherwise.
 */
package com.alvora.frontlinesync.util;

import android.app.Activity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.alvora.frontlinesync.R;

import org.apache.log4j.Logger;

public class RemoteConfigUtil {
   
    static final Logger log = Logger.getLogger(RemoteConfigUtil.class);

    /**
     * Remote Config key name, read through getRemoteConfigAsLong.
     */
    public static final String STALE_THRESHHOLD = "mark_outbound_message_stale_threshold";

    /**
     * Created once by initRemoteConfig and then shared by all calls.
     */
    static FirebaseRemoteConfig mFirebaseRemoteConfig;

    public static Long getRemoteConfigAsLong(final String key) {
        initRemoteConfig();
        // Returns the active value, else the bundled default, else Firebase's static long default
        // of zero when neither has the key.
        return mFirebaseRemoteConfig.getLong(key);
    }

    /**
     * Loads the default configuration settings file->res/xml/remote_config_defaults
     */
    public static void initRemoteConfig() {
        if(mFirebaseRemoteConfig == null) {
            mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                    .build();
            mFirebaseRemoteConfig.setConfigSettings(configSettings);
        }

        // The defaults are set again on every call, not only when the instance is first created.
        mFirebaseRemoteConfig.setDefaults(R.xml.remote_config_defaults);

    }

    /**
     * Fetches new remote config  and sets it into place to be used within the app.
     * @param activity
     */
    public static void fetchRemoteConfig(final Activity activity) {
        initRemoteConfig();
        // The argument is a cache expiry in seconds, so values fetched less than an hour ago are
        // reused instead of contacting the server.
        mFirebaseRemoteConfig.fetch(3600)
                .addOnCompleteListener(activity, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (task.isSuccessful()) {
                            log.info("task successful. Activate the fetched data");
                            // Fetched values are not used until activated; only after this do
                            // reads return them.
                            mFirebaseRemoteConfig.activateFetched();

                        } else {
                            log.info("task failed. Will use the default values");
                        }

                    }
                });
    }

}
