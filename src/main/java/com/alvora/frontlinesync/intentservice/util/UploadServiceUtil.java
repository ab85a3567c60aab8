/*
 * Runs one sync pass with the server. doWork checks the on/off state and the static isRunning
 * guard, then takes the URL and secret from handshake extras or saved preferences. It marks stale
 * outbound messages and leftover in-progress records as failed, builds an UploadPayload from
 * database queries, marks it IN_PROGRESS and posts it as JSON. The HTTP outcome goes to one of
 * three handlers, which set record statuses, broadcast UPLOAD_RESPONSE_RECEIVED and store sync
 * flags or an error message. Afterwards the worker is rescheduled, either soon for auto-replies or
 * on the normal schedule, and the UI, widget and last sync date are refreshed.
 */
package com.alvora.frontlinesync.intentservice.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.orm.query.Condition;
import com.orm.query.Select;
import com.alvora.frontlinesync.R;
import com.alvora.frontlinesync.activity.DashboardActivity;
import com.alvora.frontlinesync.activity.configure.EditConfigActivity;
import com.alvora.frontlinesync.intentservice.HandleHTTPResponseService;
import com.alvora.frontlinesync.model.InboundTextMessage;
import com.alvora.frontlinesync.model.MissedCall;
import com.alvora.frontlinesync.model.OutboundPayment;
import com.alvora.frontlinesync.model.OutboundTextMessage;
import com.alvora.frontlinesync.util.AppUpdateUtil;
import com.alvora.frontlinesync.util.DeliveryStatus;
import com.alvora.frontlinesync.util.DeviceUtils;
import com.alvora.frontlinesync.util.MissedCallUtils;
import com.alvora.frontlinesync.util.NullSafeUtils;
import com.alvora.frontlinesync.util.PreferenceUtils;
import com.alvora.frontlinesync.util.RemoteConfigUtil;
import com.alvora.frontlinesync.util.SchedulerUtils;
import com.alvora.frontlinesync.util.ServiceStateUtils;
import com.alvora.frontlinesync.util.TermsOfServiceUtils;
import com.alvora.frontlinesync.util.TextMessageUtils;
import com.alvora.frontlinesync.util.UiUtils;
import com.alvora.frontlinesync.util.UploadStatus;
import com.alvora.frontlinesync.util.WidgetUtils;
import com.alvora.frontlinesync.util.json.CustomErrorCode;
import com.alvora.frontlinesync.util.json.JsonPayloadTemplate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

/**
 * Instances share no fields with each other except the static isRunning flag; everything else
 * persistent goes through preferences and the database via the stored Context.
 */
public class UploadServiceUtil {

    private Context context;

    private final Logger log = Logger.getLogger(UploadServiceUtil.class);

    /**
     * Static, so it is shared by every instance in the process. doWork sets it before uploading
     * and clears it after rescheduling, and a call that finds it true returns without uploading.
     */
    public static boolean isRunning;

    public static final String CLOUD_LOGIN_RESPONSE = "login";

    public static final String CLOUD_LOGIN_RESPONSE_EXTRA = "cloudLoginJson";

    public static final String RESPONSE_CODE = "CloutLoginResponseCode";

    public static final String LOCAL_LOGIN_RESPONSE = "login.local";

    public static final String LOCAL_LOGIN_RESPONSE_EXTRA = "localLoginJson";

    public static final String CONNECTION_ERROR = "connection.error";

    public static final String JSON_RESPONSE = "jsonResponse";

    public static final String DEVICE_IDENTIFIER = "deviceIdentifier";

    public static final String BY_PASS_ON_OFF_CHECK = "by.pass.on.off.check";

    /**
     * Passed to the scheduler when the payload carried missed calls or inbound texts; the log in
     * doWork describes it as 10 seconds.
     */
    public static final long AUTO_REPLY_CHECK_INTERVAL = 10000;

    /**
     * Bundle key in the exception broadcast. The non-200 broadcast uses ERROR_INVALID_CREDENTIALS
     * instead, so receivers can tell the two failures apart.
     */
    public static String ERROR_NO_CONNECTIVITY = "error.no.connectivity";

    public static String ERROR_INVALID_CREDENTIALS = "error.invalid.credentials";

    public static String UPLOAD_SUCCESS = "upload.success.status";

    /**
     * Action of the broadcast sent by all three outcome handlers. UPLOAD_SUCCESS in its extras is
     * true only when sent from handleUploadSuccess.
     */
    public static String UPLOAD_RESPONSE_RECEIVED = "upload.response.received";

    /**
     * A reply whose messages list has exactly this many entries counts as a full batch. That
     * stores the check-for-more flag and cancels the short auto-reply reschedule.
     */
    public static final int MAXIMUM_QUEUED_DISPATCH_FETCH_SIZE = 10;

    public UploadServiceUtil(Context context) {
        this.context = context;
    }

    /**
     * Records still IN_PROGRESS here were left by an earlier pass that never reached a final
     * status. Marking them FAILED lets the upload queries pick them up again if they are under a
     * day old. This must run before generateUploadPayload, which selects only PENDING and FAILED
     * records.
     */
    private void preGenerateUploadPayloadCleanup() {
        List<MissedCall> missedCalls = getInProgressMissedCalls();
        List<InboundTextMessage> inboundTextMessages = getInProgressInBoundTextMessages();
        MissedCallUtils.updateMissedCallStatuses(missedCalls, UploadStatus.FAILED);
        TextMessageUtils.updateInboundTextMessageStatuses(inboundTextMessages, UploadStatus.FAILED);
        log.warn("marked the following stale messages as failed: " + inboundTextMessages);
        log.warn("marked the following stale missed calls as failed: " + missedCalls);
    }

    private UploadPayload generateUploadPayload() {
        UploadPayload uploadPayload = new UploadPayload();
        // When the app is off, which happens only through the bypass extra, the record lists stay
        // empty: none are sent or marked uploaded or in sync, and only config and device info can
        // carry data.
        boolean appOn = ServiceStateUtils.isAppOn(context);
        // Missed calls and inbound texts are chosen by upload status. Outbound messages and
        // payments are chosen by delivery status and an unsynced flag, so they are sent again
        // until a 200 reply marks them in sync.
        uploadPayload.setMissedCalls(appOn ? getMissedCallsToUpload() : new ArrayList<MissedCall>());
        uploadPayload.setInboundTextMessages(appOn ? getInboundTextMessagesToUpload() : new ArrayList<InboundTextMessage>());
        uploadPayload.setOutboundTextMessages(appOn ? getOutboundMessagesWithStatusUpdates() : new ArrayList<OutboundTextMessage>());
        uploadPayload.setOutboundPayments(appOn ? getOutBoundPaymentsWithStatusUpdates() : new ArrayList<OutboundPayment>());
        // Device info is always collected here, but generatePayloadMap decides whether it goes
        // into the JSON.
        uploadPayload.setDeviceInfo(getDeviceInfo());
        return uploadPayload;
    }

    /**
     * Catches any exception from the try block in doWork. That includes one thrown by the success
     * or failure handler after it changed statuses, so such records still end up FAILED with the
     * no-connectivity message stored.
     */
    private void handleUploadException(UploadPayload uploadPayload, Exception e) {
        updateUploadStatus(uploadPayload, UploadStatus.FAILED);
        Bundle bundle = new Bundle();
        bundle.putBoolean(UPLOAD_SUCCESS, false);
        bundle.putBoolean(ERROR_NO_CONNECTIVITY, true);
        context.sendBroadcast(new Intent(UPLOAD_RESPONSE_RECEIVED).putExtras(bundle));
        // Sets outbound sync status to false whether or not doWork already set it from a response
        // code.
        ServiceStateUtils.setOutboundMessageSyncStatus(context, false);
        PreferenceUtils.setErrorMessageForSyncFailure(context, context.getString(R.string.error_no_connectivity_failed_to_handshake));
        log.error(e.getMessage(), e);
    }

    // Returns true when the server sent a full batch of queued dispatches, so more may be waiting.
    private boolean handleUploadSuccess(UploadPayload uploadPayload, String jsonResponse, boolean isHandShake) {
        // Only missed calls and inbound texts carry an upload status. Outbound messages and
        // payments are flagged in sync instead, which keeps them out of the next status-update
        // queries.
        updateUploadStatus(uploadPayload, UploadStatus.SUCCESS);
        updateOutboundMessageSyncStatuses(uploadPayload.getOutboundTextMessages(), true);
        updateOutBoundPaymentSyncStatuses(uploadPayload.getOutboundPayments(), true);
        // Once this is true, generatePayloadMap stops attaching the config map. A handshake in
        // doWork resets it to false first.
        PreferenceUtils.saveBooleanPreferences(context, PreferenceUtils.CONFIG_SYNCED, true);
        context.sendBroadcast(new Intent(UPLOAD_RESPONSE_RECEIVED).putExtra(UPLOAD_SUCCESS, true));
        // The raw body goes to HandleHTTPResponseService unparsed. The local parse below only
        // counts the messages.
        Intent intent = new Intent();
        intent.putExtra(JSON_RESPONSE, jsonResponse);

        JsonPayloadTemplate deserializedJson = new Gson().fromJson(jsonResponse, JsonPayloadTemplate.class);
        // An empty body reads as null, and is handled as a body with no fields.
        if (deserializedJson == null) {
            deserializedJson = new JsonPayloadTemplate();
        }
        boolean shouldNotPerformAutoReplyCheck = false;
        // Example: 10 messages store the flag as true and return true. Nine messages, an empty
        // list or no messages field store false and return false.
        if (deserializedJson.messages != null && deserializedJson.messages.size() == UploadServiceUtil.MAXIMUM_QUEUED_DISPATCH_FETCH_SIZE) {
            log.info("MAXIMUM_QUEUED_DISPATCH_FETCH_SIZE: " + UploadServiceUtil.MAXIMUM_QUEUED_DISPATCH_FETCH_SIZE + " reached, will check back for more after sending this payload");
            shouldNotPerformAutoReplyCheck = true;

            PreferenceUtils.saveBooleanPreferences(context, PreferenceUtils.CHECK_FOR_OUTBOUND_MESSAGES_AFTER_COMPLETING_QUEUE, true);
        } else if ((deserializedJson.messages == null || deserializedJson.messages.size() < UploadServiceUtil.MAXIMUM_QUEUED_DISPATCH_FETCH_SIZE)) {
            PreferenceUtils.saveBooleanPreferences(context, PreferenceUtils.CHECK_FOR_OUTBOUND_MESSAGES_AFTER_COMPLETING_QUEUE, false);
        }
        // Queued only after the statuses and the check-for-more flag above are saved.
        HandleHTTPResponseService.enqueueWork(context, intent);

        // The global on/off state is switched on only for a handshake run, and only after a 200
        // reply.
        if (isHandShake) {
            ServiceStateUtils.toggleGlobalOnOffStatus(context, true);
        }

        return shouldNotPerformAutoReplyCheck;
    }

    /**
     * Handles every non-200 status. Each one sets ERROR_INVALID_CREDENTIALS in the broadcast, and
     * the stored message depends on the code. Example: 403 stores the connection-disabled text,
     * 401 and 404 share the credentials text, 502 and 504 share the maintenance text, and 418
     * falls to the default.
     */
    private void handleUploadFailure(UploadPayload uploadPayload, int statusCode) {
        updateUploadStatus(uploadPayload, UploadStatus.FAILED);
        Bundle bundle = new Bundle();
        bundle.putBoolean(UPLOAD_SUCCESS, false);
        bundle.putBoolean(ERROR_INVALID_CREDENTIALS, true);
        context.sendBroadcast(new Intent(UPLOAD_RESPONSE_RECEIVED).putExtras(bundle));
        String errorMessage;
        switch (statusCode) {
            case 401:
                errorMessage = context.getString(R.string.error_server_rejected_credentials_failed_to_handshake);
                break;

            case 403:
                errorMessage = context.getString(R.string.error_server_rejected_connection_disabled);
                break;

            case 404:
                errorMessage = context.getString(R.string.error_server_rejected_credentials_failed_to_handshake);
                break;

            case 500:
                errorMessage = context.getString(R.string.error_server_broke_when_processing_payload);
                break;

            case 502:
                errorMessage = context.getString(R.string.error_server_under_maintenance);
                break;

            case 504:
                errorMessage = context.getString(R.string.error_server_under_maintenance);
                break;

            default:
                errorMessage = context.getString(R.string.default_sync_failed_error_message);
        }

        PreferenceUtils.setErrorMessageForSyncFailure(context, errorMessage);
    }

    /**
     * Changes only the missed call and inbound text records that were put into this payload, not
     * others in the database.
     */
    private void updateUploadStatus(UploadPayload uploadPayload, String status) {
        MissedCallUtils.updateMissedCallStatuses(uploadPayload.getMissedCalls(), status);
        TextMessageUtils.updateInboundTextMessageStatuses(uploadPayload.getInboundTextMessages(), status);
    }

    /**
     * Uses a new client for each call and returns the raw response, leaving status handling to
     * doWork. Any IOException from execute reaches the catch in doWork. Building the JSON also
     * stores the device-info date, so that date moves even if the post then fails.
     */
    private HttpResponse uploadPayloadToServer(String url, String secret, UploadPayload uploadPayload) throws IOException {
        String uploadPayloadAsJson = uploadPayload.generateJsonPayload(secret);
        DefaultHttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(url);
        httppost.setEntity(new StringEntity(uploadPayloadAsJson, "UTF-8"));
        httppost.setHeader(new BasicHeader("Content-Type", "text/json; charset = UTF-8"));
        // Keep the secret out of the log
        String loggablePayload = (secret == null || secret.isEmpty()) ? uploadPayloadAsJson : uploadPayloadAsJson.replace(secret, "****");
        log.info("JSON_PAYLOAD " + loggablePayload);
        return httpclient.execute(httppost);
    }

    /**
     * Entry point for one sync pass. It returns early, having changed nothing except showing the
     * terms notification, when the app is off without the bypass extra or when another pass is
     * running.
     */
    public void doWork(Intent intent) {
        TermsOfServiceUtils.showTermsOfServiceNotification(context);
        boolean byPassCheck = intent.getBooleanExtra(UploadServiceUtil.BY_PASS_ON_OFF_CHECK, false);
        log.info("byPassOnOffCheck = " + byPassCheck);
        if (!ServiceStateUtils.isAppOn(context) && !byPassCheck) {
            log.info("exiting from UploadService since the app is off and byPassOnOffCheck is " + byPassCheck);
            return;
        }

        if (isRunning) {
            log.info("UploadService is already running.");
            return;
        }

        String url = "";
        String secret = "";
        // A handshake takes the URL and secret from the intent rather than from preferences. It
        // also clears CONFIG_SYNCED so the config map goes with this upload.
        boolean initialSync = intent.getBooleanExtra(EditConfigActivity.HANDSHAKE_EXTRA, false);
        if (initialSync) {
            url = intent.getStringExtra(EditConfigActivity.TEST_URL_EXTRA);
            secret = intent.getStringExtra(EditConfigActivity.TEST_SECRET_EXTRA);
            PreferenceUtils.saveBooleanPreferences(context, PreferenceUtils.CONFIG_SYNCED, false);
        } else {
            url = PreferenceUtils.getSharedPreferences(context).getString(PreferenceUtils.URL_PREF_KEY, "");
            // The stored secret defaults to null, which leaves the secret key out of the JSON. The
            // handshake path gives null too if its extra is missing.
            secret = PreferenceUtils.getSharedPreferences(context).getString(PreferenceUtils.SECRET_PREF_KEY, null);
        }
        // Set only after both early returns, so those exits leave the flag as it was.
        isRunning = true;
        context.sendBroadcast(new Intent(DashboardActivity.UPLOADING_BROADCAST));

        if (AppUpdateUtil.isTimeNowGreaterThanOneDay(context)) {
            log.info("Checking app version in order to show notification");
            AppUpdateUtil.runCheckAndShowUpdateAvailableNotification(context);
        }

        log.info("looking for stale outbound messages");
        // Runs before the payload is built, so outbound messages marked FAILED here have their new
        // status saved before the outbound status-update query runs.
        markStaleOutboundMessagesAsFailed();

        log.info("Upload service has been invoked");

        preGenerateUploadPayloadCleanup();
        UploadPayload uploadPayload = generateUploadPayload();
        log.info("MissedCall.size " + NullSafeUtils.getNullSafeValue(uploadPayload.getMissedCalls().size(), "") + " InboundTextMessage.size " + NullSafeUtils.getNullSafeValue(uploadPayload.getInboundTextMessages().size(), ""));
        // Decided before the post from what the payload carries: any missed call or inbound text
        // asks for a quick follow-up pass.
        boolean checkForAutoReplies = uploadPayload.performAutoReplyCheck();
        // Marking records IN_PROGRESS before the post lets a later pass's cleanup find any records
        // this pass never settled.
        updateUploadStatus(uploadPayload, UploadStatus.IN_PROGRESS);
        updateUi();

        HttpResponse response;
        log.info("Upload target url = " + url);
        try {
            response = uploadPayloadToServer(url, secret, uploadPayload);
            // Outbound sync status follows the response code: true for 200 and false for every
            // other code.
            ServiceStateUtils.setOutboundMessageSyncStatus(context, response.getStatusLine().getStatusCode() == 200);
            if (response.getStatusLine().getStatusCode() == 200) {
                String jsonResponse = EntityUtils.toString(response.getEntity(), "UTF-8");
                log.info("RESPONSE :" + jsonResponse);
                // A full batch of queued dispatches overrides the auto-reply check, so the worker
                // falls back to the normal reschedule.
                if (handleUploadSuccess(uploadPayload, jsonResponse, initialSync)) {
                    checkForAutoReplies = false;
                }
            } else {
                log.info("Server responded with status : " + response.getStatusLine().getStatusCode() + ". Setting upload to failed");
                // The body is read only for logging here; the failure handler receives just the
                // status code.
                log.info("Server responded with content : " + EntityUtils.toString(response.getEntity(), "UTF-8"));
                handleUploadFailure(uploadPayload, response.getStatusLine().getStatusCode());
            }
        } catch (Exception e) {
            handleUploadException(uploadPayload, e);
        }

        log.info("payload upload completed");
        // Example: an upload with two inbound texts and a reply of three messages reschedules
        // after AUTO_REPLY_CHECK_INTERVAL. The same upload with a ten-message reply uses the
        // default schedule, and so does any upload with no missed calls and no inbound texts.
        if (checkForAutoReplies) {
            log.info("Will check in 10 seconds for auto replies");
            SchedulerUtils.rescheduleUploadServiceWorker(context, UploadServiceUtil.AUTO_REPLY_CHECK_INTERVAL);
        } else {
            SchedulerUtils.rescheduleUploadServiceWorker(context);
        }

        isRunning = false;
        // LAST_SYNC_DATE is written after every pass that got past the guards, whether the upload
        // succeeded, failed or threw.
        updateAppPreferences();
        updateDashboardUi();
        updateUi();
        UiUtils.showSendingCrashReportsNotification(context);
    }

    /**
     * Outbound messages with delivery_status 90 that were created at or before now minus the
     * remote threshold get FAILED plus the stale error code. The threshold is built into the SQL
     * text rather than bound as a parameter.
     */
    private void markStaleOutboundMessagesAsFailed() {
        Long staleThreshold = RemoteConfigUtil.getRemoteConfigAsLong(RemoteConfigUtil.STALE_THRESHHOLD);
        log.info("retrieved mark_outbound_message_stale_threshold = " + staleThreshold);
        // The threshold is in seconds and is turned into milliseconds. Example: 3600 gives a
        // cutoff one hour before now, compared with sms_creation_timestamp as epoch milliseconds.
        Date indicatingStaleMessages = new Date(new Date().getTime() - (staleThreshold * 1000L));
        List<OutboundTextMessage> staleMessages = OutboundTextMessage.findWithQuery(OutboundTextMessage.class, "select * from outbound_text_message where delivery_status = 90 and sms_creation_timestamp <= " + indicatingStaleMessages.getTime());
        for (OutboundTextMessage message : staleMessages) {
            log.info("dispatch " + message.getDispatchId() + " is stale. Marking it as FAILED");
            message.updateOutboundTextMessage(DeliveryStatus.FAILED);
            message.setErrorCode(CustomErrorCode.MARKED_AS_STALE);
            message.save();
        }
    }

    /**
     * Called twice in doWork: once after records become IN_PROGRESS and again after their final
     * statuses are stored.
     */
    private void updateUi() {
        UiUtils.requestLogActivityUiRefresh(context);
        WidgetUtils.triggerUpdate(context);
    }

    private void updateDashboardUi() {
        UiUtils.requestDashboardActivityUiRefresh(context);
    }

    private void updateAppPreferences() {
        PreferenceUtils.saveLongPreference(context, PreferenceUtils.LAST_SYNC_DATE, new Date().getTime());
    }

    /**
     * A non-static inner class, so its preference checks use the outer context. The four lists set
     * by generateUploadPayload are reused after the post, so status updates touch exactly the
     * records that were sent.
     */
    class UploadPayload {

        private List<MissedCall> missedCalls;

        private List<InboundTextMessage> inboundTextMessages;

        private List<OutboundTextMessage> outboundTextMessages;

        private List<OutboundPayment> outboundPayments;

        private HashMap<String, String> deviceInfo;

        public List<MissedCall> getMissedCalls() {
            return missedCalls;
        }

        public void setMissedCalls(List<MissedCall> missedCalls) {
            this.missedCalls = missedCalls;
        }

        public List<InboundTextMessage> getInboundTextMessages() {
            return inboundTextMessages;
        }

        public void setInboundTextMessages(List<InboundTextMessage> inboundTextMessages) {
            this.inboundTextMessages = inboundTextMessages;
        }

        public List<OutboundTextMessage> getOutboundTextMessages() {
            return outboundTextMessages;
        }

        public void setOutboundTextMessages(List<OutboundTextMessage> outboundTextMessages) {
            this.outboundTextMessages = outboundTextMessages;
        }

        public List<OutboundPayment> getOutboundPayments() {
            return outboundPayments;
        }

        public void setOutboundPayments(List<OutboundPayment> outboundPayments) {
            this.outboundPayments = outboundPayments;
        }

        /**
         * False until a successful upload saves CONFIG_SYNCED, so every upload before then carries
         * the config map.
         */
        public boolean configSynced() {
            return PreferenceUtils.getSharedPreferences(context).getBoolean(PreferenceUtils.CONFIG_SYNCED, false);
        }

        public boolean uploadDeviceInfo() {
            // With no saved date the default is 0, so device info goes with the first upload.
            // Otherwise true once 86400000 ms (24 h) have passed.
            long lastSyncDateDeviceInfo = PreferenceUtils.getLong(context, PreferenceUtils.LAST_SYNC_DEVICE_INFO_DATE, 0L);
            return ((new Date().getTime() - lastSyncDateDeviceInfo) >= 86400000L);
        }

        public void setDeviceInfo(HashMap<String, String> deviceInfo) {
            this.deviceInfo = deviceInfo;
        }

        public HashMap<String, String> getDeviceInfo() {
            return deviceInfo;
        }

        public boolean performAutoReplyCheck() {
            // Throws if either list is null. generateUploadPayload always fills both.
            return (getMissedCalls().size() > 0 || getInboundTextMessages().size() > 0);
        }

        /**
         * The four list keys are always present, even when the lists are empty. Config and
         * deviceInfo are added only when needed. The entity objects go in as they are, and the
         * Expose filter in generateJsonPayload decides which of their fields are written.
         */
        private Map<String, Object> generatePayloadMap() {
            Map<String, Object> payload = new HashMap<>();
            payload.put("missedCalls", getMissedCalls());
            payload.put("inboundTextMessages", getInboundTextMessages());
            payload.put("outboundTextMessageStatuses", getOutboundTextMessages());
            payload.put("outboundPayments", getOutboundPayments());

            if (!configSynced()) {
                HashMap config = generateSyncConfigMap();
                payload.put("config", config);
            }

            if (uploadDeviceInfo()) {
                payload.put("deviceInfo", getDeviceInfo());
                // The date is saved while the JSON is built, before the post. A failed post
                // therefore still counts as a device-info sync for the next 24 hours.
                PreferenceUtils.saveLongPreference(context, PreferenceUtils.LAST_SYNC_DEVICE_INFO_DATE, new Date().getTime());
            }
            return payload;
        }

        /**
         * Produces an object with an optional secret and a payload object. The Gson instance skips
         * entity fields that lack the Expose annotation, but map entries such as the secret and
         * the device info are written as they are.
         */
        public String generateJsonPayload(String secret) {
            Map<String, Object> jsonPayload = new HashMap<>();
            if (secret != null) {
                jsonPayload.put("secret", secret);
            }
            jsonPayload.put("payload", generatePayloadMap());
            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            return gson.toJson(jsonPayload);
        }
    }

    /**
     * Selects PENDING calls plus FAILED ones newer than the same moment yesterday, so older
     * failures are left alone. Example: at noon, a FAILED call from 11:00 the day before is
     * skipped and one from 13:00 is retried. The cutoff is bound as a string of epoch
     * milliseconds.
     */
    private List<MissedCall> getMissedCallsToUpload() {
        return MissedCall.findWithQuery(MissedCall.class, "select * from missed_call where upload_status = ? or (upload_status = ? and call_timestamp > ?)", UploadStatus.PENDING, UploadStatus.FAILED, getSameTimestampYesterday().toString());
    }

    private List<InboundTextMessage> getInboundTextMessagesToUpload() {
        return InboundTextMessage.findWithQuery(InboundTextMessage.class, "select * from inbound_text_message where upload_status = ? or (upload_status = ? and sms_timestamp > ?)", UploadStatus.PENDING, UploadStatus.FAILED, getSameTimestampYesterday().toString());
    }

    /**
     * Finds records stranded IN_PROGRESS for the cleanup step; the payload queries never select
     * that status themselves.
     */
    private List<InboundTextMessage> getInProgressInBoundTextMessages() {
        return Select.from(InboundTextMessage.class).where(Condition.prop("upload_status").eq(UploadStatus.IN_PROGRESS)).list();
    }

    private List<MissedCall> getInProgressMissedCalls() {
        return Select.from(MissedCall.class).where(Condition.prop("upload_status").eq(UploadStatus.IN_PROGRESS)).list();
    }

    /**
     * Rows with delivery_status 2 or 5 whose in-sync flag is still 0. The flag is set only by
     * handleUploadSuccess.
     */
    private List<OutboundTextMessage> getOutboundMessagesWithStatusUpdates() {
        return OutboundTextMessage.findWithQuery(OutboundTextMessage.class, "select * from outbound_text_message where (delivery_status = 2 or delivery_status = 5) and status_in_sync_with_core = 0");
    }

    private List<OutboundPayment> getOutBoundPaymentsWithStatusUpdates() {
        return OutboundPayment.findWithQuery(OutboundPayment.class, "select * from outbound_payment where delivery_status in ( 5,47) and status_in_sync_with_core = 0");
    }

    private HashMap<String, String> getDeviceInfo() {
        return DeviceUtils.getDeviceInfo();
    }

    /**
     * Each record is reloaded by id before saving, so the row's current values are saved with only
     * the sync flag changed.
     */
    private void updateOutboundMessageSyncStatuses(List<OutboundTextMessage> outboundTextMessageList, boolean syncStatus) {
        for (OutboundTextMessage outboundTextMessage : outboundTextMessageList) {
            OutboundTextMessage outboundMessage = OutboundTextMessage.findById(OutboundTextMessage.class, outboundTextMessage.getId());
            outboundMessage.setStatusInSyncWithCore(syncStatus);
            outboundMessage.save();
        }
    }

    private void updateOutBoundPaymentSyncStatuses(List<OutboundPayment> outboundPayments, boolean syncStatus) {
        for (OutboundPayment payment : outboundPayments) {
            OutboundPayment outboundPayment = OutboundPayment.findById(OutboundPayment.class, payment.getId());
            outboundPayment.setStatusInSyncWithCore(syncStatus);
            outboundPayment.save();
        }
    }

    /**
     * Sent only while CONFIG_SYNCED is false, that is, before the first successful upload or after
     * a handshake resets it.
     */
    private HashMap generateSyncConfigMap() {
        HashMap<String, Object> config = new HashMap<>();
        config.put("sendEnabled", ServiceStateUtils.smsSendingEnabled(context));
        config.put("receiveEnabled", ServiceStateUtils.smsReceivingEnabled(context));
        config.put("missedCallEnabled", ServiceStateUtils.missedCallEnabled(context));
        config.put("checkInterval", ServiceStateUtils.getSyncFrequency(context));
        config.put("termsOfServiceAccepted", TermsOfServiceUtils.isTermsOfServiceAccepted(context));
        config.put(DEVICE_IDENTIFIER, DeviceUtils.getDeviceId());
        return config;
    }

    /**
     * Subtracts one calendar day rather than 86400000 ms, so across a daylight-saving change the
     * gap differs from 24 hours. Calendar handles month and year boundaries.
     */
    private Long getSameTimestampYesterday() {
        Calendar yesterday = Calendar.getInstance();
        yesterday.setTime(new Date());
        yesterday.add(Calendar.DATE, -1);
        return yesterday.getTime().getTime();
    }

}
