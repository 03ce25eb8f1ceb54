package com.yx.flybox.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.yx.flybox.AppDriver;
import com.yx.flybox.Peer;
import com.yx.flybox.R;
import com.yx.flybox.application.FlyBoxService;
import com.yx.flybox.model.RecentlySession;
import com.yx.flybox.model.Session;
import com.yx.flybox.stubserver.StandInServer;
import com.yx.flybox.view.BadgeView;
import com.zalvatia.feature.AfIntent;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InstantChattingActivityTest {

    private StandInServer server;
    /**
     * The field is set only inside the tests, after login; tearDown closes it only when it is not
     * null.
     */
    private Peer bob;

    @Before
    public void setUp() throws Exception {
        server = AppDriver.startServer();
        // Unlike the other activity tests, the binding happens here, so each test only logs in.
        AppDriver.bind(server);
    }

    @After
    public void tearDown() throws Exception {
        if (bob != null) {
            bob.closeBlocking();
        }
        server.stop();
    }

    /** Open / history, send text, receive (open and closed chat), leave. */
    @Test
    public void aliceAndBobChat() throws Exception {
        final IndexMainActivity main = AppDriver.login("alice", "alice123");
        bob = new Peer(server, "bob", "bob123");
        // This message is sent before alice opens the chat, so it shows first as an unread count
        // of 1 and later as history.
        bob.say("u1", "早上好");
        AppDriver.until(5000, new Callable<Boolean>() {
            public Boolean call() {
                return "1".equals(badge(main));
            }
        });

        // alice taps bob in her friends list: a session without id
        final ActivityController<InstantChattingActivity> chat = open("u2");
        final ListView list = list(chat.get());
        AppDriver.until(5000, new Callable<Boolean>() {
            public Boolean call() {
                // Exactly one row, the message sent before the chat opened, must come back as
                // history.
                return list.getAdapter() != null && list.getAdapter().getCount() == 1;
            }
        });
        assertTrue(rowTexts(list, 0).contains("早上好"));
        assertEquals("鲍勃", chat.get().getTitle().toString());

        ((TextView) chat.get().findViewById(R.id.instchat_et_input)).setText("你好，鲍勃");
        chat.get().findViewById(R.id.instchat_bt_send).performClick();
        // The input is cleared right after the send click, before bob has received anything.
        assertEquals("", ((TextView) chat.get().findViewById(R.id.instchat_et_input)).getText().toString());
        AppDriver.until(5000, new Callable<Boolean>() {
            public Boolean call() {
                // Waits until bob has the message and the new row shows no visible ProgressBar,
                // meaning the send has settled.
                return bob.has("100$", "你好，鲍勃") && visible(row(list, 1), ProgressBar.class, new ArrayList<ProgressBar>()).isEmpty();
            }
        });
        assertTrue(rowTexts(list, 1).contains("你好，鲍勃"));

        bob.say("u1", "收到");
        AppDriver.until(5000, new Callable<Boolean>() {
            public Boolean call() {
                // The reply appears live as a third row while the chat is open.
                return list.getAdapter().getCount() == 3;
            }
        });
        assertTrue(rowTexts(list, 2).contains("收到"));

        // leave: back, the screen goes and the server stops counting messages as read
        chat.get().onBackPressed();
        assertTrue(chat.get().isFinishing());
        // The controller takes the finished activity through pause, stop and destroy, and the
        // extra run lets the app tell the server the chat is closed. A message sent after that
        // must count as unread again.
        chat.pause().stop().destroy();
        AppDriver.run(500);
        bob.say("u1", "在吗");
        AppDriver.until(5000, new Callable<Boolean>() {
            public Boolean call() {
                return "1".equals(badge(main));
            }
        });
        // The most recent session must be bob's, with one new message and that message as its last
        // content.
        List<RecentlySession> recent = FlyBoxService.getWebSocketManager().getTaskRecentlySessions();
        assertEquals("u2", recent.get(0).target);
        assertEquals(1, recent.get(0).newMessageCount);
        assertEquals("在吗", recent.get(0).lastContent);
    }

    /** Send image, send file, open a file bob sent (download, then open). */
    @Test
    public void filesAndImagesGoBothWays() throws Exception {
        AppDriver.login("alice", "alice123");
        bob = new Peer(server, "bob", "bob123");
        ActivityController<InstantChattingActivity> controller = open("u2");
        final InstantChattingActivity chat = controller.get();
        final ListView list = list(chat);
        // no history yet: the server's answer holds no message list, and the chat opens empty
        AppDriver.until(5000, new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null;
            }
        });
        assertEquals(0, list.getAdapter().getCount());

        // the picker returns one image; bob gets it once it is fully uploaded
        chat.findViewById(R.id.instchat_bt_more).performClick();
        chat.findViewById(R.id.instchat_more_picture).performClick();
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(MultiImageSelectorActivity.class.getName(), pick.getComponent().getClassName());
        final byte[] png = png();
        File image = write(new File(chat.getCacheDir(), "photo.png"), png);
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("select_result", new ArrayList<>(Arrays.asList(image.getPath()))));
        AppDriver.until(10000, new Callable<Boolean>() {
            public Boolean call() {
                // bob must get a message naming the file, typed Img, and reporting every byte of
                // the PNG as uploaded.
                return bob.has("photo.png", "\"type\":\"Img\"", "\"uploaded\":" + png.length);
            }
        });
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.chatting_riv_img).getVisibility());

        // the file picker (SD card) returns the chosen file
        final byte[] notes = "meeting notes".getBytes("UTF-8");
        // The file goes under external storage so that the SD card picker lists it.
        write(new File(Environment.getExternalStorageDirectory(), "notes.txt"), notes);
        chat.findViewById(R.id.instchat_bt_more).performClick();
        chat.findViewById(R.id.instchat_more_docment).performClick();
        Intent select = shadowOf(chat).getNextStartedActivityForResult().intent;
        // The chat is paused before the picker is set up and resumed after the picker finishes,
        // which follows the order of a real screen switch. Only then is the picker destroyed and
        // its result handed to the chat.
        controller.pause();
        ActivityController<SelectFileActivity> pickerController =
                Robolectric.buildActivity(SelectFileActivity.class, select).setup();
        final SelectFileActivity picker = pickerController.get();
        final ListView files = list(picker);
        AppDriver.until(5000, new Callable<Boolean>() {
            public Boolean call() {
                return files.getAdapter() != null && files.getAdapter().getCount() > 0;
            }
        });
        // Rows are matched by the File item's name, and each match is clicked through a freshly
        // built row view.
        for (int i = 0; i < files.getAdapter().getCount(); i++) {
            if (((File) files.getAdapter().getItem(i)).getName().equals("notes.txt")) {
                files.performItemClick(files.getAdapter().getView(i, null, files), i, i);
            }
        }
        // The send text belongs to the picker, and clicking it must finish the picker.
        clickText(picker, "发送");
        assertTrue(picker.isFinishing());
        pickerController.pause();
        controller.resume();
        pickerController.stop().destroy();
        shadowOf(chat).receiveResult(select, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        AppDriver.until(10000, new Callable<Boolean>() {
            public Boolean call() {
                return bob.has("notes.txt", "\"uploaded\":" + notes.length);
            }
        });
        AppDriver.until(10000, new Callable<Boolean>() {
            public Boolean call() {
                // The file row shows its size: "meeting notes" is 13 bytes in UTF-8, so it reads
                // 13B.
                return rowTexts(list, 1).contains("notes.txt") && rowTexts(list, 1).contains("13B");
            }
        });

        // bob sends a file; alice taps it: it downloads and opens
        final byte[] report = "quarterly report".getBytes("UTF-8");
        bob.sendFile("u1", "report.txt", report, "File", false);
        AppDriver.until(5000, new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == 3;
            }
        });
        // A received file starts as not downloaded, shown as 未下载.
        assertTrue(rowTexts(list, 2).containsAll(Arrays.asList("report.txt", "未下载")));
        // Activities already recorded on the application are cleared before the tap.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        row(list, 2).findViewById(R.id.chatting_lrv_file).performClick();
        assertEquals("文件正在下载中...", ShadowToast.getTextOfLatestToast());
        AppDriver.until(10000, new Callable<Boolean>() {
            public Boolean call() {
                // The download ends by starting a viewer from the chat, so the test waits for that
                // start.
                return shadowOf(chat).peekNextStartedActivity() != null;
            }
        });
        Intent view = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The file handed to the viewer must hold exactly the bytes bob sent.
        assertArrayEquals(report, read(new File(view.getData().getPath())));
        assertTrue(rowTexts(list, 2).contains("下载完成"));
    }

    /**
     * Builds the row anew through the adapter with no recycled view, so the test sees the current
     * data for that position.
     */
    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** The visible texts of one chat row, as the list draws it. */
    static List<String> rowTexts(ListView list, int position) {
        List<String> texts = new ArrayList<>();
        for (TextView view : visible(row(list, position), TextView.class, new ArrayList<TextView>())) {
            texts.add(view.getText().toString());
        }
        return texts;
    }

    /**
     * Takes the first visible ListView in the window; if there is none, get(0) throws.
     */
    static ListView list(Activity activity) {
        return visible(activity.getWindow().getDecorView(), ListView.class, new ArrayList<ListView>()).get(0);
    }

    /**
     * A hidden badge gives null rather than its last count, so a wait for "1" only passes once the
     * badge is shown.
     */
    private static String badge(Activity main) {
        List<BadgeView> badges = visible(main.getWindow().getDecorView(), BadgeView.class, new ArrayList<BadgeView>());
        return badges.isEmpty() ? null : badges.get(0).getText().toString();
    }

    /**
     * contentEquals compares the text's characters, whatever CharSequence type it is. Every
     * matching view is clicked, not just the first one.
     */
    private static void clickText(Activity activity, String text) {
        for (TextView view : visible(activity.getWindow().getDecorView(), TextView.class, new ArrayList<TextView>())) {
            if (text.contentEquals(view.getText())) {
                view.performClick();
            }
        }
    }

    /**
     * Collects matches depth-first into found and returns that same list. A view that is not
     * VISIBLE is neither added nor searched, so a hidden parent hides its whole subtree. The root
     * is checked like any other view.
     */
    private static <T> List<T> visible(View view, Class<T> type, List<T> found) {
        if (view.getVisibility() == View.VISIBLE && type.isInstance(view)) {
            found.add(type.cast(view));
        }
        for (int i = 0; view.getVisibility() == View.VISIBLE && view instanceof ViewGroup
                && i < ((ViewGroup) view).getChildCount(); i++) {
            visible(((ViewGroup) view).getChildAt(i), type, found);
        }
        return found;
    }

    /** A 1x1 PNG. */
    static byte[] png() {
        // A new array is decoded on each call, so callers can keep or change their copy.
        return Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
    }

    /**
     * Parent directories are made first, so files can go into folders that do not exist yet. It
     * returns a File for the written path.
     */
    static File write(File file, byte[] bytes) throws Exception {
        file.getParentFile().mkdirs();
        return Files.write(file.toPath(), bytes).toFile();
    }

    static byte[] read(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }

    /** The chat as the contacts screens open it: EXTRA_DATA = the session. */
    static ActivityController<InstantChattingActivity> open(String target) {
        Session session = new Session();
        session.target = target;
        // targetType is set to 1 for each session this helper builds.
        session.targetType = 1;
        AfIntent intent = new AfIntent(RuntimeEnvironment.getApplication(), InstantChattingActivity.class);
        intent.put("EXTRA_DATA", session);
        return Robolectric.buildActivity(InstantChattingActivity.class, intent).setup();
    }
}
