/*
 * Reacts to connectivity broadcasts by showing or hiding a banner layout that a screen places in
 * the static networkBanner field. The banner is visible while Wi-Fi or mobile data is connected or
 * connecting, and hidden when neither is. With no banner set, the broadcast is ignored.
 */
package com.belnoro.utlis;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.LinearLayout;

public class NetworkChangeReceiver extends BroadcastReceiver {
    /**
     * Becomes true only when a broadcast arrives while a banner is set.
     */
    static boolean networkEventSeen = false;
    public static LinearLayout networkBanner = null;
    @Override
    public void onReceive(Context context, Intent intent) {

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        if (null == networkBanner){
            return;
        }

        try {
            networkEventSeen = true;
            // getNetworkInfo returns null for a network type the device lacks, which counts as down.
            if ((wifi != null && wifi.isConnectedOrConnecting()) || (mobile != null && mobile.isConnectedOrConnecting())) {
                networkBanner.setVisibility(View.VISIBLE);
            } else {
                networkBanner.setVisibility(View.GONE);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

}
