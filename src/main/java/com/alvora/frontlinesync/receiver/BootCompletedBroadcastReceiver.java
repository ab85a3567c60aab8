/*
 * Starts app services on boot by passing the context to ServiceStateUtils.init, whatever the
 * incoming intent's action is.
 */
package com.alvora.frontlinesync.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alvora.frontlinesync.util.ServiceStateUtils;

public class BootCompletedBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ServiceStateUtils.init(context);
    }
}
