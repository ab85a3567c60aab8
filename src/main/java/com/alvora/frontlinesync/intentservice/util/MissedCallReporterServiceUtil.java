/*
 * Collects missed calls newer than a stored date, saves them, moves the stored date forward,
 * refreshes widgets and queues UploadService. Fetching waits a second before each try and makes
 * more tries when the intent asks for them.
 */
package com.alvora.frontlinesync.intentservice.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.alvora.frontlinesync.intentservice.UploadService;
import com.alvora.frontlinesync.model.MissedCall;
import com.alvora.frontlinesync.util.MissedCallUtils;
import com.alvora.frontlinesync.util.PreferenceUtils;
import com.alvora.frontlinesync.util.WidgetUtils;

import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class MissedCallReporterServiceUtil {

    private Context context;
    private static final Logger log = Logger.getLogger(MissedCallReporterServiceUtil.class);

    public MissedCallReporterServiceUtil(Context context) {
        this.context = context;
    }

    public void doWork(Intent intent) {
            List<MissedCall> missedCalls;

            log.info("onHandleIntent called");
            // The RetryDbFetch extra allows up to five fetches; without it, or with a null intent,
            // one fetch is made.
            if (intent != null && intent.getBooleanExtra("RetryDbFetch", false)) {
                missedCalls = sleepAndFetchMissedCallsWithRetries(5);
            } else {
                missedCalls = sleepAndFetchMissedCallsWithRetries(0);
            }

            if (missedCalls != null && missedCalls.size() != 0) {

                log.info("Saving " + missedCalls.size() + " new missed calls");

                for (MissedCall m : missedCalls) {
                    m.save();
                }

                // The first list entry's call date becomes the new mark, so the ordering returned
                // by getMissedCallsSince decides which date is stored.
                PreferenceUtils.setLastMissedCallDate(context, missedCalls.get(0).getCallDate());
                WidgetUtils.triggerUpdate(context);

                log.info("Calling upload service");
                UploadService.enqueueWork(context,new Intent());
            } else {
                log.info("Missed call list is empty, returning");
            }

    }

    /**
     * The do-while decrements before it tests, so 5 gives fetches at 5, 4, 3, 2 and 1: five in
     * all, with about five seconds of sleep. A value of 0 or 1 gives exactly one fetch. Returns
     * the first non-empty list, or else the last empty one.
     */
    private List<MissedCall> sleepAndFetchMissedCallsWithRetries(int retries) {

        log.info("Attempting to fetch missed calls with a maximum of " + retries + " retries");

        List<MissedCall> missedCalls;

        do {
            try {
                // An interrupt is swallowed, and the fetch goes ahead at once.
                Thread.sleep(1000);
            } catch (InterruptedException ignored) {
            }

            missedCalls = MissedCallUtils.getMissedCallsSince(getLastKnownMissedCallDate(), context);
            if (missedCalls.size() > 0) {
                return missedCalls;
            }
        }
        while (--retries > 0);

        log.info("Done fetching missed calls");

        return missedCalls;
    }

    private Date getLastKnownMissedCallDate() {

        SharedPreferences prefs = PreferenceUtils.getSharedPreferences(context);
        // With no stored date, the default of 0 gives the epoch, so the fetch starts from then.
        long missedCallDateAsLong = prefs.getLong(PreferenceUtils.LAST_MISSED_CALL_DATE, 0);
        return new Date(missedCallDateAsLong);
    }
}
