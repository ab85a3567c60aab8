/*
 * Shows the app's settings from the preferences XML resource, then adjusts the loaded screen. A
 * long press on the list row whose id is 1 opens EditConfigActivity. The SIM settings entry is
 * removed when it cannot apply. The terms-of-service entry gets an intent that marks the launch
 * source as SETTINGS, which makes TermsOfServiceActivity hide its accept and decline buttons.
 */
package com.alvora.frontlinesync.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alvora.frontlinesync.R;
import com.alvora.frontlinesync.activity.configure.EditConfigActivity;
import com.alvora.frontlinesync.util.SimSubscriptionUtil;
import com.alvora.frontlinesync.util.TermsOfServiceLaunchSource;
import com.alvora.frontlinesync.util.TermsOfServiceUtils;

import org.apache.log4j.Logger;

@SuppressWarnings("deprecation")
public class SettingsActivity extends PreferenceActivity {

	private final Logger log = Logger.getLogger(LogActivity.class);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		ListView settings = getListView();
		settings.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Returning true consumes the long press; for any other row it returns false, so
				// the list's default long-click handling still runs.
				if (id == 1) {
					Intent intent = new Intent(SettingsActivity.this, EditConfigActivity.class);
					SettingsActivity.this.startActivity(intent);
					return true;
				}
				return false;
			}
		});

		// SIM settings only make sense on devices with more than one SIM
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1 || SimSubscriptionUtil.getAllSims(this).size() < 2) {
			// Per-SIM subscriptions are only listed from API 22 (LOLLIPOP_MR1), so older devices
			// and devices with zero or one SIM lose this entry, found by its key.
			getPreferenceScreen().removePreference(getPreferenceManager().findPreference("sim_settings"));
		}

		Preference tosPreference = findPreference("tos_pref");
		Intent intent = new Intent(this, TermsOfServiceActivity.class);
		intent.putExtra(TermsOfServiceUtils.TERMS_OF_SERVICE_LAUNCH_SOURCE, TermsOfServiceLaunchSource.SETTINGS.toString());
		tosPreference.setIntent(intent);
	}
}
