package com.yx.flybox.fragment;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.TextView;

import com.yx.flybox.AppDriver;
import com.yx.flybox.R;
import com.yx.flybox.activity.IndexMainActivity;
import com.yx.flybox.application.FlyBoxService;
import com.yx.flybox.framework.pager.AbFragmentActivity;
import com.yx.flybox.stubserver.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import static com.yx.flybox.fragment.CloudCommonFragmentTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Browse, create, rename, move and delete in the personal cloud (move through the select-mode folder picker). */
@RunWith(RobolectricTestRunner.class)
public class CloudMineFragmentTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = AppDriver.startServer();
        AppDriver.bind(server);
    }

    @After
    public void tearDown() {
        // The first test stops the server itself and clears the field, so there is nothing left to
        // stop.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void foldersAreCreatedRenamedMovedAndDeletedInMyCloud() throws Exception {
        IndexMainActivity main = AppDriver.login("alice", "alice123");
        Fragment cloud = main.getSupportFragmentManager().findFragmentByTag("云盘");
        CloudCommonFragment mine = page(main, CloudMineFragment.class);
        // an empty space shows the no-data view
        assertTrue(texts(mine).contains("暂无数据"));

        // the title bar's add button makes a folder at the top; its name keeps its & and =
        cloud.getView().findViewById(R.id.titlebar_menu).performClick();
        // The folder name keeps its & and =, checked in the list below.
        input("资料&A=B");
        toast("新建成功");
        cloud.getView().findViewById(R.id.titlebar_menu).performClick();
        input("归档");
        toast("新建成功");
        // Both new folders are listed, 归档 first.
        assertEquals(Arrays.asList("归档", "资料&A=B"), names(mine));

        // row actions › more › rename, to a name with a +
        rowAction(mine, "资料&A=B", R.id.expandable_more);
        // Item 0 of the more menu is rename.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AppDriver.run(100);
        input("文档+1");
        toast("重命名成功");
        assertEquals(Arrays.asList("归档", "文档+1"), names(mine));

        // more › move opens the folder picker (same fragment, select mode)
        rowAction(mine, "文档+1", R.id.expandable_more);
        // Item 1 of the more menu is move.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AppDriver.run(100);
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        // The picker is started for result; the test launches it by hand from that request.
        AbFragmentActivity picker = (AbFragmentActivity) AppDriver.launch(pick);
        // The picker's first fragment is the personal cloud page in select mode.
        final CloudMineFragment target = (CloudMineFragment) picker.getSupportFragmentManager().getFragments().get(0);
        AppDriver.until(10000, new Callable<Boolean>() {
            public Boolean call() {
                return target.mCurrentFile.files != null;
            }
        });
        // The folder being moved cannot be chosen as its own target.
        assertEquals("the moving folder is hidden", Arrays.asList("归档"), names(target));
        open(target, "归档");
        picker.findViewById(R.id.commom_cloud_select).performClick();
        assertTrue(picker.isFinishing());
        // The picker's result is handed back to the main screen by hand.
        shadowOf(main).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        toast("移动成功");
        assertEquals(Arrays.asList("归档"), names(mine));

        // browsing into the target lists what the server now holds there; the path bar shows it
        open(mine, "归档");
        assertEquals(Arrays.asList("文档+1"), names(mine));
        // The path bar's first child holds the crumbs: 0 is home, 1 the folder open now.
        ViewGroup path = (ViewGroup) mine.mFilePathView.getChildAt(0);
        assertEquals("我的云盘", ((TextView) path.getChildAt(0)).getText().toString());
        assertEquals("归档", ((TextView) path.getChildAt(1)).getText().toString());

        // delete with confirmation
        rowAction(mine, "文档+1", R.id.expandable_delete);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        toast("删除成功");
        assertEquals(Arrays.asList(), names(mine));

        // the path bar's home goes back to the top; the emptied folder is asked of the server again
        path.getChildAt(0).performClick();
        assertEquals(Arrays.asList("归档"), names(mine));
        open(mine, "归档");
        assertEquals(Arrays.asList(), names(mine));
        assertTrue(texts(mine).contains("暂无数据"));

        // a pull-down at the top reloads it and caches it for the user: a new main screen shows
        // it with the server gone
        path.getChildAt(0).performClick();
        // Called directly, standing in for a pull-down.
        mine.onRefresh();
        AppDriver.run(1000);
        server.stop();
        // Cleared so tearDown does not stop the server a second time.
        server = null;
        // With the server down, this new main screen can only list 归档 from the cache the refresh
        // left.
        IndexMainActivity again = AppDriver.launch(IndexMainActivity.class);
        assertEquals(Arrays.asList("归档"), names(page(again, CloudMineFragment.class)));
    }

    /** Delete while an upload into the folder on screen finishes and reloads it: the confirmed file goes, and only it. */
    @Test
    public void theConfirmedFileGoesFromAListThatAnUploadReloaded() throws Exception {
        // bob: the app's caches outlive a test in this JVM, and the case above needs alice's empty
        IndexMainActivity main = AppDriver.login("bob", "bob123");
        // Loaded before any upload, so each upload below can wait on the page listing its file.
        CloudCommonFragment mine = page(main, CloudMineFragment.class);
        upload(main, mine, "a.txt");
        upload(main, mine, "b.txt");
        rowAction(mine, "a.txt", R.id.expandable_delete);
        // The confirm dialog stays open while the c.txt upload finishes and reloads the list under
        // it.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        upload(main, mine, "c.txt");
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        toast("删除成功");
        // Only a.txt goes; c.txt, uploaded last, heads the list and b.txt stays.
        assertEquals(Arrays.asList("c.txt", "b.txt"), names(mine));
    }

    /** Uploads a small file into the top folder and waits until the page lists it. */
    private static void upload(IndexMainActivity main, final CloudCommonFragment page, final String name) throws Exception {
        File local = new File(main.getCacheDir(), name);
        // The file holds its own name as its content.
        Files.write(local.toPath(), name.getBytes("UTF-8"));
        // An empty folder id uploads into the top folder, the one the page shows.
        FlyBoxService.getUploadManager().addTask("", local.getPath(), name, false);
        AppDriver.until(20000, new Callable<Boolean>() {
            public Boolean call() {
                return names(page).contains(name);
            }
        });
    }
}
