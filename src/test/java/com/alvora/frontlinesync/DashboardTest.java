/*
 * Robolectric tests that write preferences by their raw keys, open DashboardActivity, and read
 * back which icons, times, labels and banners it shows. The first test sets a cloud connection
 * with the app on and receiving off. It then checks that the check-now button, the log button and
 * the settings menu item start the upload service, the log screen and settings. The second test
 * starts with the app off, a desktop URL and an interval of 0. It then changes preferences and
 * stored messages and drives the screen with its refresh and uploading broadcasts.
 */
package com.alvora.frontlinesync;

import static com.alvora.frontlinesync.TestSupport.context;
import static com.alvora.frontlinesync.TestSupport.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvora.frontlinesync.activity.DashboardActivity;
import com.alvora.frontlinesync.activity.LogActivity;
import com.alvora.frontlinesync.activity.SettingsActivity;
import com.alvora.frontlinesync.activity.configure.FrontlinecloudLoginActivity;
import com.alvora.frontlinesync.intentservice.UploadService;
import com.alvora.frontlinesync.model.OutboundTextMessage;
import com.alvora.frontlinesync.util.PreferenceUtils;
import com.alvora.frontlinesync.util.UiUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    /**
     * setup runs create, start and resume, so the screen has already read every preference written
     * before open is called.
     */
    private static DashboardActivity open() {
        return Robolectric.buildActivity(DashboardActivity.class).setup().get();
    }

    /**
     * Uses Robolectric's drawable shadow to return the resource an image view was filled from, so
     * icons can be compared with R.drawable ids.
     */
    private static int image(DashboardActivity activity, int viewId) {
        return shadowOf(((ImageView) activity.findViewById(viewId)).getDrawable()).getCreatedFromResId();
    }

    private static String text(DashboardActivity activity, int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    @Test
    public void theDashboardShowsTheFeaturesTimesAndActions() {
        // Only receiving is switched off. Missed calls and outgoing messages are never set, so
        // their ticks below depend on those features being on by default.
        PreferenceUtils.saveBooleanPreferences(context(), "app_sync_state", true);
        PreferenceUtils.saveBooleanPreferences(context(), "receive.enabled", false);
        // A URL that starts with the cloud address gets the cloud wording on the last-sync label;
        // the local address in the second test gets the desktop wording.
        PreferenceUtils.saveStringPreference(context(), "url.pref.key", FrontlinecloudLoginActivity.CLOUD_URL + "/api/1/frontlinesync/17");
        // One hour back and fifteen minutes ahead. Both are shown as HH:mm in the default locale
        // and time zone, and the expected values are formatted the same way.
        long lastSync = System.currentTimeMillis() - 3600000L;
        long nextSync = System.currentTimeMillis() + 900000L;
        PreferenceUtils.saveLongPreference(context(), "last.sync.date", lastSync);
        PreferenceUtils.saveLongPreference(context(), "next.sync.date", nextSync);
        DashboardActivity activity = open();

        assertEquals(R.drawable.check, image(activity, R.id.imageViewMissedCall));
        assertEquals(R.drawable.times, image(activity, R.id.imageViewIncomingTextMessages));
        assertEquals(R.drawable.check, image(activity, R.id.imageViewOutgoingTextMessages));
        SimpleDateFormat time = new SimpleDateFormat("HH:mm");
        assertEquals(time.format(new Date(lastSync)), text(activity, R.id.last_sync_value));
        assertEquals(time.format(new Date(nextSync)), text(activity, R.id.next_sync_value));
        assertEquals(activity.getString(R.string.last_sync_label_cloud), text(activity, R.id.last_sync_label));
        assertFalse(shows(activity, R.id.appInactiveMessageHorizontalLayout));
        assertFalse(shows(activity, R.id.throttlingEnabledMessageHorizontalLayout));

        activity.findViewById(R.id.check_now_button).performClick();
        // The check-now click is expected to leave UploadService work as the first entry in
        // ShadowJobIntentService's queue.
        assertEquals(UploadService.class.getName(), ShadowJobIntentService.enqueued().peek().getComponent().getClassName());
        activity.findViewById(R.id.view_log_activity_button).performClick();
        // getNextStartedActivity takes the intent off Robolectric's queue, so the settings check
        // below sees only the intent the menu item started.
        assertEquals(LogActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // A fake menu item is passed straight to onOptionsItemSelected, without inflating the
        // menu.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theDashboardShowsWhatIsWrong() {
        PreferenceUtils.saveBooleanPreferences(context(), "app_sync_state", false);
        PreferenceUtils.saveStringPreference(context(), "url.pref.key", "http://127.0.0.1:8080/api/1/frontlinesync/17");
        // An interval of 0 turns automatic checking off, so the disabled label appears where the
        // next sync time would be.
        PreferenceUtils.saveIntegerPreference(context(), "check.interval", 0);
        DashboardActivity activity = open();
        assertTrue(shows(activity, R.id.appInactiveMessageHorizontalLayout));
        assertFalse(activity.findViewById(R.id.check_now_button).isEnabled());
        assertEquals(activity.getString(R.string.automatic_checking_disabled), text(activity, R.id.next_sync_value));
        assertEquals(activity.getString(R.string.last_sync_label_desktop), text(activity, R.id.last_sync_label));

        // Switching on and throttling are only written to preferences; the screen picks them up
        // from the refresh broadcast below.
        PreferenceUtils.saveBooleanPreferences(context(), "app_sync_state", true);
        PreferenceUtils.saveIntegerPreference(context(), "throttling.config", 1);
        // Thirty messages created now, each moved to status 2 by updateOutboundTextMessage.
        // Together with throttling level 1, they are expected to bring up the throttling banner.
        for (int i = 0; i < 30; i++) {
            OutboundTextMessage sent = new OutboundTextMessage(new Date(), "+254712345678", "sent", i);
            sent.updateOutboundTextMessage(2);
            sent.save();
        }
        PreferenceUtils.saveBooleanPreferences(context(), "outgoingmessages.last.sync.failed", false);
        // The stored failure message is expected at the end of the last-sync text, and it is also
        // expected to raise the dismissable notification checked below.
        PreferenceUtils.setErrorMessageForSyncFailure(context(), context().getString(R.string.error_server_under_maintenance));
        // Broadcasts are delivered on the main looper, so idling it runs the activity's receiver
        // before the asserts.
        context().sendBroadcast(new Intent(DashboardActivity.UI_REFRESH_BROADCAST));
        ShadowLooper.idleMainLooper();
        assertFalse(shows(activity, R.id.appInactiveMessageHorizontalLayout));
        assertTrue(activity.findViewById(R.id.check_now_button).isEnabled());
        assertTrue(shows(activity, R.id.throttlingEnabledMessageHorizontalLayout));
        assertTrue(text(activity, R.id.last_sync_value).endsWith(" - " + activity.getString(R.string.outbound_failed)
                + " - " + activity.getString(R.string.error_server_under_maintenance)));
        NotificationManager notifications = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(UiUtils.DISMISSABLE_NOTIFICATION_ID));

        // The uploading broadcast replaces the last-sync time with the uploading label.
        context().sendBroadcast(new Intent(DashboardActivity.UPLOADING_BROADCAST));
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.currently_uploading_label), text(activity, R.id.last_sync_value));
    }
}
