/*
 * Robolectric test of the album screen opened from a chat, run against a fresh StandInServer that
 * the app is bound to before each test. Alice sends an image through the picture picker and bob, a
 * Peer on his own socket, sends another, so the chat holds two image rows. Tapping bob's image
 * opens AlbumViewActivity on the second of the two images, and its menu copies the image into
 * DCIM/screenshots on external storage. tearDown closes bob's socket before stopping the server.
 */
package com.yx.flybox.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.yx.flybox.AppDriver;
import com.yx.flybox.Peer;
import com.yx.flybox.R;
import com.yx.flybox.stubserver.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlbumViewActivityTest {

    private StandInServer server;
    private Peer bob;

    @Before
    public void setUp() throws Exception {
        server = AppDriver.startServer();
        AppDriver.bind(server);
    }

    @After
    public void tearDown() throws Exception {
        // bob stays null when the test fails before he connects.
        if (bob != null) {
            bob.closeBlocking();
        }
        server.stop();
    }

    /** A tap on an image shows every image of the chat; the menu copies it to the album. */
    @Test
    public void chatImagesOpenInTheAlbumAndCopyToDcim() throws Exception {
        AppDriver.login("alice", "alice123");
        bob = new Peer(server, "bob", "bob123");
        final InstantChattingActivity chat = InstantChattingActivityTest.open("u2").get();
        final ListView list = InstantChattingActivityTest.list(chat);
        // The adapter is set only once the chat loads, and the wait below reads its count.
        AppDriver.until(5000, new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null;
            }
        });
        // alice sends one image, bob another
        byte[] png = InstantChattingActivityTest.png();
        File mine = InstantChattingActivityTest.write(new File(chat.getCacheDir(), "mine.png"), png);
        chat.findViewById(R.id.instchat_bt_more).performClick();
        chat.findViewById(R.id.instchat_more_picture).performClick();
        // Answers the picture picker's request the way the picker would, with the file's path as
        // the single entry of select_result.
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("select_result", new ArrayList<>(Arrays.asList(mine.getPath()))));
        // false: the bytes are uploaded before the chat message goes out.
        bob.sendFile("u1", "bob.png", png, "Img", false);
        // Two rows: alice's image and bob's.
        AppDriver.until(5000, new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == 2;
            }
        });

        // Row 1, the second, is bob's image.
        InstantChattingActivityTest.row(list, 1).findViewById(R.id.chatting_liv_img).performClick();
        final AlbumViewActivity album = (AlbumViewActivity) AppDriver.next(chat);
        assertEquals("bob.png", ((TextView) album.findViewById(R.id.albumview_title)).getText().toString());
        // "2/2" means the tapped image is the second of the two in the chat.
        assertEquals("2/2", ((TextView) album.findViewById(R.id.albumview_size)).getText().toString());

        // the pager loads the image into the cache; the menu copies that file
        AppDriver.run(1000);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        album.findViewById(R.id.titlebar_menu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem toAlbum = null;
        // Finds the item by its title; with no break the last match wins, and toAlbum stays null
        // if no item has that title.
        for (int i = 0; i < menu.getMenu().size(); i++) {
            if ("移动到相册".contentEquals(menu.getMenu().getItem(i).getTitle())) {
                toAlbum = menu.getMenu().getItem(i);
            }
        }
        album.onMenuItemClick(toAlbum);
        assertEquals("移动成功，您可以到相册中查看了哦", ShadowToast.getTextOfLatestToast());
        // The file in DCIM/screenshots keeps bob's file name and must hold exactly the bytes that
        // were sent.
        assertArrayEquals(png, InstantChattingActivityTest.read(
                new File(Environment.getExternalStorageDirectory(), "DCIM/screenshots/bob.png")));
    }
}
