package com.yx.flybox.framework.pager;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.zalvatia.activity.framework.AfActivity;
import com.zalvatia.annotation.view.BindLayout;
import com.zalvatia.application.AfApplication;
import com.zalvatia.feature.AfIntent;
import com.yx.flybox.R;
import com.yx.flybox.view.SwipeBackLayout;

@BindLayout(R.layout.activity_common_fragment)
public class AbFragmentActivity extends AbLoginedActivity implements SwipeBackLayout.SwipeBackListener {

    /**
     * Handed over through a static field, not the intent, so it is lost if the process is
     * recreated; a recreated screen gets its fragment back from the saved state instead.
     */
    public static Class<? extends Fragment> mFragmentClazz;

    /**
     * Nothing starts when there is no current activity, though the class is still stored.
     */
    public static void startFragment(Class<? extends Fragment> clazz, Object... params) {
        mFragmentClazz = clazz;
        AfActivity activity = AfApplication.getApp().getCurActivity();
        if (activity != null) {
            activity.startActivity(AbFragmentActivity.class, params);
        }
    }

    public static void startFragmentForResult(Class<? extends Fragment> clazz, int request, Object... params) {
        mFragmentClazz = clazz;
        AfActivity activity = AfApplication.getApp().getCurActivity();
        if (activity != null) {
            activity.startActivityForResult(AbFragmentActivity.class, request, params);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState, AfIntent intent) throws Exception {
        super.onCreate(savedInstanceState, intent);
        // Whatever fragment class was set last is created here, needing a public no-argument
        // constructor; a recreated screen already has its fragment back from the saved state.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.widget_frame, mFragmentClazz.newInstance())
                    .commit();
        }
        // The title bar only shows when a title was passed in the intent.
        if (TextUtils.isEmpty(intent.getString(EXTRA_TITLE,""))) {
            mTitlebar.hide();
        }
    }
}
