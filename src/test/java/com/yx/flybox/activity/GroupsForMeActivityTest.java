/*
 * Checks the screen that lists the logged-in user's groups, its title-bar menu, and how a row
 * opens that group's chat. It also holds two package-level view helpers, rowTexts and findFirst,
 * which the other activity tests import. rowTexts renders a row fresh through the list adapter and
 * gathers its visible non-empty texts. findFirst returns the first view of a type in a depth-first
 * walk.
 */
package com.yx.flybox.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.yx.flybox.AppDriver;
import com.yx.flybox.R;
import com.yx.flybox.stubserver.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GroupsForMeActivityTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = AppDriver.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The groups I belong to, with their descriptions; a row opens the group chat. */
    @Test
    public void listsMyGroupsAndOpensTheirChat() throws Exception {
        AppDriver.bind(server);
        AppDriver.login("alice", "alice123");
        GroupsForMeActivity groups = AppDriver.launch(GroupsForMeActivity.class);
        // The first ListView met in a depth-first walk of the window is the group list.
        final ListView list = findFirst(groups.getWindow().getDecorView(), ListView.class);
        AppDriver.until(10000, new Callable<Boolean>() {
            public Boolean call() {
                // The test waits for at least one data row beyond the headers, not just for an
                // adapter to exist.
                return list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount();
            }
        });
        // carol's 读书会 is not alice's
        assertEquals(1, list.getAdapter().getCount() - list.getHeaderViewsCount());
        // A row gives the group name first, then its description, since texts are collected
        // top-down.
        List<String> row = rowTexts(list, list.getHeaderViewsCount());
        assertEquals("[项目讨论组, 项目进度与文件]", row.toString());

        // the title-bar menu offers creating a group and joining one
        groups.findViewById(R.id.titlebar_menu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The menu has exactly two entries; the first is the one that creates a group.
        assertEquals(2, menu.getMenu().size());
        assertEquals("新建讨论组", menu.getMenu().getItem(0).getTitle().toString());

        // The header count as a position is the first data row.
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        // get removes the recorded start; its intent is then launched for real, so the chat's
        // title bar can be checked.
        ShadowActivity.IntentForResult chat = shadowOf(groups).getNextStartedActivityForResult();
        assertEquals(InstantChattingActivity.class.getName(), chat.intent.getComponent().getClassName());
        assertEquals("项目讨论组", chat.intent.getStringExtra("EXTRA_TITLE"));
        InstantChattingActivity opened = (InstantChattingActivity) AppDriver.launch(chat.intent);
        assertEquals("项目讨论组", ((TextView) opened.findViewById(R.id.titlebar_title)).getText().toString());
        assertEquals("设置", ((TextView) opened.findViewById(R.id.titlebar_right_txt)).getText().toString());
    }

    /**
     * Asks the adapter for a new view with no recycled view, so the row is built just as the
     * adapter draws it. The position counts header views. It takes an AbsListView, so it serves
     * the group settings grid too.
     */
    static List<String> rowTexts(AbsListView list, int position) {
        Adapter adapter = list.getAdapter();
        List<String> texts = new ArrayList<>();
        collect(adapter.getView(position, null, list), texts);
        return texts;
    }

    /**
     * Walks the view tree in pre-order. A view that is not VISIBLE is skipped together with its
     * whole subtree, and empty texts are left out. For example, a row with a name and an empty
     * description yields only [name].
     */
    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /**
     * The root itself is returned if it matches; otherwise children are searched depth-first. It
     * returns null when nothing in the tree matches.
     */
    static <T> T findFirst(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = findFirst(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
