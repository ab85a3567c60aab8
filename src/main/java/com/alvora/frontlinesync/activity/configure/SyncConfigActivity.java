/*
 * Shows and saves the sync settings: whether SMS sending, SMS receiving and missed-call upload are
 * on, how often uploads are checked, and the app's global on/off state. onCreate reads the "SETUP"
 * extra and builds every control from stored preferences. The save button writes the controls back
 * to preferences, reschedules the upload worker and queues UploadService, then moves forward to
 * ConfigSyncedActivity in setup or goes back otherwise. The on/off control is a Switch on API 14+
 * and a plain button below that; both share ToggleAppBtnListener. A receiver, registered only
 * between onResume and onPause, reacts to the global state being toggled.
 */
package com.alvora.frontlinesync.activity.configure;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.alvora.frontlinesync.R;
import com.alvora.frontlinesync.dialog.UploadContentFromDisabledPeriodPrompt;
import com.alvora.frontlinesync.intentservice.UploadService;
import com.alvora.frontlinesync.util.Constants;
import com.alvora.frontlinesync.util.PreferenceUtils;
import com.alvora.frontlinesync.util.SchedulerUtils;
import com.alvora.frontlinesync.util.ServiceStateUtils;
import com.alvora.frontlinesync.util.WidgetUtils;

import java.util.Date;

import org.apache.log4j.Logger;

public class SyncConfigActivity extends FragmentActivity {
    /**
     * Used only as the default when reading CHECK_INTERVAL, so getting it back means no interval
     * has been stored yet.
     */
    private static int INVALID_INITIAL_INTERVAL_VALUE = 444;
    private final Logger log = Logger.getLogger(SyncConfigActivity.class);
    Button toggleAppButton;
    /**
     * Set from the "SETUP" extra; it decides where saving navigates, which views are hidden and
     * whether the controls start enabled.
     */
    boolean inSetup = false;
    private CheckBox sendEnableCheckbox;
    private CheckBox receiveEnableCheckbox;
    private CheckBox missedCallUploadCheckbox;
    private SeekBar checkIntervalSeekBar;
    private Button syncConfigButton;
    private TextView stepTextView;
    private TextView checkIntervalValue;
    private LinearLayout switchContainer;
    final String SIMPLE_CLASS_NAME = getClass().getName();
    private SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // The progress is used as an index into CHECK_INTERVALS, so a progress past the list's
            // last index would make get throw.
            int index = checkIntervalSeekBar.getProgress();
            int timeInMinutes = PreferenceUtils.CHECK_INTERVALS.get(index);
            updateCheckIntervalValueTextView(timeInMinutes);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };
    private View.OnClickListener syncChangedConfigListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // persistSyncConfig clears CONFIG_SYNCED before uploadConfig checks it, so the check
            // sees the cleared flag and queues the upload.
            persistSyncConfig();
            uploadConfig();
            if (inSetup) {
                startActivity(new Intent(getBaseContext(), ConfigSyncedActivity.class));
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            } else {
                onBackPressed();
            }
        }
    };

    private BroadcastReceiver appSyncBroadcastReciever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The toggle button only exists on the pre-Switch path, so its text is refreshed only
            // there.
            if (!isSwitchSupported()) {
                updateToggleButtonText();
            }
            boolean isOn = PreferenceUtils.getBoolean(SyncConfigActivity.this, Constants.SyncState.APP_SYNC_STATE, false);
            if (isOn) {
                // check if it's time to trigger the sync dialog
                long syncDisabledTime = PreferenceUtils.getLong(SyncConfigActivity.this, Constants.SyncState.SYNC_DISABLE_TIME, 0L);
                // The stored time defaults to 0, so only a positive recorded time shows the upload
                // prompt.
                if (syncDisabledTime > 0) {
                    launchSyncDialog();
                }
            } else {
                Toast.makeText(SyncConfigActivity.this, getResources().getString(R.string.switch_off_app_toast_message),
                        Toast.LENGTH_LONG).show();
            }
        }
    };
    private IntentFilter appSyncStateBroadcastFilter = new IntentFilter(Constants.BroadCasts.APP_SYNC_STATE_TOGGLED);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_sync_config);
        inSetup = getIntent().getBooleanExtra("SETUP", false);
        initializeUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!isSwitchSupported()) {
            updateToggleButtonText();
        }
        // Paired with the unregister in onPause, so state changes are handled only while this
        // screen is in the foreground.
        registerReceiver(appSyncBroadcastReciever, appSyncStateBroadcastFilter);
    }

    private void initializeUi() {
        sendEnableCheckbox = (CheckBox) findViewById(R.id.sendEnabledCheckbox);
        receiveEnableCheckbox = (CheckBox) findViewById(R.id.receiveEnabledCheckbox);
        missedCallUploadCheckbox = (CheckBox) findViewById(R.id.missedCallUploadCheckbox);
        checkIntervalSeekBar = (SeekBar) findViewById(R.id.checkIntervalSeekBar);
        syncConfigButton = (Button) findViewById(R.id.syncConfigButton);
        stepTextView = (TextView) findViewById(R.id.step);
        checkIntervalValue = (TextView) findViewById(R.id.checkIntervalValue);
        switchContainer = (LinearLayout) findViewById(R.id.switch_container);

        sendEnableCheckbox.setChecked(ServiceStateUtils.smsSendingEnabled(this));
        receiveEnableCheckbox.setChecked(ServiceStateUtils.smsReceivingEnabled(this));
        missedCallUploadCheckbox.setChecked(ServiceStateUtils.missedCallEnabled(this));


        int index = PreferenceUtils.getCurrentCheckIntervalIndex(this);
        // Progress is set before addUiListeners attaches the seek bar listener, so this does not
        // fire it; the label is set explicitly below instead.
        checkIntervalSeekBar.setProgress(index);
        // On first run the default interval's index is stored and the worker is rescheduled to
        // match it.
        if (PreferenceUtils.getInteger(this, PreferenceUtils.CHECK_INTERVAL, INVALID_INITIAL_INTERVAL_VALUE) == INVALID_INITIAL_INTERVAL_VALUE) {
            // no check interval has been stored yet, so default it to 15 minutes
            PreferenceUtils.setCheckInterval(this, PreferenceUtils.CHECK_INTERVALS.indexOf(PreferenceUtils.DEFAULT_CHECK_INTERVAL));
            // ensure that we reschedule the upload worker based on this new check interval
            SchedulerUtils.rescheduleUploadServiceWorker(this);
        }

        // The stored value is passed as minutes to build the label's resource name, with
        // DEFAULT_CHECK_INTERVAL as the fallback.
        updateCheckIntervalValueTextView(PreferenceUtils.getInteger(this, PreferenceUtils.CHECK_INTERVAL, PreferenceUtils.DEFAULT_CHECK_INTERVAL));

        addUiListeners();

        LayoutInflater li = getLayoutInflater();
        View toggleLayout;
        // Both branches attach a new ToggleAppBtnListener; the button branch also keeps
        // toggleAppButton.
        if (isSwitchSupported()) {
            switchContainer.addView(getAppStatusSwitch(li));
        } else {
            toggleLayout = li.inflate(R.layout.toggle_as_button, null);
            toggleAppButton = (Button) toggleLayout.findViewById(R.id.toggle_app_state);
            toggleAppButton.setOnClickListener(new ToggleAppBtnListener());
            switchContainer.addView(toggleLayout);
        }

        // Outside setup the step label is hidden; during setup the on/off control is hidden
        // instead.
        if (!inSetup) {
            stepTextView.setVisibility(View.GONE);
        } else {
            switchContainer.setVisibility(View.GONE);
        }
        boolean globalOnOffStatus = PreferenceUtils.getBoolean(this, Constants.SyncState.APP_SYNC_STATE, false);
        // During setup the controls are always enabled; otherwise they follow the stored global
        // sync state.
        toggleCheckboxesEnabled(inSetup || globalOnOffStatus);
    }

    private View getAppStatusSwitch(LayoutInflater li) {
        View switchLayout;
        switchLayout = li.inflate(R.layout.toggle_as_switch, null);
        Switch appSwitch = (Switch) switchLayout.findViewById(R.id.app_switch);
        appSwitch.setOnClickListener(new ToggleAppBtnListener());
        // The switch's initial state comes from ServiceStateUtils.isAppOn, while its listener
        // reads APP_SYNC_STATE.
        appSwitch.setChecked(ServiceStateUtils.isAppOn(this));
        return switchLayout;
    }

    private boolean isSwitchSupported() {
        /**
         *sdk versions supported by android switch
         api 14 +
         */
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    private void addUiListeners() {
        syncConfigButton.setOnClickListener(syncChangedConfigListener);
        checkIntervalSeekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
    }

    /**
     * Writes every control to preferences, clearing CONFIG_SYNCED first so uploadConfig will queue
     * an upload afterwards.
     */
    private void persistSyncConfig() {
        PreferenceUtils.saveBooleanPreferences(this, PreferenceUtils.CONFIG_SYNCED, false);
        // saving sending enabled
        PreferenceUtils.saveBooleanPreferences(this, PreferenceUtils.SENDING_ENABLED, sendEnableCheckbox.isChecked());

        // saving receive enabled
        PreferenceUtils.saveBooleanPreferences(this, PreferenceUtils.RECEIVING_ENABLED, receiveEnableCheckbox.isChecked());
        // Each save stamps the last text-message date, and below the last missed-call date, with
        // the current time.
        PreferenceUtils.setLastTextMessageReceivedDate(this, new Date());

        // saving missed calls enabled
        PreferenceUtils.saveBooleanPreferences(this, PreferenceUtils.MISSED_CALLS_ENABLED, missedCallUploadCheckbox.isChecked());
        PreferenceUtils.setLastMissedCallDate(this, new Date());
        // saving check interval
        int index = checkIntervalSeekBar.getProgress();
        // The label is refreshed from the selected index before that index is stored.
        updateCheckIntervalValueTextView(PreferenceUtils.CHECK_INTERVALS.get(index));

        // Stores the seek bar index; the worker is then rescheduled so the new interval takes
        // effect.
        PreferenceUtils.setCheckInterval(this, index);
        // ensure that we reschedule the upload worker based on this new check interval
        SchedulerUtils.rescheduleUploadServiceWorker(getApplicationContext());
        // ensure that the next device info sync does happen after the config changes, by setting its last date to a day earlier
        PreferenceUtils.saveLongPreference(getApplicationContext(), PreferenceUtils.LAST_SYNC_DEVICE_INFO_DATE, new Date().getTime() - (24 * 60 * 60 * 1000));
    }


    /**
     * Queues UploadService with an empty Intent and shows a toast only while CONFIG_SYNCED is
     * false; otherwise it does nothing.
     */
    public void uploadConfig() {
        SharedPreferences sharedPreferences = PreferenceUtils.getSharedPreferences(this);
        if (!sharedPreferences.getBoolean(PreferenceUtils.CONFIG_SYNCED, false)) {
            UploadService.enqueueWork(SyncConfigActivity.this, new Intent());
            Toast.makeText(SyncConfigActivity.this, R.string.notification_config_saved, Toast.LENGTH_LONG).show();

        }
    }

    /**
     * For example, 30 minutes looks up check_interval_value_30; a value with no matching string
     * resource gives id 0, which setText cannot resolve.
     */
    public void updateCheckIntervalValueTextView(int timeInMinutes) {
        // e.g. 15 maps to the string resource check_interval_value_15
        String intervalValueTextViewString = "check_interval_value_" + timeInMinutes;
        int resId = getResources().getIdentifier(intervalValueTextViewString, "string", getPackageName());
        checkIntervalValue.setText(resId);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Balances the registration in onResume; the receiver must be registered at this point or
        // unregisterReceiver throws.
        unregisterReceiver(appSyncBroadcastReciever);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // In setup the reverse slide animation undoes the forward one used when entering the next
        // screen.
        if (inSetup) {
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }

    /**
     * Also disables the seek bar and save button, so nothing can be changed or saved while
     * disabled.
     */
    public void toggleCheckboxesEnabled(boolean enabled) {
        //this will either de-activate or activate the checkboxes on the screen.
        log.info("changing checkbox enabled state to " + enabled);


        sendEnableCheckbox.setEnabled(enabled);
        receiveEnableCheckbox.setEnabled(enabled);
        missedCallUploadCheckbox.setEnabled(enabled);
        checkIntervalSeekBar.setEnabled(enabled);
        syncConfigButton.setEnabled(enabled);
    }

    private void toggleAppSync(boolean isActive) {
        log.info("Toggle app state:" + isActive);
        // The state change itself is delegated to ServiceStateUtils; callers update the controls
        // and widget.
        ServiceStateUtils.toggleGlobalOnOffStatus(this, isActive);
    }

    private void updateToggleButtonText() {
        boolean isOn = PreferenceUtils.getBoolean(this, Constants.SyncState.APP_SYNC_STATE, false);
        // Looked up on each call; the id only exists in the button layout, so callers run this
        // only when Switch is unsupported.
        Button toggleAppBtn = (Button) findViewById(R.id.toggle_app_state);
        if (isOn) {
            toggleAppBtn.setText(getResources().getString(R.string.switch_off_app));
        } else {
            toggleAppBtn.setText(getResources().getString(R.string.switch_on_app));
        }
    }

    /**
     * Shows the disabled-period upload prompt, tagged with this class's name.
     */
    private void launchSyncDialog() {
        // Create the fragment and show it as a dialog.
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Any prompt already shown under the same tag is removed in the same transaction, so only
        // one is visible.
        Fragment prev = getSupportFragmentManager().findFragmentByTag(this.getClass().getName());
        if (prev != null) {
            ft.remove(prev);
        }
        // Adding to the back stack lets back dismiss the dialog by popping this transaction.
        ft.addToBackStack(null);
        // Create and show the dialog.
        UploadContentFromDisabledPeriodPrompt newFragment = UploadContentFromDisabledPeriodPrompt.newInstance();
        newFragment.show(ft, this.getClass().getName());
    }

    /**
     * Flips the stored global state, matches the controls to the new state and refreshes the home
     * screen widget.
     */
    private class ToggleAppBtnListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            boolean isOn = PreferenceUtils.getBoolean(SyncConfigActivity.this, Constants.SyncState.APP_SYNC_STATE, false);
            if (!isOn) {
                toggleAppSync(true);
            } else {
                toggleAppSync(false);
            }
            // isOn is the state read before toggling, so !isOn is the new state: turning sync on
            // enables the controls, turning it off disables them.
            toggleCheckboxesEnabled(!isOn);

            // trigger update of widget
            WidgetUtils.triggerUpdate(getBaseContext());
        }

    }
}
