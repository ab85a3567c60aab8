/*
 * Reads received SMS from the device inbox, hands outbound messages to the platform SmsManager,
 * and records the resulting statuses on stored message rows. sendOutboundMessage attaches sent and
 * delivery PendingIntents that carry the row id. A receiver can then call
 * updateOutgoingMessageStatus, which re-queues a failed send through MessageQueueProcessorService
 * until the stored attempt count reaches 2, and which then asks the dashboard to refresh. The
 * throttling checks read the configured option index from preferences and count recent outbound
 * rows in a thirty-minute window.
 */
package com.alvora.frontlinesync.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;

import com.crashlytics.android.Crashlytics;
import com.alvora.frontlinesync.BuildConfig;
import com.alvora.frontlinesync.intentservice.MessageQueueProcessorService;
import com.alvora.frontlinesync.model.InboundTextMessage;
import com.alvora.frontlinesync.model.OutboundTextMessage;
import com.alvora.frontlinesync.model.ThrottlingConfig;
import com.alvora.frontlinesync.util.json.CustomErrorCode;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class TextMessageUtils  {
    public static final String ADDRESS_COLUMN = "address";
    public static final String DATE_COLUMN = "date";
    public static final String BODY_COLUMN = "body";
    public static final String SENT_INTENT = "alvora.frontlinesync.SMS_SENT";
    public static final String DELIVERED_INTENT = "alvora.frontlinesync.SMS_DELIVERED";
    /**
     * Shared by all callers and reassigned on every sendOutboundMessage call according to the SIM
     * choice, so it only reflects the most recent send.
     */
    private static SmsManager smsManager;
    private static final String SIMPLE_CLASS_NAME = TextMessageUtils.class.getSimpleName();
    private static final Logger log = Logger.getLogger(TextMessageUtils.class);

    /**
     * Returns inbox rows strictly newer than since, compared in epoch milliseconds against the
     * date column, newest first. A failed query is only printed and leaves the cursor null. A
     * failure and an empty result therefore both return null rather than an empty list, so callers
     * must check for null.
     */
    public static List<InboundTextMessage> getInboundMessagesSince(Date since, Context context) {
        Cursor cursor = null;
        Uri uri = Uri.parse("content://sms/inbox");

        try{
            cursor = context.getContentResolver().query(uri,    //uri
                                                        null,   //projection
                                                        "date > ? ",
                                                        new String[]{""+since.getTime()},  //selection
                                                        "date DESC ");
        }catch(Exception e){
            e.printStackTrace();

        }

        List<InboundTextMessage> messages = new ArrayList<InboundTextMessage>();

        if (cursor == null || cursor.getCount() == 0) {
            if (cursor != null) {
                cursor.close();
            }
            return null;
        }

        cursor.moveToFirst();

        do {
            // The sender address is converted with PhoneNumberUtils.getInternationalPhoneNumber
            // before the message object is built, so stored numbers are in the form that method
            // returns.
            String phoneNumber = PhoneNumberUtils.getInternationalPhoneNumber(context,cursor.getString(cursor.getColumnIndex(ADDRESS_COLUMN)),false);
            String smsBody = cursor.getString(cursor.getColumnIndexOrThrow(BODY_COLUMN));
            long timeStamp  = cursor.getLong(cursor.getColumnIndexOrThrow(DATE_COLUMN));
            log.info(phoneNumber+" # "+smsBody+" # "+" # "+timeStamp);
            messages.add(new InboundTextMessage(timeStamp, phoneNumber, smsBody));
        } while(cursor.moveToNext());

        cursor.close();

        return messages;
    }

    public static void sendOutboundMessage(Context context, OutboundTextMessage outboundTextMessage) {
        log.info("ENTRY preparing to send message with dispatchId : "+ outboundTextMessage.getDispatchId());

        String messageText = outboundTextMessage.getText();
        String destinationNumber = outboundTextMessage.getDestinationNumber();
        int simId = PreferenceUtils.getDefaultSimId(context);

        long outboundMessageId = outboundTextMessage.getId();

        // SIM choice happens only on API 22 and later, where per-subscription managers exist. A
        // non-zero preferred SIM id wins, then the system default SMS subscription if it is valid,
        // then subscription id 1. Any exception during that choice falls back to
        // SmsManager.getDefault(), which older releases always use.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            try{
                int defaultSmsSubscriptionId = SmsManager.getDefaultSmsSubscriptionId();
                if (simId != 0) {
                    log.info("Using the preferred SIM");
                    smsManager = SmsManager.getSmsManagerForSubscriptionId(simId);
                } else if (defaultSmsSubscriptionId != SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
                    log.info("Using the System Default SIM");
                    smsManager = SmsManager.getSmsManagerForSubscriptionId(defaultSmsSubscriptionId);
                }
                else {
                    log.info("Using the First SIM");
                    smsManager = SmsManager.getSmsManagerForSubscriptionId(1);
                }
            }
            catch(Exception e){
                log.error(e);
                log.error("Using the default SmsManager because of "+e.toString());
                smsManager = SmsManager.getDefault();
            }
        }
        else {
            smsManager = SmsManager.getDefault();
        }

        // divideMessage splits text longer than one SMS into parts. The delivery list stays null
        // when delivery reports are disabled in preferences, and passing null to
        // sendMultipartTextMessage requests no delivery callbacks.
        ArrayList<String> messageParts = smsManager.divideMessage(messageText);
        ArrayList<PendingIntent> pendingIntentsWhenSent = new ArrayList<PendingIntent>();
        ArrayList<PendingIntent> pendingIntentsWhenDelivered = null;

        if (PreferenceUtils.getDeliveryReportsStatus(context)) {
            pendingIntentsWhenDelivered = new ArrayList<PendingIntent>();
        }

        Intent intentCalledWhenSent = new Intent(SENT_INTENT);
        // Restricting the broadcast to this package keeps other apps from receiving it, and the
        // outboundMessageId extra lets the receiver find the stored row to update.
        intentCalledWhenSent.setPackage(BuildConfig.APPLICATION_ID);
        intentCalledWhenSent.putExtra("outboundMessageId",outboundMessageId);

        Intent intentCalledWhenDelivered = new Intent(DELIVERED_INTENT);
        intentCalledWhenDelivered.setPackage(BuildConfig.APPLICATION_ID);
        intentCalledWhenDelivered.putExtra("outboundMessageId",outboundMessageId);

        for (int i =0; i<=messageParts.size(); i++) {
            // Request codes are the current time multiplied by the message id and narrowed to int;
            // the delivery code has an extra factor of two. PendingIntent.getBroadcast matches an
            // existing PendingIntent by intent and request code, so differing codes keep one
            // send's callbacks from replacing another's.
            int SENT_UNIQUE_BROADCAST_ID = (int)(new Date().getTime() * outboundMessageId);
            int DELIVERED_UNIQUE_BROADCAST_ID = (int)(new Date().getTime() * outboundMessageId * 2);
            log.info("SENT UNIQUE_BROADCAST_ID : "+ SENT_UNIQUE_BROADCAST_ID);
            log.info("DELIVERED UNIQUE_BROADCAST_ID : "+ DELIVERED_UNIQUE_BROADCAST_ID);

            pendingIntentsWhenSent.add(PendingIntent.getBroadcast(context, SENT_UNIQUE_BROADCAST_ID, intentCalledWhenSent, 0));
            if (PreferenceUtils.getDeliveryReportsStatus(context)) {
                pendingIntentsWhenDelivered.add(PendingIntent.getBroadcast(context, DELIVERED_UNIQUE_BROADCAST_ID, intentCalledWhenDelivered, 0));
            }
        }

        log.info("before queueing message on the SmsManager with dispatchId : "+ outboundTextMessage.getDispatchId());

        try {
            smsManager.sendMultipartTextMessage(destinationNumber, null, messageParts, pendingIntentsWhenSent, pendingIntentsWhenDelivered);
        } catch (Exception e) {
            // If the platform rejects the send, only the lengths of the text and destination go to
            // Crashlytics, not their content. The row is then passed to
            // updateOutgoingMessageStatus as FAILED, which may re-queue it for another attempt.
            Crashlytics.log("Exception in message sending. Dispatch ID was "+outboundTextMessage.getDispatchId());
            Crashlytics.log("Message text length is "+ NullSafeUtils.getNullSafeValue(messageText.length(),""));
            Crashlytics.log("Destination length is "+ NullSafeUtils.getNullSafeValue(destinationNumber.length(),""));
            Crashlytics.logException(e);
            updateOutgoingMessageStatus(context, outboundTextMessage.getId(), DeliveryStatus.FAILED, CustomErrorCode.GENERIC_EXCEPTION);
            log.info("Message set to FAILED");
        }


        log.info("after queueing message on the SmsManager witb dispatchId : "+ outboundTextMessage.getDispatchId());
    }

    /**
     * Loads the row by id and applies the new status. FAILED is a retry decision: at any attempt
     * count other than 2, the count is incremented, the row returns to IN_PROGRESS and the queue
     * processor is started. For example, a row at 1 becomes 2 and is retried, and the next failure
     * stores FAILED with errorCode. Any other status is stored and the row is flagged as out of
     * sync with core.
     */
    public static void updateOutgoingMessageStatus(Context context, long messageId, int deliverUploadStatus, Integer errorCode) {
        log.info("Updating message # id : " + messageId + " status:" + deliverUploadStatus);

        OutboundTextMessage outboundTextMessage = OutboundTextMessage.findById(OutboundTextMessage.class, messageId);
        // status 5 is a failed send; it is retried until the attempt count reaches 2
        if (deliverUploadStatus == DeliveryStatus.FAILED) {
            int attemptCount = outboundTextMessage.getAttemptCount();
            if (attemptCount == 2) {
                outboundTextMessage.updateOutboundTextMessage(deliverUploadStatus);
                outboundTextMessage.setErrorCode(errorCode);
                log.info("MessageId : "+messageId+" syncWithCore : "+outboundTextMessage.isStatusInSyncWithCore()+" deliverStatus : "+outboundTextMessage.getDeliveryStatus());
            }
            else {
                outboundTextMessage.setAttemptCount(attemptCount+1);
                outboundTextMessage.updateOutboundTextMessage(DeliveryStatus.IN_PROGRESS);
                outboundTextMessage.save();
                // The row is saved before enqueueing, so it already holds IN_PROGRESS and the new
                // attempt count when MessageQueueProcessorService is started with an empty intent.
                MessageQueueProcessorService.enqueueWork(context,new Intent());
            }
        } else {
            outboundTextMessage.updateOutboundTextMessage(deliverUploadStatus);
            // mark that status of message needs to be synced with FrontlineCloud
            outboundTextMessage.setStatusInSyncWithCore(false);
        }

        outboundTextMessage.save();
        showOutboundMessageSyncStatusNotification(context);
    }

    private static void showOutboundMessageSyncStatusNotification(Context context) {
        UiUtils.requestDashboardActivityUiRefresh(context);
    }

    public static void updateInboundTextMessageStatuses(List<InboundTextMessage> messages, String uploadStatus) {
        for (InboundTextMessage message : messages) {
            updateInboundTextMessageStatus(message, uploadStatus);
        }
    }

    public static void updateInboundTextMessageStatus(InboundTextMessage message, String uploadStatus) {
        // Re-reads the row by id so the status is written onto the current stored record; only the
        // passed object's id is used.
        message = InboundTextMessage.findById(InboundTextMessage.class, message.getId());
        message.setUploadStatus(uploadStatus);
        message.save();
    }

    public static boolean isThrottlingEnabled(Context context) {
        // The preference holds an index into ThrottlingConfig.options; 0 means throttling is off
        // and any positive index means it is on.
        int maxNumberOfMessags = PreferenceUtils.getInteger(context, PreferenceUtils.THROTTLING_CONFIG,0);
        return (maxNumberOfMessags > 0);
    }

    public static boolean isThrottlingLimitReached(Context context) {
        int throttlingConfig =  PreferenceUtils.getInteger(context, PreferenceUtils.THROTTLING_CONFIG,0);
        int maxNumberOfMessags = ThrottlingConfig.options.get(throttlingConfig).getNumberOfMessages();
        // 1800000 ms is 30 minutes. Rows count when their delivery_status is not 99 and their last
        // status update falls inside that window.
        long milliSecondsStart = new Date().getTime() - 1800000L;
        String queryPostfix = " and last_status_update_timestamp >= "+milliSecondsStart;
        List<OutboundTextMessage> messagesSentWithThirtyMinutes = OutboundTextMessage.findWithQuery(OutboundTextMessage.class,"select * from outbound_text_message where delivery_status != 99"+queryPostfix);
        int actualNumberOfMessags = messagesSentWithThirtyMinutes.size();
        log.info("Sent " + actualNumberOfMessags + " in last 30 minutes");
        // The limit is reported one message early: with a configured maximum of 10, a count of 9
        // already returns true.
        return (actualNumberOfMessags >= (maxNumberOfMessags-1));
    }
}
