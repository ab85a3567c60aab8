/*
 * Robolectric tests for work that runs outside the screens. They cover the boot broadcast and the
 * persistent notification, and the widget's counts for today. They cover WorkManager scheduling of
 * the next sync and its hand-off to UploadService, the update notification from a local
 * SyncServer, and the log file. State is set through raw preference keys and Sugar records.
 * Asynchronous steps are completed by idling the main looper or by running queued work from the
 * test.
 */
package com.alvora.frontlinesync;

import static com.alvora.frontlinesync.TestSupport.context;
import static com.alvora.frontlinesync.TestSupport.runEnqueuedWork;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;

import com.alvora.frontlinesync.intentservice.UploadService;
import com.alvora.frontlinesync.model.InboundTextMessage;
import com.alvora.frontlinesync.model.MissedCall;
import com.alvora.frontlinesync.model.OutboundTextMessage;
import com.alvora.frontlinesync.util.PreferenceUtils;
import com.alvora.frontlinesync.util.ServiceStateUtils;
import com.alvora.frontlinesync.util.UiUtils;
import com.alvora.frontlinesync.util.WidgetUtils;
import com.alvora.frontlinesync.widget.FrontlineSyncWidget;
import com.google.firebase.functions.FirebaseFunctions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.StringReader;
import java.nio.file.Files;
import java.util.List;

import syncserver.SyncServer;

@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {

    private static NotificationManager notifications() {
        return (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void afterBootTheSyncingNotificationFollowsTheEnabledFeatures() {
        // With sending and receiving off, missed calls alone keep the persistent notification up.
        // Once missed calls are off too, the next boot leaves none.
        PreferenceUtils.saveBooleanPreferences(context(), "app_sync_state", true);
        PreferenceUtils.saveBooleanPreferences(context(), "sending.enabled", false);
        PreferenceUtils.saveBooleanPreferences(context(), "receive.enabled", false);
        // The boot broadcast reaches the app's receiver only when the main looper is idled.
        context().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertNotNull(shadowOf(notifications()).getNotification(UiUtils.PERSISTENT_NOTIFICATION_ID));

        PreferenceUtils.saveBooleanPreferences(context(), "missed.calls.enabled", false);
        context().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(notifications()).getNotification(UiUtils.PERSISTENT_NOTIFICATION_ID));
    }

    private static String widgetText(View widget, int viewId) {
        return ((TextView) widget.findViewById(viewId)).getText().toString();
    }

    @Test
    public void theWidgetShowsTodaysCountsAndTheAppsState() {
        // Places one widget with the app's layout and keeps its id, so its views can be fetched
        // after the update.
        int widgetId = shadowOf(AppWidgetManager.getInstance(context())).createWidget(FrontlineSyncWidget.class, R.layout.frontline_sync_widget);
        long now = System.currentTimeMillis();
        // Of the two missed calls, only this one counts: the other is two days old and never
        // marked success, which gives the expected 1.
        MissedCall call = new MissedCall(now, "+254712345678");
        call.setUploadStatus("success");
        call.save();
        new MissedCall(now - 2 * 86400000L, "+254712345678").save();
        // Two messages received now and marked success give the expected 2.
        for (int i = 0; i < 2; i++) {
            InboundTextMessage sms = new InboundTextMessage(now, "+254712345678", "hi");
            sms.setUploadStatus("success");
            sms.save();
        }
        // One outbound message moved to status 2 gives the sent count of 1.
        OutboundTextMessage sent = new OutboundTextMessage(now, "+254712345678", "hello", 1);
        sent.updateOutboundTextMessage(2);
        sent.save();
        PreferenceUtils.saveBooleanPreferences(context(), "app_sync_state", true);

        // triggerUpdate broadcasts the update, idling the looper lets the widget handle it, and
        // getViewFor returns the views it applied.
        WidgetUtils.triggerUpdate(context());
        ShadowLooper.idleMainLooper();
        View widget = shadowOf(AppWidgetManager.getInstance(context())).getViewFor(widgetId);
        assertEquals("2", widgetText(widget, R.id.uploadedSmsCount));
        assertEquals("1", widgetText(widget, R.id.uploadedMissedCallCount));
        assertEquals("1", widgetText(widget, R.id.sentSmsCount));
        assertEquals(context().getString(R.string.frontlinesync_app_status_running), widgetText(widget, R.id.frontlinesync_app_status));
    }

    /**
     * Looks up work by the tag sync_with_fsms and drops finished entries, so cancelled or
     * completed jobs do not count as scheduled.
     */
    private static List<WorkInfo> scheduledUploads() throws Exception {
        List<WorkInfo> uploads = WorkManager.getInstance(context()).getWorkInfosByTag("sync_with_fsms").get();
        uploads.removeIf(upload -> upload.getState().isFinished());
        return uploads;
    }

    @Test
    public void switchingOnSchedulesTheNextSyncWhichHandsOverToTheUploadService() throws Exception {
        // WorkManager outlives a test: this one starts it again on this test's application.
        WorkManagerImpl.setDelegate(null);
        // Cancelling all work and waiting for the result leaves nothing from before, so the counts
        // below start from empty.
        WorkManager.getInstance(context()).cancelAllWork().getResult().get();

        // With interval 0, switching on schedules nothing and leaves next.sync.date at its unset
        // 0.
        PreferenceUtils.saveIntegerPreference(context(), "check.interval", 0);
        ServiceStateUtils.toggleGlobalOnOffStatus(context(), true);
        assertTrue(scheduledUploads().isEmpty());
        assertEquals(0L, PreferenceUtils.getLong(context(), "next.sync.date", 0L));

        // Interval 5 is read as minutes. next.sync.date must fall between five minutes after the
        // moment before switching on and five minutes after now. For example, before = 1000000 ms
        // gives a floor of 1300000 ms.
        PreferenceUtils.saveIntegerPreference(context(), "check.interval", 5);
        long before = System.currentTimeMillis();
        ServiceStateUtils.toggleGlobalOnOffStatus(context(), true);
        long nextSync = PreferenceUtils.getLong(context(), "next.sync.date", 0L);
        assertTrue(nextSync >= before + 5 * 60000L && nextSync <= System.currentTimeMillis() + 5 * 60000L);
        // Switching on a second time still leaves exactly one pending upload, so toggling again
        // must not add a second job.
        ServiceStateUtils.toggleGlobalOnOffStatus(context(), true);
        List<WorkInfo> scheduled = scheduledUploads();
        assertEquals(1, scheduled.size());

        // The delay runs on the wall clock, so the test runs the scheduled worker itself when it is due.
        ShadowJobIntentService.enqueued().clear();
        // WorkManager also tags work with its worker's class name, so the one tag other than
        // sync_with_fsms names the class to build.
        String workerClass = scheduled.get(0).getTags().stream().filter(tag -> !tag.equals("sync_with_fsms")).findFirst().get();
        // Built by hand with empty input data and Runnable::run as the executor, so anything the
        // worker hands to that executor runs on the test thread.
        WorkerParameters parameters = new WorkerParameters(scheduled.get(0).getId(), Data.EMPTY, scheduled.get(0).getTags(),
                new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null, null, null, null);
        // createWorkerWithDefaultFallback builds the worker class by reflection when no custom
        // factory claims it.
        ListenableWorker worker = WorkerFactory.getDefaultWorkerFactory().createWorkerWithDefaultFallback(context(), workerClass, parameters);
        assertEquals(ListenableWorker.Result.success(), worker.startWork().get());
        assertEquals(UploadService.class.getName(), ShadowJobIntentService.enqueued().peek().getComponent().getClassName());
    }

    /**
     * Points the Firebase Functions client and the sync URL at the local server and runs one
     * upload. It then polls up to 100 times, 50 ms apart (about five seconds), until
     * last.time.version.checked reaches 1000. The looper is idled on each pass so main-thread
     * callbacks can run. A stored 1 stays below that until the check writes the current time.
     */
    private static void uploadUntilNotified(SyncServer server) throws Exception {
        FirebaseFunctions.getInstance().useEmulator("127.0.0.1", server.getPort());
        PreferenceUtils.saveStringPreference(context(), "url.pref.key", "http://127.0.0.1:" + server.getPort() + "/api/1/frontlinesync/1");
        UploadService.enqueueWork(context(), new Intent());
        runEnqueuedWork();
        for (int i = 0; i < 100 && PreferenceUtils.getLong(context(), "last.time.version.checked", 0L) < 1000; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void aNewerVersionOnTheServerShowsTheUpdateNotificationAtMostOnceADay() throws Exception {
        // The server gets its state inline: a current version of 251 and no accounts.
        SyncServer server = new SyncServer(0, new StringReader("{\"currentVersion\": \"251\", \"accounts\": []}"));
        try {
            PreferenceUtils.saveBooleanPreferences(context(), "app_sync_state", true);
            // A check time of 1 lies far in the past, so the first upload is allowed to check the
            // version.
            PreferenceUtils.saveLongPreference(context(), "last.time.version.checked", 1L);
            uploadUntilNotified(server);
            assertNotNull(shadowOf(notifications()).getNotification(UiUtils.UPDATE_NOTIFICATION_ID));
            assertTrue(PreferenceUtils.getLong(context(), "last.time.version.checked", 0L) > System.currentTimeMillis() - 60000);

            // With the check time just updated, a second upload within the day must not post the
            // notification again, even though the first one was cleared.
            notifications().cancelAll();
            uploadUntilNotified(server);
            assertNull(shadowOf(notifications()).getNotification(UiUtils.UPDATE_NOTIFICATION_ID));
        } finally {
            // Stopped in finally, so a failed assertion does not leave the server running for
            // later tests.
            server.stop();
        }
    }

    @Test
    public void theAppsLogLinesLandInItsLogFile() throws Exception {
        // HttpClient's debug lines hold the request body, with the connection's secret.
        SyncServer server = TestSupport.serveConnection(17, "clinic-secret");
        try {
            // A real upload keeps HttpClient busy during the run, so the final assertion checks
            // that none of its DEBUG lines reached the file.
            TestSupport.upload();
        } finally {
            server.stop();
        }
        // Switching off writes a line through log4j, which must land in frontlinesync.log in the
        // app's files directory, as set up in the application's onCreate.
        ServiceStateUtils.toggleGlobalOnOffStatus(context(), false);
        String log = new String(Files.readAllBytes(context().getFilesDir().toPath().resolve("frontlinesync.log")));
        assertTrue(log.contains("Switching app off"));
        assertFalse(log.contains("DEBUG::org.apache"));
    }
}
