package com.yx.flybox.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.yx.flybox.AppDriver;
import com.yx.flybox.R;
import com.yx.flybox.api.UrlApi;
import com.yx.flybox.api.imhttp.GroupApi;
import com.yx.flybox.model.Group;
import com.yx.flybox.model.GroupMember;
import com.yx.flybox.stubserver.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import static com.yx.flybox.activity.GroupNewActivityTest.loaded;
import static com.yx.flybox.activity.GroupsForMeActivityTest.findFirst;
import static com.yx.flybox.activity.GroupsForMeActivityTest.rowTexts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GroupSettingActivityTest {

    /**
     * The second test replaces this instance, so tearDown always stops whichever server the test
     * ended with.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = AppDriver.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** View, rename, avatar, invite, quit — carol on her group 读书会. */
    @Test
    public void viewRenameAvatarInviteAndQuit() throws Exception {
        AppDriver.bind(server);
        AppDriver.login("carol", "carol123");
        GroupsForMeActivity groups = AppDriver.launch(GroupsForMeActivity.class);
        // carol starts with two groups here; after she quits, the last assertion expects one data
        // row.
        final ListView groupList = loaded(groups, 2);
        // Adapter positions count header views, so the header count plus one is the second data
        // row, the one holding 读书会.
        int row = groupList.getHeaderViewsCount() + 1;
        assertEquals("读书会", rowTexts(groupList, row).get(0));
        groupList.performItemClick(null, row, 0);
        // peek leaves the recorded start in place; the intent is kept so the chat's results can
        // later be handed back to the groups list.
        Intent toChat = shadowOf(groups).peekNextStartedActivityForResult().intent;
        InstantChattingActivity chat = (InstantChattingActivity) AppDriver.next(groups);
        chat.findViewById(R.id.titlebar_right_txt).performClick();
        Intent toSetting = shadowOf(chat).peekNextStartedActivityForResult().intent;
        final GroupSettingActivity setting = (GroupSettingActivity) AppDriver.next(chat);

        // name and members, with the "添加" slot last
        final TextView name = (TextView) setting.findViewById(R.id.group_setting_name);
        final GridView grid = (GridView) setting.findViewById(R.id.group_setting_grid);
        // The name and the grid adapter are both filled in after the screen opens, so the test
        // waits for both before it reads the members.
        AppDriver.until(10000, new Callable<Boolean>() {
            public Boolean call() {
                return "读书会".equals(name.getText().toString()) && grid.getAdapter() != null;
            }
        });
        // Only carol is a member yet; the grid always ends with the extra 添加 cell.
        assertEquals("[卡罗尔, 添加]", members(grid).toString());

        // rename; the chat title and the groups list follow
        setting.findViewById(R.id.group_setting_name_lyt).performClick();
        // This gives the rename dialog time to show before the latest dialog is read.
        AppDriver.run(100);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's first EditText is pre-filled with the current name, which the next
        // assertion checks.
        EditText input = findFirst(dialog.getWindow().getDecorView(), EditText.class);
        assertEquals("读书会", input.getText().toString());
        input.setText("周末读书会");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.until(10000, new Callable<Boolean>() {
            public Boolean call() {
                return "周末读书会".equals(name.getText().toString());
            }
        });
        // The rename is checked on the server too, through the group list of the logged-in user.
        assertTrue(myGroups().contains("周末读书会"));
        // The setting's result is handed to the chat as the answer to the toSetting request; the
        // chat title must then show the new name.
        shadowOf(chat).receiveResult(toSetting, shadowOf(setting).getResultCode(), shadowOf(setting).getResultIntent());
        assertEquals("周末读书会", ((TextView) chat.findViewById(R.id.titlebar_title)).getText().toString());
        // The chat's result is passed on to the groups list in the same way, so the row at the
        // same position must show the new name.
        shadowOf(groups).receiveResult(toChat, shadowOf(chat).getResultCode(), shadowOf(chat).getResultIntent());
        assertEquals("周末读书会", rowTexts(groupList, row).get(0));

        // pick a picture, crop it, and the server serves it as the group's logo
        setting.findViewById(R.id.group_setting_avatar_lyt).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(setting).getNextStartedActivityForResult();
        assertEquals(MultiImageSelectorActivity.class.getName(), pick.intent.getComponent().getClassName());
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        // The same array is written as the picked photo and later compared with what the logo URL
        // serves, so the upload must reach the server unchanged.
        final byte[] bytes = {(byte) 0xff, (byte) 0xd8, (byte) 0xff, 1, 2, 3, 4, 5};
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(bytes);
        }
        // -1 is Activity.RESULT_OK. The selector's answer is faked as a list of one path under
        // select_result.
        shadowOf(setting).receiveResult(pick.intent, -1, new Intent()
                .putStringArrayListExtra("select_result", new ArrayList<>(Arrays.asList(photo.getPath()))));
        // The crop request is only started once the pick result arrives, so it is the next
        // recorded start.
        ShadowActivity.IntentForResult crop = shadowOf(setting).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(350, crop.intent.getIntExtra("outputX", 0));
        // The crop answer carries no data. The test then relies on the upload finishing on its
        // own, and polls the served logo.
        shadowOf(setting).receiveResult(crop.intent, -1, new Intent());
        AppDriver.until(10000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Arrays.equals(bytes, fetch(UrlApi.groupLogo("g2")));
            }
        });
        // The setting's result is handed to the chat again after the avatar change; the title must
        // still show the earlier rename.
        shadowOf(chat).receiveResult(toSetting, shadowOf(setting).getResultCode(), shadowOf(setting).getResultIntent());
        assertEquals("the new name stays", "周末读书会", ((TextView) chat.findViewById(R.id.titlebar_title)).getText().toString());

        // the "添加" slot opens the friend picker; the invited friends join the grid
        grid.performItemClick(null, grid.getAdapter().getCount() - 1, 0);
        final GroupNewActivity picker = (GroupNewActivity) AppDriver.next(setting);
        final ListView tree = loaded(picker, 3);
        assertEquals("邀请成员", ((TextView) picker.findViewById(R.id.titlebar_title)).getText().toString());
        assertEquals("添加", ((TextView) picker.findViewById(R.id.titlebar_right_txt)).getText().toString());
        // These are the first two data rows of the friend tree; the grid and the server are later
        // expected to list them as 爱丽丝 and 鲍勃.
        tree.performItemClick(null, tree.getHeaderViewsCount() + 1, 0);
        tree.performItemClick(null, tree.getHeaderViewsCount() + 2, 0);
        // The right title-bar text, 添加, submits the picked friends.
        picker.findViewById(R.id.titlebar_right_txt).performClick();
        AppDriver.until(10000, new Callable<Boolean>() {
            public Boolean call() {
                return picker.isFinishing();
            }
        });
        assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
        // The invited friends are inserted before the 添加 cell, which stays last.
        assertEquals("[卡罗尔, 爱丽丝, 鲍勃, 添加]", members(grid).toString());
        List<String> onServer = new ArrayList<>();
        // The server's member list must match the grid, without the 添加 cell.
        for (GroupMember member : GroupApi.members("g2")) {
            onServer.add(member.name);
        }
        assertEquals("[卡罗尔, 爱丽丝, 鲍勃]", onServer.toString());

        // quit after confirming; the chat closes and the group leaves the list
        setting.findViewById(R.id.group_setting_delete).performClick();
        AppDriver.run(100);
        // The quit only happens once the confirmation dialog's positive button is clicked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.until(10000, new Callable<Boolean>() {
            public Boolean call() {
                return setting.isFinishing();
            }
        });
        assertFalse(myGroups().contains("周末读书会"));
        // Given the setting's result after the quit, the chat must finish. Given the chat's
        // result, the groups list must drop the quit group.
        shadowOf(chat).receiveResult(toSetting, shadowOf(setting).getResultCode(), shadowOf(setting).getResultIntent());
        assertTrue(chat.isFinishing());
        shadowOf(groups).receiveResult(toChat, shadowOf(chat).getResultCode(), shadowOf(chat).getResultIntent());
        assertEquals(1, groupList.getAdapter().getCount() - groupList.getHeaderViewsCount());
    }

    /** Avatar, invite and rename on a group that the server gives no info for (seeded without a name). */
    @Test
    public void avatarInviteAndRenameWithoutGroupInfo() throws Exception {
        // The default server is stopped before a differently seeded one takes its place. Because
        // the field is reassigned, tearDown stops the new one.
        server.stop();
        server = AppDriver.startServer("\"name\": \"读书会\", ", "");
        AppDriver.bind(server);
        AppDriver.login("carol", "carol123");
        // The settings screen is opened directly for g2, with no chat in between.
        final GroupSettingActivity setting = (GroupSettingActivity) AppDriver.launch(
                new Intent(RuntimeEnvironment.getApplication(), GroupSettingActivity.class).putExtra("EXTRA_DATA", "g2"));
        final GridView grid = (GridView) setting.findViewById(R.id.group_setting_grid);
        // Only the grid adapter is awaited here; there is no group name to wait for.
        AppDriver.until(10000, new Callable<Boolean>() {
            public Boolean call() {
                return grid.getAdapter() != null;
            }
        });

        // the avatar is uploaded and its step ends without an error
        setting.findViewById(R.id.group_setting_avatar_lyt).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(setting).getNextStartedActivityForResult();
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        final byte[] bytes = {(byte) 0xff, (byte) 0xd8, (byte) 0xff, 9};
        Files.write(photo.toPath(), bytes);
        shadowOf(setting).receiveResult(pick.intent, -1, new Intent()
                .putStringArrayListExtra("select_result", new ArrayList<>(Arrays.asList(photo.getPath()))));
        // The crop request is answered at once with an empty OK result, just as in the first test.
        shadowOf(setting).receiveResult(shadowOf(setting).getNextStartedActivityForResult().intent, -1, new Intent());
        AppDriver.until(10000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Arrays.equals(bytes, fetch(UrlApi.groupLogo("g2")));
            }
        });
        // This gives the upload task time to finish or fail before the log is read. Any
        // AfExceptionHandler entry that mentions UploadAvatarTask fails the test and shows that
        // entry as the message.
        AppDriver.run(300);
        for (ShadowLog.LogItem error : ShadowLog.getLogsForTag("AfExceptionHandler")) {
            assertFalse(error.msg, error.msg.contains("UploadAvatarTask"));
        }

        // the invite goes to the group of this screen
        grid.performItemClick(null, grid.getAdapter().getCount() - 1, 0);
        final GroupNewActivity picker = (GroupNewActivity) AppDriver.next(setting);
        ListView tree = loaded(picker, 3);
        // A single friend is picked, the first data row of the tree.
        tree.performItemClick(null, tree.getHeaderViewsCount() + 1, 0);
        picker.findViewById(R.id.titlebar_right_txt).performClick();
        AppDriver.until(10000, new Callable<Boolean>() {
            public Boolean call() {
                return picker.isFinishing();
            }
        });
        assertEquals("添加成功", ShadowToast.getTextOfLatestToast());

        // the new name goes back to the chat
        setting.findViewById(R.id.group_setting_name_lyt).performClick();
        AppDriver.run(100);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        findFirst(dialog.getWindow().getDecorView(), EditText.class).setText("周末读书会");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.until(10000, new Callable<Boolean>() {
            public Boolean call() {
                // The new name reaches the caller only through the result intent, so the test
                // waits until that intent exists.
                return shadowOf(setting).getResultIntent() != null;
            }
        });
        assertEquals("周末读书会", shadowOf(setting).getResultIntent().getStringExtra("EXTRA_RESULT"));
    }

    /**
     * Flattens the texts of each grid cell, in adapter order. For one member cell and the 添加 cell
     * this gives [卡罗尔, 添加].
     */
    private static List<String> members(GridView grid) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            names.addAll(rowTexts(grid, i));
        }
        return names;
    }

    /**
     * Group names as the server returns them for the logged-in user, so membership is checked
     * without the UI.
     */
    private static List<String> myGroups() throws Exception {
        List<String> names = new ArrayList<>();
        for (Group group : GroupApi.findGroup()) {
            names.add(group.name);
        }
        return names;
    }

    /**
     * Reads the whole response body in 4096-byte chunks; read returns -1 at the end, and that
     * stops the loop.
     */
    private static byte[] fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
