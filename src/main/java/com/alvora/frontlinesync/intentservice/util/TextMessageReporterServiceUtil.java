/*
 * Imports inbound text messages received since the last recorded date, saves them, advances that
 * date, refreshes the widget and queues an upload. Fetching goes through
 * sleepAndFetchMessagesWithRetries, which rereads the baseline date from shared preferences on
 * each attempt.
 */
package com.alvora.frontlinesync.intentservice.util;

import android.content.Context;
import android.content.Intent;

import com.alvora.frontlinesync.intentservice.TextMessageReporterService;
import com.alvora.frontlinesync.intentservice.UploadService;
import com.alvora.frontlinesync.model.InboundTextMessage;
import com.alvora.frontlinesync.util.PreferenceUtils;
import com.alvora.frontlinesync.util.TextMessageUtils;
import com.alvora.frontlinesync.util.WidgetUtils;

import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class TextMessageReporterServiceUtil {

    private static final Logger log = Logger.getLogger(TextMessageReporterService.class);
    private Context context;

    public TextMessageReporterServiceUtil(Context context) {
        this.context = context;
    }

    /**
     * With the RetryDbFetch extra set, up to five fetch attempts are made, otherwise one; an empty
     * result ends the call without saving or uploading.
     */
    public void doWork(Intent intent){
        List<InboundTextMessage> list;
        log.info("onHandleIntent called");
        if (intent != null && intent.getBooleanExtra("RetryDbFetch", false)) {
            list = sleepAndFetchMessagesWithRetries(5);
        } else {
            list = sleepAndFetchMessagesWithRetries(0);
        }
        if (list == null || list.size() == 0) {
            log.info("Text message list is empty, returning");
            return;
        }
        log.info("Saving " + list.size() + " new text messages");
        for (InboundTextMessage textMessage : list){
            textMessage.save();
        }
        // The first message's received date becomes the new baseline for the next fetch.
        PreferenceUtils.setLastTextMessageReceivedDate(context, list.get(0).getReceivedDate());
        WidgetUtils.triggerUpdate(context);
        log.info("Calling upload service");
        Intent triggerUploadServiceIntent = new Intent();
        UploadService.enqueueWork(context, triggerUploadServiceIntent);
    }

    private Date getLastKnownTextMessageReceivedDate(){
        // With no stored date the default 0 gives the epoch, so everything available is fetched.
        return new Date( PreferenceUtils.getSharedPreferences(context).getLong(PreferenceUtils.LAST_TEXT_MESSAGE_RECEIVED_DATE, 0l) );
    }

    /**
     * Each attempt sleeps one second, ignoring interruption, before fetching. The do-while always
     * runs once: 0 gives one attempt since --0 is -1, and 5 gives five since the count reaches 0
     * after the fifth. The last result, possibly null or empty, is returned.
     */
    private List<InboundTextMessage> sleepAndFetchMessagesWithRetries(int retriesLeft) {
        log.info("Attempting to fetch text messages with a maximum of " + retriesLeft + " retries");
        List<InboundTextMessage> messages = null;
        do {
            try {
                // wait a bit before each fetch attempt
                Thread.sleep(1000);
            } catch (InterruptedException ie) {}

            messages = TextMessageUtils.getInboundMessagesSince(getLastKnownTextMessageReceivedDate(), context);
            if (messages != null && messages.size() > 0) {
                return messages;
            }
        } while (--retriesLeft > 0);

        log.info("Done fetching text messages");

        return messages;
    }
}
