/*
 * Gates the app behind its runtime permissions. A button asks for every permission in
 * OnboardingUtils.appPermissions, and the system's answer decides what comes next. When all are
 * granted, control passes to OnboardingUtils.start. When any was denied with "don't ask again", a
 * dialog offers to open the app's system settings page; otherwise a plea dialog offers to ask
 * again. Request codes 1 and 2 keep the permission answer and the settings launch apart.
 */
package com.alvora.frontlinesync.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.core.app.ActivityCompat;

import com.alvora.frontlinesync.R;
import com.alvora.frontlinesync.util.OnboardingUtils;

import org.apache.log4j.Logger;

public class AskForPermissionsActivity extends Activity {
	private static final Logger log = Logger.getLogger(AskForPermissionsActivity.class);
	/**
	 * Request code passed to requestPermissions; onRequestPermissionsResult ignores callbacks that
	 * carry any other code.
	 */
	final int APP_PERMISSIONS_REQUEST_RESULT = 1;
	/**
	 * Request code for the settings-page launch; no onActivityResult is declared here, so its
	 * result is not read.
	 */
	final int REQUEST_PERMISSION_SETTING = 2;
	Button askForPermissionsButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ask_for_persmissions);
	}

	@Override
	public void onResume() {
		super.onResume();

	    // The click listener is set again on each resume; onCreate has already set the layout, so
	    // the button exists by this point.
	    askForPermissionsButton = (Button) findViewById(R.id.askForPermissionButton);
	    askForPermissionsButton.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(final View v) {
	            requestForPermissions();
	        }
	    });
	}

	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Both flags start from the all-granted case and change only when the loop below meets a
        // denied entry.
        boolean areAllPermissionsGranted = true;
        boolean isUserPermissionBlocked = false;

        if(requestCode == APP_PERMISSIONS_REQUEST_RESULT) {
            // An empty result array means the system dialog ended without an answer, so no dialog
            // is shown and the user can press the button again.
            if (grantResults.length != 0) {
                for (int index = 0; index < permissions.length; index++) {
                	String permission = permissions[index];
                	log.info( permissions[index] + " : " + grantResults[index]);
                    if (grantResults[index] == PackageManager.PERMISSION_DENIED) {
                        areAllPermissionsGranted = false;
                        // After a denial, a false rationale answer means the user chose not to be
                        // asked again, so a fresh request would be refused without showing a
                        // dialog.
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                            isUserPermissionBlocked = true;
                            log.info("Denied + Do Not Ask : " + permissions[index]);
                        }
                    }
                }
                // A blocked permission takes precedence over a plain denial: if one permission is
                // blocked and another was merely denied, the settings dialog is shown, because
                // asking again cannot help the blocked one.
                if (areAllPermissionsGranted) {
                	OnboardingUtils.start(this);
                } else if (!areAllPermissionsGranted && isUserPermissionBlocked){
                	showGoToSettingsToApprovePermissionsDialog();
                } else if (!areAllPermissionsGranted && !isUserPermissionBlocked) {
                	showRepleaForPermissionsDialog();
                }
            }
        }
    }

	void requestForPermissions() {
        // Requests the whole list each time, including permissions already granted; the answer
        // comes back with code 1.
        ActivityCompat.requestPermissions(AskForPermissionsActivity.this, OnboardingUtils.appPermissions, APP_PERMISSIONS_REQUEST_RESULT);
	}

	void showGoToSettingsToApprovePermissionsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.ask_for_permission_set_permission_from_settings_message)
               .setTitle(R.string.ask_for_permission_set_permission_from_settings_title);
        builder.setPositiveButton(R.string.ask_for_permission_go_to_settings_button_text, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
        		goToAppSettingPage();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
	}

	void showRepleaForPermissionsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.ask_for_permission_replea_message)
               .setTitle(R.string.ask_for_permission_replea_title);
        builder.setPositiveButton(R.string.ask_for_permission_request_permissions_again, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
        		requestForPermissions();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
	}

	void goToAppSettingPage() {
        // Opens the system details page for this package, which is the only place a blocked
        // permission can still be granted.
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivityForResult(intent, REQUEST_PERMISSION_SETTING);
	}
}
