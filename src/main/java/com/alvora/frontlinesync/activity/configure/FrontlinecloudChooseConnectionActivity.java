package com.alvora.frontlinesync.activity.configure;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alvora.frontlinesync.R;
import com.alvora.frontlinesync.arrayadapter.JsonConnectionAdapter;

/**
 * Lists the connections a login returned, and sets the phone up with the one the user picks.
 */
public class FrontlinecloudChooseConnectionActivity extends Activity {

    /** The cloud or desktop address the login went to, which the chosen connection's URL starts with. */
    static final String PARTIAL_URL_EXTRA = "partial.url";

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
                FrontlinecloudLoginActivity.useConnection(FrontlinecloudChooseConnectionActivity.this,
                        getIntent().getStringExtra(PARTIAL_URL_EXTRA), FrontlinecloudLoginActivity.retrievedConnections.get(position));
            }
        });
    }
}
