/*
 * Tests the More tab of the main screen: the personal-space line, the notification-sound switch,
 * clearing the image cache and logging out. The first test restarts the server with a pattern and
 * replacement so the space size becomes 0, then checks the percentage text. The second test walks
 * the tab in order. After the confirmed logout it checks that the screen finishes and the login
 * user is cleared. It also checks that the server refuses the old token and client id, that the
 * login screen does not log in by itself, and that another user can log in. moreTab switches to
 * the tab and looks up its fragment by tag.
 */
package com.yx.flybox.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TabHost;
import android.widget.TextView;

import com.yx.flybox.AppDriver;
import com.yx.flybox.R;
import com.yx.flybox.activity.IndexMainActivity;
import com.yx.flybox.activity.UserLoginActivity;
import com.yx.flybox.api.flybox.SpaceApi;
import com.yx.flybox.application.FlyBoxApplication;
import com.yx.flybox.model.SpaceOrganize;
import com.yx.flybox.stubserver.StandInServer;
import com.zalvatia.application.AfAppSettings;
import com.zalvatia.caches.AfImageCaches;
import com.zalvatia.util.java.AfFileUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class IndexMoreFragmentTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = AppDriver.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens the More tab of the main screen and returns its fragment's view. */
    private static View moreTab(IndexMainActivity main) {
        TabHost host = (TabHost) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        // Index 4 is the More tab; its fragment is found by the tag below.
        host.setCurrentTab(4);
        AppDriver.run(200);
        return main.getSupportFragmentManager().findFragmentByTag("更多").getView();
    }

    /** The space shown when the server assigns no quota (a personal space of size 0). */
    @Test
    public void aSpaceWithNoQuotaShowsZeroPercent() throws Exception {
        // The server from setUp is replaced; tearDown stops whichever server the field then holds.
        server.stop();
        // Started with a regular expression and its replacement for spaceSize fields, so the space
        // size the app receives is 0.
        server = AppDriver.startServer("\"spaceSize\": \\d+", "\"spaceSize\": 0");
        AppDriver.bind(server);
        final TextView space = (TextView) moreTab(AppDriver.login("alice", "alice123")).findViewById(R.id.index_more_space_txt);
        // The text stays empty until the space request answers, so waiting for any text is enough.
        AppDriver.until(10000, new Callable<Boolean>() {
            public Boolean call() {
                return space.getText().length() > 0;
            }
        });
        // Used bytes are read from the same API, so the expected text does not depend on the
        // server's data; with a size of 0 the line must show 0.0%.
        long used = SpaceApi.getMySpaceAndOrgSpace().mySpace.used;
        assertEquals("个人空间容量 （" + AfFileUtil.getFileSize(used) + "/" + AfFileUtil.getFileSize(0) + "）0.0%",
                space.getText().toString());
    }

    @Test
    public void headerSoundSwitchCacheAndLogout() throws Exception {
        AppDriver.bind(server);
        // an image left in the cache by an earlier session
        AfImageCaches.getInstance().put("http://example.invalid/a.png",
                Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888));
        final IndexMainActivity main = AppDriver.login("alice", "alice123");
        final View more = moreTab(main);

        // name and the space the server computes
        assertEquals("爱丽丝", ((TextView) more.findViewById(R.id.index_more_name)).getText().toString());
        final TextView space = (TextView) more.findViewById(R.id.index_more_space_txt);
        AppDriver.until(10000, new Callable<Boolean>() {
            public Boolean call() {
                return space.getText().length() > 0;
            }
        });
        SpaceOrganize org = SpaceApi.getMySpaceAndOrgSpace();
        long used = org.mySpace.used, size = org.mySpace.size;
        // Locale.ENGLISH keeps a dot as the decimal mark. The percentage is used / size * 100 in
        // float with one decimal; for example, 1 MB used of 100 MB gives 1.0%.
        assertEquals(String.format(Locale.ENGLISH, "个人空间容量 （%s/%s）%.1f%%", AfFileUtil.getFileSize(used),
                AfFileUtil.getFileSize(size), 1f * used / size * 100), space.getText().toString());

        // the sound switch flips the notify-sound setting
        CheckBox sound = (CheckBox) ((ViewGroup) more.findViewById(R.id.index_more_wifi_lyt)).getChildAt(1);
        // Checked at the start, so sound is on for a fresh login.
        assertTrue(sound.isChecked());
        more.findViewById(R.id.index_more_wifi_lyt).performClick();
        assertFalse(sound.isChecked());
        assertFalse(AfAppSettings.getInstance().isNotifySound());

        // clearing the image cache
        final TextView caches = (TextView) more.findViewById(R.id.index_more_caches);
        // The size is not the zero size before clearing, because of the bitmap put in earlier.
        assertFalse(AfFileUtil.getFileSize(0).equals(caches.getText().toString()));
        more.findViewById(R.id.index_more_caches_lyt).performClick();
        // The clear completes after the click returns; the toast marks the end before the size
        // texts are checked.
        AppDriver.until(10000, new Callable<Boolean>() {
            public Boolean call() {
                return "清除缓存成功".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertEquals(AfFileUtil.getFileSize(0), caches.getText().toString());
        assertEquals(0, AfImageCaches.getInstance().getCachesSize());

        // logout after confirming, with no socket call since the login
        String token = FlyBoxApplication.getFlyBoxApp().getLoginUser().Token;
        String clientId = FlyBoxApplication.getFlyBoxApp().getClent().clientId;
        more.findViewById(R.id.index_more_logout).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        // The positive button confirms the logout, and a short run lets it take effect.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.run(100);
        assertTrue(main.isFinishing());
        assertNull(FlyBoxApplication.getFlyBoxApp().getLoginUser());
        // The activity started after the main screen must be the login screen.
        Activity login = AppDriver.next(main);
        assertTrue(login instanceof UserLoginActivity);
        // Waits until a client exists again after the logout; the final login below depends on it.
        AppDriver.until(10000, new Callable<Boolean>() {
            public Boolean call() {
                return FlyBoxApplication.getFlyBoxApp().getClent() != null;
            }
        });
        // the server has dropped the user of that connection and the token
        HttpURLConnection conn = (HttpURLConnection) new URL("http://" + StandInServer.HOST + ":" + server.getPort()
                + "/im-api/android.ashx?$c=Space&$m=GetMySpaceAndOrgSpace&$c-id=" + clientId).openConnection(Proxy.NO_PROXY);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("token", token);
        try (InputStream in = conn.getInputStream()) {
            assertTrue(new String(in.readAllBytes(), "UTF-8").contains("请先登录"));
        }
        // the cached credentials are gone: the login screen does not log in by itself
        AppDriver.run(3000);
        assertNull(AppDriver.next(login));
        assertNull(FlyBoxApplication.getFlyBoxApp().getLoginUser());
        // and another user can log in on the same connection
        AppDriver.login("bob", "bob123");
        assertEquals("u2", FlyBoxApplication.getFlyBoxApp().getLoginUser().user.id);
    }
}
