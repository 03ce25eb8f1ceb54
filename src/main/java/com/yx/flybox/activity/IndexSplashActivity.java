/*
 * Splash screen that waits 2000 ms and then sends the user to the guide or to login. Under the key
 * KEY_SHOW it stores KEY_SHOW followed by the app version. The guide shows whenever the stored
 * value differs, which means on first run (empty default) and once after each version change.
 */
package com.yx.flybox.activity;

import android.view.View;

import com.zalvatia.annotation.inject.InjectDelayed;
import com.zalvatia.annotation.view.BindLayout;
import com.zalvatia.application.AfApplication;
import com.zalvatia.caches.AfPrivateCaches;
import com.yx.flybox.R;
import com.yx.flybox.framework.pager.AbActivity;

@BindLayout(R.layout.activity_index_splash)
public class IndexSplashActivity extends AbActivity {
    private static final String KEY_SHOW = "SPLASHACTIVITY.SHOW";

    /**
     * For a version v, the expected value is "SPLASHACTIVITY.SHOWv". Any other stored value,
     * including one left by an earlier version, returns true.
     */
    public static boolean needShowSplash() {
        String skey = KEY_SHOW + AfApplication.getVersion();
        String skeystored = AfPrivateCaches.getInstance().getString(KEY_SHOW, "");
        return !skeystored.equals(skey);
    }

    @Override
    protected View getContainer(View layout) {
        // The whole inflated layout is used as the container.
        return layout;
    }

    @InjectDelayed(2000)
    protected void onCreate() throws Exception {
        if(needShowSplash()){
            startActivity(IndexGuidedActivity.class);
            // Marked after starting the guide so it shows once per version; finished as startApp does.
            markShowed();
            getActivity().finish();
        }else{
            startApp();
        }
    }

    private void startApp() {
        startActivity(UserLoginActivity.class);
        getActivity().finish();
    }

    /**
     * The value replaces the one under the same key, so only the latest version's marker is kept.
     */
    protected void markShowed() {
        String skey = KEY_SHOW + AfApplication.getVersion();
        AfPrivateCaches.getInstance().put(KEY_SHOW, skey);
    }
}
