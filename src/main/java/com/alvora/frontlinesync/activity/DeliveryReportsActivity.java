/*
 * Shows a switch for delivery reports that starts from the saved setting. Each change the user
 * makes is saved through PreferenceUtils, and a long toast confirms it.
 */
package com.alvora.frontlinesync.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.Toast;

import com.alvora.frontlinesync.R;
import com.alvora.frontlinesync.util.PreferenceUtils;

import org.apache.log4j.Logger;

public class DeliveryReportsActivity extends Activity {
	
	private final Logger log = Logger.getLogger(LogActivity.class);
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.delivery_reports_layout);
 
		Switch deliveryToggle = (Switch) findViewById(R.id.deliveryToggle);
		boolean isDeliveryEnabled = PreferenceUtils.getDeliveryReportsStatus(getApplicationContext());
 
		// Runs before the listener is attached, so restoring the saved state neither writes it
		// back nor shows a toast.
		if (isDeliveryEnabled) {
			deliveryToggle.setChecked(true);
		}
 
		// Fires on every toggle; the preference is written before the toast is shown.
		deliveryToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
 
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// The toggle is enabled
				if (isChecked) {
					// Enable delivery reports
					PreferenceUtils.setDeliveryReports(getApplicationContext(), true);
					int duration = Toast.LENGTH_LONG;
					Toast toast = Toast.makeText(getApplicationContext(), "Delivery Reports Enabled", duration);
					toast.show();
				} else {
					// The toggle is disabled
					PreferenceUtils.setDeliveryReports(getApplicationContext(), false);
					int duration = Toast.LENGTH_LONG;
					Toast toast = Toast.makeText(getApplicationContext(), "Delivery Reports Disabled", duration);
					toast.show();
				}
			}
		});
	}

}
