/*
 * Checks that a restarted process logs in by itself with the stored credentials. Bob logs in once.
 * A new application object is then created over the same storage, and the test waits until it has
 * a socket client again. The login screen is launched only after that, and it must fill in the
 * name, finish on its own, toast success and open the main screen. laterStart imitates the
 * restart: it clears FlyBoxService's static socket manager through reflection and runs onCreate on
 * a fresh subclass.
 */
package com.yx.flybox.activity;

import android.content.Context;
import android.widget.TextView;

import com.yx.flybox.AppDriver;
import com.yx.flybox.R;
import com.yx.flybox.application.FlyBoxApplication;
import com.yx.flybox.application.FlyBoxService;
import com.yx.flybox.stubserver.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The login screen logs in by itself with the credentials of the last login. */
@RunWith(RobolectricTestRunner.class)
public class UserLoginAutoTest {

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
    public void afterOneLoginTheNextStartLogsInByItself() throws Exception {
        // Binding happens here rather than in setUp, so the first login below uses the bound
        // server.
        AppDriver.bind(server);
        AppDriver.login("bob", "bob123");

        final FlyBoxApplication app = laterStart();
        // The restarted application is waited on until it reports a client, so the login screen
        // starts over a connected application.
        AppDriver.until(10000, new Callable<Boolean>() {
            public Boolean call() {
                return app.getClent() != null;
            }
        });
        // Clearing the queue drops the activities started by the first login, so the screen
        // checked at the end comes from this automatic login.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        final UserLoginActivity login = AppDriver.launch(UserLoginActivity.class);
        assertEquals("bob", ((TextView) login.findViewById(R.id.login_username)).getText().toString());
        AppDriver.until(10000, new Callable<Boolean>() {
            public Boolean call() {
                return login.isFinishing();
            }
        });
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        assertEquals("u2", app.getLoginUser().user.id);
        assertTrue(AppDriver.next(login) instanceof IndexMainActivity);
    }

    /** The process starts again: a new application object over the same storage. */
    private static FlyBoxApplication laterStart() throws Exception {
        // Nulling the static field stops the new application from reusing the old process's socket
        // manager. The name must match the declaration, or getDeclaredField throws
        // NoSuchFieldException.
        Field socket = FlyBoxService.class.getDeclaredField("webSocketManager");
        socket.setAccessible(true);
        socket.set(null, null);
        FlyBoxApplication app = new LaterStart(RuntimeEnvironment.getApplication().getBaseContext());
        // This second instance is not created by Robolectric, so its onCreate is run by hand.
        app.onCreate();
        return app;
    }

    /**
     * attachBaseContext is protected in ContextWrapper; this subclass exists to call it, so the
     * new application shares the test application's base context and storage.
     */
    private static class LaterStart extends FlyBoxApplication {
        LaterStart(Context base) {
            attachBaseContext(base);
        }
    }
}
