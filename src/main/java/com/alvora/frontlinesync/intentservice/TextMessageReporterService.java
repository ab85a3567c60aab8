/*
 * Runs TextMessageReporterServiceUtil.doWork in the background. enqueueWork queues an intent under
 * this class's own job id, and onHandleWork gives each intent to a new util built on the
 * application context.
 */
package com.alvora.frontlinesync.intentservice;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.alvora.frontlinesync.intentservice.util.TextMessageReporterServiceUtil;

public class TextMessageReporterService extends JobIntentService {


    static final int JOB_ID = 5000;

    public static void enqueueWork(Context context, Intent intent) {
        enqueueWork(context, TextMessageReporterService.class, JOB_ID, intent);
    }
    @Override
    protected void onHandleWork(Intent intent) {
        new TextMessageReporterServiceUtil(getApplicationContext()).doWork(intent);
    }
}
