/*
 * Creates a discussion group from 我的群组. The first menu item opens a picker whose tree shows two
 * friend groups and, under 同事, two offline friends; pressing 新建 with nobody picked is refused.
 * With bob picked, the picker finishes, the group list grows to two rows headed by the new group,
 * and a chat with that group is started under its name. The server is then asked for the group by
 * name to check its members. loaded is shared with the other group tests.
 */
package com.yx.flybox.activity;

import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.yx.flybox.AppDriver;
import com.yx.flybox.R;
import com.yx.flybox.api.imhttp.GroupApi;
import com.yx.flybox.model.Group;
import com.yx.flybox.model.GroupMember;
import com.yx.flybox.stubserver.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static com.yx.flybox.activity.GroupsForMeActivityTest.findFirst;
import static com.yx.flybox.activity.GroupsForMeActivityTest.rowTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GroupNewActivityTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = AppDriver.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** "新建讨论组" → pick friends → the group is created with them, listed and opened. */
    @Test
    public void createsAGroupWithThePickedFriends() throws Exception {
        AppDriver.bind(server);
        AppDriver.login("alice", "alice123");
        final GroupsForMeActivity groups = AppDriver.launch(GroupsForMeActivity.class);
        // alice starts with one group.
        final ListView groupList = loaded(groups, 1);

        groups.findViewById(R.id.titlebar_menu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
        final GroupNewActivity picker = (GroupNewActivity) AppDriver.next(groups);
        // Four data rows: the two friend groups and the two friends under the first of them.
        final ListView tree = loaded(picker, 4);
        assertEquals("新建", ((TextView) picker.findViewById(R.id.titlebar_right_txt)).getText().toString());
        int headers = tree.getHeaderViewsCount();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            rows.add(rowTexts(tree, headers + i).toString());
        }
        // rowTexts gives each row's texts as a list: a group shows its name with the friend count,
        // a friend shows the name and the status.
        assertEquals("[[同事 (2)], [鲍勃, [离线]], [卡罗尔, [离线]], [朋友 (0)]]", rows.toString());

        // nothing picked: refused
        picker.findViewById(R.id.titlebar_right_txt).performClick();
        assertEquals("请选择邀请人员", ShadowToast.getTextOfLatestToast());
        assertFalse(picker.isFinishing());

        // Picks bob by his index in rows plus the header count, so index 1 becomes position
        // headers + 1.
        tree.performItemClick(null, headers + rows.indexOf("[鲍勃, [离线]]"), 0);
        picker.findViewById(R.id.titlebar_right_txt).performClick();
        AppDriver.until(10000, new Callable<Boolean>() {
            public Boolean call() {
                return picker.isFinishing();
            }
        });
        assertEquals("创建并邀请成功", ShadowToast.getTextOfLatestToast());
        // The list now has two data rows: the new group as well as the one alice had.
        assertEquals(2, groupList.getAdapter().getCount() - groupList.getHeaderViewsCount());
        // The new group is the first data row, named after its members joined by a comma.
        assertEquals("[爱丽丝,鲍勃]", rowTexts(groupList, groupList.getHeaderViewsCount()).toString());
        // The groups screen opens the chat with the new group for a result, titled with the
        // group's name.
        ShadowActivity.IntentForResult chat = shadowOf(groups).getNextStartedActivityForResult();
        assertEquals(InstantChattingActivity.class.getName(), chat.intent.getComponent().getClassName());
        assertEquals("爱丽丝,鲍勃", chat.intent.getStringExtra("EXTRA_TITLE"));

        // the server holds the group with both members
        String id = null;
        // With no break the last match is kept; id stays null if no group has that name.
        for (Group group : GroupApi.findGroup()) {
            if ("爱丽丝,鲍勃".equals(group.name)) {
                id = group.id;
            }
        }
        List<String> members = new ArrayList<>();
        for (GroupMember member : GroupApi.members(id)) {
            members.add(member.name);
        }
        assertEquals("[爱丽丝, 鲍勃]", members.toString());
    }

    /** Waits until the screen's list shows the given number of data rows. */
    static ListView loaded(android.app.Activity activity, final int rows) throws Exception {
        // Searches the whole window for the first ListView in the view tree.
        final ListView list = findFirst(activity.getWindow().getDecorView(), ListView.class);
        AppDriver.until(10000, new Callable<Boolean>() {
            public Boolean call() {
                // The adapter may still be null before loading; only data rows count toward rows,
                // as headers are subtracted.
                return list.getAdapter() != null && list.getAdapter().getCount() - list.getHeaderViewsCount() == rows;
            }
        });
        // The count includes headers, so with rows 0 this passes only if the list has at least one
        // header.
        assertTrue(list.getAdapter().getCount() > 0);
        return list;
    }
}
