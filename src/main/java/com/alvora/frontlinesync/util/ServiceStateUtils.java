/*
 * Reads and changes the app's on/off and feature states through PreferenceUtils. The feature
 * checks treat a never-stored flag as enabled. toggleGlobalOnOffStatus starts or cancels upload
 * work, and routes the state change through updateAppSyncStatus, which saves it and broadcasts
 * only on a real change. When switching off, it records when sync stopped. resumeSync later uses
 * that time to move the missed-call and SMS dates back before queuing the reporter services. init
 * shows or hides the background-sync notification, but only while the app is on.
 */
package com.alvora.frontlinesync.util;

import android.content.Context;
import android.content.Intent;

import com.alvora.frontlinesync.intentservice.MissedCallReporterService;
import com.alvora.frontlinesync.intentservice.TextMessageReporterService;

import java.util.Date;

import org.apache.log4j.Logger;

public class ServiceStateUtils {

    private static final Logger log = Logger.getLogger(ServiceStateUtils.class);

    /**
     * Returns the status of SMS sending.
     */
    public static boolean smsSendingEnabled(Context context) {

        return PreferenceUtils.getBoolean(context, PreferenceUtils.SENDING_ENABLED, true);
    }

    /**
     * Returns the status of SMS receiving.
     */
    public static boolean smsReceivingEnabled(Context context) {
        return PreferenceUtils.getBoolean(context, PreferenceUtils.RECEIVING_ENABLED, true);
    }

    public static boolean mpesaPaymentsEnabled(Context context){
       return PreferenceUtils.getBoolean(context, PreferenceUtils.MPESA_ENABLED, true);
    }

    /**
     * Returns the Mpesa PIN
     * @param context
     * @return
     */

    public static int getMpesaPin(Context context){

        // Returns the PIN as an int, or DEFAULT_MPESA_PIN when none is stored; PaymentUtils
        // converts it to text for the menu inputs.
        return PreferenceUtils.getInteger(context, PreferenceUtils.MPESA_PIN, PaymentUtils.DEFAULT_MPESA_PIN);
    }

    /**
     * Returns the status of missed call reporting
     */
    public static boolean missedCallEnabled(Context context) {
        return PreferenceUtils.getBoolean(context, PreferenceUtils.MISSED_CALLS_ENABLED, true);
    }

    public static int getSyncFrequency(Context context) {
        // Minutes, defaulting to 15 when unset.
        return PreferenceUtils.getInteger(context, PreferenceUtils.CHECK_INTERVAL, PreferenceUtils.DEFAULT_CHECK_INTERVAL);
    }

    /**
     * Shows or hides the background syncing notification; does nothing while the app is off
     * @param context
     */
    public static void init(Context context) {
        if (!isAppOn(context))
            return;

        if (UiUtils.shouldShowNotification(context)) {
            UiUtils.showSyncingInBackgroundNotification(context);
        }
        else {

            UiUtils.hideSyncingInBackgroundNotification(context);
        }
    }


    public static void toggleGlobalOnOffStatus(Context context, boolean on) {
        if (on) {
            log.info("Switching app on");
            SchedulerUtils.scheduleUploadServiceWorker(context);
            updateAppSyncStatus(context, true);
            // After the state is saved, as init does nothing while the app is off.
            init(context);
        } else {
            log.info("Switching app off");
            SchedulerUtils.cancelUploadServiceWorker(context);
            // The switch-off time is stored so that resumeSync can later report events from that
            // moment onward.
            PreferenceUtils.saveLongPreference(context, Constants.SyncState.SYNC_DISABLE_TIME, System.currentTimeMillis());
            updateAppSyncStatus(context, false);
        }

    }

    public static boolean isAppOn(Context context) {
        return PreferenceUtils.getBoolean(context, Constants.SyncState.APP_SYNC_STATE, true);
    }

    public static void resumeSync(Context context) {
        // report missed calls and messages received since sync was switched off
        try {
            if (missedCallEnabled(context)) {
                // The last missed-call date is set to the switch-off time, or to now if none was
                // recorded, before the reporter service is queued.
                PreferenceUtils.saveLongPreference(context, PreferenceUtils.LAST_MISSED_CALL_DATE, PreferenceUtils.getLong(context, Constants.SyncState.SYNC_DISABLE_TIME, new Date().getTime()));
                Intent missedCallIntentService = new Intent();
                MissedCallReporterService.enqueueWork(context, missedCallIntentService);
            }

            if (smsReceivingEnabled(context)) {
                // Same as above for received text messages, using the same switch-off time.
                PreferenceUtils.saveLongPreference(context, PreferenceUtils.LAST_TEXT_MESSAGE_RECEIVED_DATE, PreferenceUtils.getLong(context, Constants.SyncState.SYNC_DISABLE_TIME, new Date().getTime()));
                Intent messageIntentService = new Intent();
                TextMessageReporterService.enqueueWork(context, messageIntentService);
            }
            init(context);
        } catch (Exception ex) {
            log.error("resumeSync", ex);
        }
    }

    private static void updateAppSyncStatus(Context context, boolean on) {
        log.info("Toggling sync status:" + on);
        // A state never stored counts as a change either way, so it is saved and announced.
        boolean existingStatus = PreferenceUtils.getBoolean(context, Constants.SyncState.APP_SYNC_STATE, !on);
        if (existingStatus != on) {
            PreferenceUtils.saveBooleanPreferences(context, Constants.SyncState.APP_SYNC_STATE, on);
            Intent intent = new Intent();
            intent.setAction(Constants.BroadCasts.APP_SYNC_STATE_TOGGLED);
            context.sendBroadcast(intent);
        }
        // The notification is hidden whenever the app is switched off, even if the state was
        // already off.
        if (!on)
            UiUtils.hideSyncingInBackgroundNotification(context);
    }


    public static boolean outboundTextMessagesSyncSuccessful(Context activity) {
        // A missing value counts as success.
        return PreferenceUtils.getBoolean(activity, PreferenceUtils.OUTGOING_MESSAGES_SYNC_STATUS, true);
    }

    public static void setOutboundMessageSyncStatus(Context context, boolean isSyncSuccessful) {
        PreferenceUtils.saveBooleanPreferences(context, PreferenceUtils.OUTGOING_MESSAGES_SYNC_STATUS, isSyncSuccessful);
    }

}
