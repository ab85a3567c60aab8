/*
 * Exercises inbound syncing under Robolectric: the test fills a fake SMS inbox or call log,
 * delivers a broadcast, and then checks three things: what was stored locally, which "last"
 * timestamp preference advanced, and what the SyncServer received for connection 21. setUp starts
 * that server and switches sending and mpesa off. It also sets both timestamp preferences to one
 * minute ago, so seeded entries fall on either side of them, and sets the SIM country to Kenya,
 * which is how local numbers gain the +254 prefix seen in the assertions. tearDown stops the
 * server after every test.
 */
package com.alvora.frontlinesync;

import static com.alvora.frontlinesync.TestSupport.context;
import static com.alvora.frontlinesync.TestSupport.runEnqueuedWork;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.provider.CallLog;
import android.telephony.TelephonyManager;

import com.alvora.frontlinesync.intentservice.MissedCallReporterService;
import com.alvora.frontlinesync.model.InboundTextMessage;
import com.alvora.frontlinesync.model.MissedCall;
import com.alvora.frontlinesync.util.PreferenceUtils;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import syncserver.SyncServer;

@RunWith(RobolectricTestRunner.class)
public class InboundTest {

    private SyncServer server;
    /**
     * Set one minute back so that an entry at lastSeen - 1000 counts as already seen and one at
     * lastSeen + 1000 counts as new.
     */
    private final long lastSeen = System.currentTimeMillis() - 60000;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.serveConnection(21, "market-secret");
        PreferenceUtils.saveBooleanPreferences(context(), "sending.enabled", false);
        PreferenceUtils.saveBooleanPreferences(context(), "mpesa.enabled", false);
        PreferenceUtils.saveLongPreference(context(), "last.text.message.received.date", lastSeen);
        PreferenceUtils.saveLongPreference(context(), "last.date", lastSeen);
        shadowOf((TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("ke");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * sendBroadcast only queues the receivers, so the main looper is idled to run them.
     * runEnqueuedWork is then called for the work they enqueue, so the assertions see saved rows
     * and uploads.
     */
    private static void broadcast(Intent intent) throws Exception {
        context().sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
        runEnqueuedWork();
    }

    @Test
    public void aReceivedSmsIsSavedInInternationalFormAndUploaded() throws Exception {
        // Only the second message is newer than lastSeen, so one row is saved and the SMS
        // timestamp preference moves to lastSeen + 1000.
        PhoneProvider.smsInbox().add("0700 000 001", lastSeen - 1000, "already seen")
                .add("0712 345 678", lastSeen + 1000, "Is the clinic open?");
        broadcast(new Intent("android.provider.Telephony.SMS_RECEIVED"));

        List<InboundTextMessage> saved = InboundTextMessage.listAll(InboundTextMessage.class);
        assertEquals(1, saved.size());
        assertEquals(lastSeen + 1000, PreferenceUtils.getLong(context(), "last.text.message.received.date", 0L));
        // The first payload posted for connection 21; its fromNumber shows the leading 0 replaced
        // by the country prefix.
        JsonObject payload = server.getReceived(21).get(0);
        JsonObject uploaded = payload.getAsJsonArray("inboundTextMessages").get(0).getAsJsonObject();
        assertEquals("Is the clinic open?", uploaded.get("text").getAsString());
        assertEquals("+254712345678", uploaded.get("fromNumber").getAsString());
        assertEquals("success", InboundTextMessage.listAll(InboundTextMessage.class).get(0).getStatus());
    }

    @Test
    public void smsIsIgnoredWhileTheAppIsOffOrReceivingIsDisabled() throws Exception {
        PhoneProvider.smsInbox().add("0712 345 678", lastSeen + 1000, "hello");
        PreferenceUtils.saveBooleanPreferences(context(), "app_sync_state", false);
        broadcast(new Intent("android.provider.Telephony.SMS_RECEIVED"));
        PreferenceUtils.saveBooleanPreferences(context(), "app_sync_state", true);
        PreferenceUtils.saveBooleanPreferences(context(), "receive.enabled", false);
        broadcast(new Intent("android.provider.Telephony.SMS_RECEIVED"));
        assertEquals(0, InboundTextMessage.listAll(InboundTextMessage.class).size());
        assertEquals(0, server.getReceived(21).size());
    }

    /**
     * Builds the broadcast sent on call-state changes, carrying a single EXTRA_STATE value.
     */
    private static Intent phoneState(String state) {
        return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state);
    }

    @Test
    public void aRingThatEndsIdleIsAMissedCallThatIsSavedAndUploaded() throws Exception {
        // A MISSED_TYPE entry newer than lastSeen is what a RINGING-then-IDLE sequence reports;
        // last.date then moves to lastSeen + 2000.
        PhoneProvider callLog = PhoneProvider.callLog().add("0712 345 678", lastSeen + 2000, CallLog.Calls.MISSED_TYPE, 1);
        broadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING));
        broadcast(phoneState(TelephonyManager.EXTRA_STATE_IDLE));

        List<MissedCall> saved = MissedCall.listAll(MissedCall.class);
        assertEquals(1, saved.size());
        assertEquals(lastSeen + 2000, PreferenceUtils.getLong(context(), "last.date", 0L));
        JsonObject payload = server.getReceived(21).get(0);
        assertEquals("+254712345678", payload.getAsJsonArray("missedCalls").get(0).getAsJsonObject().get("fromNumber").getAsString());

        // A later poll finds nothing newer.
        MissedCallReporterService.enqueueWork(context(), new Intent());
        // The reporter is run directly with an empty intent; since last.date now equals the
        // entry's time, the count stays 1. The callLog.answered check confirms that what
        // PhoneProvider returned for the query was closed.
        runEnqueuedWork();
        assertEquals(1, MissedCall.listAll(MissedCall.class).size());
        assertTrue(callLog.answered.isClosed());
    }

    @Test
    public void otherCallStateSequencesReportNothing() throws Exception {
        // RINGING, OFFHOOK, IDLE is an answered call and reports nothing even though the log holds
        // a missed entry. After missed.calls.enabled is set to false, a plain RINGING-IDLE pair
        // reports nothing either.
        PhoneProvider.callLog().add("0712 345 678", lastSeen + 2000, CallLog.Calls.MISSED_TYPE, 1);
        broadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING));
        broadcast(phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK));
        broadcast(phoneState(TelephonyManager.EXTRA_STATE_IDLE));
        PreferenceUtils.saveBooleanPreferences(context(), "missed.calls.enabled", false);
        broadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING));
        broadcast(phoneState(TelephonyManager.EXTRA_STATE_IDLE));
        assertTrue(MissedCall.listAll(MissedCall.class).isEmpty());
    }
}
