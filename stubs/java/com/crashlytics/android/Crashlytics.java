package com.crashlytics.android;

import org.apache.log4j.Logger;

/**
 * Stand-in for Crashlytics (not served here): what the app reports goes to the app's own log.
 */
public class Crashlytics {

    private static final Logger log = Logger.getLogger(Crashlytics.class);

    public static void log(String message) {
        log.info(message);
    }

    public static void logException(Throwable throwable) {
        log.error("reported exception", throwable);
    }
}
