/*
 * Drives payments and balance requests through the queue processor and the SIM toolkit (STK)
 * broadcasts under Robolectric, and checks the stored delivery status after each step.
 * queuePayment saves a payment and runs the queue processor. sentToStk reads back what went out to
 * the STK. stkAnswers plays the toolkit's reply through the app's receivers and then runs the work
 * they enqueued. status rereads the row from the database. setUp serves connection 21 through
 * TestSupport and saves a PIN preference that the STK action lists carry, and tearDown stops that
 * server.
 */
package com.alvora.frontlinesync;

import static com.alvora.frontlinesync.TestSupport.context;
import static com.alvora.frontlinesync.TestSupport.runEnqueuedWork;
import static com.alvora.frontlinesync.TestSupport.upload;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.alvora.frontlinesync.intentservice.PaymentQueueProcessorService;
import com.alvora.frontlinesync.model.BalanceRequest;
import com.alvora.frontlinesync.model.OutboundPayment;
import com.alvora.frontlinesync.util.PaymentUtils;
import com.alvora.frontlinesync.util.PreferenceUtils;
import com.google.gson.JsonArray;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import syncserver.SyncServer;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

    /**
     * The dialog text a success answer must carry for the status to reach 47; the second test
     * shows that any other text ends the payment at 5.
     */
    private static final String SUCCESS_DIALOG = "Wait for M-PESA to send you a confirmation SMS";
    private SyncServer server;

    @Before
    public void setUp() throws Exception {
        // Connection 21 is the one uploadedPayments later reads back from the server.
        server = TestSupport.serveConnection(21, "market-secret");
        // The STK action lists built for payments and balance requests include this PIN, as the
        // expected arrays in the tests show.
        PreferenceUtils.saveIntegerPreference(context(), "mpesa.pin", 1234);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Saving alone sends nothing: the processor runs only when runEnqueuedWork executes the work
     * queued by enqueueWork. The recipient and the amount 150 are fixed, so the expected action
     * array stays predictable.
     */
    private static OutboundPayment queuePayment(long paymentId) throws Exception {
        OutboundPayment payment = new OutboundPayment("+254712345678", paymentId, 150);
        payment.save();
        PaymentQueueProcessorService.enqueueWork(context(), new Intent(PaymentUtils.ACTION_NEW_PAYMENT));
        runEnqueuedWork();
        return payment;
    }

    /** The broadcast the app sends the STK last. */
    private static Intent sentToStk() {
        // Robolectric records the application's broadcasts in order. Keeping the last matching one
        // means a later payment's broadcast wins, which the requeue test relies on. The result is
        // null if no STK broadcast was sent.
        List<Intent> broadcasts = shadowOf((Application) context()).getBroadcastIntents();
        Intent last = null;
        for (Intent broadcast : broadcasts) {
            if (PaymentUtils.STK_NEW_PAYMENT_BROADCAST.equals(broadcast.getAction())) {
                last = broadcast;
            }
        }
        return last;
    }

    /** The SIM toolkit's answer, as it would broadcast it. */
    private static void stkAnswers(String action, long operationId, String operation, String dialogText) throws Exception {
        // Sent through the context so that the app's registered receivers get it, as they would
        // from the real toolkit.
        context().sendBroadcast(new Intent(action).putExtra(PaymentUtils.OPERATION_ID, operationId)
                .putExtra(PaymentUtils.OPERATION_NAME, operation).putExtra(PaymentUtils.PAYMENT_DIALOG_TEXT, dialogText));
        // Receivers run on the main looper, so it is idled first and only then is the work they
        // enqueued run.
        ShadowLooper.idleMainLooper();
        runEnqueuedWork();
    }

    private static int status(OutboundPayment payment) {
        // Reloads the row so the test sees what the services stored, not the fields of the object
        // the test saved.
        return OutboundPayment.findById(OutboundPayment.class, payment.getId()).getDeliveryStatus();
    }

    private JsonArray uploadedPayments() throws Exception {
        upload();
        // Takes the last request the server received on connection 21, which is the one this
        // upload just made, and returns its outboundPayments array.
        return server.getReceived(21).get(server.getReceived(21).size() - 1).getAsJsonArray("outboundPayments");
    }

    @Test
    public void aQueuedPaymentGoesToTheStkAndItsAnswersCarryItToSentAndUp() throws Exception {
        // Payment 9001 goes out with OPERATION_ID 9001 and the actions M-PESA, Send money, the
        // recipient, amount 150, the PIN and two OKs. Once it has been handed over, the row reads
        // 90.
        OutboundPayment payment = queuePayment(9001);
        Intent toStk = sentToStk();
        assertEquals(9001L, toStk.getLongExtra(PaymentUtils.OPERATION_ID, 0));
        assertEquals(PaymentUtils.OPERATION_MAKE_PAYMENT, toStk.getStringExtra(PaymentUtils.OPERATION_NAME));
        assertArrayEquals(new String[]{"M-PESA", "Send money", "Enter phone no.", "+254712345678", "150", "1234", "OK", "OK"},
                toStk.getStringArrayExtra("actions"));
        assertEquals(90, status(payment));

        // The received answer moves the status to 46, and the success answer with the expected
        // dialog text moves it to 47.
        stkAnswers(PaymentUtils.ACTION_PAYMENT_STK_RECEIVED, 9001, PaymentUtils.OPERATION_MAKE_PAYMENT, null);
        assertEquals(46, status(payment));
        stkAnswers(PaymentUtils.ACTION_PAYMENT_STK_SUCCESS, 9001, PaymentUtils.OPERATION_MAKE_PAYMENT, SUCCESS_DIALOG);
        assertEquals(47, status(payment));

        // The first upload carries the single payment at 47; the second upload carries none, so a
        // payment that was uploaded is not sent again.
        JsonArray uploaded = uploadedPayments();
        assertEquals(1, uploaded.size());
        assertEquals(47, uploaded.get(0).getAsJsonObject().get("deliveryStatus").getAsInt());
        assertEquals(0, uploadedPayments().size());
    }

    @Test
    public void failuresAndForbiddenTransitions() throws Exception {
        // A failed answer ends the payment at 5. A success answer with the wrong dialog text also
        // ends at 5, and a later correct success does not change it.
        OutboundPayment failed = queuePayment(9002);
        stkAnswers(PaymentUtils.ACTION_PAYMENT_STK_FAILED, 9002, PaymentUtils.OPERATION_MAKE_PAYMENT, null);
        assertEquals(5, status(failed));

        OutboundPayment otherDialog = queuePayment(9003);
        stkAnswers(PaymentUtils.ACTION_PAYMENT_STK_SUCCESS, 9003, PaymentUtils.OPERATION_MAKE_PAYMENT, "Wrong PIN");
        assertEquals(5, status(otherDialog));
        // A final status stays final.
        stkAnswers(PaymentUtils.ACTION_PAYMENT_STK_SUCCESS, 9003, PaymentUtils.OPERATION_MAKE_PAYMENT, SUCCESS_DIALOG);
        assertEquals(5, status(otherDialog));
    }

    @Test
    public void aBusyStkRequeuesThePaymentAndOneStuckForFiveMinutesFails() throws Exception {
        // A busy STK leaves the payment at 99 and sets an alarm. Firing that alarm's
        // PendingIntent, idling the looper and running queued work sends the payment again and
        // brings it back to 90.
        OutboundPayment payment = queuePayment(9004);
        stkAnswers(PaymentUtils.ACTION_STK_BUSY_BROADCAST, 9004, PaymentUtils.OPERATION_MAKE_PAYMENT, null);
        assertEquals(99, status(payment));
        // The five-minute alarm goes off and sends the requeued payment again.
        AlarmManager alarms = (AlarmManager) context().getSystemService(Context.ALARM_SERVICE);
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        ShadowLooper.idleMainLooper();
        runEnqueuedWork();
        assertEquals(90, status(payment));

        // Makes the payment look stuck at 90, with a submission time one second past the timeout.
        // Queueing another payment then sets the stuck one to 5 and sends the new one, whose id
        // appears in the last STK broadcast.
        OutboundPayment stuck = OutboundPayment.findById(OutboundPayment.class, payment.getId());
        stuck.setDeliveryStatus(90);
        stuck.setStkSubmissionTime(System.currentTimeMillis() - PaymentUtils.STK_TRANSACTION_TIMEOUT_PERIOD - 1000);
        stuck.save();
        OutboundPayment next = queuePayment(9005);
        assertEquals(5, status(stuck));
        assertEquals(9005L, sentToStk().getLongExtra(PaymentUtils.OPERATION_ID, 0));
        assertEquals(90, status(next));
    }

    @Test
    public void aBalanceRequestFollowsItsOwnPath() throws Exception {
        // A balance request takes the ACTION_BALANCE_REQUEST path and goes out under its own row
        // id with the My account and Show balance actions. It then moves through 46 and 47 on the
        // same received and success answers as a payment.
        BalanceRequest request = new BalanceRequest();
        request.save();
        PaymentQueueProcessorService.enqueueWork(context(), new Intent(PaymentUtils.ACTION_BALANCE_REQUEST));
        runEnqueuedWork();
        Intent toStk = sentToStk();
        assertEquals(PaymentUtils.OPERATION_BALANCE_REQUEST, toStk.getStringExtra(PaymentUtils.OPERATION_NAME));
        assertEquals((long) request.getId(), toStk.getLongExtra(PaymentUtils.OPERATION_ID, 0));
        assertArrayEquals(new String[]{"M-PESA", "My account", "Show balance", "1234", "OK"}, toStk.getStringArrayExtra("actions"));

        stkAnswers(PaymentUtils.ACTION_PAYMENT_STK_RECEIVED, request.getId(), PaymentUtils.OPERATION_BALANCE_REQUEST, null);
        assertEquals(46, BalanceRequest.findById(BalanceRequest.class, request.getId()).getDeliveryStatus());
        stkAnswers(PaymentUtils.ACTION_PAYMENT_STK_SUCCESS, request.getId(), PaymentUtils.OPERATION_BALANCE_REQUEST, SUCCESS_DIALOG);
        assertEquals(47, BalanceRequest.findById(BalanceRequest.class, request.getId()).getDeliveryStatus());
    }
}
