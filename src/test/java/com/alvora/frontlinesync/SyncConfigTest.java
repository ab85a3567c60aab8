/*
 * Checks the sync configuration screen: saving during setup, and switching the app off and on
 * again, including the prompt that offers to upload what arrived while it was off. Started
 * services are seen through ShadowJobIntentService's queue, which this class reads and clears but
 * never runs. The prompt is looked up in the fragment manager under the activity's class name as
 * its tag.
 */
package com.alvora.frontlinesync;

import static com.alvora.frontlinesync.TestSupport.context;
import static com.alvora.frontlinesync.TestSupport.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.alvora.frontlinesync.activity.DashboardActivity;
import com.alvora.frontlinesync.activity.configure.ConfigSyncedActivity;
import com.alvora.frontlinesync.activity.configure.SyncConfigActivity;
import com.alvora.frontlinesync.intentservice.MissedCallReporterService;
import com.alvora.frontlinesync.intentservice.TextMessageReporterService;
import com.alvora.frontlinesync.intentservice.UploadService;
import com.alvora.frontlinesync.util.PreferenceUtils;
import com.alvora.frontlinesync.util.ServiceStateUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SyncConfigTest {

    /**
     * Lists the class names of the services enqueued in the current test that have not yet been
     * run.
     */
    private static List<String> enqueuedServices() {
        List<String> services = new ArrayList<>();
        for (Intent work : ShadowJobIntentService.enqueued()) {
            services.add(work.getComponent().getClassName());
        }
        return services;
    }

    @Test
    public void savingInSetupStoresTheConfigAndEndsSetupOnTheDashboard() {
        // The SETUP extra makes saving lead on to ConfigSyncedActivity. The missed call box is
        // cleared, and the seek bar is moved to the index of 30 in CHECK_INTERVALS, whose label
        // updates at once.
        SyncConfigActivity activity = Robolectric.buildActivity(SyncConfigActivity.class,
                new Intent(context(), SyncConfigActivity.class).putExtra("SETUP", true)).setup().get();
        ((CheckBox) activity.findViewById(R.id.missedCallUploadCheckbox)).setChecked(false);
        ((SeekBar) activity.findViewById(R.id.checkIntervalSeekBar)).setProgress(PreferenceUtils.CHECK_INTERVALS.indexOf(30));
        assertEquals(activity.getString(R.string.check_interval_value_30), ((TextView) activity.findViewById(R.id.checkIntervalValue)).getText().toString());
        activity.findViewById(R.id.syncConfigButton).performClick();

        // Saving stores sending and receiving on, missed calls off and the 30 minute interval, and
        // enqueues the upload service.
        assertTrue(PreferenceUtils.getBoolean(context(), "sending.enabled", false));
        assertTrue(PreferenceUtils.getBoolean(context(), "receive.enabled", false));
        assertFalse(PreferenceUtils.getBoolean(context(), "missed.calls.enabled", true));
        assertEquals(30, PreferenceUtils.getInteger(context(), "check.interval", 0));
        assertTrue(enqueuedServices().contains(UploadService.class.getName()));

        // Setup ends through the confirmation screen, whose button opens the dashboard.
        ConfigSyncedActivity synced = next(activity, ConfigSyncedActivity.class);
        synced.findViewById(R.id.goToDashboardButton).performClick();
        next(synced, DashboardActivity.class);
    }

    private SyncConfigActivity clickAppSwitch(SyncConfigActivity activity) {
        ((Switch) activity.findViewById(R.id.app_switch)).performClick();
        // Idling the main looper after each click lets pending main-thread work finish, such as
        // committing the dialog fragment, before the caller checks anything.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private DialogFragment switchOffAndOnAgain() {
        // The app starts off, so the send box is disabled. The first click turns it on without a
        // prompt, and the second turns it off with a toast. The third turns it on again and, now
        // that the switch has recorded an off period, shows the prompt.
        PreferenceUtils.saveBooleanPreferences(context(), "app_sync_state", false);
        SyncConfigActivity activity = Robolectric.buildActivity(SyncConfigActivity.class).setup().get();
        CheckBox send = activity.findViewById(R.id.sendEnabledCheckbox);
        assertFalse(send.isEnabled());

        clickAppSwitch(activity);
        assertTrue(ServiceStateUtils.isAppOn(context()));
        assertTrue(send.isEnabled());
        assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag(SyncConfigActivity.class.getName()));

        clickAppSwitch(activity);
        assertFalse(ServiceStateUtils.isAppOn(context()));
        assertFalse(send.isEnabled());
        assertEquals(activity.getString(R.string.switch_off_app_toast_message), ShadowToast.getTextOfLatestToast());

        clickAppSwitch(activity);
        DialogFragment prompt = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(SyncConfigActivity.class.getName());
        assertNotNull(prompt);
        return prompt;
    }

    @Test
    public void switchingOnAfterADisabledPeriodOffersToUploadWhatCameMeanwhile() {
        DialogFragment prompt = switchOffAndOnAgain();
        // The time the switch recorded when the app went off. Accepting copies it into both
        // last-seen dates and enqueues the missed call and text message reporters. The queue is
        // cleared first so that only what the button enqueued is seen.
        long disabledAt = PreferenceUtils.getLong(context(), "sync_disable_time", 0L);
        ShadowJobIntentService.enqueued().clear();
        prompt.getView().findViewById(R.id.sync_from_ok_btn).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(disabledAt, PreferenceUtils.getLong(context(), "last.date", 0L));
        assertEquals(disabledAt, PreferenceUtils.getLong(context(), "last.text.message.received.date", 0L));
        assertTrue(enqueuedServices().contains(MissedCallReporterService.class.getName()));
        assertTrue(enqueuedServices().contains(TextMessageReporterService.class.getName()));
        // The toast names what was requested, here missed calls and messages together.
        assertEquals(context().getString(R.string.sync_from_disabled_period_toast_prefix) + " "
                + context().getString(R.string.missed_calls_and_messages), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void declineToUploadTheDisabledPeriodMovesTheLastSeenDatesToNow() {
        DialogFragment prompt = switchOffAndOnAgain();
        // Declining sets both last-seen dates to the current time. before is read first, so the
        // stored dates must be at or after it.
        long before = System.currentTimeMillis();
        prompt.getView().findViewById(R.id.sync_from_cancel_btn).performClick();
        assertTrue(PreferenceUtils.getLong(context(), "last.date", 0L) >= before);
        assertTrue(PreferenceUtils.getLong(context(), "last.text.message.received.date", 0L) >= before);
    }
}
