package com.zalvatia.feature;

import android.os.Bundle;

/**
 * The saved state handed to onCreated / onCreate hooks (null-safe: never wraps null).
 */
public class AfBundle {

    private final Bundle mBundle;

    public AfBundle(Bundle bundle) {
        // A null state becomes an empty Bundle, so getBundle never returns null.
        mBundle = bundle == null ? new Bundle() : bundle;
    }

    public Bundle getBundle() {
        return mBundle;
    }
}
