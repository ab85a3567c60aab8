/*
 * Applies an HTTP response body carried in an intent extra. It parses the body with Gson, then
 * saves any new settings, queues outbound text messages, records an M-Pesa balance request and
 * queues outbound payments, in that order. Each step saves rows or preferences, requests UI
 * refreshes, and hands the sending work to MessageQueueProcessorService or
 * PaymentQueueProcessorService. Settings are applied first, so the enable checks in later steps
 * run after the new values are saved.
 */
package com.alvora.frontlinesync.intentservice.util;

import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.alvora.frontlinesync.activity.DashboardActivity;
import com.alvora.frontlinesync.intentservice.MessageQueueProcessorService;
import com.alvora.frontlinesync.intentservice.PaymentQueueProcessorService;
import com.alvora.frontlinesync.model.BalanceRequest;
import com.alvora.frontlinesync.model.OutboundPayment;
import com.alvora.frontlinesync.model.OutboundTextMessage;
import com.alvora.frontlinesync.util.DeliveryStatus;
import com.alvora.frontlinesync.util.MpesaPINCodec;
import com.alvora.frontlinesync.util.NullSafeUtils;
import com.alvora.frontlinesync.util.PaymentUtils;
import com.alvora.frontlinesync.util.PreferenceUtils;
import com.alvora.frontlinesync.util.SchedulerUtils;
import com.alvora.frontlinesync.util.ServiceStateUtils;
import com.alvora.frontlinesync.util.UiUtils;
import com.alvora.frontlinesync.util.json.JsonMessage;
import com.alvora.frontlinesync.util.json.JsonPayloadTemplate;
import com.alvora.frontlinesync.util.json.JsonPayment;

import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class HandleHTTPResponseServiceUtil {

    private Context context;
    private final Logger log = Logger.getLogger(HandleHTTPResponseServiceUtil.class);

    public HandleHTTPResponseServiceUtil(Context context) {
        this.context = context;
    }

    public void doWork(Intent i) {

        String response = i.getStringExtra(UploadServiceUtil.JSON_RESPONSE);
        log.info("JSON : " + response);
        JsonPayloadTemplate payloadTemplate = new Gson().fromJson(response, JsonPayloadTemplate.class);
        // An empty body reads as null, and is handled as a body with no fields.
        if (payloadTemplate == null) {
            payloadTemplate = new JsonPayloadTemplate();
        }

        // Config goes first because the sending and M-Pesa handlers below check ServiceStateUtils,
        // which handleConfigUpdate re-initialises after saving.
        handleConfigUpdate(payloadTemplate);
        handleMessagesToSend(payloadTemplate);
        handleMpesaExtras(payloadTemplate);
        handlePaymentsToSend(payloadTemplate);

    }

    /**
     * Returns early when the response has no config block. Otherwise it saves the flags and check
     * interval, resets both last-seen dates to now and stores the M-Pesa state. It then
     * reinitialises service state, reschedules the upload worker and broadcasts a dashboard
     * refresh.
     */
    private void handleConfigUpdate(JsonPayloadTemplate payloadTemplate) {

        log.info("handling config update");

        if (payloadTemplate.config == null) {
            log.info("no config to update, returning");
            return;
        }

        log.info("updating config");

        PreferenceUtils.saveBooleanPreferences(context, PreferenceUtils.SENDING_ENABLED, payloadTemplate.config.sendEnabled);
        PreferenceUtils.saveBooleanPreferences(context, PreferenceUtils.RECEIVING_ENABLED, payloadTemplate.config.receiveEnabled);
        PreferenceUtils.saveBooleanPreferences(context, PreferenceUtils.MISSED_CALLS_ENABLED, payloadTemplate.config.missedCallEnabled);
        PreferenceUtils.saveIntegerPreference(context, PreferenceUtils.CHECK_INTERVAL, payloadTemplate.config.checkInterval);
        PreferenceUtils.setLastMissedCallDate(context, new Date());
        PreferenceUtils.setLastTextMessageReceivedDate(context, new Date());

        // This value can be overridden below: a valid PIN forces MPESA_ENABLED to true even when
        // enableMpesaPayments was false.
        PreferenceUtils.saveBooleanPreferences(context, PreferenceUtils.MPESA_ENABLED, payloadTemplate.config.enableMpesaPayments);

        if (payloadTemplate.config.mpesaPIN != null && payloadTemplate.config.mpesaPIN.trim().length() != 0) {
            log.info("mpesa pin wasn't null. Proceeding to store");
            int decodedPin = MpesaPINCodec.decode(payloadTemplate.config.mpesaPIN);
            // The PIN is checked by the digit count of its decimal form. For example, a decoded
            // value of 123 has length 3 and is stored only if that equals
            // STANDARD_MPESA_PIN_LENGTH; otherwise the stored PIN is left unchanged.
            if ((decodedPin + "").length() != PaymentUtils.STANDARD_MPESA_PIN_LENGTH) {
                log.info("Invalid mpesa pin length");
            } else {
                PreferenceUtils.saveIntegerPreference(context, PreferenceUtils.MPESA_PIN, decodedPin);
                PreferenceUtils.saveBooleanPreferences(context, PreferenceUtils.MPESA_ENABLED, true);
            }
        }

        // These run after every save, so the reinit, the upload worker rescheduling and the
        // dashboard broadcast all follow the storing of the new values.
        ServiceStateUtils.init(context);
        SchedulerUtils.rescheduleUploadServiceWorker(context);
        context.sendBroadcast(new Intent(DashboardActivity.UI_REFRESH_BROADCAST));

        log.info("done updating config");

    }

    /**
     * Acts only when M-Pesa payments are enabled and the response has extras with balanceRequested
     * set. It saves a BalanceRequest row before queuing the payment processor with
     * ACTION_BALANCE_REQUEST.
     */
    private void handleMpesaExtras(JsonPayloadTemplate payloadTemplate) {

        log.info("handling mpesa extras");

        if (!ServiceStateUtils.mpesaPaymentsEnabled(context)) {
            log.info("mpesa payments not enabled, returning");
            return;
        }

        if (payloadTemplate.extras == null) {
            log.info("no payload extras, returning");
            return;
        }

        if (payloadTemplate.extras.balanceRequested) {
            log.info("mpesa balance requested");
            new BalanceRequest().save();
            UiUtils.requestLogActivityUiRefresh(context);
            Intent intent = new Intent();
            intent.setAction(PaymentUtils.ACTION_BALANCE_REQUEST);
            log.info("calling paymentProcessorServiceIntent with action ACTION_BALANCE_REQUEST");
            PaymentQueueProcessorService.enqueueWork(context,intent);
        }

    }

    /**
     * Skips when M-Pesa is off or the list is null or empty. Each payment is matched by
     * payment_id, so a payment already stored reuses its row, keeping the stored recipient and
     * amount, and is set back to QUEUED. For example, a repeated paymentId 42 updates its existing
     * row rather than adding one. The payment processor is queued once, after all rows are saved.
     */
    private void handlePaymentsToSend(JsonPayloadTemplate payloadTemplate) {

        log.info("handling payments to send");

        if (!ServiceStateUtils.mpesaPaymentsEnabled(context)) {
            log.info("mpesa payments not enabled, returning");
            return;
        }

        if (payloadTemplate.outboundPayments == null || payloadTemplate.outboundPayments.size() == 0) {
            log.info("no payments to send, returning");
            return;
        }

        log.info("Saving " + NullSafeUtils.getNullSafeValue(payloadTemplate.outboundPayments.size(), "") + " outbound payments");

        for (JsonPayment p : payloadTemplate.outboundPayments) {
            log.info("Saving payment " + p + " for later sending");
            List<OutboundPayment> existing = OutboundPayment.find(OutboundPayment.class, "payment_id = ?", "" + p.paymentId);
            OutboundPayment toStore;

            if (existing == null || existing.size() == 0) {
                toStore = new OutboundPayment(p.recipient, p.paymentId, p.amount);
            } else {
                toStore = existing.get(0);
            }

            toStore.setDeliveryStatus(DeliveryStatus.QUEUED);

            toStore.save();
            UiUtils.requestLogActivityUiRefresh(context);
        }

        Intent paymentProcessorServiceIntent = new Intent();
        paymentProcessorServiceIntent.setAction(PaymentUtils.ACTION_NEW_PAYMENT);
        log.info("calling paymentProcessorServiceIntent with action ACTION_NEW_PAYMENT");
        PaymentQueueProcessorService.enqueueWork(context,paymentProcessorServiceIntent);
    }

    /**
     * Returns early only when SMS sending is disabled. With an empty or missing list it still
     * queues the message processor, so messages queued earlier are processed again. Every entry
     * becomes a new row dated now, and a null or empty text is stored as a single space.
     */
    private void handleMessagesToSend(JsonPayloadTemplate payloadTemplate) {

        log.info("handling messages to send");

        if (!ServiceStateUtils.smsSendingEnabled(context)) {
            log.info("sms sending is disabled, returning");
            return;
        }

        if (payloadTemplate.messages == null || payloadTemplate.messages.size() == 0) {
            log.info("no messages to send");
        } else {
            log.info("saving " + payloadTemplate.messages.size() + " new messages");
            for (JsonMessage m : payloadTemplate.messages) {

                log.info("Sending message To : " + m.to + " text : " + m.message);

                String message;

                if (m.message == null || m.message.length() == 0) {
                    message = " ";
                } else {
                    message = m.message;
                }

                new OutboundTextMessage(new Date(), m.to, message, m.dispatchId).save();
                UiUtils.requestLogActivityUiRefresh(context);
            }
        }

        log.info("calling messageQueueProcessor");
        MessageQueueProcessorService.enqueueWork(context,new Intent());

    }
}
