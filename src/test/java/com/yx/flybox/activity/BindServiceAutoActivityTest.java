/*
 * Tests the screen that lists organisations near a location fix and binds the app to the one
 * tapped, each test with its own StandInServer. Robolectric's LocationManager shadow supplies the
 * fix, either as a last known location set before launch or as a simulated update. Each test waits
 * for the list to show two entries. The last test makes the directory unreachable by setting
 * http.proxyPort to 1, checks the failure dialog and its retry, and restores the property before
 * the test ends.
 */
package com.yx.flybox.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.ViewGroup;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BindServiceAutoActivityTest {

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
    public void theOrganisationsNearTheFixAreListedAndATapBindsToOne() throws Exception {
        // Uses the screen's own provider name, so the shadow stores and reports the fix under the
        // same key.
        Location shanghai = new Location(BindServiceAutoActivity.PROVIDER);
        shanghai.setLongitude(121.47);
        shanghai.setLatitude(31.23);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        // Set before launch, so the fix is already there whenever the screen asks for it.
        shadowOf(manager).setLastKnownLocation(BindServiceAutoActivity.PROVIDER, shanghai);

        final BindServiceAutoActivity auto = AppDriver.launch(BindServiceAutoActivity.class);
        final ViewGroup list = (ViewGroup) auto.findViewById(R.id.bindservice_auto_container);
        AppDriver.until(10000, new Callable<Boolean>() {
            public Boolean call() {
                return list.getChildCount() == 2;
            }
        });
        TextView nearest = (TextView) list.getChildAt(0);
        // Of the two entries, this one comes first for a fix in Shanghai.
        assertEquals("the directory sorts by distance from the fix", "示例设计工作室", nearest.getText().toString());
        assertEquals("示例科技有限公司", ((TextView) list.getChildAt(1)).getText().toString());

        nearest.performClick();
        AppDriver.until(10000, new Callable<Boolean>() {
            public Boolean call() {
                // Bound means both that the screen has finished and that the application now holds
                // a client.
                return auto.isFinishing() && FlyBoxApplication.getFlyBoxApp().getClent() != null;
            }
        });
        assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
        assertTrue(AbstractRequester.isBindedService());
        assertEquals(String.valueOf(server.getPort()), AbstractRequester.getConfig().port);
    }

    @Test
    public void aResumeBeforeTheFirstFixKeepsOneListenerAndTheFixEndsIt() throws Exception {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        // setup runs create, start and resume; the extra pause and resume must not leave a second
        // location listener.
        BindServiceAutoActivity auto = Robolectric.buildActivity(BindServiceAutoActivity.class)
                .setup().pause().resume().get();
        assertEquals(1, shadowOf(manager).getLocationUpdateListeners().size());

        Location shanghai = new Location(BindServiceAutoActivity.PROVIDER);
        shanghai.setLongitude(121.47);
        shanghai.setLatitude(31.23);
        // Delivers the fix to the registered listener; the 100 ms run lets it be handled before
        // the listener count is checked.
        shadowOf(manager).simulateLocation(shanghai);
        AppDriver.run(100);
        assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());
        final ViewGroup list = (ViewGroup) auto.findViewById(R.id.bindservice_auto_container);
        AppDriver.until(10000, new Callable<Boolean>() {
            public Boolean call() {
                return list.getChildCount() == 2;
            }
        });
    }

    @Test
    public void whenTheDirectoryCannotBeReachedRetryAsksAgain() throws Exception {
        String proxy = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", "1"); // the vendor's host is out of reach
        final BindServiceAutoActivity auto = AppDriver.launch(BindServiceAutoActivity.class);
        AppDriver.until(15000, new Callable<Boolean>() {
            public Boolean call() {
                AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
                // ProgressDialog is an AlertDialog too, so the loading spinner is skipped and the
                // wait ends on the failure dialog.
                return shown != null && !(shown instanceof ProgressDialog);
            }
        });
        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("加载数据失败", shadowOf(failed).getTitle().toString());

        // Restored before the retry, so the second load reaches the directory and fills the list.
        System.setProperty("http.proxyPort", proxy);
        failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        final ViewGroup list = (ViewGroup) auto.findViewById(R.id.bindservice_auto_container);
        AppDriver.until(15000, new Callable<Boolean>() {
            public Boolean call() {
                return list.getChildCount() == 2;
            }
        });

        // 刷新 asks the directory again: out of reach now, so it fails again
        System.setProperty("http.proxyPort", "1");
        // The dialog showing now is remembered, so the wait below ends only on a newer dialog.
        final AlertDialog listed = ShadowAlertDialog.getLatestAlertDialog();
        auto.findViewById(R.id.bindservice_auto_refresh).performClick();
        AppDriver.until(15000, new Callable<Boolean>() {
            public Boolean call() {
                AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
                return shown != listed && !(shown instanceof ProgressDialog);
            }
        });
        // Restored again, since the property is global to the JVM the tests share.
        System.setProperty("http.proxyPort", proxy);
    }
}
