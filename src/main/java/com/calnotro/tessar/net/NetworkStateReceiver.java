/*
 * Watches connectivity broadcasts and mirrors them onto the shared AppEventUploadTask instance.
 * Each broadcast re-checks the active network and then starts or stops the task.
 */
package com.calnotro.tessar.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.calnotro.tessar.upload.AppEventUploadTask;

/**
 * Starts the upload timer when the network comes back and stops it when the network is gone.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    /**
     * Counts as connected only if an active network exists and reports itself connected; a network
     * that is still connecting counts as none.
     */
    public static boolean hasNetWorkConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void register(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Each call adds another receiver instance, and nothing here unregisters them.
        context.registerReceiver(new NetworkStateReceiver(), filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (hasNetWorkConnection(context)) {
            AppEventUploadTask.getInstance().startTask();
        } else {
            AppEventUploadTask.getInstance().stopTask();
        }
    }
}
