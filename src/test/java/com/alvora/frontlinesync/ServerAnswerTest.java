/*
 * Checks how the app applies a server's JSON answer: the config values it stores, the messages,
 * payments and balance requests it saves and starts, and the rules for a refused PIN and a
 * repeated payment id. The first test goes through a real upload to a TestSupport server on
 * connection 17. The other tests feed JSON straight to HandleHTTPResponseService through answer.
 */
package com.alvora.frontlinesync;

import static com.alvora.frontlinesync.TestSupport.context;
import static com.alvora.frontlinesync.TestSupport.runEnqueuedWork;
import static com.alvora.frontlinesync.TestSupport.upload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.alvora.frontlinesync.intentservice.HandleHTTPResponseService;
import com.alvora.frontlinesync.model.BalanceRequest;
import com.alvora.frontlinesync.model.OutboundPayment;
import com.alvora.frontlinesync.model.OutboundTextMessage;
import com.alvora.frontlinesync.util.MpesaPINCodec;
import com.alvora.frontlinesync.util.PreferenceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import syncserver.SyncServer;

@RunWith(RobolectricTestRunner.class)
public class ServerAnswerTest {

    private SyncServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.serveConnection(17, "clinic-secret");
        // Starts at 60 so the test can see the server's answer change it to 15.
        PreferenceUtils.saveIntegerPreference(context(), "check.interval", 60);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void whatTheServerQueuedIsStoredAndSetGoing() throws Exception {
        // The config, message, payment and balance request that the assertions check all come from
        // the server's answer to this upload.
        upload();

        assertTrue(PreferenceUtils.getBoolean(context(), "sending.enabled", false));
        assertEquals(15, PreferenceUtils.getInteger(context(), "check.interval", 0));
        assertEquals(1234, PreferenceUtils.getInteger(context(), "mpesa.pin", 0));
        assertTrue(PreferenceUtils.getBoolean(context(), "mpesa.enabled", false));

        List<OutboundTextMessage> messages = OutboundTextMessage.listAll(OutboundTextMessage.class);
        assertEquals(1, messages.size());
        assertEquals(501, messages.get(0).getDispatchId());
        assertEquals("Your appointment is tomorrow at 9.", messages.get(0).getText());
        // The queue processor picked it up and handed it to the phone.
        assertEquals("90", messages.get(0).getDeliveryStatus());

        // The payment has also already gone to the STK and reads 90, an int here, where the
        // message status is the string "90".
        List<OutboundPayment> payments = OutboundPayment.listAll(OutboundPayment.class);
        assertEquals(1, payments.size());
        assertEquals(9001, payments.get(0).getPaymentId());
        assertEquals(90, payments.get(0).getDeliveryStatus());
        assertEquals(1, BalanceRequest.listAll(BalanceRequest.class).size());
    }

    private static void answer(String json) throws Exception {
        // The JSON goes in the jsonResponse extra, and the work runs at once so its effects can be
        // asserted right after.
        HandleHTTPResponseService.enqueueWork(context(), new Intent().putExtra("jsonResponse", json));
        runEnqueuedWork();
    }

    @Test
    public void aPinThatDoesNotDecodeToFourDigitsIsRefused() throws Exception {
        // A PIN stored beforehand shows that the refused one leaves it in place. The other fields
        // in the same answer (interval 5, payments off) are still applied.
        PreferenceUtils.saveIntegerPreference(context(), "mpesa.pin", 4321);
        answer("{\"config\": {\"checkInterval\": 5, \"enableMpesaPayments\": false, \"mpesaPIN\": \"" + MpesaPINCodec.encode(123) + "\"}}");
        assertEquals(4321, PreferenceUtils.getInteger(context(), "mpesa.pin", 0));
        assertFalse(PreferenceUtils.getBoolean(context(), "mpesa.enabled", true));
        assertEquals(5, PreferenceUtils.getInteger(context(), "check.interval", 0));
        // The new interval took effect: the next sync is due in 5 minutes.
        assertTrue(PreferenceUtils.getLong(context(), "next.sync.date", 0L) > System.currentTimeMillis() + 4 * 60000L);
    }

    @Test
    public void aRepeatedPaymentIdReusesItsRow() throws Exception {
        // Payments are enabled, and a row with payment id 77 at status 5 already exists.
        PreferenceUtils.saveBooleanPreferences(context(), "mpesa.enabled", true);
        OutboundPayment earlier = new OutboundPayment("+254712345678", 77, 150);
        earlier.setDeliveryStatus(5);
        earlier.save();
        // The answer repeats id 77 with a different recipient and amount. The row count stays at 1
        // and the recipient and the amount 150 are unchanged, so the earlier row is reused and the
        // answer's fields are not written over it.
        answer("{\"outboundPayments\": [{\"paymentId\": 77, \"recipient\": \"+254700000000\", \"amount\": 999}]}");
        List<OutboundPayment> payments = OutboundPayment.listAll(OutboundPayment.class);
        assertEquals(1, payments.size());
        assertEquals("+254712345678", payments.get(0).getRecipient());
        assertEquals(150, payments.get(0).getAmount());
    }
}
