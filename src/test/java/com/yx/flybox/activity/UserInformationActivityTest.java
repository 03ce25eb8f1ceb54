/*
 * Robolectric test of editing the profile as alice. The profile screen opens from the avatar area
 * of the "更多" tab. A nickname entered with spaces should show trimmed, be stored on the login user
 * and come back from the server for u1. For the avatar, the test answers the pick request with a
 * 30 by 20 PNG and expects a 350 by 350 crop request. It answers the crop with an empty result,
 * then waits for a 30-pixel-wide avatar and checks the server holds exactly the picked file's
 * bytes.
 */
package com.yx.flybox.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.yx.flybox.AppDriver;
import com.yx.flybox.R;
import com.yx.flybox.api.UrlApi;
import com.yx.flybox.api.socket.ContactsApi;
import com.yx.flybox.application.FlyBoxApplication;
import com.yx.flybox.stubserver.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UserInformationActivityTest {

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
    public void nicknameAndAvatarAreSavedOnTheServer() throws Exception {
        AppDriver.bind(server);
        IndexMainActivity main = AppDriver.login("alice", "alice123");
        moreTab(main).findViewById(R.id.index_mine_avatar_lyt).performClick();
        final UserInformationActivity info = (UserInformationActivity) AppDriver.next(main);
        final TextView nickname = (TextView) info.findViewById(R.id.user_info_nickname);
        assertEquals("爱丽丝", nickname.getText().toString());

        // a new nickname, shown here and kept by the server
        info.findViewById(R.id.user_info_nickname_lyt).performClick();
        // Running the looper lets the nickname dialog appear before it is taken as the latest
        // alert dialog.
        AppDriver.run(100);
        AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(input).getView()).setText(" 小爱 ");
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.until(10000, new Callable<Boolean>() {
            public Boolean call() {
                return "小爱".equals(nickname.getText().toString());
            }
        });
        assertEquals("小爱", FlyBoxApplication.getFlyBoxApp().getLoginUser().user.name);
        // Reading u1 through ContactsApi shows the server kept the new name, not only the local
        // login user.
        assertEquals("小爱", ContactsApi.requestFriendInfo("u1").name);

        // pick a picture, crop it to 350x350, upload it
        File picked = new File(RuntimeEnvironment.getApplication().getFilesDir(), "me.png");
        // Writes a 30 by 20 all-black PNG with the JVM's ImageIO, so its bytes can be compared
        // after upload.
        ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", picked);
        info.findViewById(R.id.user_info_avatar_lyt).performClick();
        ShadowActivity shadow = shadowOf(info);
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(UserInformationActivity.REQUEST_PHOTO_LOCAL, pick.requestCode);
        // The picked path goes back under "select_result" as a one-item list, which sets off the
        // crop request read next.
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra("select_result", new ArrayList<>(Arrays.asList(picked.getPath()))));
        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(350, crop.intent.getIntExtra("outputX", 0));
        assertEquals(350, crop.intent.getIntExtra("outputY", 0));
        // no crop tool here: its output file keeps the picked picture
        shadow.receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        final ImageView avatar = (ImageView) info.findViewById(R.id.user_info_avatar);
        // A width of 30 rather than 350 shows the picked picture itself was used, matching the
        // crop output described above.
        AppDriver.until(10000, new Callable<Boolean>() {
            public Boolean call() {
                return avatar.getDrawable() instanceof BitmapDrawable
                        && ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 30;
            }
        });
        // Downloads u1's avatar from its server URL and expects the stored bytes to equal the
        // picked file byte for byte.
        try (InputStream in = new URL(UrlApi.userLogo("u1")).openStream()) {
            assertArrayEquals(Files.readAllBytes(picked.toPath()), in.readAllBytes());
        }
    }

    private static View moreTab(IndexMainActivity main) {
        // Switches to the fifth tab and runs the looper 200 ms so the "更多" fragment's view exists
        // before it is returned.
        TabHost host = (TabHost) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        host.setCurrentTab(4);
        AppDriver.run(200);
        return main.getSupportFragmentManager().findFragmentByTag("更多").getView();
    }
}
