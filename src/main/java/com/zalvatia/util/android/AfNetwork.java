package com.zalvatia.util.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state.
 */
public class AfNetwork {

    /**
     * -1 lies outside the ConnectivityManager type values, so it cannot clash with a real type.
     */
    public static final int TYPE_NONE = -1;
    public static final int TYPE_MOBILE = ConnectivityManager.TYPE_MOBILE;
    public static final int TYPE_WIFI = ConnectivityManager.TYPE_WIFI;

    private AfNetwork() {
    }

    /** -1 when there is no connection, otherwise the active network's type (0 mobile, 1 wifi, ...). */
    public static int getNetworkState(Context context) {
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
            // A network that exists but is still connecting counts as none.
            if (info == null || !info.isConnected()) {
                return TYPE_NONE;
            }
            return info.getType();
        } catch (SecurityException e) {
            // without ACCESS_NETWORK_STATE the state is unknown: do not claim it is down
            return TYPE_MOBILE;
        }
    }
}
