/*
 * Stores in a process-wide volatile flag whether the latest connectivity broadcast reported a
 * network. Other actions leave the flag unchanged.
 */
package com.norvatia.roro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * Receives connectivity changes (declared in the manifest) and keeps the last state, so that
 * isAvailable needs no Context. The network counts as available until told otherwise.
 */
public class NetworkChecker extends BroadcastReceiver {

    private static volatile boolean available = true;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            // EXTRA_NO_CONNECTIVITY is true only when no network is left. A broadcast without it
            // counts as available.
            available = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        }
    }

    public static boolean isAvailable() {
        return available;
    }
}
