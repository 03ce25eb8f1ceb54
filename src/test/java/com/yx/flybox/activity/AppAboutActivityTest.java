/*
 * Logs alice in, switches the main screen to its fifth tab and opens About from that tab's
 * fragment, then checks the version text and that the agreement link opens a screen showing 用户协议.
 */
package com.yx.flybox.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.yx.flybox.AppDriver;
import com.yx.flybox.R;
import com.yx.flybox.stubserver.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppAboutActivityTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = AppDriver.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aboutShowsTheVersionAndOpensTheAgreement() throws Exception {
        AppDriver.bind(server);
        IndexMainActivity main = AppDriver.login("alice", "alice123");
        // The first child of the content view is the TabHost; index 4 is the fifth tab.
        TabHost host = (TabHost) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        host.setCurrentTab(4);
        // Lets the tab's fragment be added before it is looked up by its tag.
        AppDriver.run(200);
        View more = main.getSupportFragmentManager().findFragmentByTag("更多").getView();

        more.findViewById(R.id.index_more_about).performClick();
        // next returns the activity that main started.
        AppAboutActivity about = (AppAboutActivity) AppDriver.next(main);
        assertEquals("Android V1.0 版本",
                ((TextView) about.findViewById(R.id.about_current_version)).getText().toString());
        about.findViewById(R.id.about_agreement).performClick();
        AppAgreementActivity agreement = (AppAgreementActivity) AppDriver.next(about);
        assertTrue(AppDriver.texts(agreement).contains("用户协议"));
    }
}
