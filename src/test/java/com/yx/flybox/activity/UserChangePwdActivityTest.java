/*
 * Robolectric test of changing a password as carol. A mismatched confirmation is refused, then a
 * wrong old password is refused by the server. The right one resets the password, logs the user
 * out, opens login, and lets carol log in with the new password. submit fills the three fields,
 * taps submit and waits until a new toast appears, so every outcome checked must show a toast. The
 * network debug flag is switched on around one submit to read the request URL from the log.
 */
package com.yx.flybox.activity;

import android.widget.TextView;

import com.yx.flybox.AppDriver;
import com.yx.flybox.R;
import com.yx.flybox.application.FlyBoxApplication;
import com.yx.flybox.stubserver.StandInServer;
import com.andrestful.http.MultiRequestHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UserChangePwdActivityTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = AppDriver.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void submit(UserChangePwdActivity screen, String old, String pwd, String confirm) throws Exception {
        ((TextView) screen.findViewById(R.id.user_changepwd_oldpwd)).setText(old);
        ((TextView) screen.findViewById(R.id.user_changepwd_newpwd)).setText(pwd);
        ((TextView) screen.findViewById(R.id.user_changepwd_confirm)).setText(confirm);
        // Counting toasts before the click makes the wait end only on a toast shown after this
        // submit, not on an earlier one.
        final int toasts = ShadowToast.shownToastCount();
        screen.findViewById(R.id.user_changepwd_submit).performClick();
        AppDriver.until(10000, new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.shownToastCount() > toasts;
            }
        });
    }

    @Test
    public void theNewPasswordReplacesTheOldOneAndTheUserLogsInAgain() throws Exception {
        AppDriver.bind(server);
        AppDriver.login("carol", "carol123");
        UserChangePwdActivity screen = AppDriver.launch(UserChangePwdActivity.class);

        // The confirmation differs from the new password, so this attempt is expected to fail.
        submit(screen, "carol123", "new.pwd1", "new.pwd2");
        assertEquals("两次密码输入不一致", ShadowToast.getTextOfLatestToast());
        submit(screen, "wrong", "new.pwd1", "new.pwd1");
        // The toast must contain the message rather than equal it, and its full text is used as
        // the failure message.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("原密码错误"));
        // Both rejected attempts must leave the screen open for another try.
        assertFalse(screen.isFinishing());

        // the passwords go in the form body only, not in the URL
        MultiRequestHandler.DEBUD = true;
        submit(screen, "carol123", "new.pwd1", "new.pwd1");
        MultiRequestHandler.DEBUD = false;
        String url = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("andrestful")) {
            // The last log entry that mentions ResetPassword is kept, and the text before "
            // headers=" is taken as its URL.
            url = item.msg.contains("ResetPassword") ? item.msg.split(" headers=")[0] : url;
        }
        assertFalse(url, url.contains("Pwd"));
        assertEquals("密码已重置，请登录", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        // After a reset the app has no logged-in user.
        assertNull(FlyBoxApplication.getFlyBoxApp().getLoginUser());
        assertTrue(AppDriver.next(screen) instanceof UserLoginActivity);
        // Login needs a client again, so the test waits for it before logging in with the new
        // password.
        AppDriver.until(10000, new Callable<Boolean>() {
            public Boolean call() {
                return FlyBoxApplication.getFlyBoxApp().getClent() != null;
            }
        });
        assertNotNull(AppDriver.login("carol", "new.pwd1"));
        // The new password logs in the same account, with id u3.
        assertEquals("u3", FlyBoxApplication.getFlyBoxApp().getLoginUser().user.id);
    }
}
