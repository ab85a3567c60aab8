/*
 * Schedules the app's background work. Payment and balance timeouts are one-shot wake-up alarms
 * that fire a broadcast carrying the operation's action, five minutes after scheduling. Upload
 * sync is a WorkManager one-time job with a network constraint and a delay taken from the
 * check-interval setting. The next sync time is saved to preferences, and the dashboard is told to
 * refresh. Each reschedule helper cancels and then schedules. Cancelling rebuilds the same
 * PendingIntent, or reuses the same work tag, as the matching scheduler, so these identities must
 * stay in step.
 */
package com.alvora.frontlinesync.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.alvora.frontlinesync.activity.DashboardActivity;
import com.alvora.frontlinesync.intentservice.MessageQueueProcessorService;
import com.alvora.frontlinesync.intentservice.PaymentQueueProcessorService;
import com.alvora.frontlinesync.intentservice.util.MessageQueueProcessorServiceUtil;
import com.alvora.frontlinesync.receiver.STKPaymentStatusBroadCastReceiver;
import com.alvora.frontlinesync.worker.UploadServiceWorker;

import java.util.Date;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class SchedulerUtils {

    private static final Logger log = Logger.getLogger(SchedulerUtils.class);

    /**
     * Each alarm gets its own request code, so PendingIntents that share a component and action
     * still stay distinct.
     */
    private static final int UPLOAD_SERVICE_ALARM_ID = 7789;

    private static final int MESSAGE_QUEUE_ALARM_ID = 7790;

    private static final int PAYMENT_SERVICE_ALARM_ID = 7791;

    /**
     * Paired with ACTION_BALANCE_REQUEST, while PAYMENT_SERVICE_ALARM_ID is paired with
     * ACTION_NEW_PAYMENT.
     */
    private static final int PAYMENT_BALANCE_REQUEST_ALARM_ID = 7780;

    /**
     * The one tag used to enqueue, cancel and look up upload work; all three must use the same
     * string.
     */
    private static final String UPLOAD_SERVICE_WORK_MANAGER_TAG = "sync_with_fsms";


    /**
     * Schedule to run in five minute to check for any pending transactions that have timed out
     *
     * @param context
     * @param requestCode
     * @param intentAction
     */
    public static void schedulePaymentProcessorServiceAlarm(Context context, int requestCode, String intentAction) {
        // check for an existing alarm so that
        // we don't end up with multiple alarms.
        boolean alarmRunning = paymentProcessorServiceAlarmRunning(context);

        if (alarmRunning) {
            log.info("PaymentProcessorService alarm running. Will not setup a new one");
            return;
        }

        // Deadline in wall-clock milliseconds, e.g. now + 300,000 ms.
        long timeToNextRun = System.currentTimeMillis() + PaymentUtils.STK_TRANSACTION_TIMEOUT_PERIOD; // Alarm should go off in five minutes
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP wakes the device when the alarm time arrives.
        alarmManager.set(AlarmManager.RTC_WAKEUP, timeToNextRun, getPaymentProcessorServicePendingIntent(context, requestCode, intentAction));

        log.info("PaymentProcessorService Alarm scheduled for : " + new Date(timeToNextRun));
    }
    public static void schedulePaymentProcessorServiceOutboundPaymentsAlarm(Context context) {
        schedulePaymentProcessorServiceAlarm(context, PAYMENT_SERVICE_ALARM_ID, PaymentUtils.ACTION_NEW_PAYMENT);
    }


    /**
     * Check for pending BalanceRequests after the timeout period has expired
     * @param context
     */
    public static void schedulePaymentProcessorServiceBalanceRequestAlarm(Context context) {
        schedulePaymentProcessorServiceAlarm(context, PAYMENT_BALANCE_REQUEST_ALARM_ID, PaymentUtils.ACTION_BALANCE_REQUEST);
    }

    /**
     * Cancels an alarm non-repeating alarm
     * @param context
     */
    public static void cancelPaymentProcessorServiceAlarm(Context context, int requestCode, String intentAction) {
        log.info("Canceling PaymentProcessorServiceAlarm at " + new Date());
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // AlarmManager.cancel matches on an equal PendingIntent, so the request code and action
        // must be the ones the alarm was set with.
        alarmManager.cancel(getPaymentProcessorServicePendingIntent(context, requestCode, intentAction));
    }

    public static void cancelPaymentProcessorServiceOutboundPaymentsAlarm(Context context) {
        cancelPaymentProcessorServiceAlarm(context, PAYMENT_SERVICE_ALARM_ID, PaymentUtils.ACTION_NEW_PAYMENT);
    }

    public static void cancelPaymentProcessorBalanceRequestServiceAlarm(Context context) {
        cancelPaymentProcessorServiceAlarm(context, PAYMENT_BALANCE_REQUEST_ALARM_ID, PaymentUtils.ACTION_BALANCE_REQUEST);
    }

    private static PendingIntent getPaymentProcessorServicePendingIntent(Context context, int requestCode, String intentAction) {
        // A broadcast, which the receiver hands on to the queue processor with its action: a
        // JobIntentService ignores a plain service start.
        Intent intent = new Intent(context, STKPaymentStatusBroadCastReceiver.class);
        intent.setAction(intentAction);
        // Flags of 0 return the existing PendingIntent when an equal one already exists.
        return PendingIntent.getBroadcast(context,
                requestCode,
                intent,
                0);
    }

    private static boolean paymentProcessorServiceAlarmRunning(Context context) {
        return PendingIntent.getService(context, 0, new Intent(context, PaymentQueueProcessorService.class), PendingIntent.FLAG_NO_CREATE) != null;
    }
    /**
     * Cancel then schedule, so the outbound payment alarm is set again for five minutes from now.
     */
    public static void reschedulePaymentProcessorOutboundPaymentsServiceAlarm(Context context) {
        cancelPaymentProcessorServiceOutboundPaymentsAlarm(context);
        schedulePaymentProcessorServiceOutboundPaymentsAlarm(context);
    }

    public static void reschedulePaymentProcessorBalanceRequestServiceAlarm(Context context) {
        cancelPaymentProcessorBalanceRequestServiceAlarm(context);
        schedulePaymentProcessorServiceBalanceRequestAlarm(context);
    }

    public static void scheduleUploadServiceWorker(Context context, long intervalMillis) {
        // check for an existing schedule so that
        // we don't end up with multiple ones.
        boolean alarmRunning = isUploadServiceWorkerScheduled(context);
        if (alarmRunning) {
            log.info("UploadServiceAlarm running. Will not setup a new one");
            return;
        }
        // Saving this time lets the UI show when the next sync is due; the broadcast below prompts
        // the dashboard to re-read it.
        long timeToNextRun = System.currentTimeMillis() + intervalMillis;
        log.info("UploadServiceWorker scheduled for : " + new Date(timeToNextRun));
        PreferenceUtils.saveLongPreference(context, PreferenceUtils.NEXT_SYNC_DATE, timeToNextRun);

        // ask the dashboard to refresh its UI
        context.sendBroadcast(new Intent(DashboardActivity.UI_REFRESH_BROADCAST));

        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        // One-time work: it runs once after the delay, once a network connection is available, and
        // does not repeat by itself.
        OneTimeWorkRequest uploadWorkRequest = new OneTimeWorkRequest.Builder(UploadServiceWorker.class)
                .setConstraints(constraints).setInitialDelay(intervalMillis, TimeUnit.MILLISECONDS)
                .addTag(UPLOAD_SERVICE_WORK_MANAGER_TAG)
                .build();

        WorkManager.getInstance(context).enqueue(uploadWorkRequest);
    }

    public static void cancelUploadServiceWorker(Context context) {
        log.info("Canceling UploadServiceWorker at " + new Date());
        WorkManager.getInstance(context).cancelAllWorkByTag(UPLOAD_SERVICE_WORK_MANAGER_TAG);

    }


    public static void scheduleUploadServiceWorker(Context context) {
        // The stored value is in minutes; 1 is used when none has been stored, and 0 means no
        // upload work is scheduled.
        long processInterval = PreferenceUtils.getInteger(context, PreferenceUtils.CHECK_INTERVAL, 1);
        if (processInterval == 0) {
            return;
        }
        // processInterval is a long, so the multiplication does not overflow; e.g. 30 minutes
        // gives 1,800,000 ms.
        processInterval = processInterval * 60 * 1000;
        scheduleUploadServiceWorker(context, processInterval);
    }
    private static boolean isUploadServiceWorkerScheduled(Context context) {
        // The upload is scheduled through WorkManager, so its own unfinished work is looked for.
        try {
            // get() blocks the calling thread until WorkManager answers.
            for (WorkInfo workInfo : WorkManager.getInstance(context).getWorkInfosByTag(UPLOAD_SERVICE_WORK_MANAGER_TAG).get()) {
                // Enqueued, blocked and running work all count; succeeded, failed or cancelled
                // work does not.
                if (!workInfo.getState().isFinished()) {
                    return true;
                }
            }
        } catch (ExecutionException | InterruptedException e) {
            // On a failed lookup the method reports no work, so the caller goes on to enqueue a
            // new job.
            log.error("could not look up the scheduled upload", e);
        }
        return false;
    }

    public static void rescheduleUploadServiceWorker(Context context) {
        cancelUploadServiceWorker(context);
        scheduleUploadServiceWorker(context);
    }


    /**
     * Existing upload work is always cancelled; new work is scheduled only for a non-zero
     * interval, so 0 simply stops syncing.
     */
    public static void rescheduleUploadServiceWorker(Context context, long intervalMillis) {
        cancelUploadServiceWorker(context);
        if (intervalMillis!=0) {
            scheduleUploadServiceWorker(context, intervalMillis);
        }
    }

    /**
     * timeInMillis is an absolute wall-clock time, not a delay.
     */
    public static void scheduleMessageQueueProcessorServiceAlarm(final Context _context, long timeInMillis) {
        AlarmManager alarmManager = (AlarmManager) _context.getSystemService(_context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, timeInMillis, getMessageQueueProcessorServiceIntent(_context));
        log.info("MessageQueueProcessorService Alarm scheduled for : " + new Date(timeInMillis));
    }

    private static PendingIntent getMessageQueueProcessorServiceIntent(Context context){

        // Extras play no part in PendingIntent matching, so every call yields the same
        // PendingIntent, and a new alarm replaces the previous one.
        Intent intent = new Intent(context, MessageQueueProcessorService.class);
        intent.putExtra(MessageQueueProcessorServiceUtil.INVOKE_NOW_FLAG, true);
        return PendingIntent.getService(context,MESSAGE_QUEUE_ALARM_ID , intent,0);
    }

}
