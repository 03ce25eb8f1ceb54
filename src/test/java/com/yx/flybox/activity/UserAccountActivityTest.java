/*
 * Robolectric test of the account screen. It logs in as bob, switches the main screen to its fifth
 * tab and taps the account entry from the "更多" fragment. It checks the nickname and account id
 * shown, waits until the avatar image is a 96-pixel bitmap, and then opens the password change
 * screen from there.
 */
package com.yx.flybox.activity;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UserAccountActivityTest {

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
    public void showsNicknameAccountAndAvatarAndLeadsToPasswordChange() throws Exception {
        AppDriver.bind(server);
        IndexMainActivity main = AppDriver.login("bob", "bob123");
        // The TabHost is the first child of the activity's content view.
        TabHost host = (TabHost) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        // Index 4 is the fifth tab, which hosts the fragment tagged "更多".
        host.setCurrentTab(4);
        // Running the looper lets the tab switch attach its fragment and create its view before it
        // is looked up.
        AppDriver.run(200);
        View more = main.getSupportFragmentManager().findFragmentByTag("更多").getView();

        more.findViewById(R.id.index_more_account).performClick();
        UserAccountActivity account = (UserAccountActivity) AppDriver.next(main);
        assertEquals("鲍勃", ((TextView) account.findViewById(R.id.account_name)).getText().toString());
        assertEquals("bob", ((TextView) account.findViewById(R.id.account_id)).getText().toString());
        // the server's avatar (96 px) replaces the default picture
        final ImageView avatar = (ImageView) account.findViewById(R.id.account_avatar);
        // The avatar is loaded in the background, so the test polls for up to 10 s.
        AppDriver.until(10000, new Callable<Boolean>() {
            public Boolean call() {
                return avatar.getDrawable() instanceof BitmapDrawable
                        && ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 96;
            }
        });

        account.findViewById(R.id.user_change_password).performClick();
        assertTrue(AppDriver.next(account) instanceof UserChangePwdActivity);
    }
}
