/*
 * Tests MessageQueueProcessorService sending queued OutboundTextMessage rows through Robolectric's
 * SmsManager shadow, and the status reports that follow. queue saves a row. sendQueue runs the
 * processor once and returns the last multipart send on one subscription, or null if nothing was
 * sent. answer fires the send PendingIntent with a result code, as the radio would. uploadStatuses
 * runs an upload and returns the statuses array from the newest payload received for connection
 * 21.
 */
package com.alvora.frontlinesync;

import static com.alvora.frontlinesync.TestSupport.context;
import static com.alvora.frontlinesync.TestSupport.runEnqueuedWork;
import static com.alvora.frontlinesync.TestSupport.upload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.telephony.SmsManager;

import com.alvora.frontlinesync.intentservice.MessageQueueProcessorService;
import com.alvora.frontlinesync.model.OutboundTextMessage;
import com.alvora.frontlinesync.util.PreferenceUtils;
import com.google.gson.JsonArray;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.Date;

import syncserver.SyncServer;

@RunWith(RobolectricTestRunner.class)
public class OutboundSmsTest {

    /**
     * Set as the default SMS subscription, so sendQueue(SIM) finds sends unless a preferred SIM is
     * saved.
     */
    private static final int SIM = 3;
    private SyncServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.serveConnection(21, "market-secret");
        ShadowSmsManager.setDefaultSmsSubscriptionId(SIM);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static ShadowSmsManager.TextMultipartParams sendQueue(int subscriptionId) throws Exception {
        ShadowSmsManager smsManager = shadowOf(SmsManager.getSmsManagerForSubscriptionId(subscriptionId));
        // Clearing first means a null return shows that this run sent nothing, rather than
        // returning a leftover from an earlier run.
        smsManager.clearLastSentMultipartTextMessageParams();
        MessageQueueProcessorService.enqueueWork(context(), new Intent());
        runEnqueuedWork();
        return smsManager.getLastSentMultipartTextMessageParams();
    }

    private static OutboundTextMessage queue(String to, String text, int dispatchId) {
        OutboundTextMessage message = new OutboundTextMessage(new Date(), to, text, dispatchId);
        message.save();
        return message;
    }

    private static OutboundTextMessage reload(OutboundTextMessage message) {
        return OutboundTextMessage.findById(OutboundTextMessage.class, message.getId());
    }

    private static void answer(ShadowSmsManager.TextMultipartParams sent, int resultCode) throws Exception {
        // Only the first part's sent intent is fired; the short texts used here fit one part.
        sent.getSentIntents().get(0).send(context(), resultCode, null);
        ShadowLooper.idleMainLooper();
    }

    private JsonArray uploadStatuses() throws Exception {
        upload();
        // Each upload appends a payload, so the last one belongs to the upload just run.
        return server.getReceived(21).get(server.getReceived(21).size() - 1).getAsJsonArray("outboundTextMessageStatuses");
    }

    @Test
    public void aQueuedMessageIsSentMarkedSentAndReportedOnce() throws Exception {
        OutboundTextMessage message = queue("+254712345678", "Your appointment is tomorrow", 501);
        ShadowSmsManager.TextMultipartParams sent = sendQueue(SIM);
        assertEquals("+254712345678", sent.getDestinationAddress());
        assertEquals("Your appointment is tomorrow", String.join("", sent.getParts()));
        // With no delivery-report preference set, no delivery intents are passed.
        assertNull(sent.getDeliveryIntents());
        // The stored status is 90 after the send and becomes 2 when RESULT_OK arrives. A second
        // upload returns an empty array, so each status is reported once.
        assertEquals("90", reload(message).getDeliveryStatus());

        answer(sent, Activity.RESULT_OK);
        assertEquals("2", reload(message).getDeliveryStatus());
        JsonArray statuses = uploadStatuses();
        assertEquals(1, statuses.size());
        assertEquals(501, statuses.get(0).getAsJsonObject().get("dispatchId").getAsInt());
        assertEquals(2, statuses.get(0).getAsJsonObject().get("deliveryStatus").getAsInt());
        assertEquals(0, uploadStatuses().size());
    }

    @Test
    public void aFailedSendIsRetriedTwiceThenMarkedFailedWithItsErrorCode() throws Exception {
        OutboundTextMessage message = queue("+254712345678", "Reminder", 502);
        ShadowSmsManager.TextMultipartParams sent = sendQueue(SIM);
        // Params are cleared before each failure so the resend found afterwards is new. Each
        // failure raises the attempt count by one, and runEnqueuedWork performs the resend.
        for (int attempt = 1; attempt <= 2; attempt++) {
            shadowOf(SmsManager.getSmsManagerForSubscriptionId(SIM)).clearLastSentMultipartTextMessageParams();
            answer(sent, SmsManager.RESULT_ERROR_RADIO_OFF);
            assertEquals(attempt, reload(message).getAttemptCount());
            runEnqueuedWork();
            sent = shadowOf(SmsManager.getSmsManagerForSubscriptionId(SIM)).getLastSentMultipartTextMessageParams();
            assertNotNull("resent after failure " + attempt, sent);
        }
        // The third failure ends retrying: the status becomes 5, the radio error code is saved,
        // and the upload reports 5.
        answer(sent, SmsManager.RESULT_ERROR_RADIO_OFF);
        assertEquals("5", reload(message).getDeliveryStatus());
        assertEquals(Integer.valueOf(SmsManager.RESULT_ERROR_RADIO_OFF), reload(message).getErrorCode());
        assertEquals(5, uploadStatuses().get(0).getAsJsonObject().get("deliveryStatus").getAsInt());
    }

    @Test
    public void whenTheThrottlingLimitIsReachedNothingIsSent() throws Exception {
        PreferenceUtils.saveIntegerPreference(context(), "throttling.config", 1);
        // The 30-message option: 29 sent in the last 30 minutes reach its limit.
        for (int i = 0; i < 29; i++) {
            OutboundTextMessage sentEarlier = queue("+254712345678", "sent earlier", i);
            // Status 2 marks these as already sent so they count in the throttling window; the
            // waiting message then keeps status 99 and sendQueue returns null.
            sentEarlier.updateOutboundTextMessage(2);
            sentEarlier.save();
        }
        OutboundTextMessage waiting = queue("+254712345678", "waits", 600);
        assertNull(sendQueue(SIM));
        assertEquals("99", reload(waiting).getDeliveryStatus());
    }

    @Test
    public void deliveryReportsAndThePreferredSimAreUsedWhenSet() throws Exception {
        PreferenceUtils.setDeliveryReports(context(), true);
        // Preferred SIM 7 overrides default subscription 3, so the send is looked for there. A
        // delivery intent answered OK also sets status 2.
        PreferenceUtils.setDefaultSimId(context(), 7);
        OutboundTextMessage message = queue("+254712345678", "Report back", 503);
        ShadowSmsManager.TextMultipartParams sent = sendQueue(7);
        assertNotNull(sent.getDeliveryIntents());
        sent.getDeliveryIntents().get(0).send(context(), Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        assertEquals("2", reload(message).getDeliveryStatus());
    }
}
