/*
 * Drives the friends page of the Contacts tab under Robolectric, against a server started before
 * each test and stopped after it. The test logs in and waits for the list adapter to fill. It then
 * compares each row's visible texts, taps group, friend and header rows, and checks the intents
 * the app starts. contactsPage and collect are package-visible so the message test can reach its
 * own page and read its rows the same way.
 */
package com.yx.flybox.fragment;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.yx.flybox.AppDriver;
import com.yx.flybox.R;
import com.yx.flybox.activity.GroupsForMeActivity;
import com.yx.flybox.activity.IndexMainActivity;
import com.yx.flybox.activity.InstantChattingActivity;
import com.yx.flybox.stubserver.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactsFirendsFragmentTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh server, so state from one test does not carry into the next.
        server = AppDriver.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The friend groups as a tree, the first one open; a friend opens a chat, the header my groups. */
    @Test
    public void showsTheFriendTreeAndOpensChats() throws Exception {
        // The server is bound before logging in, the same order the other tests here keep.
        AppDriver.bind(server);
        IndexMainActivity main = AppDriver.login("alice", "alice123");
        final ListView list = (ListView) contactsPage(main, 1, ContactsFirendsFragment.class)
                .getView().findViewById(R.id.listview_list);
        // Polls until the adapter holds more than one item, so the server's friend data has
        // arrived; AppDriver.until bounds the wait at 10000 ms.
        AppDriver.until(10000, new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() > 1;
            }
        });
        // Each row is the string of its visible texts in layout order. A group row shows its label
        // with a member count, and a friend row shows a name and a status line. The first group is
        // expanded and the second, with zero members, is collapsed.
        assertEquals("[[同事 (2)], [鲍勃, [离线]], [卡罗尔, [离线]], [朋友 (0)]]", rows(list).toString());

        // a tap closes the open group, another opens it again
        list.performItemClick(null, 1, 0);
        assertEquals("[[同事 (2)], [朋友 (0)]]", rows(list).toString());
        // The second tap expands the group again, so positions 2 and 3 are friend rows for the
        // steps below.
        list.performItemClick(null, 1, 0);

        // a friend without a session: the chat is opened for its session id
        list.performItemClick(null, 2, 0);
        // getNextStartedActivity takes the recorded intent off the queue, so each check consumes
        // one start and the next call sees the following one.
        Intent chat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(InstantChattingActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("鲍勃", chat.getStringExtra("EXTRA_TITLE"));

        // the call button dials the friend's phone
        View bob = list.getAdapter().getView(2, null, list);
        bob.findViewById(R.id.friend_call).performClick();
        Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("tel:13800000002", call.getDataString());

        // A tap on the header at position 0 starts GroupsForMeActivity.
        list.performItemClick(null, 0, 0);
        Intent groups = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(GroupsForMeActivity.class.getName(), groups.getComponent().getClassName());
    }

    /** Opens the Contacts tab of the main screen, then its page at the index; returns that fragment. */
    static <T extends Fragment> T contactsPage(IndexMainActivity main, int page, Class<T> type) {
        // The TabHost is the first child of the content view; tab index 1 is Contacts, and its
        // fragment is then found by tag.
        TabHost host = (TabHost) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        host.setCurrentTab(1);
        // Runs the app for 200 ms so the tab change takes effect before the fragment lookup.
        AppDriver.run(200);
        Fragment contacts = main.getSupportFragmentManager().findFragmentByTag("联系人");
        ((ViewPager) contacts.getView().findViewById(R.id.segmenttab_viewpager)).setCurrentItem(page, false);
        AppDriver.run(200);
        // Returns the first child fragment of the given class; if none is attached, the
        // AssertionError fails the test and names the class.
        for (Fragment fragment : contacts.getChildFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The texts of each data row below the header. */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        // Starts at getHeaderViewsCount() so header views are skipped; with one header and four
        // data rows, indices 1 to 4 are read.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            List<String> texts = new ArrayList<>();
            collect(list.getAdapter().getView(i, null, list), texts);
            rows.add(texts.toString());
        }
        return rows;
    }

    static void collect(View view, List<String> texts) {
        // Views that are not VISIBLE, and everything inside them, add no text, and empty texts are
        // dropped; the depth-first walk yields texts in layout order.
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
}
