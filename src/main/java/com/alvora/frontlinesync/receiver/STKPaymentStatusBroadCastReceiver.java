package com.alvora.frontlinesync.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alvora.frontlinesync.intentservice.PaymentQueueProcessorService;

/*
Forwards STK payment status broadcasts to the payment queue processor.
 */
public class STKPaymentStatusBroadCastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent updateServiceIntent = new Intent();
        updateServiceIntent.setAction(intent.getAction());
        updateServiceIntent.putExtra("payments.operationId",
                intent.getLongExtra("payments.operationId", 0L));
        updateServiceIntent.putExtra("payments.operation.name",
                intent.getStringExtra("payments.operation.name"));
        updateServiceIntent.putExtra("stk.dialog.text",
                intent.getStringExtra("stk.dialog.text"));
        PaymentQueueProcessorService.enqueueWork(context, updateServiceIntent);
    }
}
