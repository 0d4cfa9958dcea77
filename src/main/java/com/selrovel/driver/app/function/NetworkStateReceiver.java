/*
 * Updates a static online flag on each connectivity broadcast.
 */
package com.selrovel.driver.app.function;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Keeps isOnline in step with the network; isSocketConnect is set by the screens. */
public class NetworkStateReceiver extends BroadcastReceiver {

    /**
     * Static and shared; it stays false until the first broadcast arrives.
     */
    public static boolean isOnline = false;
    public static boolean isSocketConnect = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // No active network gives null, which counts as offline.
        isOnline = netInfo != null && netInfo.isConnected();
    }
}
