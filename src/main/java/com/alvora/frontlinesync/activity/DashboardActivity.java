/*
 * Main status screen: it shows whether missed-call, inbound-text and outbound-text syncing are on,
 * the last and next sync times, and throttling and failure notices. It also lets the user trigger
 * an upload or open the log and settings screens. initializeMainUi reads everything from
 * PreferenceUtils and ServiceStateUtils and redraws the views; it runs on each resume and again
 * whenever the UI refresh broadcast arrives. Three receivers exist only between onResume and
 * onPause: one redraws the screen, one marks the last-sync line as uploading, and one rebuilds the
 * options menu when app sync is toggled.
 */
package com.alvora.frontlinesync.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alvora.frontlinesync.R;
import com.alvora.frontlinesync.activity.configure.FrontlinecloudLoginActivity;
import com.alvora.frontlinesync.intentservice.UploadService;
import com.alvora.frontlinesync.util.Constants;
import com.alvora.frontlinesync.util.PreferenceUtils;
import com.alvora.frontlinesync.util.RemoteConfigUtil;
import com.alvora.frontlinesync.util.ServiceStateUtils;
import com.alvora.frontlinesync.util.TextMessageUtils;
import com.alvora.frontlinesync.util.UiUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

public class DashboardActivity extends AppCompatActivity {

    private final Logger log = Logger.getLogger(DashboardActivity.class);
    private static final String SIMPLE_CLASS_NAME = DashboardActivity.class.getSimpleName();

    /**
     * Action of the broadcast that makes this screen redraw itself through initializeMainUi while
     * it is resumed.
     */
    public static final String UI_REFRESH_BROADCAST = "com.alvora.frontlinesync.activity.DashboardActivity.MainUiRefresh";
    /**
     * Action of the broadcast that replaces the last-sync time with the uploading label until the
     * next redraw.
     */
    public static final String UPLOADING_BROADCAST = "com.alvora.frontinesync.activity.DashboardActivity.Uploading";

    Button viewLogActivityButton;
    Button checkOutgoingMessagesNowButton;
    ImageView missedCallImageView;
    ImageView incomingTextMessagesImageView;
    ImageView outgoingTextMessagesImageView;
    TextView lastSyncDateTextViewTitle;
    TextView lastSyncDateTextView;
    TextView nextSyncDateTextView;
    TextView lastSyncDateLabel;
    TextView nextSyncDateLabel;
    LinearLayout appInactiveMessageHorizontalLayout;
    LinearLayout nextCheckVerticalLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
    }

    private View.OnClickListener showLogActivityListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent myIntent = new Intent(getApplicationContext(), LogActivity.class);
            startActivity(myIntent);
        }
    };

    /**
     * Queues an empty intent with UploadService; the screen itself is not changed here, and later
     * state reaches it through the broadcasts below.
     */
    private View.OnClickListener checkOutgoingMessagesNowListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            UploadService.enqueueWork(getApplicationContext(), intent);
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Views are looked up before the receivers are registered, so a broadcast that arrives at
        // once finds lastSyncDateTextView already assigned.
        initializeMainUi();
        registerReceiver(initMainUiBroadcastReceiver, initMainUiIntentFilter);
        registerReceiver(currentlyUploadingBroadcastReceiver, currentlyUploadingIntentFilter);
        registerReceiver(appSyncBroadcastReciever, appSyncStateBroadcast);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Remote config is fetched after resume completes, each time the screen returns to the
        // foreground.
        RemoteConfigUtil.fetchRemoteConfig(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Each receiver is unregistered once per pause, matching its registration in onResume;
        // unregistering a receiver that is not registered throws IllegalArgumentException.
        unregisterReceiver(initMainUiBroadcastReceiver);
        unregisterReceiver(currentlyUploadingBroadcastReceiver);
        unregisterReceiver(appSyncBroadcastReciever);
    }

    private BroadcastReceiver initMainUiBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            initializeMainUi();
        }
    };
    private IntentFilter initMainUiIntentFilter = new IntentFilter(UI_REFRESH_BROADCAST);

    private BroadcastReceiver currentlyUploadingBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            lastSyncDateTextView.setText(R.string.currently_uploading_label);
        }
    };
    private IntentFilter currentlyUploadingIntentFilter = new IntentFilter(UPLOADING_BROADCAST);

    private BroadcastReceiver appSyncBroadcastReciever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Rebuilds the options menu so it reflects the new app sync state; the support call is
            // used when UiUtils.isGingerBread() returns true.
            if (UiUtils.isGingerBread()) {
                supportInvalidateOptionsMenu();
            } else {
                invalidateOptionsMenu();
            }
        }
    };
    private IntentFilter appSyncStateBroadcast = new IntentFilter(Constants.BroadCasts.APP_SYNC_STATE_TOGGLED);

    private void initializeMainUi() {
        setTitle(R.string.app_name);

        // Times show only hour and minute in the device's time zone, so a sync on another day
        // looks the same. A stored value of 0, the default when none is saved, prints the epoch,
        // for example 00:00 in UTC.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        // Defaults to inactive when the sync state has never been stored.
        boolean isAppActive = PreferenceUtils.getBoolean(this, Constants.SyncState.APP_SYNC_STATE, false);

        // Views are looked up on every redraw; the layout is not replaced, so each lookup returns
        // the same view objects.
        missedCallImageView = (ImageView) findViewById(R.id.imageViewMissedCall);
        incomingTextMessagesImageView = (ImageView) findViewById(R.id.imageViewIncomingTextMessages);
        outgoingTextMessagesImageView = (ImageView) findViewById(R.id.imageViewOutgoingTextMessages);
        viewLogActivityButton = (Button) findViewById(R.id.view_log_activity_button);
        lastSyncDateTextView = (TextView) findViewById(R.id.last_sync_value);
        nextSyncDateTextView = (TextView) findViewById(R.id.next_sync_value);
        lastSyncDateLabel = (TextView) findViewById(R.id.last_sync_label);
        nextSyncDateLabel = (TextView) findViewById(R.id.next_sync_label);
        checkOutgoingMessagesNowButton = (Button) findViewById(R.id.check_now_button);
        appInactiveMessageHorizontalLayout = (LinearLayout) findViewById(R.id.appInactiveMessageHorizontalLayout);
        nextCheckVerticalLayout = (LinearLayout) findViewById(R.id.nextCheckVerticalLayout);

        setImageForSyncSetting(ServiceStateUtils.missedCallEnabled(this), missedCallImageView);
        setImageForSyncSetting(ServiceStateUtils.smsReceivingEnabled(DashboardActivity.this), incomingTextMessagesImageView);
        setImageForSyncSetting(ServiceStateUtils.smsSendingEnabled(DashboardActivity.this), outgoingTextMessagesImageView);

        // This text is overwritten further down by the success or failure branch, so it shows only
        // until then.
        lastSyncDateTextView.setText(sdf.format(new Date(PreferenceUtils.getLong(this, PreferenceUtils.LAST_SYNC_DATE, 0L))));

        setLastAndNextSyncTimeLabels();

        // A check interval of 0 turns automatic checking off, and the next-sync line then shows a
        // grey notice instead of a time. The default of 1 keeps a missing setting in the enabled
        // branch.
        if (PreferenceUtils.getInteger(this, PreferenceUtils.CHECK_INTERVAL, 1) == 0) {
            nextSyncDateTextView.setTextColor(Color.parseColor("#777777"));
            nextSyncDateTextView.setText(R.string.automatic_checking_disabled);
        } else {
            nextSyncDateTextView.setTextColor(Color.parseColor("#000000"));
            nextSyncDateTextView.setText(sdf.format(new Date(PreferenceUtils.getLong(this, PreferenceUtils.NEXT_SYNC_DATE, 0L))));
        }
        checkOutgoingMessagesNowButton.setOnClickListener(checkOutgoingMessagesNowListener);

        String lastSyncDateStr = sdf.format(new Date(PreferenceUtils.getLong(this, PreferenceUtils.LAST_SYNC_DATE, 0L)));

        viewLogActivityButton.setOnClickListener(showLogActivityListener);

        // Must run after the button lookup above, because it enables or disables
        // checkOutgoingMessagesNowButton.
        toggleAppActiveViews(nextCheckVerticalLayout, appInactiveMessageHorizontalLayout, isAppActive);

        boolean isTextMessageThrottlingLimitReached = false;

        // The throttling banner is shown only when all three conditions hold: the app is active,
        // throttling is on, and the limit has been reached.
        if (isAppActive && TextMessageUtils.isThrottlingEnabled(getApplicationContext()) && TextMessageUtils.isThrottlingLimitReached(getApplicationContext())) {
            isTextMessageThrottlingLimitReached = true;
        }
        initialiseThrottlingIndicator(isTextMessageThrottlingLimitReached);

        // On a failed outbound sync, the line becomes the time, the outbound-failed text and the
        // stored error joined by " - ", in the error colour, and a dismissable notification is
        // posted. A successful sync restores the plain time in black and hides that notification.
        if (ServiceStateUtils.outboundTextMessagesSyncSuccessful(this) == false) {
            log.info("Outbound message syncing failed");
            UiUtils.showDismissableNotification(this, getString(R.string.server_contact_failure));

            lastSyncDateTextView.setText(lastSyncDateStr + " - " + getString(R.string.outbound_failed) + " - "
                    + PreferenceUtils.getErrorMessageForSyncFailure(this));
            lastSyncDateTextView.setTextColor(getResources().getColor(R.color.error));
        } else {
            lastSyncDateTextView.setText(lastSyncDateStr);
            lastSyncDateTextView.setTextColor(Color.BLACK);
            UiUtils.hideDismissableNotification(this);
        }
        // Called on every redraw, after all views have been filled from preferences.
        ServiceStateUtils.init(this);

        TextView helpTroubleshootingLink = (TextView)findViewById(R.id.helpTroubleshootingLink);
        // Without a movement method, links in the help text are drawn but do not respond to taps.
        helpTroubleshootingLink.setMovementMethod(LinkMovementMethod.getInstance());

    }

    /** This initialises the throttling indicator and makes it visible or invisible depending
     * on whether the throttling limit has been reached.
     * @param isThrottlingLimitReached - Is the throttling limit reached?
     *
     */
    private void initialiseThrottlingIndicator(boolean isThrottlingLimitReached) {

        // GONE rather than INVISIBLE, so the banner takes up no space when the limit has not been
        // reached.
        LinearLayout throttlingEnabledLinearLayout = (LinearLayout) findViewById(R.id.throttlingEnabledMessageHorizontalLayout);

        if (isThrottlingLimitReached) {
            throttlingEnabledLinearLayout.setVisibility(View.VISIBLE);
        } else {
            throttlingEnabledLinearLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Shows a check mark for an enabled sync feature and a cross for a disabled one.
     */
    private void setImageForSyncSetting(boolean isChecked, ImageView imageView) {
        if (isChecked) {
            imageView.setImageResource(R.drawable.check);
        } else {
            imageView.setImageResource(R.drawable.times);
        }
    }

    private void setLastAndNextSyncTimeLabels() {
        // The labels depend on whether the stored server URL contains the cloud URL as a
        // substring, so any URL that has it inside, such as one with a longer path, gets the cloud
        // wording.
        String url = PreferenceUtils.getString(getApplicationContext(), PreferenceUtils.URL_PREF_KEY, "###");

        // Cloud service URLs get cloud-specific sync time labels
        if (url.contains(FrontlinecloudLoginActivity.CLOUD_URL)) {
            lastSyncDateLabel.setText(R.string.last_sync_label_cloud);
            nextSyncDateLabel.setText(R.string.next_sync_label_cloud);
        } else {
            lastSyncDateLabel.setText(R.string.last_sync_label_desktop);
            nextSyncDateLabel.setText(R.string.next_sync_label_desktop);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the settings item is handled here; any other item goes to the default handling.
        if(item.getItemId() == R.id.menu_settings) {
            showSettingsActivity();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void showSettingsActivity() {
        Intent settingsActivityIntent = new Intent(this, SettingsActivity.class);
        startActivity(settingsActivityIntent);
    }

    /**
     * Exactly one of the two layouts is visible at a time, and the check-now button can be used
     * only while the app is active.
     */
    private void toggleAppActiveViews(View appActiveView, View appInactiveView, boolean appIsOnline) {
        int appInactiveViewStatus = appIsOnline ? View.GONE : View.VISIBLE;

        appActiveView.setVisibility(appIsOnline ? View.VISIBLE : View.GONE);
        appInactiveView.setVisibility(appInactiveViewStatus);
        checkOutgoingMessagesNowButton.setEnabled(appIsOnline);
    }
}
