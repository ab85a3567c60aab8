/*
 * Runs HandleHTTPResponseServiceUtil.doWork in the background. enqueueWork queues an intent under
 * this class's own job id, and onHandleWork gives each intent to a new util built on the
 * application context.
 */
package com.alvora.frontlinesync.intentservice;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.alvora.frontlinesync.intentservice.util.HandleHTTPResponseServiceUtil;

public class HandleHTTPResponseService extends JobIntentService {

    static final int JOB_ID = 1000;

    public static void enqueueWork(Context context, Intent intent) {
        enqueueWork(context, HandleHTTPResponseService.class, JOB_ID, intent);
    }


    @Override
    protected void onHandleWork(Intent intent) {
        new HandleHTTPResponseServiceUtil(getApplicationContext()).doWork(intent);
    }

}
