/*
 * Records the delivery report for an outgoing SMS. RESULT_OK stores the message as SENT and
 * RESULT_CANCELED stores it as FAILED; no error code is kept in either case.
 */
package com.alvora.frontlinesync.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alvora.frontlinesync.util.DeliveryStatus;
import com.alvora.frontlinesync.util.TextMessageUtils;
import com.alvora.frontlinesync.util.UiUtils;

import org.apache.log4j.Logger;

public class TextMessageDeliveredReciever extends BroadcastReceiver {
    private final Logger log = Logger.getLogger(SmsSentBroadcastReceiver.class);

    @Override
    public void onReceive(final Context context, Intent intent) {
        long messageId = intent.getExtras().getLong("outboundMessageId");
        // Result codes other than these two leave the stored status unchanged, but the UI refresh
        // below still runs.
        switch (getResultCode()) {
            case Activity.RESULT_OK:
                log.info("Message Delivered!");
                // A confirmed delivery is stored as SENT, the same code used when a send succeeds.
                TextMessageUtils.updateOutgoingMessageStatus(context, messageId, DeliveryStatus.SENT, null);
                break;
            case Activity.RESULT_CANCELED:
                log.info("Message Delivery Failed!!");
                TextMessageUtils.updateOutgoingMessageStatus(context, messageId, DeliveryStatus.FAILED, null);
                break;
        }

        UiUtils.requestLogActivityUiRefresh(context);
    }
}
