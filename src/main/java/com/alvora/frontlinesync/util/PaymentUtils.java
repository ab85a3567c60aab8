/*
 * Builds the broadcasts that hand a payment or a balance request to the in-app receiver that
 * drives the phone's SIM toolkit menu. Each sender turns the stored PIN and the request's fields
 * into an ordered list of menu choices and typed values. It tags the broadcast with the operation
 * name and the record's id, and stamps and saves the record before sending. The keys and action
 * strings declared here are the shared vocabulary that the scheduler and receivers use to tell
 * payment and balance work apart.
 */
package com.alvora.frontlinesync.util;

import android.content.Context;
import android.content.Intent;

import com.alvora.frontlinesync.model.BalanceRequest;
import com.alvora.frontlinesync.model.OutboundPayment;

import java.util.Date;

public class PaymentUtils {

    /**
     * 5 × 60 × 1000 = 300,000 ms; SchedulerUtils adds this to the current time to set when pending
     * payment or balance work is checked again.
     */
    public static final long STK_TRANSACTION_TIMEOUT_PERIOD = 5 * 60 * 1000; //5 minutes

    public static final String STK_NEW_PAYMENT_BROADCAST = "com.frontline.payment";

    public static final String PAYMENT_DIALOG_SUCCESS_TEXT = "Wait for M-PESA";

    public static final String ACTION_NEW_PAYMENT = "process.new.payment";

    public static final String  ACTION_BALANCE_REQUEST = "process.balance.request";


    public static final String ACTION_PAYMENT_STK_RECEIVED = "stk.payment.in_progress";

    public static final String ACTION_STK_BUSY_BROADCAST = "stk.currently_busy";

    public static final String ACTION_PAYMENT_STK_SUCCESS = "stk.payment.successful";

    public static final String ACTION_PAYMENT_STK_FAILED = "stk.payment.failed";

    public static final String OPERATION_NAME = "payments.operation.name";

    public static final String OPERATION_BALANCE_REQUEST = "BalanceRequest";

    public static final String OPERATION_MAKE_PAYMENT= "MakePayment";

    public static final String PAYMENT_DIALOG_TEXT = "stk.dialog.text";

    public static final String OPERATION_ID = "payments.operationId";

    public static final int STANDARD_MPESA_PIN_LENGTH = 4;

    public static final String IGNORE_LAST_DIALOG = "stk.ignore_last_dialog";

    /**
     * Used by ServiceStateUtils.getMpesaPin as the value returned when no PIN has been stored.
     */
    public static final int DEFAULT_MPESA_PIN = 0;



    /**
     * Sends OutboundPayment to the STK service for processing
     *
     * @param ctx
     * @param payment
     */
    public static void sendOutboundPaymentBroadcast(Context ctx, OutboundPayment payment) {

        // The PIN is stored as an int, so it is turned into text by concatenation before being
        // placed among the menu inputs.
        String pin = ServiceStateUtils.getMpesaPin(ctx) + "";
        // The entries are menu selections and typed values in the order the menu asks for them:
        // recipient, then amount, then PIN, then two confirmations.
        String actions[] = {
                "M-PESA",
                "Send money",
                "Enter phone no.",
                payment.getRecipient(),
                payment.getAmount() + "",
                pin,
                "OK",
                "OK"
        };

        Intent intent = new Intent(STK_NEW_PAYMENT_BROADCAST);
        // The payment id travels with the broadcast so the result can be matched back to this
        // record.
        intent.putExtra(OPERATION_ID, payment.getPaymentId());
        intent.putExtra("actions", actions);
        intent.putExtra(OPERATION_NAME, OPERATION_MAKE_PAYMENT);
        intent.putExtra(IGNORE_LAST_DIALOG, true);
        // Limiting the broadcast to this app's package means only receivers inside the app get the
        // intent with the PIN in its extras.
        intent.setPackage(ctx.getPackageName());
        // The submission time is stored on the record, and the record saved, before the broadcast
        // goes out, so the timeout alarm has a start time to measure from.
        payment.setStkSubmissionTime(new Date().getTime());
        payment.save();
        ctx.sendBroadcast(intent);


    }

    /**
     * Same flow as the payment sender, but it walks the account menu to show the balance and uses
     * the request's database id as the operation id.
     */
    public static void sendBalanceRequestBroadCastToStk(Context ctx, BalanceRequest balanceRequest) {
        String pin = ServiceStateUtils.getMpesaPin(ctx) + "";
        long operationId = balanceRequest.getId();
        String actions[] = {
                "M-PESA",
                "My account",
                "Show balance",
                pin,
                "OK",
        };

        Intent intent = new Intent(STK_NEW_PAYMENT_BROADCAST);
        intent.putExtra(OPERATION_ID, operationId);
        intent.putExtra("actions", actions);
        intent.putExtra(IGNORE_LAST_DIALOG, true);
        intent.putExtra(OPERATION_NAME, OPERATION_BALANCE_REQUEST);
        intent.setPackage(ctx.getPackageName());
        balanceRequest.setStkSubmissionTime(new Date().getTime());
        balanceRequest.save();
        ctx.sendBroadcast(intent);
    }

}
