/*
 * Runs MissedCallReporterServiceUtil.doWork in the background. enqueueWork queues an intent under
 * this class's own job id, and onHandleWork passes each intent to a new util built on the
 * application context.
 */
package com.alvora.frontlinesync.intentservice;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.alvora.frontlinesync.intentservice.util.MissedCallReporterServiceUtil;

public class MissedCallReporterService extends JobIntentService {

    static final int JOB_ID = 3000;

    public static void enqueueWork(Context context, Intent intent) {
        enqueueWork(context, MissedCallReporterService.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        new MissedCallReporterServiceUtil(getApplicationContext()).doWork(intent);
    }
}
