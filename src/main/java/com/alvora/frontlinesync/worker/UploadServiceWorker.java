/*
 * WorkManager worker that hands uploading to UploadService. doWork queues an empty intent with the
 * application context and reports success at once.
 */
package com.alvora.frontlinesync.worker;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.alvora.frontlinesync.intentservice.UploadService;

public class UploadServiceWorker extends Worker {

    public UploadServiceWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        // Hand the upload over to UploadService
        UploadService.enqueueWork(getApplicationContext(), new Intent());
        // Success means only that the work was handed over; the result of the upload itself is
        // never reported back to WorkManager.
        return Result.success();
    }
}
