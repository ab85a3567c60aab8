/*
 * Relays STK payment status broadcasts to PaymentQueueProcessorService. It builds a new work
 * intent that keeps the original action and copies three extras: the operation id, the operation
 * name and the dialog text.
 */
package com.alvora.frontlinesync.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alvora.frontlinesync.intentservice.PaymentQueueProcessorService;
import com.alvora.frontlinesync.util.PaymentUtils;

/*
Forwards STK payment status broadcasts to the payment queue processor.
 */
public class STKPaymentStatusBroadCastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent updateServiceIntent = new Intent();
        updateServiceIntent.setAction(intent.getAction());
        // A missing operation id becomes 0L. Missing name or dialog text is copied as null.
        updateServiceIntent.putExtra(PaymentUtils.OPERATION_ID,
                intent.getLongExtra(PaymentUtils.OPERATION_ID, 0L));
        updateServiceIntent.putExtra(PaymentUtils.OPERATION_NAME,
                intent.getStringExtra(PaymentUtils.OPERATION_NAME));
        updateServiceIntent.putExtra(PaymentUtils.PAYMENT_DIALOG_TEXT,
                intent.getStringExtra(PaymentUtils.PAYMENT_DIALOG_TEXT));
        PaymentQueueProcessorService.enqueueWork(context, updateServiceIntent);
    }
}
