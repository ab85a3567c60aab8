package com.alvora.frontlinesync;

import static com.alvora.frontlinesync.TestSupport.context;
import static com.alvora.frontlinesync.TestSupport.runEnqueuedWork;
import static com.alvora.frontlinesync.TestSupport.upload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.alvora.frontlinesync.intentservice.UploadService;
import com.alvora.frontlinesync.intentservice.util.UploadServiceUtil;
import com.alvora.frontlinesync.model.InboundTextMessage;
import com.alvora.frontlinesync.model.MissedCall;
import com.alvora.frontlinesync.model.OutboundTextMessage;
import com.alvora.frontlinesync.util.PreferenceUtils;
import com.alvora.frontlinesync.util.ServiceStateUtils;
import com.alvora.frontlinesync.util.json.CustomErrorCode;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;

import syncserver.SyncServer;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    private SyncServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.serveConnection(17, "clinic-secret");
        PreferenceUtils.saveBooleanPreferences(context(), "sending.enabled", false);
        PreferenceUtils.saveBooleanPreferences(context(), "mpesa.enabled", false);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static String status(MissedCall call) {
        // Reloads the row by id, because the upload updates the stored row, not the object the
        // test still holds.
        return MissedCall.findById(MissedCall.class, call.getId()).getStatus();
    }

    @Test
    public void pendingMissedCallsAndMessagesGoUpWithTheSecretAndEndUploaded() throws Exception {
        MissedCall call = new MissedCall(System.currentTimeMillis(), "+254712345678");
        call.save();
        InboundTextMessage sms = new InboundTextMessage(System.currentTimeMillis(), "+254700000001", "Is the clinic open?");
        sms.save();
        upload();

        JsonObject payload = server.getReceived(17).get(0);
        assertTrue(payload.has("deviceInfo"));
        assertEquals("+254712345678", payload.getAsJsonArray("missedCalls").get(0).getAsJsonObject().get("fromNumber").getAsString());
        assertEquals("Is the clinic open?", payload.getAsJsonArray("inboundTextMessages").get(0).getAsJsonObject().get("text").getAsString());
        assertEquals("success", status(call));
        assertEquals("success", InboundTextMessage.findById(InboundTextMessage.class, sms.getId()).getStatus());
        assertTrue(ServiceStateUtils.outboundTextMessagesSyncSuccessful(context()));
        // The default of 0 means a positive value proves the upload stored a sync time.
        assertTrue(PreferenceUtils.getLong(context(), "last.sync.date", 0L) > 0);
    }

    @Test
    public void theConfigIsSentUntilAnUploadSucceedsAndDeviceInfoOnceADay() throws Exception {
        PreferenceUtils.saveBooleanPreferences(context(), "config.synced", false);
        // 86400001 ms is one day (24 × 60 × 60 × 1000 = 86,400,000) plus 1 ms. The last
        // device-info date is therefore just over a day old, and device info is due on the next
        // upload.
        PreferenceUtils.saveLongPreference(context(), "last.sync.device.info.date", System.currentTimeMillis() - 86400001L);
        upload();
        upload();
        List<JsonObject> received = server.getReceived(17);
        assertEquals(15, received.get(0).getAsJsonObject("config").get("checkInterval").getAsInt());
        assertTrue(received.get(0).has("deviceInfo"));
        // The first successful upload must clear both conditions, so the second payload carries
        // neither the config nor device info.
        assertFalse(received.get(1).has("config"));
        assertFalse(received.get(1).has("deviceInfo"));
        assertEquals(received.get(0).getAsJsonObject("config"), server.getPhoneConfig(17));
    }

    @Test
    public void whileTheAppIsOffOnlyABypassUploads() throws Exception {
        PreferenceUtils.saveBooleanPreferences(context(), "app_sync_state", false);
        InboundTextMessage sms = new InboundTextMessage(System.currentTimeMillis(), "+254700000001", "Still open?");
        // Stored as failed rather than pending, to check that a bypassed upload leaves it
        // untouched.
        sms.setUploadStatus("failed");
        sms.save();
        upload();
        // With app_sync_state off, a plain upload never reaches the server.
        assertEquals(0, server.getReceived(17).size());
        // The bypass extra makes the upload run while the app is off. The payload that arrives
        // still carries no inbound messages, and the failed message keeps its status.
        UploadService.enqueueWork(context(), new Intent().putExtra(UploadServiceUtil.BY_PASS_ON_OFF_CHECK, true));
        runEnqueuedWork();
        assertEquals(1, server.getReceived(17).size());
        assertEquals(0, server.getReceived(17).get(0).getAsJsonArray("inboundTextMessages").size());
        assertEquals("failed", InboundTextMessage.findById(InboundTextMessage.class, sms.getId()).getStatus());
    }

    /** A server answering every request with one status. */
    private static HttpServer answering(int status) throws Exception {
        // Port 0 lets the system pick a free loopback port, and a backlog of 0 means the system
        // default.
        HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        failing.createContext("/", exchange -> {
            // A length of -1 sends no response body, so the app sees only the status code.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        failing.start();
        PreferenceUtils.saveStringPreference(context(), "url.pref.key", "http://127.0.0.1:" + failing.getAddress().getPort() + "/api/1/frontlinesync/17");
        return failing;
    }

    @Test
    public void eachFailureStatusStoresItsMessageAndMarksTheUploadFailed() throws Exception {
        // Parallel arrays, paired by index. 401 and 404 both expect the credentials-handshake
        // message, 502 and 504 both expect the maintenance message, and 418 expects the default
        // sync-failure message.
        int[] statuses = {401, 403, 404, 500, 502, 504, 418};
        int[] messages = {R.string.error_server_rejected_credentials_failed_to_handshake, R.string.error_server_rejected_connection_disabled,
                R.string.error_server_rejected_credentials_failed_to_handshake, R.string.error_server_broke_when_processing_payload,
                R.string.error_server_under_maintenance, R.string.error_server_under_maintenance, R.string.default_sync_failed_error_message};
        for (int i = 0; i < statuses.length; i++) {
            MissedCall call = new MissedCall(System.currentTimeMillis(), "+254712345678");
            call.save();
            // A fresh server per status. Each one gets its own port and replaces the stored URL
            // before the upload.
            HttpServer failing = answering(statuses[i]);
            upload();
            failing.stop(0);
            // The "status N" label identifies which pair failed when the assertion trips.
            assertEquals("status " + statuses[i], context().getString(messages[i]), PreferenceUtils.getErrorMessageForSyncFailure(context()));
            assertEquals("failed", status(call));
            assertFalse(ServiceStateUtils.outboundTextMessagesSyncSuccessful(context()));
            // Deleting the call keeps each iteration to a single pending missed call, which is
            // checked against its own status.
            call.delete();
        }
    }

    @Test
    public void anUnreachableServerIsAConnectivityFailure() throws Exception {
        MissedCall call = new MissedCall(System.currentTimeMillis(), "+254712345678");
        call.save();
        server.stop();
        upload();
        assertEquals(context().getString(R.string.error_no_connectivity_failed_to_handshake), PreferenceUtils.getErrorMessageForSyncFailure(context()));
        assertEquals("failed", status(call));
        assertFalse(ServiceStateUtils.outboundTextMessagesSyncSuccessful(context()));
    }

    @Test
    public void outboundMessagesStuckAttemptingPastTheThresholdAreMarkedFailed() throws Exception {
        // One day in milliseconds: 86400 × 1000 = 86,400,000.
        long threshold = 86400 * 1000L;
        // Created one minute past the one-day threshold, while the second message is created one
        // minute short of it. Only the first should be marked.
        OutboundTextMessage stale = new OutboundTextMessage(System.currentTimeMillis() - threshold - 60000, "+254712345678", "old", 1);
        stale.updateOutboundTextMessage(90);
        stale.save();
        OutboundTextMessage recent = new OutboundTextMessage(System.currentTimeMillis() - threshold + 60000, "+254712345678", "new", 2);
        recent.updateOutboundTextMessage(90);
        recent.save();
        upload();
        OutboundTextMessage marked = OutboundTextMessage.findById(OutboundTextMessage.class, stale.getId());
        // Only the message past the threshold changes, to delivery status 5 with MARKED_AS_STALE.
        // The newer one keeps 90 and no error code.
        assertEquals("5", marked.getDeliveryStatus());
        assertEquals(CustomErrorCode.MARKED_AS_STALE, marked.getErrorCode());
        assertEquals("90", OutboundTextMessage.findById(OutboundTextMessage.class, recent.getId()).getDeliveryStatus());
        assertNull(OutboundTextMessage.findById(OutboundTextMessage.class, recent.getId()).getErrorCode());
    }
}
