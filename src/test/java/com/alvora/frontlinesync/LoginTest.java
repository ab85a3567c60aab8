/*
 * Drives FrontlinecloudLoginActivity against a local SyncServer in both cloud and desktop modes.
 * Before each test the server starts and the static CLOUD_URL is pointed at it, so a test that
 * changes CLOUD_URL affects only itself. login fills the three fields and clicks submit, which
 * starts a service; runStartedService executes it. The test then checks the saved URL and secret
 * preferences, the app-on state and the next activity. One connection leads to SyncConfigActivity
 * with SETUP set; several lead to a connection chooser first.
 */
package com.alvora.frontlinesync;

import static com.alvora.frontlinesync.TestSupport.context;
import static com.alvora.frontlinesync.TestSupport.next;
import static com.alvora.frontlinesync.TestSupport.runStartedService;
import static com.alvora.frontlinesync.TestSupport.shows;
import static com.alvora.frontlinesync.TestSupport.type;
import static com.alvora.frontlinesync.TestSupport.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.alvora.frontlinesync.activity.configure.FrontlinecloudChooseConnectionActivity;
import com.alvora.frontlinesync.activity.configure.FrontlinecloudLoginActivity;
import com.alvora.frontlinesync.activity.configure.SyncConfigActivity;
import com.alvora.frontlinesync.util.LoginUtils;
import com.alvora.frontlinesync.util.PreferenceUtils;
import com.alvora.frontlinesync.util.ServiceStateUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.StringReader;

import syncserver.SyncServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private SyncServer server;

    @Before
    public void startServer() throws Exception {
        server = TestSupport.startServer();
        FrontlinecloudLoginActivity.CLOUD_URL = url(server);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * toCloud becomes the loginToCloud extra, which decides which server the service contacts and
     * which error wording appears.
     */
    private FrontlinecloudLoginActivity login(boolean toCloud, String syncUrl, String email, String password) throws Exception {
        FrontlinecloudLoginActivity activity = Robolectric.buildActivity(FrontlinecloudLoginActivity.class,
                new Intent(context(), FrontlinecloudLoginActivity.class).putExtra("loginToCloud", toCloud)).setup().get();
        type(activity, R.id.sync_url, syncUrl);
        type(activity, R.id.email, email);
        type(activity, R.id.password, password);
        activity.findViewById(R.id.login_submit).performClick();
        return activity;
    }

    @Test
    public void cloudLoginWithOneConnectionSetsThePhoneUp() throws Exception {
        // An account with a single connection saves that connection's URL (id 17) and secret,
        // turns the app on and opens the sync configuration in setup mode.
        FrontlinecloudLoginActivity activity = login(true, "", "amina@example.org", "sunflower");
        runStartedService();
        assertEquals(url(server) + "/api/1/frontlinesync/17", PreferenceUtils.getString(context(), "url.pref.key", null));
        assertEquals("clinic-secret", PreferenceUtils.getString(context(), "secret.pref.key", null));
        assertTrue(ServiceStateUtils.isAppOn(context()));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SyncConfigActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("SETUP", false));
    }

    @Test
    public void cloudLoginWithSeveralConnectionsLetsTheUserPickOne() throws Exception {
        FrontlinecloudLoginActivity activity = login(true, "", "joseph@example.org", "baobab");
        runStartedService();
        // The chooser lists the account's two connections; picking position 1 saves connection 22
        // and its secret and starts setup from the chooser.
        FrontlinecloudChooseConnectionActivity chooser = next(activity, FrontlinecloudChooseConnectionActivity.class);
        ListView connections = chooser.findViewById(R.id.connectionList);
        assertEquals(2, connections.getAdapter().getCount());
        shadowOf(connections).performItemClick(1);
        assertEquals(url(server) + "/api/1/frontlinesync/22", PreferenceUtils.getString(context(), "url.pref.key", null));
        assertEquals("water-secret", PreferenceUtils.getString(context(), "secret.pref.key", null));
        assertTrue(ServiceStateUtils.isAppOn(context()));
        assertTrue(shadowOf(chooser).getNextStartedActivity().getBooleanExtra("SETUP", false));
    }

    @Test
    public void loginFailuresShowTheirErrors() throws Exception {
        // Wrong credentials show login_error but not connection_error. The submit button text is
        // restored and no URL preference is written.
        FrontlinecloudLoginActivity activity = login(true, "", "amina@example.org", "wrong");
        runStartedService();
        assertTrue(shows(activity, R.id.login_error));
        assertEquals(activity.getString(R.string.action_login), ((TextView) activity.findViewById(R.id.login_submit)).getText().toString());
        assertFalse(shows(activity, R.id.connection_error));
        assertFalse(PreferenceUtils.getSharedPreferences(context()).contains("url.pref.key"));

        // With the server stopped, the same login shows connection_error and re-enables submit.
        server.stop();
        activity = login(true, "", "amina@example.org", "sunflower");
        runStartedService();
        assertTrue(shows(activity, R.id.connection_error));
        assertTrue(activity.findViewById(R.id.login_submit).isEnabled());

        // Port 0 lets the system pick a free port; an account whose connections array is empty is
        // reported as a login error.
        SyncServer noConnections = new SyncServer(0, new StringReader(
                "{\"accounts\": [{\"email\": \"amina@example.org\", \"password\": \"sunflower\", \"connections\": []}]}"));
        FrontlinecloudLoginActivity.CLOUD_URL = url(noConnections);
        activity = login(true, "", "amina@example.org", "sunflower");
        runStartedService();
        noConnections.stop();
        assertTrue(shows(activity, R.id.login_error));
        assertTrue(activity.findViewById(R.id.login_submit).isEnabled());

        // An empty email and a whitespace-only password fail validation before any service is
        // started.
        activity = login(true, "", "", " ");
        assertTrue(shows(activity, R.id.missing_email_error));
        assertTrue(shows(activity, R.id.missing_password_error));
        assertEquals(null, shadowOf((Application) context()).getNextStartedService());
    }

    @Test
    public void desktopLoginAddsTheDefaultPortAndLogsInToThatServer() throws Exception {
        // CLOUD_URL is set to a reserved .invalid host, showing that desktop mode never uses it.
        // The bare host entered gains the http scheme, the default port and the auto-provision
        // path in the service intent.
        FrontlinecloudLoginActivity.CLOUD_URL = "https://cloud.invalid";
        login(false, "127.0.0.1", "amina@example.org", "sunflower");
        Intent loginIntent = shadowOf((Application) context()).getNextStartedService();
        assertEquals("http://127.0.0.1:8080/frontlineSyncAutoProvision", loginIntent.getStringExtra(LoginUtils.URL_EXTRA));

        // Given host:port, the field is rewritten with the http scheme, and the login then
        // succeeds against the test server itself.
        FrontlinecloudLoginActivity activity = login(false, "127.0.0.1:" + server.getPort(), "amina@example.org", "sunflower");
        assertEquals("http://127.0.0.1:" + server.getPort(), ((TextView) activity.findViewById(R.id.sync_url)).getText().toString());
        runStartedService();
        assertEquals(url(server) + "/api/1/frontlinesync/17", PreferenceUtils.getString(context(), "url.pref.key", null));

        activity = login(false, "127.0.0.1:" + server.getPort(), "joseph@example.org", "baobab");
        runStartedService();
        FrontlinecloudChooseConnectionActivity chooser = next(activity, FrontlinecloudChooseConnectionActivity.class);
        shadowOf((ListView) chooser.findViewById(R.id.connectionList)).performItemClick(1);
        assertEquals(url(server) + "/api/1/frontlinesync/22", PreferenceUtils.getString(context(), "url.pref.key", null));
    }

    @Test
    public void desktopLoginErrorsUseTheDesktopWording() throws Exception {
        // An invalid percent escape makes the URL unparsable, so the invalid-URL wording appears
        // in the missing-URL error view.
        FrontlinecloudLoginActivity activity = login(false, "http:%zz", "amina@example.org", "sunflower");
        assertEquals(activity.getString(R.string.sync_url_invalid_url), ((TextView) activity.findViewById(R.id.missing_sync_url_error)).getText().toString());
        assertTrue(shows(activity, R.id.missing_sync_url_error));

        // Wrong credentials in desktop mode show the desktop-specific error wording instead of the
        // cloud one.
        activity = login(false, url(server), "amina@example.org", "wrong");
        runStartedService();
        assertTrue(shows(activity, R.id.login_error));
        assertEquals(activity.getString(R.string.error_invalid_frontlinelocal_credentials), ((TextView) activity.findViewById(R.id.login_error)).getText().toString());
    }
}
