/*
 * Verifies LogActivity's merged list of synced records. Each test saves model rows directly,
 * builds the activity and reads rows through the list adapter. Missed calls, inbound and outbound
 * texts, payments and balance requests appear in one list, newest first. Each row's status text
 * depends on the record's state, and a retry dialog appears only for old failed uploads. With an
 * empty database the empty state shows in place of the list.
 */
package com.alvora.frontlinesync;

import static com.alvora.frontlinesync.TestSupport.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alvora.frontlinesync.activity.LogActivity;
import com.alvora.frontlinesync.model.BalanceRequest;
import com.alvora.frontlinesync.model.InboundTextMessage;
import com.alvora.frontlinesync.model.MissedCall;
import com.alvora.frontlinesync.model.OutboundPayment;
import com.alvora.frontlinesync.model.OutboundTextMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class LogTest {

    /**
     * One hour in milliseconds: 60 × 60 × 1000 = 3,600,000.
     */
    private static final long HOUR = 3600000L;

    /**
     * Passing null as convertView inflates a fresh row on each call, so the text reflects the
     * item's current state and not a recycled view.
     */
    private static String status(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.missed_call_upload_status)).getText().toString();
    }

    @Test
    public void everythingSyncedIsListedNewestFirstWithItsStatus() {
        // Timestamps one to five hours back fix the order: the missed call at index 0 and the
        // balance request at index 4.
        long now = System.currentTimeMillis();
        new MissedCall(now - HOUR, "+254712345678").save();
        InboundTextMessage sms = new InboundTextMessage(now - 2 * HOUR, "+254712345678", "hello");
        sms.setUploadStatus("success");
        sms.save();
        OutboundTextMessage sent = new OutboundTextMessage(now - 3 * HOUR, "+254712345678", "reply", 1);
        // Traced through the assertions: outbound status 2 shows outbound_sent, payment status 46
        // shows in progress, and a balance request with no status set shows queued. A missed call
        // with no status set shows pending.
        sent.updateOutboundTextMessage(2);
        sent.save();
        OutboundPayment payment = new OutboundPayment("+254712345678", 5, 100, now - 4 * HOUR);
        payment.setDeliveryStatus(46);
        payment.save();
        BalanceRequest request = new BalanceRequest();
        request.setRequestCreationTimestamp(now - 5 * HOUR);
        request.save();

        LogActivity activity = Robolectric.buildActivity(LogActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.missed_call_list);
        assertEquals(5, list.getAdapter().getCount());
        assertTrue(list.getAdapter().getItem(0) instanceof MissedCall);
        assertTrue(list.getAdapter().getItem(4) instanceof BalanceRequest);
        assertEquals(activity.getString(R.string.missedcall_status_pending), status(list, 0));
        assertEquals(activity.getString(R.string.missedcall_status_success), status(list, 1));
        assertEquals(activity.getString(R.string.outbound_sent), status(list, 2));
        assertEquals(activity.getString(R.string.outbound_in_progress), status(list, 3));
        assertEquals(activity.getString(R.string.outbound_queued), status(list, 4));
        assertFalse(shows(activity, R.id.empty_state));
    }

    @Test
    public void withNothingSyncedTheEmptyStateShows() {
        LogActivity activity = Robolectric.buildActivity(LogActivity.class).setup().get();
        assertTrue(shows(activity, R.id.empty_state));
        assertFalse(shows(activity, R.id.missed_call_list));
    }

    @Test
    public void aFailedUploadOverADayOldCanBeRetried() {
        long now = System.currentTimeMillis();
        // At 25 hours old this call is past the one-day mark; the second call is stamped at 12:07
        // today, so it sorts first.
        MissedCall old = new MissedCall(now - 25 * HOUR, "+254712345678");
        old.setUploadStatus("failed");
        old.save();
        Calendar sevenPastNoonToday = Calendar.getInstance();
        sevenPastNoonToday.set(Calendar.HOUR_OF_DAY, 12);
        sevenPastNoonToday.set(Calendar.MINUTE, 7);
        MissedCall recent = new MissedCall(sevenPastNoonToday.getTimeInMillis(), "+254700000001");
        recent.setUploadStatus("failed");
        recent.save();
        LogActivity activity = Robolectric.buildActivity(LogActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.missed_call_list);
        // The recent failure shows the auto-retry wording and the old one the tap-to-retry
        // wording. Row 0's date field shows only the time of day.
        assertEquals(activity.getString(R.string.status_upload_failed_will_auto_retry), status(list, 0));
        assertEquals(activity.getString(R.string.status_upload_failed_tap_to_retry), status(list, 1));
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("12:07 PM", ((TextView) row.findViewById(R.id.missed_call_call_date)).getText().toString());

        // Clicking the recent row opens no dialog. Clicking the old row opens the retry dialog,
        // whose positive button sets only the old call back to pending, and the list redraws that
        // row.
        shadowOf(list).performItemClick(0);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(list).performItemClick(1);
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("pending", MissedCall.findById(MissedCall.class, old.getId()).getStatus());
        assertEquals("failed", MissedCall.findById(MissedCall.class, recent.getId()).getStatus());
        assertEquals(activity.getString(R.string.missedcall_status_pending), status(list, 1));
    }
}
