package com.alvora.frontlinesync;

import androidx.work.Configuration;

import com.google.firebase.FirebaseApp;
import com.orm.SugarApp;

/**
 * The application: Sugar ORM opens its database here, the file log is configured, and WorkManager
 * initialises on demand from getWorkManagerConfiguration.
 */
public class FrontlineSyncApplication extends SugarApp implements Configuration.Provider {

    @Override
    public void onCreate() {
        super.onCreate();
        ConfigureLog4J.configure(this);
        FirebaseApp.initializeApp(this);
    }

    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().setDefaultProcessName(getPackageName()).build();
    }
}
