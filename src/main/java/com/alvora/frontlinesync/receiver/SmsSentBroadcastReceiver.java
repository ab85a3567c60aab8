/*
 * Turns the result of an outgoing SMS send into a stored status for that message, then asks the
 * log screen to refresh. The result comes from getResultCode, which holds the code set when the
 * sent PendingIntent fired. The message id travels in the intent extras under "outboundMessageId".
 */
package com.alvora.frontlinesync.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;

import com.alvora.frontlinesync.util.DeliveryStatus;
import com.alvora.frontlinesync.util.TextMessageUtils;
import com.alvora.frontlinesync.util.UiUtils;

import org.apache.log4j.Logger;

public class SmsSentBroadcastReceiver extends BroadcastReceiver {

    private final Logger log = Logger.getLogger(SmsSentBroadcastReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        // getExtras() must not be null here. A missing "outboundMessageId" key reads as 0.
        long messageId = intent.getExtras().getLong("outboundMessageId");
        switch (getResultCode()) {
            // Only RESULT_OK marks the message SENT, with no error code. Every other result marks
            // it FAILED.
            case Activity.RESULT_OK:
                log.info("message success");
                TextMessageUtils.updateOutgoingMessageStatus(context, messageId, DeliveryStatus.SENT, null);
                break;
            // Each SmsManager failure is stored with its own constant as the error code, so a
            // stored record keeps the exact cause, for example radio off versus no service.
            case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                log.info("message failed : SmsManager.RESULT_ERROR_GENERIC_FAILURE");
                TextMessageUtils.updateOutgoingMessageStatus(context, messageId, DeliveryStatus.FAILED, SmsManager.RESULT_ERROR_GENERIC_FAILURE);
                break;
            case SmsManager.RESULT_ERROR_RADIO_OFF:
                log.info("message failed  : SmsManager.RESULT_ERROR_RADIO_OFF");
                TextMessageUtils.updateOutgoingMessageStatus(context, messageId, DeliveryStatus.FAILED, SmsManager.RESULT_ERROR_RADIO_OFF);
                break;
            case SmsManager.RESULT_ERROR_NULL_PDU:
                log.info("message failed : SmsManager.RESULT_ERROR_NULL_PDU");
                TextMessageUtils.updateOutgoingMessageStatus(context, messageId, DeliveryStatus.FAILED, SmsManager.RESULT_ERROR_NULL_PDU);
                break;
            case SmsManager.RESULT_ERROR_NO_SERVICE:
                log.info("message failed : SmsManager.RESULT_ERROR_NO_SERVICE");
                TextMessageUtils.updateOutgoingMessageStatus(context, messageId, DeliveryStatus.FAILED, SmsManager.RESULT_ERROR_NO_SERVICE);
                break;
            // Any code not listed, including carrier-specific ones, is still recorded as FAILED
            // with its raw value.
            default:
                log.info("message failed : some other problem with error code " + getResultCode());
                TextMessageUtils.updateOutgoingMessageStatus(context, messageId, DeliveryStatus.FAILED, getResultCode());
                break;
        }
        // Runs after every outcome so the log screen shows the new status.
        UiUtils.requestLogActivityUiRefresh(context);
    }
}
