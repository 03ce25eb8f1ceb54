/*
 * Tests the chooser that offers three ways to bind: the location list, a QR scan and a typed
 * address. Clicking an option is checked by the activity it starts for a result, and results are
 * handed back with receiveResult, since under Robolectric the started screens do not run and
 * return on their own. A cancelled result leaves the chooser open, while the result of a
 * successful bind closes it. Scanned codes are fed in as text, one holding a LAN and a WAN address
 * and one that is no server address at all.
 */
package com.yx.flybox.activity;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.yx.flybox.AppDriver;
import com.yx.flybox.R;
import com.yx.flybox.framework.network.AbstractRequester;
import com.yx.flybox.stubserver.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BindServiceSelectActivityTest {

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
    public void theThreeOptionsOpenTheirScreensAndABindDoneThereClosesTheChooser() throws Exception {
        final BindServiceSelectActivity select = AppDriver.launch(BindServiceSelectActivity.class);
        assertEquals(BindServiceAutoActivity.class.getName(), choose(select, R.id.bindservice_select_auto)
                .getComponent().getClassName());
        assertEquals(ScanQrcodeActivity.class.getName(), choose(select, R.id.bindservice_select_rqcode)
                .getComponent().getClassName());
        Intent manual = choose(select, R.id.bindservice_select_manual);
        assertEquals(BindServiceManualActivity.class.getName(), manual.getComponent().getClassName());

        // Canceled with no data, as when the user backs out of the screen.
        shadowOf(select).receiveResult(manual, Activity.RESULT_CANCELED, null);
        assertFalse("going back from a screen keeps the chooser", select.isFinishing());

        // Launches the very intent the chooser built, so the manual screen gets whatever it was
        // given.
        final Activity child = AppDriver.launch(manual);
        ((TextView) child.findViewById(R.id.bindservice_manual_address))
                .setText(StandInServer.HOST + ":" + server.getPort());
        child.findViewById(R.id.bindservice_manual_submit).performClick();
        AppDriver.until(10000, finishing(child));
        ShadowActivity done = shadowOf(child);
        // Hands the child's own result code and intent back to the chooser, as the system would
        // when the child finishes.
        shadowOf(select).receiveResult(manual, done.getResultCode(), done.getResultIntent());
        assertTrue(select.isFinishing());
        assertTrue(AbstractRequester.isBindedService());
    }

    @Test
    public void aScannedCodeWhoseLanAddressIsDeadBindsThroughItsWanAddress() throws Exception {
        BindServiceSelectActivity select = AppDriver.launch(BindServiceSelectActivity.class);
        // Nothing listens on port 1, so the LAN address fails and the bind goes through the WAN
        // entry, whose host "localhost" becomes the stored ip.
        scanned(select, "{\"server_lan\":\"127.0.0.1:1\",\"server_wan\":\"localhost:" + server.getPort() + "\"}");
        // 15 seconds leaves room for the failed LAN attempt before the WAN one.
        AppDriver.until(15000, finishing(select));
        assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
        assertEquals("localhost", AbstractRequester.getConfig().ip);
        assertEquals(String.valueOf(server.getPort()), AbstractRequester.getConfig().port);
    }

    @Test
    public void aCodeThatIsNoServerAddressIsRefused() throws Exception {
        BindServiceSelectActivity select = AppDriver.launch(BindServiceSelectActivity.class);
        scanned(select, "DM20160001#静载测试仪#ST3000");
        // Lets the toast be posted before it is read.
        AppDriver.run(200);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("未能识别的二维码格式"));
        assertFalse(select.isFinishing());
    }

    /** Clicks an option and returns the screen it opened for a result. */
    private static Intent choose(Activity select, int option) {
        select.findViewById(option).performClick();
        // Each call takes the next recorded start, so the three choose calls above each get the
        // intent of their own option.
        return shadowOf(select).getNextStartedActivityForResult().intent;
    }

    /** The scanner returns the text of a code, as ScanQrcodeActivity.handleDecode does. */
    private static void scanned(Activity select, String text) {
        Intent scan = choose(select, R.id.bindservice_select_rqcode);
        // The decoded text arrives under EXTRA_RESULT with RESULT_OK.
        shadowOf(select).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("EXTRA_RESULT", text));
    }

    private static Callable<Boolean> finishing(final Activity activity) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        };
    }
}
