/*
 * Drives a queue that hands outbound payments and balance requests to the Stk side by broadcast
 * and records the status reports that come back. doWork reads the intent action and operation
 * name, updates the matching OutboundPayment or BalanceRequest, then tries to send the next
 * waiting item. Before sending, isPaymentInProgress scans stored records for one still awaiting a
 * result and fails those older than five minutes, so nothing new goes out while a fresh record is
 * pending. SchedulerUtils alarms are rescheduled while busy, scheduled after a payment is sent and
 * cancelled once nothing is waiting.
 */
package com.alvora.frontlinesync.intentservice.util;

import android.content.Context;
import android.content.Intent;

import com.alvora.frontlinesync.intentservice.PaymentQueueProcessorService;
import com.alvora.frontlinesync.model.BalanceRequest;
import com.alvora.frontlinesync.model.OutboundPayment;
import com.alvora.frontlinesync.util.DeliveryStatus;
import com.alvora.frontlinesync.util.NullSafeUtils;
import com.alvora.frontlinesync.util.PaymentDeliveryStatus;
import com.alvora.frontlinesync.util.PaymentUtils;
import com.alvora.frontlinesync.util.SchedulerUtils;
import com.alvora.frontlinesync.util.UiUtils;

import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class PaymentQueueProcessorServiceUtil {

    /**
     * Timeout for an item handed to Stk: 300000 ms is 5 × 60 × 1000.
     */
    private static final long FIVE_MINUTES = 300000L;

    /**
     * Logs under the service's class rather than this helper's, so entries appear under the
     * service's logger name.
     */
    private final Logger log = Logger.getLogger(PaymentQueueProcessorService.class);
    private Context context;

    public PaymentQueueProcessorServiceUtil(Context context) {
        this.context = context;
    }

    /**
     * A null intent is logged and ignored without touching the queue. Balance-request branches
     * return after their own handling, as do the busy and received branches for payments; the
     * failed and success branches for payments, any other operation name and unknown actions all
     * fall through to processPaymentQueue at the end.
     */
    public void doWork(Intent intent){
        if (intent == null){
            log.info("Cannot invoke PaymentQueueProcessorService with null intent");
            return;
        }
        // A missing operation id is logged as 0, the getLongExtra default.
        log.info("INTENT ACTION:: "+ NullSafeUtils.getNullSafeValue(intent.getAction(), "") + ", operationId: "+ NullSafeUtils.getNullSafeValue(intent.getLongExtra(PaymentUtils.OPERATION_ID, 0l), ""));
        // A plain balance-request trigger only tries to send a balance request and never touches
        // the payment queue.
        if (PaymentUtils.ACTION_BALANCE_REQUEST.equals(intent.getAction())){
            processBalanceRequest();
            return;
        }
        // Stk reported it was busy, so the item goes back to QUEUED; for payments isInSyncWithCore
        // is true here, while every other outcome sets it false.
        if (PaymentUtils.ACTION_STK_BUSY_BROADCAST.equals(intent.getAction())){
            String paymentOperation = intent.getStringExtra(PaymentUtils.OPERATION_NAME);
            if (paymentOperation != null && paymentOperation.equals(PaymentUtils.OPERATION_BALANCE_REQUEST)) {
                updateBalanceRequestStatus(intent, DeliveryStatus.QUEUED);
                return;
            } else if (paymentOperation != null && paymentOperation.equals(PaymentUtils.OPERATION_MAKE_PAYMENT)) {
                updatePaymentStatus(intent, DeliveryStatus.QUEUED, true);
                return;
            }
        } else if (PaymentUtils.ACTION_PAYMENT_STK_RECEIVED.equals(intent.getAction())){
            String paymentOperation = intent.getStringExtra(PaymentUtils.OPERATION_NAME);
            if (paymentOperation != null && paymentOperation.equals(PaymentUtils.OPERATION_BALANCE_REQUEST)) {
                updateBalanceRequestStatus(intent, PaymentDeliveryStatus.SUBMITTED_TO_STK);
                return;
            } else if (paymentOperation != null && paymentOperation.equals(PaymentUtils.OPERATION_MAKE_PAYMENT)){
                updatePaymentStatus(intent, PaymentDeliveryStatus.SUBMITTED_TO_STK, false);
                return;
            }
        } else if (PaymentUtils.ACTION_PAYMENT_STK_FAILED.equals(intent.getAction())){
            String paymentOperation = intent.getStringExtra(PaymentUtils.OPERATION_NAME);
            if (paymentOperation != null && paymentOperation.equals(PaymentUtils.OPERATION_BALANCE_REQUEST)) {
                updateBalanceRequestStatus(intent, DeliveryStatus.FAILED);
                // After a failed balance request the next waiting balance request is tried
                // straight away.
                processBalanceRequest();
                return;
            } else if (paymentOperation != null && paymentOperation.equals(PaymentUtils.OPERATION_MAKE_PAYMENT)){
                updatePaymentStatus(intent, DeliveryStatus.FAILED, false);
            }
        } else if (PaymentUtils.ACTION_PAYMENT_STK_SUCCESS.equals(intent.getAction())){
            String paymentOperation = intent.getStringExtra(PaymentUtils.OPERATION_NAME);
            String dialogText = intent.getStringExtra(PaymentUtils.PAYMENT_DIALOG_TEXT);
            log.info("ACTION_PAYMENT_STK_SUCCESS intent message::" + dialogText);
            if (paymentOperation != null && paymentOperation.equals(PaymentUtils.OPERATION_BALANCE_REQUEST)) {
                // Success is judged by whether the dialog text contains the success phrase, not by
                // the action alone; a dialog without it is recorded as FAILED.
                if (dialogText.contains(PaymentUtils.PAYMENT_DIALOG_SUCCESS_TEXT)){
                    updateBalanceRequestStatus(intent, PaymentDeliveryStatus.SENT_TO_NETWORK);
                } else {
                    updateBalanceRequestStatus(intent, DeliveryStatus.FAILED);
                }
                processBalanceRequest();
                return;
            } else if (paymentOperation != null && paymentOperation.equals(PaymentUtils.OPERATION_MAKE_PAYMENT)){
                if (dialogText.contains(PaymentUtils.PAYMENT_DIALOG_SUCCESS_TEXT)){
                    log.info("Dialog text matched success criteria, Marking payment as SENT_TO_NETWORK");
                    updatePaymentStatus(intent, PaymentDeliveryStatus.SENT_TO_NETWORK, false);
                } else {
                    log.info("Dialog text didnt matched success criteria, Marking payment as FAILED");
                    updatePaymentStatus(intent, DeliveryStatus.FAILED, false);
                }
            }
        }

        // Afterwards, try to send the next queued payment
        processPaymentQueue();
    }

    /**
     * Looks up the payment by its payment_id column using the operation id as text: operation id
     * 42 queries payment_id = "42", and a missing extra queries "0". Only the first match is used,
     * and the new status is stored only if PaymentDeliveryStatus allows the move from the current
     * one; a rejected move is logged and nothing is saved or refreshed.
     */
    private void updatePaymentStatus(Intent intent, int paymentStatus, boolean isInSyncWithCore) {
        long operationId = intent.getLongExtra(PaymentUtils.OPERATION_ID, 0);
        String paymentId = operationId + "";
        List<OutboundPayment> payments = OutboundPayment.find(OutboundPayment.class, "payment_id = ?", paymentId);
        if (payments == null || payments.size() == 0) {
            log.info("No outbound payment matched id: " + paymentId);
            return;
        }

        OutboundPayment payment = payments.get(0);
        boolean transitionOk = PaymentDeliveryStatus.isValidTransition(payment.getDeliveryStatus(), paymentStatus);
        if (transitionOk) {
            payment.setDeliveryStatus(paymentStatus);
            payment.setStatusInSyncWithCore(isInSyncWithCore);
            payment.save();
            // The log screen is refreshed only after a change has been saved.
            UiUtils.requestLogActivityUiRefresh(context);
        } else {
            log.info("Payment status update REJECTED for id " + paymentId + ". Current status is " + payment.getDeliveryStatus() + " and requested next status is " + paymentStatus);
        }
    }

    /**
     * Unlike payments, a balance request is found by its record id and overwritten with no
     * transition check; an unknown id is ignored silently.
     */
    private void updateBalanceRequestStatus(Intent intent, int requestStatus) {
        long operationId = intent.getLongExtra(PaymentUtils.OPERATION_ID, 0l);
        BalanceRequest balanceRequest = BalanceRequest.findById(BalanceRequest.class, operationId);
        if (balanceRequest != null) {
            balanceRequest.setDeliveryStatus(requestStatus);
            balanceRequest.save();
        }
    }

    /**
     * isPaymentInProgress runs first both to block while anything is pending and to fail stale
     * items, so a timed-out request no longer blocks this call. While busy the balance-request
     * alarm is rescheduled to retry; when nothing waits that alarm is cancelled.
     */
    private void processBalanceRequest() {
        if (isPaymentInProgress()) {
            log.info("PaymentQueueProcessor is currently sending a payment. Scheduling timer to try again later");
            SchedulerUtils.reschedulePaymentProcessorBalanceRequestServiceAlarm(this.context);
            return;
        }
        BalanceRequest balanceRequest = getFirstBalanceRequestToSend();
        if (balanceRequest != null){
            log.info("will send balance request to stk shortly");
            PaymentUtils.sendBalanceRequestBroadCastToStk(context, balanceRequest);
        } else {
            log.info("No balance request found. Will cancel balance request timer");
            SchedulerUtils.cancelPaymentProcessorBalanceRequestServiceAlarm(this.context);
        }
    }

    private BalanceRequest getFirstBalanceRequestToSend() {
        String tableName = "balance_request";
        BalanceRequest balanceRequest = null;
        // Status 99 marks requests waiting to go out; descending creation time with limit 1
        // returns the most recently created one.
        String allPaymentsSql = "select * from " + tableName + " where delivery_status = 99 order by request_creation_timestamp desc limit 1";
        List<BalanceRequest> requests = BalanceRequest.findWithQuery(BalanceRequest.class, allPaymentsSql);
        if (requests.size() > 0) {
            balanceRequest = requests.get(0);
        }
        return balanceRequest;
    }


    /**
     * Same busy check as processBalanceRequest but driving the payment alarm. After broadcasting a
     * payment the alarm is scheduled, so the queue is revisited even if no Stk result intent
     * arrives.
     */
    private void processPaymentQueue() {
        if (isPaymentInProgress()){
            log.info("PaymentQueueProcessor is currently sending a payment. Please retry later.");
            SchedulerUtils.reschedulePaymentProcessorOutboundPaymentsServiceAlarm(this.context);
            return;
        }

        OutboundPayment paymentToSend = getFirstPaymentToSend();
        if (paymentToSend == null) {
            log.info("No outgoing payments");
            SchedulerUtils.cancelPaymentProcessorServiceOutboundPaymentsAlarm(this.context);
            return;
        }

        // Before sending the payment, we mark it as being in progress
        paymentToSend.setDeliveryStatus(DeliveryStatus.ATTEMPTING);
        // Then we mark it as not synced
        paymentToSend.setStatusInSyncWithCore(false);
        PaymentUtils.sendOutboundPaymentBroadcast(context, paymentToSend);
        SchedulerUtils.schedulePaymentProcessorServiceOutboundPaymentsAlarm(this.context);
    }

    /**
     * Returns the first payment to send to Stk.
     * @return Payment object if found or null if no payment can be found
     */
    private OutboundPayment getFirstPaymentToSend() {
        String tableName = "outbound_payment";
        OutboundPayment paymentToSend = null;
        // Same selection rule as for balance requests: among payments with status 99, the newest
        // by creation timestamp.
        String allPaymentsSql = "select * from " + tableName + " where delivery_status = 99 order by payment_creation_timestamp desc limit 1";
        List<OutboundPayment> outboundPayments = OutboundPayment.findWithQuery(OutboundPayment.class, allPaymentsSql);
        if (outboundPayments.size() > 0) {
            paymentToSend = outboundPayments.get(0);
        }
        return paymentToSend;
    }

    /**
     * Returns true if there is an outbound payment in either 46 or 90 state, or a balance request in 90 state,
     * that has not timed out. Timed out ones are marked as failed.
     * @return boolean to indicate result of the check
     */
    private boolean isPaymentInProgress(){
        // Every matching payment is checked rather than stopping at the first busy one, so all
        // stale payments are failed in one pass.
        boolean isPaymentInProgress = false;
        log.info("checking if payment in progress..");
        String tableName = "outbound_payment";
        String allPaymentsSql = "select * from " + tableName + " where delivery_status in (90,46) order by payment_creation_timestamp desc";
        List<OutboundPayment> outboundPayments = OutboundPayment.findWithQuery(OutboundPayment.class, allPaymentsSql);
        log.info("size of list of payments in ATTEMPTING or SUBMITTED_TO_STK is " + NullSafeUtils.getNullSafeValue(outboundPayments.size(), ""));
        for (OutboundPayment outboundPayment : outboundPayments) {
            log.info("now checking payment " + outboundPayment.getPaymentId() + ", submitted at " + outboundPayment.getStkSubmissionTime());
            // An item is stale once its Stk submission time plus five minutes lies before now: one
            // submitted 360000 ms ago gives 300000 < 360000 and is failed, while one submitted
            // 120000 ms ago sets the busy flag.
            if (outboundPayment.getStkSubmissionTime() + FIVE_MINUTES < new Date().getTime()) {
                log.info("Setting payment to FAILED due to timeout. Payment is " + outboundPayment.getPaymentId() + ", submitted at " + outboundPayment.getStkSubmissionTime());
                outboundPayment.setDeliveryStatus(DeliveryStatus.FAILED);
                outboundPayment.save();
                continue;
            } else {
                log.info("BUSY is TRUE, based on check of payment " + outboundPayment.getPaymentId() + ", submitted at " + outboundPayment.getStkSubmissionTime());
                isPaymentInProgress = true;
            }
        }
        // Only the newest balance request with status 90 is examined because of limit 1; older
        // ones in that status neither block nor time out here.
        String balanceRequestsQuery = "select * from balance_request where delivery_status = 90 order by request_creation_timestamp desc limit 1";
        List<BalanceRequest> balanceRequests = BalanceRequest.findWithQuery(BalanceRequest.class, balanceRequestsQuery);
        for(BalanceRequest balanceRequest : balanceRequests){
            if (balanceRequest.getStkSubmissionTime() + FIVE_MINUTES < new Date().getTime()) {
                log.info("Setting balance request to FAILED due to timeout. Payment is " + balanceRequest.getBalanceRequestCreationDate() + ", submitted at " + balanceRequest.getStkSubmissionTime());
                balanceRequest.setDeliveryStatus(DeliveryStatus.FAILED);
                balanceRequest.save();
                continue;
            } else {
                isPaymentInProgress = true;
            }
        }
        return isPaymentInProgress;
    }
}
