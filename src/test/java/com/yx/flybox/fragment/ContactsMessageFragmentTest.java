/*
 * Checks the recent-conversations page of the Contacts tab. After login the list has no data rows.
 * A Peer, logged in as a second user, then sends messages through the server, and the test waits
 * for rows showing the name, last text and unread count in newest-first order. A direct onRefresh
 * then replaces the pushed rows with the server's list, which is recognised by RecentlySession
 * items carrying a session id. Finally a tap on the first row hides its badge and starts the chat
 * with a Session extra.
 */
package com.yx.flybox.fragment;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.yx.flybox.AppDriver;
import com.yx.flybox.Peer;
import com.yx.flybox.R;
import com.yx.flybox.activity.IndexMainActivity;
import com.yx.flybox.activity.InstantChattingActivity;
import com.yx.flybox.model.RecentlySession;
import com.yx.flybox.model.Session;
import com.yx.flybox.stubserver.StandInServer;
import com.zalvatia.feature.AfIntent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static com.yx.flybox.fragment.ContactsFirendsFragmentTest.collect;
import static com.yx.flybox.fragment.ContactsFirendsFragmentTest.contactsPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactsMessageFragmentTest {

    private StandInServer server;
    /**
     * Set only once the test creates the peer; tearDown closes it before stopping the server.
     */
    private Peer bob;

    @Before
    public void setUp() throws Exception {
        server = AppDriver.startServer();
    }

    @After
    public void tearDown() throws Exception {
        // Null when the test failed before the peer was created.
        if (bob != null) {
            bob.closeBlocking();
        }
        server.stop();
    }

    /** Recent conversations, newest first with unread counts, kept up by pushes; a tap opens the chat. */
    @Test
    public void listsRecentConversationsAndFollowsNewMessages() throws Exception {
        AppDriver.bind(server);
        IndexMainActivity main = AppDriver.login("alice", "alice123");
        ContactsMessageFragment page = contactsPage(main, 0, ContactsMessageFragment.class);
        final ListView list = (ListView) page.getView().findViewById(R.id.listview_list);
        AppDriver.run(1000);
        // Counts data rows only, by subtracting the header views from the adapter count.
        assertEquals("no conversation yet", 0, list.getAdapter().getCount() - list.getHeaderViewsCount());

        // the first message shows the list, its sender's name looked up
        bob = new Peer(server, "bob", "bob123");
        bob.say("100", "u1", 1, "早上好");
        // The wait also needs isShown, so the list must be both visible and holding the first
        // message's row.
        AppDriver.until(5000, new Callable<Boolean>() {
            public Boolean call() {
                return list.isShown() && list.getAdapter().getCount() > list.getHeaderViewsCount()
                        && row(list, 0).containsAll(Arrays.asList("鲍勃", "早上好", "1"));
            }
        });
        // A message to another target, followed by a later one to the first conversation. The
        // first row's count goes from 1 to 2, and the group row stays at 1 below it.
        bob.say("150", "g1", 4, "下午开会");
        bob.say("100", "u1", 1, "在吗");
        AppDriver.until(5000, new Callable<Boolean>() {
            public Boolean call() {
                return row(list, 0).containsAll(Arrays.asList("鲍勃", "在吗", "2"))
                        && row(list, 1).containsAll(Arrays.asList("项目讨论组", "下午开会", "1"));
            }
        });

        // pulled to refresh, the server's list says the same
        page.onRefresh();
        // Pushed rows and refreshed rows show the same texts, so the wait keys on the item type:
        // it ends when the first item is a RecentlySession with a sessionId.
        AppDriver.until(10000, new Callable<Boolean>() {
            public Boolean call() {
                Object first = list.getAdapter().getItem(list.getHeaderViewsCount());
                return first instanceof RecentlySession && ((RecentlySession) first).sessionId != null;
            }
        });
        // Exactly two data rows, so the refresh replaced the pushed entries instead of adding to
        // them.
        assertEquals(2, list.getAdapter().getCount() - list.getHeaderViewsCount());
        assertTrue(row(list, 0).toString(), row(list, 0).containsAll(Arrays.asList("鲍勃", "在吗", "2")));
        assertTrue(row(list, 1).toString(), row(list, 1).containsAll(Arrays.asList("项目讨论组", "下午开会", "1")));

        // a tap clears the badge and opens the chat of that session
        int position = list.getHeaderViewsCount();
        list.performItemClick(null, position, 0);
        // The row is rebuilt from the adapter after the click; a GONE badge means the unread count
        // for that item was cleared.
        assertEquals(View.GONE, list.getAdapter().getView(position, null, list)
                .findViewById(R.id.message_newmsg).getVisibility());
        Intent chat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(InstantChattingActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("鲍勃", chat.getStringExtra("EXTRA_TITLE"));
        // The Session travels as the EXTRA_DATA extra and is read back through AfIntent. Its
        // target is the other user's id, and its id must be non-empty.
        Session session = new AfIntent(chat).get("EXTRA_DATA", Session.class);
        assertEquals("u2", session.target);
        assertTrue("the server's session id", session.id != null && !session.id.isEmpty());
    }

    /**
     * Texts of the data row at index, counted from the first row after the headers.
     */
    private static List<String> row(ListView list, int index) {
        List<String> texts = new ArrayList<>();
        collect(list.getAdapter().getView(list.getHeaderViewsCount() + index, null, list), texts);
        return texts;
    }
}
