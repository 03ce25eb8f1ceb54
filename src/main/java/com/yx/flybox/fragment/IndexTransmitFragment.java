/*
 * Hosts the upload and download transfer lists as two tabs defined by the TitleTab enum, where
 * each constant's ordinal is its position. skipTo selects the tab that matches a transfer fragment
 * class and refreshes that page. notify refreshes the upload page when it receives an UploadTask.
 */
package com.yx.flybox.fragment;

import android.support.v4.app.Fragment;

import com.zalvatia.application.AfApplication;
import com.zalvatia.fragment.AfListViewFragment;
import com.zalvatia.thread.AfDispatch;
import com.yx.flybox.framework.pager.AbSegmentTabFragment;
import com.yx.flybox.model.entity.UploadTask;

public class IndexTransmitFragment extends AbSegmentTabFragment {

    private enum TitleTab {
        Upload("上传", TransmitUploadFragment.class),
        Download("下载", TransmitDownloadFragment.class);

        private final String title;
        private final Class<? extends Fragment> fragment;

        TitleTab(String title, Class<? extends Fragment> fragment) {
            this.title = title;
            this.fragment = fragment;
        }
    }

    @Override
    protected String[] getTitles() {
        TitleTab[] values = TitleTab.values();
        String[] titles = new String[values.length];
        for (TitleTab tab : values) {
            titles[tab.ordinal()] = tab.title;
        }
        return titles;
    }

    @Override
    protected Class<? extends Fragment>[] getGragments() {
        TitleTab[] values = TitleTab.values();
        Class<? extends Fragment>[] fragments = new Class[values.length];
        for (TitleTab tab : values) {
            fragments[tab.ordinal()] = tab.fragment;
        }
        return fragments;
    }

    public void skipTo(final Class<?> clazz) {
        // The switch runs inside an AfDispatch passed to AfApplication.dispatch rather than
        // directly on the caller's stack.
        AfApplication.dispatch(new AfDispatch() {
            @Override
            protected void onDispatch() {
                // Any class other than the two transfer fragments leaves the index at -1, so
                // nothing is switched or refreshed.
                int index = -1;
                if (TransmitDownloadFragment.class.equals(clazz)) {
                    index = TitleTab.Download.ordinal();
                } else if (TransmitUploadFragment.class.equals(clazz)) {
                    index = TitleTab.Upload.ordinal();
                }
                if (index >= 0) {
                    if (index != mTabLayout.getCurrentTab()) {
                        mTabLayout.setCurrentTab(index);
                        mViewPager.setCurrentItem(index);
                    }
                    // The page is refreshed even when its tab was already current, and the cast
                    // needs every page to be an AfListViewFragment.
                    Fragment item = mPagerAdapter.getItem(index);
                    ((AfListViewFragment) item).onRefresh();
                }
            }
        });
    }

    public void notify(Object object) {
        if (object instanceof UploadTask) {
            // Only an UploadTask triggers a refresh, and the download page is never refreshed
            // here.
            Fragment item = mPagerAdapter.getItem(TitleTab.Upload.ordinal());
            if (item instanceof TransmitUploadFragment) {
                ((TransmitUploadFragment)item).onRefresh();
            }
        }
    }

}
