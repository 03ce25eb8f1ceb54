/*
 * Checks the main tabbed screen. Without a login it hands over to the login screen. Once alice is
 * logged in, it shows five tabs, switches their fragments by tab tag, and opens three upload
 * screens from the + dialog. The contacts tab's unread badge then counts messages that bob sends
 * from a separate Peer connection, and the badge's size and place are checked in window
 * coordinates.
 */
package com.yx.flybox.activity;

import android.app.Dialog;
import android.graphics.Rect;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.yx.flybox.AppDriver;
import com.yx.flybox.Peer;
import com.yx.flybox.R;
import com.yx.flybox.dialog.QuickOptionDialog;
import com.yx.flybox.fragment.IndexCloudFragment;
import com.yx.flybox.fragment.IndexContactsFragment;
import com.yx.flybox.stubserver.StandInServer;
import com.yx.flybox.view.BadgeView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IndexMainActivityTest {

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
    public void fiveTabsTheQuickAddDialogAndTheUnreadBadge() throws Exception {
        // This runs before any bind or login, so the screen has no logged-in user.
        IndexMainActivity guest = AppDriver.launch(IndexMainActivity.class);
        assertTrue("without a login the main screen gives way to the login screen", guest.isFinishing());
        assertEquals(UserLoginActivity.class.getName(),
                shadowOf(guest).getNextStartedActivity().getComponent().getClassName());

        AppDriver.bind(server);
        // login returns the main screen it ends on, used for every later check.
        final IndexMainActivity main = AppDriver.login("alice", "alice123");
        final TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
        TabWidget widget = tabs.getTabWidget();
        List<String> titles = new ArrayList<>();
        // Each tab's label is read from its tab_title view, in tab order.
        for (int i = 0; i < widget.getTabCount(); i++) {
            titles.add(((TextView) widget.getChildTabViewAt(i).findViewById(R.id.tab_title)).getText().toString());
        }
        assertEquals(Arrays.asList("云盘", "联系人", "添加", "传输列表", "更多"), titles);
        assertTrue(fragment(main, "云盘") instanceof IndexCloudFragment);

        // Fragments are looked up by tag, and the tags are the tab titles.
        widget.getChildTabViewAt(1).performClick();
        AppDriver.run(100);
        assertEquals("联系人", tabs.getCurrentTabTag());
        assertTrue(fragment(main, "联系人") instanceof IndexContactsFragment);
        // Switching tabs detaches the earlier tab's fragment rather than leaving it attached.
        assertTrue("the cloud tab's page is put away", fragment(main, "云盘").isDetached());
        widget.getChildTabViewAt(2).performClick();
        assertEquals("the slot under the + button never becomes a tab", "联系人", tabs.getCurrentTabTag());

        // Each call opens the + dialog again, since picking an option closes it.
        assertEquals(SelectAlbumActivity.class.getName(), quickOption(main, R.id.quick_image));
        assertEquals(UploadVideoBucketActivity.class.getName(), quickOption(main, R.id.quick_video));
        assertEquals(UploadFileSelectActivity.class.getName(), quickOption(main, R.id.quick_docment));

        // The badge is found even while hidden, because the badge helper ignores visibility.
        final BadgeView badge = badge(widget.getChildTabViewAt(1));
        assertTrue(badge.getVisibility() != View.VISIBLE);
        // Each call opens and closes its own Peer, so the two messages arrive over two
        // connections; the badge must then read 2.
        sendAsBob("u1", "你好，爱丽丝");
        sendAsBob("u1", "在吗？");
        AppDriver.until(10000, new Callable<Boolean>() {
            public Boolean call() {
                return badge.getVisibility() == View.VISIBLE && "2".equals(badge.getText().toString());
            }
        });
        // the label shows under the icon in the bar; the badge sits on the icon's top-right corner, clear of "+"
        AppDriver.run(100);
        // Before this, the extra run lets layout settle so widths, heights and positions are real.
        View contacts = widget.getChildTabViewAt(1);
        Rect title = bounds(contacts.findViewById(R.id.tab_title)), icon = bounds(contacts.findViewById(R.id.tab_img));
        // The label must have height, start at or below the icon's bottom, and lie wholly inside
        // the tab view.
        assertTrue(title.height() > 0 && title.top >= icon.bottom && bounds(contacts).contains(title));
        Rect shown = bounds(badge);
        // The badge must cover the icon's top-right corner point, and its background must be drawn
        // shorter than the icon.
        assertTrue(shown.contains(icon.right, icon.top) && badge.getBackground().getIntrinsicHeight() < icon.height());
        // The badge must not overlap the + button.
        assertFalse(Rect.intersects(shown, bounds(main.findViewById(R.id.index_bottom_add))));
    }

    /**
     * Returns null when no fragment has that tag.
     */
    private static Fragment fragment(IndexMainActivity main, String tag) {
        return main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Taps "+" then one of its options; returns the screen that option opened. */
    private static String quickOption(IndexMainActivity main, int option) {
        main.findViewById(R.id.index_bottom_add).performClick();
        QuickOptionDialog dialog = null;
        // The last showing QuickOptionDialog in the shown list is the one used, so an earlier
        // dialog that is no longer showing is passed over.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown instanceof QuickOptionDialog && shown.isShowing()) {
                dialog = (QuickOptionDialog) shown;
            }
        }
        dialog.findViewById(option).performClick();
        // Picking an option must close the dialog.
        assertTrue(!dialog.isShowing());
        // get removes the recorded start, so the next quickOption call reads only the screen it
        // opened itself.
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * Builds window-space bounds from the view's location and size. A 30x40 view at (10, 20) gives
     * Rect(10, 20, 40, 60).
     */
    private static Rect bounds(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    /**
     * Returns the first BadgeView in a depth-first walk, or null. Unlike the chat test's helpers,
     * it does not check visibility, so a hidden badge is found too.
     */
    private static BadgeView badge(View view) {
        if (view instanceof BadgeView) {
            return (BadgeView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                BadgeView found = badge(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Bob, on another device, logs in to the stand-in's socket and sends a message. */
    private void sendAsBob(String to, String text) throws Exception {
        // The connection is closed in finally, so a failed send does not leave it open.
        Peer bob = new Peer(server, "bob", "bob123");
        try {
            bob.say(to, text);
        } finally {
            bob.closeBlocking();
        }
    }
}
