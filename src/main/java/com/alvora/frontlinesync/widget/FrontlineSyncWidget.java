/*
 * Home-screen widget that shows today's counts of uploaded SMS, uploaded missed calls and sent
 * SMS, plus whether syncing is on. On each update request, getApplicationStatistics counts stored
 * rows timestamped since local midnight and nests the counts in maps keyed first by category, then
 * by metric. updateAppWidget reads those counts back by the same string keys, so the two methods
 * must agree on key names. It also reads the sync-state preference, fills a RemoteViews and hands
 * it to the AppWidgetManager.
 */
package com.alvora.frontlinesync.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.widget.RemoteViews;

import com.alvora.frontlinesync.R;
import com.alvora.frontlinesync.model.InboundTextMessage;
import com.alvora.frontlinesync.model.MissedCall;
import com.alvora.frontlinesync.model.OutboundTextMessage;
import com.alvora.frontlinesync.util.Constants;
import com.alvora.frontlinesync.util.PreferenceUtils;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * Implementation of App Widget functionality.
 */
public class FrontlineSyncWidget extends AppWidgetProvider {

    private static final Logger log = Logger.getLogger(FrontlineSyncWidget.class);


    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onEnabled(Context context) {
        // Nothing to do when the first widget is created
    }

    @Override
    public void onDisabled(Context context) {
        // Nothing to do when the last widget is disabled
    }

    /**
     * Static, so it can refresh a single widget id without a provider instance.
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {

        log.info("Updating FrontlineSync Widget");

        // The statistics are recomputed from the database on every call; nothing is cached between
        // updates.
        HashMap<String, HashMap<String, Long>> userStats = getApplicationStatistics();

        // Construct the RemoteViews object
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.frontline_sync_widget);
        // Each lookup here must match a key written in getApplicationStatistics, or get returns
        // null and toString throws.
        views.setTextViewText(R.id.uploadedSmsCount, userStats.get("incoming_sms").get("uploaded").toString());
        views.setTextViewText(R.id.uploadedMissedCallCount, userStats.get("missed_call").get("uploaded").toString());
        views.setTextViewText(R.id.sentSmsCount, userStats.get("outgoing_sms").get("sent").toString());
        // If the sync-state preference has never been stored, it defaults to false, so the widget
        // shows the disabled status.
        if (PreferenceUtils.getBoolean(context, Constants.SyncState.APP_SYNC_STATE, false)) {
            views.setTextViewText(R.id.frontlinesync_app_status, context.getString(R.string.frontlinesync_app_status_running));
        } else {
            views.setTextViewText(R.id.frontlinesync_app_status, context.getString(R.string.frontlinesync_app_status_disabled));
        }

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    private static HashMap<String, HashMap<String, Long>> getApplicationStatistics() {

        // Starts from the current time in the default time zone and zeroes the time fields; for
        // example, 14:35:12.250 becomes 00:00:00.000 on the same day.
        Calendar today = new GregorianCalendar();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        long startOfToday = today.getTimeInMillis();

        // The cutoff is concatenated straight into the where clause, so no bind arguments are
        // needed and the argument array is empty.
        long outgoingMessagesSent = OutboundTextMessage.count(OutboundTextMessage.class, "delivery_status = '2' AND last_status_update_timestamp >= " + startOfToday, new String[]{});

        long incomingSmsUploaded = InboundTextMessage.count(InboundTextMessage.class, "upload_status = 'success' AND sms_timestamp >= " + startOfToday, new String[]{});

        long missedCallsUploaded = MissedCall.count(MissedCall.class, "upload_status = 'success' AND call_timestamp >= " + startOfToday, new String[]{});

        // Outer keys name the category and inner keys name the metric, for example "incoming_sms"
        // mapped to "uploaded" and its count.
        HashMap<String, HashMap<String, Long>> stats = new HashMap<>();

        HashMap<String, Long> smes = new HashMap<>();
        smes.put("uploaded", incomingSmsUploaded);
        stats.put("incoming_sms", smes);

        HashMap<String, Long> oSms = new HashMap<>();
        oSms.put("sent", outgoingMessagesSent);
        stats.put("outgoing_sms", oSms);

        HashMap<String, Long> mCall = new HashMap<>();
        mCall.put("uploaded", missedCallsUploaded);
        stats.put("missed_call", mCall);

        return stats;
    }
}
