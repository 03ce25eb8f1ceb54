/*
 * Checks the corporate tab of the cloud screen and the folder picker. Folders made, renamed and
 * deleted there must show only in that tab, while the personal page stays empty. The picker is
 * then started as the upload screens start it, and recreated after its static fragment class is
 * cleared. It must still list the corporate folder. Selecting that folder must return it as the
 * result and record it, with the corporate flag, in CloudCommonFragment's static fields. segment
 * and find locate a SegmentTabLayout under a view and tap the tab with a given title.
 */
package com.yx.flybox.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.flyco.tablayout.SegmentTabLayout;
import com.yx.flybox.AppDriver;
import com.yx.flybox.R;
import com.yx.flybox.activity.IndexMainActivity;
import com.yx.flybox.framework.pager.AbFragmentActivity;
import com.yx.flybox.model.CloudFile;
import com.yx.flybox.stubserver.StandInServer;
import com.zalvatia.feature.AfIntent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import static com.yx.flybox.fragment.CloudCommonFragmentTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The corporate cloud: browse, and its folder actions; and picking a target cloud folder. */
@RunWith(RobolectricTestRunner.class)
public class CloudCorporateFragmentTest {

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
    public void theCorporateCloudKeepsItsOwnFoldersAndOneIsPickedAsTarget() throws Exception {
        IndexMainActivity main = AppDriver.login("alice", "alice123");
        Fragment cloud = main.getSupportFragmentManager().findFragmentByTag("云盘");
        // The personal page is loaded before switching tabs, so it can be checked later for
        // corporate folders.
        CloudCommonFragment mine = page(main, CloudMineFragment.class);
        segment(cloud.getView(), "企业云盘");
        CloudCommonFragment corp = page(main, CloudCorporateFragment.class);
        // The corporate space starts with no folders.
        assertTrue(texts(corp).contains("暂无数据"));

        // the title bar's add button makes the folder in the tab on screen, renamed there too
        cloud.getView().findViewById(R.id.titlebar_menu).performClick();
        // The &, = and later + in the names must come back unchanged from the server.
        input("公共资料&A=B");
        toast("新建成功");
        cloud.getView().findViewById(R.id.titlebar_menu).performClick();
        input("临时");
        toast("新建成功");
        rowAction(corp, "公共资料&A=B", R.id.expandable_more);
        // Item 0 of the more menu opens the rename input, as the toast that follows confirms.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        input("公共文档 1+1");
        toast("重命名成功");
        // The list order is the one the server returns; here the later folder comes first.
        assertEquals(Arrays.asList("临时", "公共文档 1+1"), names(corp));
        rowAction(corp, "临时", R.id.expandable_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        toast("删除成功");
        assertEquals(Arrays.asList("公共文档 1+1"), names(corp));
        // An empty personal page shows that the corporate folders stayed in their own tab.
        assertTrue("not in my own cloud", names(mine).isEmpty());

        // the folder picker, as the upload screens start it, lists the server's corporate folders
        AbFragmentActivity.startFragmentForResult(IndexCloudFragment.class, 7, "EXTRA_DATA", true);
        // The request that the picker was started with is taken from the main screen's queue, so
        // the picker can be built from it.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        ActivityController<AbFragmentActivity> controller = Robolectric.buildActivity(AbFragmentActivity.class, request).setup();
        // the system kills the process and recreates the picker: the static class is gone
        AbFragmentActivity.mFragmentClazz = null;
        // The recreated picker has to rebuild its fragment from the intent alone, because the
        // static class is now null.
        AbFragmentActivity picker = controller.recreate().get();
        assertEquals("the picker starts as before", View.GONE, picker.findViewById(R.id.module_titlebar).getVisibility());
        Fragment pick = picker.getSupportFragmentManager().findFragmentById(R.id.widget_frame);
        segment(pick.getView(), "企业云盘");
        CloudCommonFragment target = null;
        // The last CloudCorporateFragment among the picker's children is the target page.
        for (Fragment f : pick.getChildFragmentManager().getFragments()) {
            target = f instanceof CloudCorporateFragment ? (CloudCommonFragment) f : target;
        }
        // A second of run time lets the target page load its folder list before it is read.
        AppDriver.run(1000);
        assertEquals(Arrays.asList("公共文档 1+1"), names(target));
        open(target, "公共文档 1+1");
        // The select button must finish the picker with the folder on screen as its result.
        target.getView().findViewById(R.id.commom_cloud_select).performClick();

        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        CloudFile chosen = new AfIntent(shadowOf(picker).getResultIntent()).get("EXTRA_RESULT", CloudFile.class);
        assertEquals("公共文档 1+1", chosen.name);
        // The static last-browse fields must now hold the chosen folder and mark it as a corporate
        // one.
        assertEquals(chosen.id, CloudCommonFragment.mLastBrowseFile.id);
        assertTrue(CloudCommonFragment.mLastIsOrg);
    }

    /** Taps the segment tab with that title under the view. */
    private static void segment(View root, String title) {
        // find searches depth first; with no SegmentTabLayout under the root it returns null, and
        // the loop then throws.
        SegmentTabLayout tabs = find(root);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            // Each child is cast to TextView, and every tab whose title matches is clicked.
            if (title.equals(((TextView) tabs.getChildAt(i)).getText().toString())) {
                tabs.getChildAt(i).performClick();
            }
        }
        // Half a second of run time lets the tab switch settle before its page is used.
        AppDriver.run(500);
    }

    /**
     * Returns the first SegmentTabLayout met in a depth-first walk of the view tree, or null when
     * there is none.
     */
    private static SegmentTabLayout find(View view) {
        if (view instanceof SegmentTabLayout) {
            return (SegmentTabLayout) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            SegmentTabLayout found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
