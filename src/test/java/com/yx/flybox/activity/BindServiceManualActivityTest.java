/*
 * Binds through the manual-address screen, by way of AppDriver.bind, and checks the toast, the
 * stored port, the client id handed over by the socket and the stored FlyBoxUrl; then binds again
 * with an https address typed in and checks that the host alone is stored as the ip.
 */
package com.yx.flybox.activity;

import android.widget.TextView;

import com.yx.flybox.AppDriver;
import com.yx.flybox.R;
import com.yx.flybox.application.FlyBoxApplication;
import com.yx.flybox.framework.network.AbstractRequester;
import com.yx.flybox.stubserver.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BindServiceManualActivityTest {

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
    public void bindingATypedAddressConnectsTheAppToThatServer() throws Exception {
        // Checked before binding, so the true result below comes from this bind.
        assertFalse(AbstractRequester.isBindedService());
        AppDriver.bind(server);

        assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
        assertTrue(AbstractRequester.isBindedService());
        assertEquals(String.valueOf(server.getPort()), AbstractRequester.getConfig().port);
        assertNotNull("the socket handed over a client id", FlyBoxApplication.getFlyBoxApp().getClent().clientId);
        // The URL is stored as host and port, with no scheme.
        assertEquals("127.0.0.1:" + server.getPort(),
                FlyBoxApplication.getFlyBoxApp().getConfig().Other.FlyBoxUrl);

        // an address typed with the https scheme is checked and bound by its own host
        final BindServiceManualActivity again = AppDriver.launch(BindServiceManualActivity.class);
        ((TextView) again.findViewById(R.id.bindservice_manual_address))
                .setText("https://" + StandInServer.HOST + ":" + server.getPort());
        again.findViewById(R.id.bindservice_manual_submit).performClick();
        // The screen finishes once the bind is done, within 10 seconds.
        AppDriver.until(10000, new Callable<Boolean>() {
            public Boolean call() {
                return again.isFinishing();
            }
        });
        // The ip holds the host alone, without the scheme or the port.
        assertEquals(StandInServer.HOST, AbstractRequester.getConfig().ip);
    }
}
