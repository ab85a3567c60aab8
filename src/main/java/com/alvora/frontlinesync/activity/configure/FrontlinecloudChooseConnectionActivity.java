package com.alvora.frontlinesync.activity.configure;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alvora.frontlinesync.R;
import com.alvora.frontlinesync.arrayadapter.JsonConnectionAdapter;
import com.alvora.frontlinesync.util.PreferenceUtils;
import com.alvora.frontlinesync.util.ServiceStateUtils;
import com.alvora.frontlinesync.util.json.JsonConnection;

/**
 * Lists the connections a login returned, and sets the phone up with the one the user picks.
 */
public class FrontlinecloudChooseConnectionActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_connection);
        ListView connectionList = findViewById(R.id.connectionList);
        connectionList.setAdapter(new JsonConnectionAdapter(this, R.layout.connection_item_row,
                FrontlinecloudLoginActivity.retrievedConnections));
        connectionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                JsonConnection connection = FrontlinecloudLoginActivity.retrievedConnections.get(position);
                PreferenceUtils.saveStringPreference(getApplicationContext(), PreferenceUtils.URL_PREF_KEY,
                        FrontlinecloudLoginActivity.CLOUD_URL + "/api/1/frontlinesync/" + connection.id);
                PreferenceUtils.saveStringPreference(getApplicationContext(), PreferenceUtils.SECRET_PREF_KEY, connection.secret);
                ServiceStateUtils.toggleGlobalOnOffStatus(getApplicationContext(), true);
                startActivity(new Intent(FrontlinecloudChooseConnectionActivity.this, SyncConfigActivity.class)
                        .putExtra("SETUP", true));
            }
        });
    }
}
