package com.alvora.frontlinesync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.alvora.frontlinesync.intentservice.UploadService;
import com.alvora.frontlinesync.util.PreferenceUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

import syncserver.SyncServer;

/**
 * What the tests share: the sync-server stand-in, and running the work the app hands to the system.
 */
final class TestSupport {

    private TestSupport() {
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The stand-in with its own data file, on a free loopback port. */
    static SyncServer startServer() throws IOException {
        try (Reader reader = new FileReader("stubs/syncserver-data.json", StandardCharsets.UTF_8)) {
            return new SyncServer(0, reader);
        }
    }

    static String url(SyncServer server) {
        return "http://127.0.0.1:" + server.getPort();
    }

    /** The stand-in, with the phone set up on one of its connections and switched on. */
    static SyncServer serveConnection(int connectionId, String secret) throws IOException {
        SyncServer server = startServer();
        PreferenceUtils.saveStringPreference(context(), "url.pref.key", url(server) + "/api/1/frontlinesync/" + connectionId);
        PreferenceUtils.saveStringPreference(context(), "secret.pref.key", secret);
        PreferenceUtils.saveBooleanPreferences(context(), "app_sync_state", true);
        return server;
    }

    /** An upload as the dashboard's check-now starts it, run with what it enqueues. */
    static void upload() throws Exception {
        UploadService.enqueueWork(context(), new Intent());
        runEnqueuedWork();
    }

    /** Runs the JobIntentService work the app enqueued, and what that work enqueues, in order. */
    static void runEnqueuedWork() throws Exception {
        for (int i = 0; i < 50 && !ShadowJobIntentService.enqueued().isEmpty(); i++) {
            Intent work = ShadowJobIntentService.enqueued().poll();
            runServiceMethod(work, "onHandleWork");
        }
        ShadowLooper.idleMainLooper();
    }

    /** Runs the plain service the app started last (as LoginService is). */
    static void runStartedService() throws Exception {
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull("no service was started", started);
        runServiceMethod(started, "onHandleIntent");
        ShadowLooper.idleMainLooper();
    }

    private static void runServiceMethod(Intent intent, String methodName) throws Exception {
        Class<? extends Service> serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        Service service = Robolectric.buildService(serviceClass, intent).create().get();
        Method method = serviceClass.getDeclaredMethod(methodName, Intent.class);
        method.setAccessible(true);
        method.invoke(service, intent);
    }

    /** Asserts that the activity started the given one next, and starts it. */
    static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity was started", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    static boolean shows(Activity activity, int viewId) {
        View view = activity.findViewById(viewId);
        return view.getVisibility() == View.VISIBLE && view.isShown();
    }

    static void type(Activity activity, int viewId, String text) {
        ((TextView) activity.findViewById(viewId)).setText(text);
    }
}
