package com.yx.flybox.activity;

import android.widget.TextView;

import com.yx.flybox.AppDriver;
import com.yx.flybox.R;
import com.yx.flybox.application.FlyBoxApplication;
import com.yx.flybox.application.FlyBoxService;
import com.yx.flybox.task.UserLoginTask;
import com.zalvatia.application.AfApplication;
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
public class UserLoginActivityTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = AppDriver.startServer();
        AppDriver.bind(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aWrongPasswordIsRefusedAndTheRightOneOpensTheMainScreen() throws Exception {
        final UserLoginActivity login = AppDriver.launch(UserLoginActivity.class);
        ((TextView) login.findViewById(R.id.login_username)).setText("dave");
        ((TextView) login.findViewById(R.id.login_password)).setText("wrong");
        // The count is taken before the click, so the wait below ends only on a toast raised by
        // this submit, not on one left from earlier work.
        final int toasts = ShadowToast.shownToastCount();
        login.findViewById(R.id.login_submit).performClick();
        AppDriver.until(10000, new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.shownToastCount() > toasts;
            }
        });
        assertEquals("[用户名或密码错误]", ShadowToast.getTextOfLatestToast());
        // A refused login must keep the screen open for another try.
        assertFalse(login.isFinishing());
        assertFalse(FlyBoxApplication.getFlyBoxApp().isUserLogin());

        // the password has characters that a form gives a meaning to
        IndexMainActivity main = AppDriver.login("dave", "d&ve=1+%");
        assertNotNull(main);
        assertEquals("u4", FlyBoxApplication.getFlyBoxApp().getLoginUser().user.id);
        assertNotNull(FlyBoxApplication.getFlyBoxApp().getLoginUser().Token);
        assertEquals("u4", FlyBoxService.getUploadManager().getUserID());

        // a login with no listener hands the user to the transfer managers too
        final UserLoginTask bob = AfApplication.postTask(new UserLoginTask("bob", "bob123"));
        AppDriver.until(10000, new Callable<Boolean>() {
            public Boolean call() {
                return bob.isFinish();
            }
        });
        // Once the task reports finished, queued work gets a short while to run before the
        // managers are read.
        AppDriver.run(200);
        // u2 replacing u4 shows that the second login overwrote the user the first one set.
        assertEquals("u2", FlyBoxService.getUploadManager().getUserID());
        assertEquals("u2", FlyBoxService.getDownLoadManager().getUserID());
    }
}
