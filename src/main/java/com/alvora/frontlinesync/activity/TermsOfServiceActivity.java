/*
 * Shows the terms of service, converted from a Markdown asset to HTML with clickable links, and
 * lets the user accept or decline them depending on where the screen was launched from. The launch
 * source comes from an intent extra: for LOGIN and SETTINGS the buttons are hidden, and for any
 * other source they get listeners. Accepting and declining write boolean preferences through
 * PreferenceUtils, enqueue UploadService work and switch the app's global on/off state. Declining
 * needs confirmation in a dialog and then sends the user to the home screen. The stored launch
 * source also decides what the back button does.
 */
package com.alvora.frontlinesync.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.commonsware.cwac.anddown.AndDown;
import com.alvora.frontlinesync.R;
import com.alvora.frontlinesync.intentservice.UploadService;
import com.alvora.frontlinesync.intentservice.util.UploadServiceUtil;
import com.alvora.frontlinesync.util.PreferenceUtils;
import com.alvora.frontlinesync.util.ServiceStateUtils;
import com.alvora.frontlinesync.util.TermsOfServiceLaunchSource;
import com.alvora.frontlinesync.util.TermsOfServiceUtils;
import com.alvora.frontlinesync.util.UiUtils;

import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

public class TermsOfServiceActivity extends Activity {

	private static final Logger log = Logger.getLogger(TermsOfServiceActivity.class);
	TextView termsOfServiceContent;
	Button acceptTermsOfService;
	Button declineTermsOfService;
	/**
	 * Set from the launch intent in onCreate and read again by onBackPressed.
	 */
	TermsOfServiceLaunchSource launchSource = null;


	LinearLayout termsOfServiceActionsContainer;

	private Intent tosIntent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_terms_of_service);
		
		termsOfServiceContent = findViewById(R.id.terms_of_service_content);
		acceptTermsOfService = findViewById(R.id.accept_terms_of_service);
		declineTermsOfService = findViewById(R.id.decline_terms_of_service);
		termsOfServiceActionsContainer = findViewById(R.id.terms_of_service_actions_container);

		termsOfServiceContent.setText(Html.fromHtml(getTOS()));
		termsOfServiceContent.setMovementMethod(LinkMovementMethod.getInstance());

		tosIntent = getIntent();
		// The extra must hold the exact name of a TermsOfServiceLaunchSource constant, as
		// SettingsActivity sends it with SETTINGS.toString(). valueOf throws for any other string,
		// including null.
		launchSource = TermsOfServiceLaunchSource.valueOf(tosIntent.getStringExtra(TermsOfServiceUtils.TERMS_OF_SERVICE_LAUNCH_SOURCE));
		if (tosIntent != null) {
			if (launchSource == TermsOfServiceLaunchSource.LOGIN ||
					launchSource == TermsOfServiceLaunchSource.SETTINGS) {
				termsOfServiceActionsContainer.setVisibility(View.GONE);
			} else {
				setUpTermsOfServiceActionListeners();
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Only a user who has declined before and arrived from a notification or the splash screen
		// is sent to the home screen; in every other case back returns to the previous activity as
		// usual.
		if (TermsOfServiceUtils.userHasDeclinedTermsOfServiceBefore(getApplicationContext()) &&
				(launchSource == TermsOfServiceLaunchSource.NOTIFICATION || launchSource == TermsOfServiceLaunchSource.SPLASH_SCREEN)) {
			log.info("going back to the launchSource = " + launchSource);
			// The user has declined TOS before and this page has been launched from a notification or the splash
			// screen so we want the back button to return them home when they hit it
			Intent startMain = new Intent(Intent.ACTION_MAIN);
			startMain.addCategory(Intent.CATEGORY_HOME);
			startMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
					Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(startMain);
			finish();
		} else {
			super.onBackPressed();
		}
	}

	private void setUpTermsOfServiceActionListeners() {
		acceptTermsOfService.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Accepting sets acceptance, clears the earlier-decline flag and resets
				// CONFIG_SYNCED to false, mirroring the flags that declining writes.
				PreferenceUtils.saveBooleanPreferences(getApplicationContext(), TermsOfServiceUtils.TERMS_OF_SERVICE_ACCEPTED, true);
				PreferenceUtils.saveBooleanPreferences(getApplicationContext(), TermsOfServiceUtils.USER_DECLINED_TERMS_OF_SERVICE_BEFORE, false);
				PreferenceUtils.saveBooleanPreferences(getApplicationContext(), PreferenceUtils.CONFIG_SYNCED, false);
				// When the app is off, the upload work is still enqueued, with the bypass flag set
				// so UploadService skips its on/off check.
				if (!ServiceStateUtils.isAppOn(getApplicationContext())) {
					Intent bypassOnOffIntent = new Intent();
					bypassOnOffIntent.putExtra(UploadServiceUtil.BY_PASS_ON_OFF_CHECK, true);
					UploadService.enqueueWork(getApplicationContext(), bypassOnOffIntent);
				}
				// Turns the app back on only if the decline path switched it off, since that path
				// sets APP_DISABLED_BY_TOS only when the app was on. An app the user had turned
				// off themselves stays off. The flag is then cleared.
				if (PreferenceUtils.getBoolean(getApplicationContext(), TermsOfServiceUtils.APP_DISABLED_BY_TOS, false)) {
					ServiceStateUtils.toggleGlobalOnOffStatus(getApplicationContext(), true);
					PreferenceUtils.saveBooleanPreferences(getApplicationContext(), TermsOfServiceUtils.APP_DISABLED_BY_TOS, false);
				}
				UiUtils.hideTermsOfServiceNotification(getApplicationContext());
				// If DashboardActivity already exists in the task, CLEAR_TOP removes the
				// activities above it, this one included.
				TermsOfServiceActivity.this.startActivity(new Intent(TermsOfServiceActivity.this.getApplicationContext(),
						DashboardActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
			}
		});

		declineTermsOfService.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(TermsOfServiceActivity.this);
				builder.setMessage(R.string.terms_of_service_decline_dialog_message);
				setUpDeclineTermsOfServiceDialogActionListener(builder);
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		});
	}

	private void setUpDeclineTermsOfServiceDialogActionListener(AlertDialog.Builder builder) {
		builder.setPositiveButton(R.string.terms_of_service_decline_dialog_positive_button_text, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				PreferenceUtils.saveBooleanPreferences(getApplicationContext(), TermsOfServiceUtils.USER_DECLINED_TERMS_OF_SERVICE_BEFORE, true);
				PreferenceUtils.saveBooleanPreferences(getApplicationContext(), TermsOfServiceUtils.TERMS_OF_SERVICE_ACCEPTED, false);
				PreferenceUtils.saveBooleanPreferences(getApplicationContext(), PreferenceUtils.CONFIG_SYNCED, false);
				UiUtils.hideDismissableNotification(getApplicationContext());
				UiUtils.hideTermsOfServiceNotification(getApplicationContext());
				UiUtils.hideSyncingInBackgroundNotification(getApplicationContext());
				// This check must run before toggleGlobalOnOffStatus(false) below; otherwise the
				// app would always read as off, and accepting later would not switch it back on.
				if (ServiceStateUtils.isAppOn(getApplicationContext())) {
					PreferenceUtils.saveBooleanPreferences(getApplicationContext(), TermsOfServiceUtils.APP_DISABLED_BY_TOS, true);
				}
				// The upload work is enqueued with the bypass flag before the app is turned off.
				Intent bypassOnOffIntent = new Intent();
				bypassOnOffIntent.putExtra(UploadServiceUtil.BY_PASS_ON_OFF_CHECK, true);
				UploadService.enqueueWork(getApplicationContext(), bypassOnOffIntent);

				ServiceStateUtils.toggleGlobalOnOffStatus(getApplicationContext(), false);

				// Make sure we're taking the user back to the home screen after this as they've declined the TOS
				Intent startMain = new Intent(Intent.ACTION_MAIN);
				startMain.addCategory(Intent.CATEGORY_HOME);
				startMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(startMain);
				finish();
			}
		});
		builder.setNegativeButton(R.string.terms_of_service_decline_dialog_negative_button_text, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * Reads the whole asset into one buffer, decodes it with the platform default charset and
	 * converts the Markdown to HTML. On an IOException it returns an empty string, so the text
	 * view shows nothing.
	 */
	private String getTOS() {
		String content = null;

		AndDown md = new AndDown();

		try {
			InputStream file = getAssets().open("frontlinesync_terms_of_service.md");
			byte[] buffer = new byte[file.available()];
			file.read(buffer);
			file.close();
			content = new String(buffer);

			content = md.markdownToHtml(content);

		} catch (IOException e) {
			e.printStackTrace();
			content = "";
		}
		return content;
	}
}
