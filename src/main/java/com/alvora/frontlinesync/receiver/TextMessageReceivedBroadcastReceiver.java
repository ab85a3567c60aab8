/*
 * Queues TextMessageReporterService work for incoming SMS broadcasts, but only when app sync is on
 * and receiving is enabled. The work intent carries only the RetryDbFetch flag, not the message
 * content from the broadcast.
 */
package com.alvora.frontlinesync.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alvora.frontlinesync.intentservice.TextMessageReporterService;
import com.alvora.frontlinesync.util.Constants;
import com.alvora.frontlinesync.util.PreferenceUtils;

import org.apache.log4j.Logger;

public class TextMessageReceivedBroadcastReceiver extends BroadcastReceiver {
    private final static Logger log = Logger.getLogger(TextMessageReceivedBroadcastReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        log.info("onReceive called");
        // Receiving defaults to enabled. Sync defaults to disabled, so on a fresh install nothing
        // is queued until sync is stored as on.
        boolean receiveEnabled = PreferenceUtils.getSharedPreferences(context).getBoolean(PreferenceUtils.RECEIVING_ENABLED, true);
        if (PreferenceUtils.getBoolean(context, Constants.SyncState.APP_SYNC_STATE, false) && receiveEnabled) {
            log.info("will upload text message. Calling TextMessageReporterService");
            Intent intentWithDbId = new Intent();
            intentWithDbId.putExtra("RetryDbFetch", true);
            TextMessageReporterService.enqueueWork(context, intentWithDbId);
        }
    }
}
