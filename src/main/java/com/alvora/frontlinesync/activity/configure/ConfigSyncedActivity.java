package com.alvora.frontlinesync.activity.configure;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.alvora.frontlinesync.R;
import com.alvora.frontlinesync.activity.DashboardActivity;

/**
 * The last setup step: the configuration is saved, and the button leads to the dashboard.
 */
public class ConfigSyncedActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config_synced);
        findViewById(R.id.goToDashboardButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setup is over, so the setup screens are dropped from the back stack.
                startActivity(new Intent(ConfigSyncedActivity.this, DashboardActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
                finish();
            }
        });
    }
}
