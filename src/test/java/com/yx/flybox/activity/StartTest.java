/*
 * Robolectric walk-through of app start in one test, whose later steps depend on the earlier ones.
 * A first launch shows the splash for about 2 s, then the four-page guide. The guide's start
 * button leads to login, and login moves on to the bind screen because no server is bound. The
 * guide is then rebuilt on its last page to check the start button survives recreation. A second
 * splash launch goes straight to login.
 */
package com.yx.flybox.activity;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.yx.flybox.AppDriver;
import com.yx.flybox.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstLaunchShowsTheGuideAndLaterLaunchesGoStraightToLogin() throws Exception {
        Activity splash = AppDriver.launch(IndexSplashActivity.class);
        // At 1.5 s nothing has been started yet; after another 0.6 s (2.1 s in all) the guide must
        // be open.
        AppDriver.run(1500);
        assertNull("the splash stays 2 s", AppDriver.next(splash));
        AppDriver.run(600);
        IndexGuidedActivity guide = (IndexGuidedActivity) AppDriver.next(splash);
        assertTrue("the splash is not left behind the guide", splash.isFinishing());

        ViewPager pager = (ViewPager) guide.findViewById(R.id.guided_viewpager);
        assertEquals(4, pager.getAdapter().getCount());
        // Jumps to the last page without animation so the page's fragment is created at once.
        pager.setCurrentItem(3, false);
        AppDriver.run(100);
        ((FragmentPagerAdapter) pager.getAdapter()).getItem(3).getView()
                .findViewById(R.id.guided_start).performClick();
        assertTrue(guide.isFinishing());

        Activity login = AppDriver.next(guide);
        assertTrue(login instanceof UserLoginActivity);
        assertTrue("no server is bound yet", AppDriver.next(login) instanceof BindServiceSelectActivity);

        // the guide, recreated by the system on its last page, still shows that page's start button
        ActivityController<IndexGuidedActivity> again = Robolectric.buildActivity(IndexGuidedActivity.class).setup();
        ((ViewPager) again.get().findViewById(R.id.guided_viewpager)).setCurrentItem(3, false);
        AppDriver.run(100);
        again.recreate();
        AppDriver.run(100);
        Fragment last = again.get().getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.guided_viewpager + ":3");
        assertEquals(View.VISIBLE, last.getView().findViewById(R.id.guided_start).getVisibility());

        Activity later = AppDriver.launch(IndexSplashActivity.class);
        // The second launch waits the same 2.1 s, and now expects login directly because the first
        // part already went through the guide.
        AppDriver.run(2100);
        assertTrue(AppDriver.next(later) instanceof UserLoginActivity);
        assertTrue(later.isFinishing());
    }
}
