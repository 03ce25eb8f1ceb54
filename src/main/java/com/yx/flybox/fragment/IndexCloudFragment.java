/*
 * Hosts two cloud drive tabs, personal and corporate, whose titles and fragment classes come from
 * the CloudTab enum in ordinal order. When the fragment is opened for selection, through the
 * EXTRA_DATA extra being true, the title bar shows a back button. Otherwise it shows an add button
 * that asks the current page to create a folder. If the space settings saved by IndexMoreFragment
 * close the user space, the corporate tab is selected on creation. notify passes upload tasks on
 * to every page that is a CloudCommonFragment.
 */
package com.yx.flybox.fragment;

import android.support.v4.app.Fragment;
import android.view.View;

import com.zalvatia.activity.framework.AfView;
import com.zalvatia.annotation.inject.InjectExtra;
import com.zalvatia.feature.AfBundle;
import com.zalvatia.feature.AfIntent;
import com.yx.flybox.application.FlyBoxApplication;
import com.yx.flybox.framework.pager.AbSegmentTabFragment;
import com.yx.flybox.model.SpaceOrganize;
import com.yx.flybox.model.entity.UploadTask;
import com.yx.flybox.module.ModuleTitlebar;

public class IndexCloudFragment extends AbSegmentTabFragment {
    /**
     * This extra is optional; when it is absent the value stays false and the add button path is
     * used.
     */
    @InjectExtra(value = "EXTRA_DATA", necessary = false)
    protected boolean isSelect = false;

    @Override
    protected void onCreated(AfBundle savedInstanceState, AfView rootView) throws Exception {
        super.onCreated(savedInstanceState, rootView);
        if (isSelect) {
            $(mTitlebar.getBtGoBackId()).visible();
        } else {
            mTitlebar.setFunction(ModuleTitlebar.FUNCTION_ADD);
            mTitlebar.setOnAddListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 创建文件夹
                    Fragment fragment = mPagerAdapter.getItem(mViewPager.getCurrentItem());
                    // Only a CloudCommonFragment page can create a folder, so a click on any other
                    // page does nothing.
                    if (fragment instanceof CloudCommonFragment) {
                        ((CloudCommonFragment) fragment).doNewFloder();
                    }
                }
            });
        }
        // 如果有后台配置信息, 且只能看企业空间
        SpaceOrganize spaceOrganize = FlyBoxApplication.getFlyBoxApp().getSpaceOrganize();
        // The tab layout and the view pager are both moved so that the tab strip and the shown
        // page stay in step.
        if (spaceOrganize != null && spaceOrganize.closeUserSpace) {
            int index = CloudTab.Corporate.ordinal();
            if (index != mTabLayout.getCurrentTab()) {
                mTabLayout.setCurrentTab(index);
                mViewPager.setCurrentItem(index);
            }
        }
    }

    /**
     * The order of the constants sets the tab positions, because both getTitles and getGragments
     * use ordinal as the array index, so titles and fragments line up.
     */
    private enum CloudTab {
        Mine("我的云盘", CloudMineFragment.class),
        Corporate("企业云盘", CloudCorporateFragment.class);

        private final Class<? extends Fragment> fragment;

        CloudTab(String title, Class<? extends Fragment> fragment) {
            this.title = title;
            this.fragment = fragment;
        }

        private final String title;
    }

    @Override
    protected String[] getTitles() {
        CloudTab[] values = CloudTab.values();
        String[] titles = new String[values.length];
        for (CloudTab tab : values) {
            titles[tab.ordinal()] = tab.title;
        }
        return titles;
    }

    @Override
    protected Class<? extends Fragment>[] getGragments() {
        CloudTab[] values = CloudTab.values();
        // A raw Class array is created because Java cannot create a generic array, and it is
        // assigned unchecked.
        Class<? extends Fragment>[] fragments = new Class[values.length];
        for (CloudTab tab : values) {
            fragments[tab.ordinal()] = tab.fragment;
        }
        return fragments;
    }

    @Override
    protected void onActivityResult(AfIntent sourceintent, int requestcode, int resultcode) {
        super.onActivityResult(sourceintent, requestcode, resultcode);
    }

    public void notify(Object object) {
        if (object instanceof UploadTask) {
            // 通知全部页卡列表
            for (int i=0; i<mPagerAdapter.getCount(); ++i) {
                Fragment item = mPagerAdapter.getItem(i);
                if (item instanceof CloudCommonFragment) {
                    ((CloudCommonFragment)item).notify(object);
                }
            }
        }
    }
}
