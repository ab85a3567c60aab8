/*
 * Detects missed calls from phone-state broadcasts and queues MissedCallReporterService work when
 * they happen. It does this only when app sync is on and missed-call watching is enabled. It
 * remembers the previous call state between broadcasts, because each broadcast only reports the
 * current state.
 */
package com.alvora.frontlinesync.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.alvora.frontlinesync.intentservice.MissedCallReporterService;
import com.alvora.frontlinesync.util.Constants;
import com.alvora.frontlinesync.util.PreferenceUtils;

import org.apache.log4j.Logger;

public class CallStateChangeBroadcastReceiver extends BroadcastReceiver {

    private static final Logger log = Logger.getLogger(CallStateChangeBroadcastReceiver.class);
    /**
     * Static because the system creates a new receiver instance for each broadcast, so only a
     * class-level field keeps the previous state. It starts as null, so the first broadcast after
     * the process starts can never count as a missed call.
     */
    static String lastState;

    @Override
    public void onReceive(Context context, Intent intent) {
        log.info("CallStateChange broadcast received");
        // Missed-call watching defaults to on, but the sync state defaults to off, so nothing is
        // reported until sync has been stored as enabled.
        boolean isWatchingMissedCalls = PreferenceUtils.getBoolean(context, PreferenceUtils.MISSED_CALLS_ENABLED, true);
        if (PreferenceUtils.getBoolean(context, Constants.SyncState.APP_SYNC_STATE, false) && isWatchingMissedCalls) {
            // Worked sequence: RINGING then IDLE reports a missed call. RINGING, then OFFHOOK
            // (answered), then IDLE does not, because lastState is OFFHOOK when IDLE arrives.
            String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            // a ringing phone that goes idle without being answered is a missed call
            if (lastState != null && lastState.equals(TelephonyManager.EXTRA_STATE_RINGING) && state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                log.info("Missed call will be uploaded. Calling MissedCallReporterService");
                // The intent carries no call details, only the RetryDbFetch flag.
                Intent intentWithDbId = new Intent();
                intentWithDbId.putExtra("RetryDbFetch", true);
                MissedCallReporterService.enqueueWork(context, intentWithDbId);
            }
            // Updated only while both settings are on, so states seen while reporting is disabled
            // are never remembered.
            lastState = state;
        }
    }

}
