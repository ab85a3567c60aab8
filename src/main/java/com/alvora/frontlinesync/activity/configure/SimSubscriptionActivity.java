/*
 * Shows the phone's SIMs from SimSubscriptionUtil in a ListView and marks the one whose id equals
 * the default SIM id stored in preferences. The list and adapter are built once in onCreate, but
 * the marking is redone on each onResume, so a default changed elsewhere shows when the screen
 * returns.
 */
package com.alvora.frontlinesync.activity.configure;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;

import com.alvora.frontlinesync.R;
import com.alvora.frontlinesync.arrayadapter.SimSubscriptionArrayAdapter;
import com.alvora.frontlinesync.model.SimSubscription;
import com.alvora.frontlinesync.util.PreferenceUtils;
import com.alvora.frontlinesync.util.SimSubscriptionUtil;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class SimSubscriptionActivity extends Activity {

    ListView simOptionsListView;
    /**
     * The same list instance is handed to the adapter, so setSelected changes made in
     * setSelectedSim appear after notifyDataSetChanged without rebuilding the adapter.
     */
    ArrayList<SimSubscription> simArrayList;
    SimSubscriptionArrayAdapter simSubscriptionArrayAdapter;
    private final Logger log = Logger.getLogger(SimSubscriptionActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sim_subscriptions_activity);

        initialiseUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
        setSelectedSim();
    }

    private void initialiseUi() {
        simOptionsListView = (ListView) findViewById(R.id.simChooser);
        simArrayList = SimSubscriptionUtil.getAllSims(this);

        simSubscriptionArrayAdapter = new SimSubscriptionArrayAdapter(
                this,
                R.layout.sim_subscription_view,
                simArrayList
        );
        simOptionsListView.setAdapter(simSubscriptionArrayAdapter);
    }

    private void setSelectedSim() {
        // If no SIM has this id, every entry ends up unmarked.
        int selectedSimId = PreferenceUtils.getDefaultSimId(this);

        // Every entry whose id matches gets marked, and every other one is cleared.
        for (int i = 0; i < simArrayList.size(); i++) {
            simArrayList.get(i).setSelected(simArrayList.get(i).getId() == selectedSimId);
        }
        // Needed so the list rows redraw with the new selection flags.
        simSubscriptionArrayAdapter.notifyDataSetChanged();
    }
}
