/*
 * Lists the active SIM subscriptions and stores the one the user picks as the default SIM for SMS.
 * getAllSims returns an empty list, never null: below API 22, without READ_PHONE_STATE, or when no
 * SIM is active. savePreferredSimToSharedPreference takes a position in that list, saves that
 * SIM's subscription id through PreferenceUtils, and confirms with a toast.
 */
package com.alvora.frontlinesync.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.alvora.frontlinesync.model.SimSubscription;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class SimSubscriptionUtil {
    private static final Logger log = Logger.getLogger(SimSubscriptionUtil.class);

    public static ArrayList<SimSubscription> getAllSims(final Context _context) {
        log.info("getting all the available SIM cards");
        ArrayList<SimSubscription> subscriptions = new ArrayList<SimSubscription>();
        // SubscriptionManager exists only from API 22, so older devices get an empty list.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            SubscriptionManager subscriptionManager = SubscriptionManager.from(_context.getApplicationContext());

                // Without READ_PHONE_STATE the list stays empty instead of the query throwing.
                if (ContextCompat.checkSelfPermission(_context.getApplicationContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    List<SubscriptionInfo> activeSubList = subscriptionManager.getActiveSubscriptionInfoList();
                    // the list is null when no SIM is active
                    if (activeSubList != null) {
                        for (SubscriptionInfo subscriptionInfo : activeSubList) {
                            log.info("Subscription " + activeSubList);

                            // Only the subscription id and display name are kept; the id is what
                            // PreferenceUtils stores as the default SIM.
                            subscriptions.add(new SimSubscription(subscriptionInfo.getSubscriptionId(), subscriptionInfo.getDisplayName().toString()));

                        }
                    }
                }
        }

        return subscriptions;
    }

    public static void savePreferredSimToSharedPreference(final Context _context, List<SimSubscription> subscriptions, final int selectedId) {

        // selectedId is a position in the list, not a subscription id; an out-of-range position
        // throws IndexOutOfBoundsException.
        SimSubscription simSubscription = subscriptions.get(selectedId);
        PreferenceUtils.setDefaultSimId(_context, simSubscription.getId());
        log.info("Set sim to be used as:: "+simSubscription.getId());
        Toast.makeText(_context, "Set " + simSubscription.getDisplayName() + " Sim " + simSubscription.getId()+" as default sim for SMS", Toast.LENGTH_SHORT).show();

    }
}
