package com.zalvatia.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.zalvatia.activity.framework.AfActivity;
import com.zalvatia.application.AfApplication;
import com.zalvatia.feature.AfIntent;

/**
 * The app's main screen: registers itself as the application's main activity while it lives.
 * Page-change callbacks are no-ops for subclasses to override.
 */
public class AfMainViewPagerActivity extends AfActivity implements ViewPager.OnPageChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState, AfIntent intent) throws Exception {
        super.onCreate(savedInstanceState, intent);
        AfApplication.getApp().setMainActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AfApplication app = AfApplication.getApp();
        if (app != null && app.getMainActivity() == this) {
            app.setMainActivity(null);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
