package com.yx.flybox;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost shadow fakes the tabs; these empty shadows let the real TabHost
 * (and FragmentTabHost on it) build its tab widget as on a device.
 */
@Implements(TabHost.class)
public class ShadowRealTabHost extends ShadowViewGroup {

    /**
     * TabSpec also gets an empty shadow, so its real methods run too.
     */
    @Implements(TabHost.TabSpec.class)
    public static class ShadowRealTabSpec {
    }
}
