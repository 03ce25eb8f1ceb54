package com.zalvatia.util.android;

import android.content.Context;
import android.location.Criteria;
import android.location.LocationManager;

/**
 * Location providers.
 */
public class AfLocation {

    private AfLocation() {
    }

    /**
     * The best enabled location provider; never null and never throws (used in a static
     * initialiser): without an enabled one, the network provider.
     */
    public static String getBestProbider(Context context) {
        // Everything is caught, a missing service or permission included, so this method cannot
        // throw.
        try {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (manager != null) {
                Criteria criteria = new Criteria();
                // Coarse accuracy with enabledOnly=true, so only a provider that is on right now
                // is chosen.
                criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                String provider = manager.getBestProvider(criteria, true);
                if (provider != null) {
                    return provider;
                }
            }
        } catch (Throwable e) {
            // fall through to the default
        }
        // This fallback may itself be disabled: callers get a name, not a working provider.
        return LocationManager.NETWORK_PROVIDER;
    }
}
