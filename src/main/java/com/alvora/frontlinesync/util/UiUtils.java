/*
 * Posts and cancels the app's status notifications and sends broadcasts asking the dashboard and
 * log screens to refresh. Every notification goes on one low-importance channel, which
 * createNotificationChannel must register before notifications can appear on API 26 and later.
 * Each kind uses its own fixed id, so posting again replaces the earlier one and the hide methods
 * cancel it by that id. The background-sync text is assembled from the three ServiceStateUtils
 * switches. The terms-of-service notification opens TermsOfServiceActivity tagged with its launch
 * source.
 */
package com.alvora.frontlinesync.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.alvora.frontlinesync.R;
import com.alvora.frontlinesync.activity.DashboardActivity;
import com.alvora.frontlinesync.activity.LogActivity;
import com.alvora.frontlinesync.activity.TermsOfServiceActivity;

import org.apache.log4j.Logger;

public class UiUtils {
    private static final Logger log = Logger.getLogger(UiUtils.class);

    /**
     * Reusing one of these ids makes notify replace the existing notification of that kind, and
     * hideNotification cancels by the same id.
     */
    public static int PERSISTENT_NOTIFICATION_ID = 42;
    public static int DISMISSABLE_NOTIFICATION_ID = 43;
    public static int CRASH_REPORT_NOTIFICATION_ID = 44;
    public static int TOS_NOTIFICATION_ID = 45;
    public static int UPDATE_NOTIFICATION_ID = 46;

    /**
     * Passed to every NotificationCompat.Builder here; it has to match the channel registered in
     * createNotificationChannel.
     */
    public static String FRONTLINE_SYNC_NOTIFICATION_CHANNEL_ID = "frontlinesync.notification.channel";
    public static String FRONTLINE_SYNC_NOTIFICATION_CHANNEL_NAME = "FrontlineSync Notification";
    public static String FRONTLINE_SYNC_NOTIFICATION_CHANNEL_DESCRIPTION = "Notifications to show various FrontlineSync statuses";

    public static void requestLogActivityUiRefresh(Context context) {
        // An action-only broadcast; it has an effect only while a receiver for this action is
        // registered.
        Intent intent = new Intent(LogActivity.REFRESH_UI_BROADCAST);
        context.sendBroadcast(intent);
    }

    public static void requestDashboardActivityUiRefresh(Context context) {
        Intent intent = new Intent(DashboardActivity.UI_REFRESH_BROADCAST);
        context.sendBroadcast(intent);
    }

    /**
     * An ongoing notification stating which of sending, receiving and missed-call handling are
     * enabled; tapping it opens the dashboard.
     */
    public static void showSyncingInBackgroundNotification(Context context) {
        log.info("showing syncing in background notification");

        NotificationManager mNM = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,FRONTLINE_SYNC_NOTIFICATION_CHANNEL_ID);
        builder.setSmallIcon(R.drawable.ic_stat_sync);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), com.alvora.frontlinesync.R.drawable.ic_launcher));
        builder.setColor(ContextCompat.getColor(context, R.color.frontline_pink));

        builder.setContentTitle(context.getString(R.string.persistent_notification_title));
        builder.setContentText(getNotificationText(context));
        builder.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, DashboardActivity.class), 0));
        builder.setPriority(NotificationCompat.PRIORITY_LOW);

        Notification notification = builder.build();
        // Assigning rather than OR-ing replaces any flags the builder set with FLAG_ONGOING_EVENT
        // alone, which keeps the notification from being swiped away.
        notification.flags = Notification.FLAG_ONGOING_EVENT;

        mNM.notify(PERSISTENT_NOTIFICATION_ID, notification);
    }

    public static void showSendingCrashReportsNotification(Context context) {
        log.info("showing sending crash report in background notification");

        // Shown at most once: the preference is set after the first notify, and every later call
        // returns here.
        boolean crashReportNotificationDisplayed = PreferenceUtils.getBoolean(context,PreferenceUtils.CRASH_REPORT_NOTIFICATION_DISPLAYED,false);
        if (crashReportNotificationDisplayed) {
            return;
        }

        Uri uri = Uri.parse("https://help.example/hc/en-us/articles/217151106");
        // ACTION_VIEW on a web URI, so tapping opens the help article in whatever app handles
        // links.
        Intent intent = new Intent(Intent.ACTION_VIEW,uri);


        NotificationManager mNM = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,FRONTLINE_SYNC_NOTIFICATION_CHANNEL_ID);
        builder.setSmallIcon(R.drawable.ic_stat_sync);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), com.alvora.frontlinesync.R.drawable.ic_launcher));
        builder.setColor(ContextCompat.getColor(context, R.color.frontline_pink));

        builder.setContentTitle(context.getString(R.string.crash_reports_notification_title));
        builder.setContentText(context.getString(R.string.crash_reports_notification_content));
        builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, 0));
        builder.setPriority(NotificationCompat.PRIORITY_LOW);

        Notification notification = builder.build();
        mNM.notify(CRASH_REPORT_NOTIFICATION_ID, notification);
        PreferenceUtils.saveBooleanPreferences(context,PreferenceUtils.CRASH_REPORT_NOTIFICATION_DISPLAYED,true);
    }

    /**
     * True when any of the three features is enabled, which is exactly when getNotificationText
     * returns a non-empty string.
     */
    public static boolean shouldShowNotification(Context context) {
        boolean sendSMS = ServiceStateUtils.smsSendingEnabled(context);
        boolean receiveSMS = ServiceStateUtils.smsReceivingEnabled(context);
        boolean missedCalls = ServiceStateUtils.missedCallEnabled(context);
        return (sendSMS || receiveSMS || missedCalls);
    }

    private static String getNotificationText(Context context) {
        boolean sendSMS = ServiceStateUtils.smsSendingEnabled(context);
        boolean receiveSMS = ServiceStateUtils.smsReceivingEnabled(context);
        boolean missedCalls = ServiceStateUtils.missedCallEnabled(context);

        String notificationText = "";

        // The all-three case is checked first, so each pair below only matches when exactly two
        // are on, and each single case when exactly one is on. With none enabled the text stays
        // empty.
        if (sendSMS && receiveSMS && missedCalls) {
            notificationText = joinString(context, R.string.notify_missedcalls, R.string.notify_receive, R.string.notify_send);
        } else if (sendSMS && receiveSMS) {
            notificationText = joinString(context, R.string.notify_send, R.string.notify_receive);
        } else if (sendSMS && missedCalls) {
            notificationText = joinString(context, R.string.notify_send, R.string.notify_missedcalls);
        } else if (receiveSMS && missedCalls) {
            notificationText = joinString(context, R.string.notify_receive, R.string.notify_missedcalls);
        } else if (sendSMS) {
            notificationText = joinString(context, R.string.notify_send);
        } else if (receiveSMS) {
            notificationText = joinString(context, R.string.notify_receive);
        } else if (missedCalls) {
            notificationText = joinString(context, R.string.notify_missedcalls);
        }

        return notificationText;
    }

    private static String getString(Context context, int stringId) {
        return context.getString(stringId);
    }

    /**
     * Starts with the prefix string and appends each resource string followed by a space, so the
     * result always ends in a space. For example, notify_send plus notify_receive yields the
     * prefix, send and receive strings separated by single spaces, plus a trailing one.
     */
    private static String joinString(Context context, int... stringResIds) {
        String returnString = getString(context, R.string.notify_prefix) + " ";
        for (int stringId : stringResIds) {
            returnString += getString(context, stringId) + " ";
        }

        return returnString;
    }

    public static boolean isGingerBread() {
        // True only on exactly API 10, not on later releases.
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.GINGERBREAD_MR1;
    }

    /**
     * Auto-cancels when tapped and opens the dashboard; a newer message replaces the previous one
     * because the id is fixed.
     */
    public static void showDismissableNotification(Context context, String message) {
        NotificationManager mNM = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,FRONTLINE_SYNC_NOTIFICATION_CHANNEL_ID);
        builder.setSmallIcon(R.drawable.ic_stat_sync);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), com.alvora.frontlinesync.R.drawable.ic_launcher));
        builder.setColor(ContextCompat.getColor(context, R.color.frontline_pink));

        builder.setContentTitle(context.getString(R.string.persistent_notification_title));
        builder.setContentText(message);
        builder.setAutoCancel(true);
        builder.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, DashboardActivity.class), 0));
        builder.setPriority(NotificationCompat.PRIORITY_LOW);

        Notification notification = builder.build();
        mNM.notify(DISMISSABLE_NOTIFICATION_ID, notification);
    }

    public static void showDismissableTOSNotification(Context context, String message) {
        NotificationManager mNM = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,FRONTLINE_SYNC_NOTIFICATION_CHANNEL_ID);
        builder.setSmallIcon(R.drawable.ic_stat_sync);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher));
        builder.setColor(ContextCompat.getColor(context, R.color.frontline_pink));

        builder.setContentTitle(context.getString(R.string.persistent_notification_title));
        builder.setContentText(message);
        // Tapping does not remove this notice; hideTermsOfServiceNotification cancels it.
        builder.setAutoCancel(false);
        Intent intent = new Intent(context,TermsOfServiceActivity.class);
        // Passes the enum constant's name under the TERMS_OF_SERVICE_LAUNCH_SOURCE key to
        // TermsOfServiceActivity.
        intent.putExtra(TermsOfServiceUtils.TERMS_OF_SERVICE_LAUNCH_SOURCE, TermsOfServiceLaunchSource.NOTIFICATION.toString());
        // The request code is the current time masked to its low 28 bits, which is always a
        // non-negative int. It varies with the time of the call, so a new PendingIntent is created
        // instead of matching an older one.
        builder.setContentIntent(PendingIntent.getActivity(context, (int)(System.currentTimeMillis() & 0xfffffff), intent, 0));
        builder.setPriority(NotificationCompat.PRIORITY_LOW);

        Notification notification = builder.build();
        mNM.notify(TOS_NOTIFICATION_ID, notification);
    }

    public static void hideDismissableNotification(Context context) {
        hideNotification(context, DISMISSABLE_NOTIFICATION_ID);
    }

    public static void hideTermsOfServiceNotification(Context context) {
        hideNotification(context, TOS_NOTIFICATION_ID);
    }

    public static void hideSyncingInBackgroundNotification(Context context) {
        hideNotification(context, PERSISTENT_NOTIFICATION_ID);
    }

    /**
     * Below API 26 there is no channel and the builder's channel id is ignored, so PRIORITY_LOW on
     * each builder is what lowers importance there.
     */
    public static void createNotificationChannel(Context context) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(FRONTLINE_SYNC_NOTIFICATION_CHANNEL_ID, FRONTLINE_SYNC_NOTIFICATION_CHANNEL_NAME, importance);
            channel.setDescription(FRONTLINE_SYNC_NOTIFICATION_CHANNEL_DESCRIPTION);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * requestCode here is a notification id such as TOS_NOTIFICATION_ID; cancelling an id that is
     * not showing has no effect.
     */
    public static void hideNotification(Context context,int requestCode) {
        NotificationManager mNM = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNM.cancel(requestCode);
    }

    public static void showUpdateAppNotification(Context context) {
        NotificationManager mNM = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Tapping opens the intent from AppUpdateUtil.getPlayStoreIntent, and auto-cancel removes
        // the notice once it is tapped.
        Intent notificationIntent = AppUpdateUtil.getPlayStoreIntent(context);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                notificationIntent, 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,FRONTLINE_SYNC_NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_sync)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), com.alvora.frontlinesync.R.drawable.ic_launcher))
                .setColor(ContextCompat.getColor(context, R.color.frontline_pink))
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
                .setContentTitle(context.getString(R.string.update_app_title))
                .setContentText(context.getString(R.string.update_app_text))
                .setPriority(NotificationCompat.PRIORITY_LOW);

        Notification notification = builder.build();
        mNM.notify(UPDATE_NOTIFICATION_ID, notification);
    }
}
