/*
 * Thin typed wrappers over the app's default SharedPreferences, plus the key names the rest of the
 * app stores settings under. Every save helper logs the key and value, then writes with commit(),
 * which persists synchronously before returning. Every read helper takes a caller-supplied default
 * for keys never written. On top of these sit small named getters and setters for individual
 * settings, and the check-interval helpers that map between a stored minute value and its position
 * in CHECK_INTERVALS.
 */
package com.alvora.frontlinesync.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.apache.log4j.Logger;

public class PreferenceUtils {

    private static final Logger log = Logger.getLogger(PreferenceUtils.class);

    public static final String CHECK_FOR_OUTBOUND_MESSAGES_AFTER_COMPLETING_QUEUE = "check_for_outbound_messages_after_completing_queue";
    public static final String MISSED_CALLS_ENABLED = "missed.calls.enabled";

    public static final String RECEIVING_ENABLED = "receive.enabled";

    public static final String SENDING_ENABLED = "sending.enabled";

    public static final String MPESA_ENABLED = "mpesa.enabled";
    public static final String URL_PREF_KEY = "url.pref.key";
    public static final String SECRET_PREF_KEY = "secret.pref.key";

    public static final String THROTTLING_CONFIG = "throttling.config";

    public static final String MPESA_PIN = "mpesa.pin";

    public static final String ERROR_MESSAGE_FOR_SYNC_FAILURE = "error.message.for.sync.failure";

    public static final String DELIVERY_REPORTS_ENABLED = "delivery.reports.enabled";

    public static final String ACTIVE_SUBSCRIPTION_ID = "active.subscription.id";


    /**
     * Holds an epoch time in milliseconds, written by setLastTextMessageReceivedDate and by
     * ServiceStateUtils.resumeSync.
     */
    public static final String LAST_TEXT_MESSAGE_RECEIVED_DATE = "last.text.message.received.date";
    /**
     * The time epoch at which the next periodic sync (check interval) is scheduled
     */
    public static final String NEXT_SYNC_DATE = "next.sync.date";

    /**
     * Minutes; CHECK_INTERVAL stores a value from CHECK_INTERVALS, and 15 sits at index 2.
     */
    public static final int DEFAULT_CHECK_INTERVAL = 15;
    public static final String CHECK_INTERVAL = "check.interval";
    public static final String LAST_SYNC_DEVICE_INFO_DATE = "last.sync.device.info.date";
    public static final String LAST_SYNC_DATE = "last.sync.date";

    /**
     * Holds true while the last outbound sync succeeded; ServiceStateUtils treats a missing value
     * as true.
     */
    public static final String OUTGOING_MESSAGES_SYNC_STATUS = "outgoingmessages.last.sync.failed";

    /**
     * to check the time last checked for update
     */
    public static final String LAST_TIME_VERSION_CHECKED = "last.time.version.checked";

    public static final String FALLBACK_COUNTRY_CODE = "fallback.country.code";

    /**
     * SharedPreference key that holds the last time of missed call
     */
    public static final String LAST_MISSED_CALL_DATE = "last.date";

    /**
     * Allowed sync intervals in minutes, in the order a picker indexes them; 0 makes
     * SchedulerUtils schedule no upload work.
     */
    public static final ArrayList<Integer> CHECK_INTERVALS = new ArrayList<Integer>(Arrays.asList(1, 5, 15, 30, 60, 120, 0));

    /**
     * All helpers share this single default preference file, so every key in the app must be
     * unique across it.
     */
    public static SharedPreferences getSharedPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void saveBooleanPreferences(Context context, String key, boolean value) {
        log.info("setting boolean key = " + key + " = " + value);
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putBoolean(key, value);
        // commit() writes to disk before returning, unlike apply(); its boolean result is not
        // checked here.
        editor.commit();
    }

    public static void saveLongPreference(Context context, String key, long value) {
        log.info("setting long key = " + key + " = " + value);
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putLong(key, value);
        editor.commit();
    }

    public static void saveIntegerPreference(Context context, String key, int value) {
        log.info("setting integer key = " + key + " = " + value);
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public static void saveStringPreference(Context context, String key, String value) {
        log.info("setting string key = " + key + " = " + value);
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        SharedPreferences prefs = getSharedPreferences(context);
        return prefs.getBoolean(key, defaultValue);
    }

    public static String getString(Context context, String key, String defaultValue) {
        SharedPreferences prefs = getSharedPreferences(context);
        return prefs.getString(key, defaultValue);
    }

    public static long getLong(Context context, String key, long defaultValue) {
        SharedPreferences prefs = getSharedPreferences(context);
        return prefs.getLong(key, defaultValue);
    }

    public static int getInteger(Context context, String key, int defaultValue) {
        SharedPreferences prefs = getSharedPreferences(context);
        return prefs.getInt(key, defaultValue);
    }


    public static final String CONFIG_SYNCED = "config.synced";


    public static final String CRASH_REPORT_NOTIFICATION_DISPLAYED = "crash.report.notification.displayed";

    public static void setLastMissedCallDate(Context context, Date date) {
        saveLongPreference(context, LAST_MISSED_CALL_DATE, date.getTime());
    }

    public static void setLastTextMessageReceivedDate (Context context, Date date) {
        saveLongPreference(context, LAST_TEXT_MESSAGE_RECEIVED_DATE, date.getTime());
    }

    /**
     * Turns the stored minutes back into a list position, e.g. the default 15 gives 2 and 60 gives
     * 4; a stored value not in CHECK_INTERVALS gives -1.
     */
    public static int getCurrentCheckIntervalIndex(Context context) {
        int checkInterval = getInteger(context, CHECK_INTERVAL, DEFAULT_CHECK_INTERVAL);
        return CHECK_INTERVALS.indexOf(checkInterval);
    }

    public static void setCheckInterval(Context context, int index) {
        // Stores the minutes at that position rather than the index, e.g. index 3 stores 30; an
        // index outside 0–6 throws IndexOutOfBoundsException.
        saveIntegerPreference(context, CHECK_INTERVAL, CHECK_INTERVALS.get(index));
    }

    public static void setErrorMessageForSyncFailure(final Context _context, String errorMessage){
        saveStringPreference(_context, ERROR_MESSAGE_FOR_SYNC_FAILURE, errorMessage);
    }

    public static String getErrorMessageForSyncFailure(final Context _context){
        // Returns an empty string when no failure message has been saved.
        return getString(_context, ERROR_MESSAGE_FOR_SYNC_FAILURE, "");
    }

    public static void setDeliveryReports(final Context _context, boolean value){
        saveBooleanPreferences(_context, DELIVERY_REPORTS_ENABLED, value);
    }

    public static Boolean getDeliveryReportsStatus(final Context _context ){
        return getBoolean(_context, DELIVERY_REPORTS_ENABLED, false);
    }


    public static void setDefaultSimId(final Context _context, int activeSimId){
        saveIntegerPreference(_context, ACTIVE_SUBSCRIPTION_ID, activeSimId);

    }

    public static int getDefaultSimId(final Context _context){
        // Returns 0 when no SIM has been chosen yet.
        return getInteger(_context, ACTIVE_SUBSCRIPTION_ID, 0);
    }


    public static void setLastTimeVersionChecked(final Context _context, long lastTimeVersionChecked) {
        saveLongPreference(_context, LAST_TIME_VERSION_CHECKED, lastTimeVersionChecked);
    }

    public static Long getLastTimeVersionChecked(final Context _context) {
        return getLong(_context, LAST_TIME_VERSION_CHECKED, 0L);
    }
}
