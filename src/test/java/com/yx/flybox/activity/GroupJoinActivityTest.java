/*
 * Logs alice in, opens 我的群组 and takes its second menu item, 加入讨论组, to the join screen, which lists
 * the one group she is not in. Pressing 加入 with no row picked is refused with a toast. After the
 * row is picked, the screen finishes with RESULT_OK and the Group as its result. GroupApi then
 * checks the server side: g2 has both members, and nothing is left to join.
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
import com.zalvatia.feature.AfIntent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static com.yx.flybox.activity.GroupNewActivityTest.loaded;
import static com.yx.flybox.activity.GroupsForMeActivityTest.rowTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GroupJoinActivityTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = AppDriver.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** 我的群组's menu item 加入讨论组 lists the groups to join and joins one. */
    @Test
    public void joinsAGroupIAmNotIn() throws Exception {
        AppDriver.bind(server);
        AppDriver.login("alice", "alice123");
        GroupsForMeActivity groups = AppDriver.launch(GroupsForMeActivity.class);
        // Waits until the list shows one data row.
        loaded(groups, 1);
        groups.findViewById(R.id.titlebar_menu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals("加入讨论组", menu.getMenu().getItem(1).getTitle().toString());
        // Calls the menu's listener directly with the item, as a tap on it would.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(1));
        final GroupJoinActivity join = (GroupJoinActivity) AppDriver.next(groups);
        ListView list = loaded(join, 1);
        // List positions count header views, so the first data row sits at the header count.
        int row = list.getHeaderViewsCount();
        assertEquals("[读书会 (1人), 每周一本书]", rowTexts(list, row).toString());

        TextView button = (TextView) join.findViewById(R.id.titlebar_right_txt);
        assertEquals("加入", button.getText().toString());
        button.performClick();
        assertEquals("请选择要加入的讨论组", ShadowToast.getTextOfLatestToast());

        // Picks the row by its list position, headers included, before pressing 加入 again.
        list.performItemClick(null, row, 0);
        button.performClick();
        AppDriver.until(10000, new Callable<Boolean>() {
            public Boolean call() {
                return join.isFinishing();
            }
        });
        // The Group is read back through AfIntent under EXTRA_RESULT; -1 is Activity.RESULT_OK.
        Group joined = new AfIntent(shadowOf(join).getResultIntent()).get("EXTRA_RESULT", Group.class);
        assertEquals(-1, shadowOf(join).getResultCode());
        assertEquals("g2", joined.id);

        List<String> members = new ArrayList<>();
        for (GroupMember member : GroupApi.members("g2")) {
            members.add(member.name);
        }
        // Both names are listed after the join: the existing member and alice.
        assertEquals("[卡罗尔, 爱丽丝]", members.toString());
        assertFalse("nothing left to join", GroupApi.query("u1").size() > 0);
    }
}
