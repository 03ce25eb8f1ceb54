package com.yx.flybox.application;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;

import com.yx.flybox.AppDriver;
import com.yx.flybox.stubserver.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FlyBoxUpdateServiceTest {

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
    public void theMainScreenOffersTheNewerVersionTheVendorKnows() throws Exception {
        AppDriver.bind(server);
        AppDriver.login("alice", "alice123");
        AppDriver.until(10000, new Callable<Boolean>() {
            public Boolean call() {
                AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
                // ProgressDialog is an AlertDialog subclass, so it is excluded to skip loading
                // spinners. isShowing excludes dialogs already dismissed.
                return shown != null && !(shown instanceof ProgressDialog) && shown.isShowing();
            }
        });
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本 2.0.0", shadowOf(offer).getTitle().toString());
        assertTrue(shadowOf(offer).getMessage().toString().contains("聊天支持发送文件"));

        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The short run lets the button's handler start the download before the intent queue is
        // read.
        AppDriver.run(100);
        Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("http://client.vendor.example/app/flybox-2.0.0.apk", download.getDataString());
    }
}
