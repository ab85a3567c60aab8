/*
 * Sends queued outbound text messages one at a time. Each call picks the oldest eligible row,
 * marks it ATTEMPTING, saves it, sends it through TextMessageUtils and then calls itself again.
 * The loop stops when no row is eligible or the throttle limit is reached; on an empty queue it
 * queues UploadService if a stored preference asks for it. The static busy flag is shared by every
 * instance, and while it is set, calls without INVOKE_NOW_FLAG return early.
 */
package com.alvora.frontlinesync.intentservice.util;

import android.content.Context;
import android.content.Intent;

import com.alvora.frontlinesync.intentservice.UploadService;
import com.alvora.frontlinesync.model.OutboundTextMessage;
import com.alvora.frontlinesync.util.DeliveryStatus;
import com.alvora.frontlinesync.util.NullSafeUtils;
import com.alvora.frontlinesync.util.PreferenceUtils;
import com.alvora.frontlinesync.util.TextMessageUtils;

import java.util.List;

import org.apache.log4j.Logger;

public class MessageQueueProcessorServiceUtil {

    private final Logger log = Logger.getLogger(MessageQueueProcessorServiceUtil.class);

    public static final String INVOKE_NOW_FLAG = "Invoke Now!";

    private static final long SMS_INTERVAL = 1000 * 60 * 30; //30 minutes

    private static Boolean busy = false;
    private Context context;

    public MessageQueueProcessorServiceUtil(Context context) {
        this.context = context;
    }

    public void doWork(Intent i) {
        processMessageQueue(i);
    }

    private void processMessageQueue(Intent intent) {

        boolean invokeNowFlag = intent.getBooleanExtra(INVOKE_NOW_FLAG, false);
        boolean checkInQueue = PreferenceUtils.getSharedPreferences(context).getBoolean(PreferenceUtils.CHECK_FOR_OUTBOUND_MESSAGES_AFTER_COMPLETING_QUEUE, false);

        log.info("MessageQueueProcessor invoked with 'INVOKE_NOW_FLAG' set to " + invokeNowFlag);

        if (busy && invokeNowFlag == false) {
            log.info("MessageQueueProcessor is currently sending a message, or sleeping. Returning without checking for more messages to send");
            return;
        }

        // The row is fetched before the throttle check, so hitting the limit leaves it untouched
        // with its status unchanged.
        OutboundTextMessage m = getFirstMessageToSend();

        if (TextMessageUtils.isThrottlingEnabled(context) && TextMessageUtils.isThrottlingLimitReached(context)) {
            //return without firing off the next message
            log.info("Throttle limit has been reached. Exiting");
            return;
        }

        if (m == null) {
            log.info("MessageQueueProcessor was invoked but there is no message to send. Returning");

            if (checkInQueue) {
                UploadService.enqueueWork(context, new Intent());
            }
            return;
        }

        busy = true;

        log.info("MessageQueueProcessor is about to send a message to " + NullSafeUtils.getNullSafeValue(m.getDestinationNumber(), ""));

        // The recursion ends only when getFirstMessageToSend finds nothing or the throttle stops
        // it. The send must therefore leave this row outside both queried states, or the same row
        // is picked again.
        m.updateOutboundTextMessage(DeliveryStatus.ATTEMPTING);
        m.save();

        TextMessageUtils.sendOutboundMessage(context, m);

        busy = false;

        log.info("triggering processMessageQueue recursively");
        processMessageQueue(intent);
    }

    private OutboundTextMessage getFirstMessageToSend() {

        // Status 4 rows with at most two attempts come first, oldest first. Only when none exist
        // is the oldest status 99 row returned.
        List<OutboundTextMessage> queue = OutboundTextMessage.findWithQuery(OutboundTextMessage.class, "select * from outbound_text_message where delivery_status = 4 and attempt_count <= 2 order by sms_creation_timestamp asc");

        if (queue.size() > 0) {
            return queue.get(0);
        }

        queue = OutboundTextMessage.findWithQuery(OutboundTextMessage.class, "select * from outbound_text_message where delivery_status = 99 order by sms_creation_timestamp asc");

        if (queue.size() > 0) {
            return queue.get(0);
        }

        return null;

    }
}
