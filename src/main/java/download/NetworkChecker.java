/*
 * Reports whether any mobile, Wi-Fi, Ethernet or WiMAX network is connected by asking the system
 * ConnectivityManager about each of those four transport types.
 */
package download;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import network.ConnectionCheck;

public class NetworkChecker extends ConnectionCheck {

    @Override
    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo cell = conn.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifi = conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo eth = conn.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
        NetworkInfo wimax = conn.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
        // Each lookup may give null when the device lacks that interface, so each result is
        // null-checked first; one connected transport is enough to return true.
        return (cell != null && cell.isConnected())
                || (wifi != null && wifi.isConnected())
                || (eth != null && eth.isConnected())
                || (wimax != null && wimax.isConnected());
    }
}
