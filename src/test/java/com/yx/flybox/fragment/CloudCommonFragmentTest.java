/*
 * Downloads a file from the personal cloud and then opens the downloaded copy without the server.
 * The file is seeded through the app's own upload manager. The static helpers are reused by the
 * other cloud tests through a static import. Each helper reads views of the fragment on screen and
 * runs the looper for a fixed time or until a condition holds. page finds a cloud page and waits
 * for its first list. row, rowAction, tap and open act on list rows by their title text. input and
 * toast handle the dialogs and messages that the actions raise.
 */
package com.yx.flybox.fragment;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.yx.flybox.AppDriver;
import com.yx.flybox.R;
import com.yx.flybox.activity.IndexMainActivity;
import com.yx.flybox.application.FlyBoxService;
import com.yx.flybox.stubserver.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Download / open a cloud file; the helpers below are shared by the other cloud tests. */
@RunWith(RobolectricTestRunner.class)
public class CloudCommonFragmentTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = AppDriver.startServer();
        AppDriver.bind(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aFileIsDownloadedFromTheCloudThenOpenedFromThePhone() throws Exception {
        final IndexMainActivity main = AppDriver.login("alice", "alice123");
        // page returns only after the first list of the personal cloud has loaded.
        final CloudCommonFragment mine = page(main, CloudMineFragment.class);
        // seed: the app's own upload puts a file in the top folder; the phone's copy is then removed
        final byte[] bytes = "quarterly figures\n".getBytes("UTF-8");
        File local = new File(main.getCacheDir(), "report.txt");
        try (FileOutputStream out = new FileOutputStream(local)) {
            out.write(bytes);
        }
        FlyBoxService.getUploadManager().addTask("", local.getPath(), "report.txt", false);
        // Twenty seconds covers the upload and the reload of the list that shows it.
        AppDriver.until(20000, new Callable<Boolean>() {
            public Boolean call() {
                return names(mine).contains("report.txt");
            }
        });
        // Without the phone's copy, the tap must ask to download rather than open a local file.
        local.delete();

        tap(mine, "report.txt");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确认下载【report.txt】到手机吗？", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The seeded file is the only entry, so index 0 gives the id that the download manager
        // uses for its path.
        String id = mine.mCurrentFile.files.get(0).id;
        final File got = FlyBoxService.getDownLoadManager().getDownloadedPath(id, "report.txt");
        AppDriver.until(20000, new Callable<Boolean>() {
            public Boolean call() {
                // Matching length ends the wait; the bytes themselves are compared just after.
                return got.length() == bytes.length;
            }
        });
        assertArrayEquals(bytes, Files.readAllBytes(got.toPath()));
        View tabs = main.findViewById(android.R.id.tabs);
        // The loop climbs from the tab widget through its parents until it reaches the TabHost
        // that holds the current tab tag.
        while (!(tabs instanceof TabHost)) {
            tabs = (View) tabs.getParent();
        }
        assertEquals("the transfers tab is shown", "传输列表", ((TabHost) tabs).getCurrentTabTag());

        // back on the cloud tab, the downloaded copy is opened without asking the server again
        ((TabHost) tabs).getTabWidget().getChildTabViewAt(0).performClick();
        // The page is looked up and waited on again after the tab switch instead of reusing the
        // earlier reference.
        tap(page(main, CloudMineFragment.class), "report.txt");
        toast("已经下载完成，可以直接打开");
        Intent view = shadowOf(main).getNextStartedActivity();
        // Earlier activity starts are skipped until a VIEW intent appears. If none is queued, view
        // ends null and the type check throws.
        while (view != null && !Intent.ACTION_VIEW.equals(view.getAction())) {
            view = shadowOf(main).getNextStartedActivity();
        }
        assertEquals("text/plain", view.getType());
    }

    // ---- helpers shared by the cloud tests ----

    /** The cloud tab's page of that class once its first list has loaded. */
    static CloudCommonFragment page(IndexMainActivity main, Class<?> clazz) throws Exception {
        Fragment cloud = main.getSupportFragmentManager().findFragmentByTag("云盘");
        CloudCommonFragment found = null;
        // The loop keeps the last child of the given class. found stays null when none matches,
        // and the wait then fails on a null page.
        for (Fragment f : cloud.getChildFragmentManager().getFragments()) {
            found = clazz.isInstance(f) ? (CloudCommonFragment) f : found;
        }
        final CloudCommonFragment page = found;
        AppDriver.until(10000, new Callable<Boolean>() {
            public Boolean call() {
                // The page is ready once it has a view and loaded files, and it shows either the
                // list or the no-data text.
                return page.getView() != null && page.mCurrentFile.files != null
                        && (page.getView().findViewById(R.id.listview_list).isShown() || texts(page).contains("暂无数据"));
            }
        });
        return page;
    }

    /** Types the text into the input dialog on screen and confirms it. */
    static void input(String text) {
        // The short run lets the dialog appear before the latest one is read.
        AppDriver.run(100);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * Waits up to ten seconds for the latest toast to carry exactly this text.
     */
    static void toast(final String text) throws Exception {
        try {
            AppDriver.until(10000, new Callable<Boolean>() {
                public Boolean call() {
                    return text.equals(ShadowToast.getTextOfLatestToast());
                }
            });
        } catch (AssertionError e) {
            // When the wait fails with an AssertionError, the equality is asserted again so the
            // failure reports the expected and actual toast text.
            assertEquals(text, ShadowToast.getTextOfLatestToast());
        }
    }

    /** The visible texts of the fragment's page. */
    static List<String> texts(Fragment fragment) {
        List<String> texts = new ArrayList<>();
        collect(fragment.getView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is not VISIBLE is skipped together with all its children, so texts under
        // hidden or gone containers are left out.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty TextViews are not collected.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The names of the rows shown in the fragment's list. */
    static List<String> names(CloudCommonFragment fragment) {
        // The run lets pending layout finish before the rows are read.
        AppDriver.run(100);
        ListView list = (ListView) fragment.getView().findViewById(R.id.listview_list);
        List<String> names = new ArrayList<>();
        // A hidden list gives an empty result. Rows without a file_title view are skipped.
        for (int i = 0; list.isShown() && i < list.getChildCount(); i++) {
            TextView title = (TextView) list.getChildAt(i).findViewById(R.id.file_title);
            if (title != null) {
                names.add(title.getText().toString());
            }
        }
        return names;
    }

    /** The row showing that name, once the list has been laid out again. */
    static View row(CloudCommonFragment fragment, String name) {
        AppDriver.run(200);
        ListView list = (ListView) fragment.getView().findViewById(R.id.listview_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = (TextView) list.getChildAt(i).findViewById(R.id.file_title);
            if (title != null && name.equals(title.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        // A missing row fails the test here rather than at a later null.
        throw new AssertionError("no row " + name);
    }

    /** Slides the row's action strip open and taps one of its actions. */
    static void rowAction(CloudCommonFragment fragment, String name, int action) {
        View row = row(fragment, name);
        row.findViewById(R.id.expandable_toggle_button).performClick();
        // The run gives the action strip time to open before the action inside it is tapped.
        AppDriver.run(300);
        row.findViewById(action).performClick();
        AppDriver.run(100);
    }

    /** Taps the row and lets the app answer. */
    static void tap(CloudCommonFragment fragment, String name) {
        View row = row(fragment, name);
        ListView list = (ListView) fragment.getView().findViewById(R.id.listview_list);
        // The position comes from getPositionForView, so the list's item listener sees the row's
        // real place in the adapter.
        list.performItemClick(row, list.getPositionForView(row), 0);
        // Unlike open, tap only runs for a fixed second, enough for a confirm dialog or a local
        // open to appear.
        AppDriver.run(1000);
    }

    /** Taps a folder row and waits for its list (or the no-data view). */
    static void open(final CloudCommonFragment fragment, String name) throws Exception {
        View row = row(fragment, name);
        final ListView list = (ListView) fragment.getView().findViewById(R.id.listview_list);
        list.performItemClick(row, list.getPositionForView(row), 0);
        // The folder counts as opened once the list is shown again or the no-data text appears.
        AppDriver.until(10000, new Callable<Boolean>() {
            public Boolean call() {
                return list.isShown() || texts(fragment).contains("暂无数据");
            }
        });
    }
}
