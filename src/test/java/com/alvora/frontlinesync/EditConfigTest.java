/*
 * Robolectric tests for changing the connection on EditConfigActivity, each run against a
 * SyncServer started before and stopped after it. Every test begins with a stored URL that is not
 * the server's, the secret old-secret, and the app off. It opens the screen the way a user does
 * from Settings, types a URL and secret, presses the test button and runs the queued work itself.
 * Success must save both values, switch the app on and close the screen. Failure must show the
 * matching error and keep the old secret and the off state.
 */
package com.alvora.frontlinesync;

import static com.alvora.frontlinesync.TestSupport.context;
import static com.alvora.frontlinesync.TestSupport.next;
import static com.alvora.frontlinesync.TestSupport.runEnqueuedWork;
import static com.alvora.frontlinesync.TestSupport.shows;
import static com.alvora.frontlinesync.TestSupport.type;
import static com.alvora.frontlinesync.TestSupport.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.alvora.frontlinesync.activity.SettingsActivity;
import com.alvora.frontlinesync.activity.configure.EditConfigActivity;
import com.alvora.frontlinesync.util.PreferenceUtils;
import com.alvora.frontlinesync.util.ServiceStateUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import syncserver.SyncServer;

@RunWith(RobolectricTestRunner.class)
public class EditConfigTest {

    private SyncServer server;

    @Before
    public void startServer() throws Exception {
        server = TestSupport.startServer();
        // A stored URL other than the server's, so the saved-URL assertion can only pass if the
        // handshake wrote it.
        PreferenceUtils.saveStringPreference(context(), "url.pref.key", "http://127.0.0.1:1/api/1/frontlinesync/17");
        PreferenceUtils.saveStringPreference(context(), "secret.pref.key", "old-secret");
        PreferenceUtils.saveBooleanPreferences(context(), "app_sync_state", false);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Long press on the first settings row, as the user reaches the screen. */
    private EditConfigActivity openFromSettings() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView rows = settings.getListView();
        // The listener is called directly with row 0 and a null view, so it must not depend on the
        // row's view.
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, rows.getAdapter().getItemId(0));
        return next(settings, EditConfigActivity.class);
    }

    private String text(EditConfigActivity activity, int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    private EditConfigActivity handshake(String syncUrl, String secret) throws Exception {
        EditConfigActivity activity = openFromSettings();
        // The secret field shows the stored old-secret, so the screen has read the stored value
        // before anything is typed.
        assertEquals("old-secret", text(activity, R.id.editSecret));
        type(activity, R.id.editSyncUrl, syncUrl);
        type(activity, R.id.editSecret, secret);
        activity.findViewById(R.id.testConnectionButton).performClick();
        // The button only enqueues the handshake, so the queued work is run here before the caller
        // checks the outcome.
        runEnqueuedWork();
        return activity;
    }

    @Test
    public void aSuccessfulHandshakeSavesTheConnectionAndSwitchesTheAppOn() throws Exception {
        EditConfigActivity activity = handshake(url(server) + "/api/1/frontlinesync/17", "clinic-secret");
        assertEquals(url(server) + "/api/1/frontlinesync/17", PreferenceUtils.getString(context(), "url.pref.key", null));
        assertEquals("clinic-secret", PreferenceUtils.getString(context(), "secret.pref.key", null));
        // The app started off in setup, so this proves the successful handshake switched it on.
        assertTrue(ServiceStateUtils.isAppOn(context()));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aFailedHandshakeShowsItsErrorAndKeepsTheOldConnection() throws Exception {
        // The server rejects the wrong secret. The error view must show the credentials message,
        // and the stored secret must stay old-secret.
        EditConfigActivity activity = handshake(url(server) + "/api/1/frontlinesync/17", "wrong-secret");
        assertTrue(shows(activity, R.id.editConfigError));
        assertEquals(activity.getString(R.string.error_server_rejected_credentials_failed_to_handshake), text(activity, R.id.editConfigError));
        assertEquals("old-secret", PreferenceUtils.getString(context(), "secret.pref.key", null));

        // With the server stopped, the same URL cannot be reached, which gives the connectivity
        // error. The app stays off because no handshake succeeded.
        server.stop();
        activity = handshake(url(server) + "/api/1/frontlinesync/17", "clinic-secret");
        assertEquals(activity.getString(R.string.error_no_connectivity_failed_to_handshake), text(activity, R.id.editConfigError));
        assertEquals("old-secret", PreferenceUtils.getString(context(), "secret.pref.key", null));
        assertEquals(false, ServiceStateUtils.isAppOn(context()));
    }
}
