/*
 * Runs PaymentQueueProcessorServiceUtil.doWork in the background. enqueueWork queues an intent
 * under this class's own job id, and onHandleWork gives each intent to a new util built on the
 * application context.
 */
package com.alvora.frontlinesync.intentservice;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.alvora.frontlinesync.intentservice.util.PaymentQueueProcessorServiceUtil;

public class PaymentQueueProcessorService extends JobIntentService {

    static final int JOB_ID = 4000;

    public static void enqueueWork(Context context, Intent intent) {
        enqueueWork(context, PaymentQueueProcessorService.class, JOB_ID, intent);
    }
    @Override
    protected void onHandleWork(Intent intent) {
        new PaymentQueueProcessorServiceUtil(getApplicationContext()).doWork(intent);
    }

}
