/*
 * Hosts a message tab and a contacts tab defined by the TitleTab enum, where each constant's
 * ordinal is its tab position. notify passes sessions and received messages on to the
 * ContactsMessageFragment page and returns its result. When the view state is restored and the web
 * socket manager counts pending messages, the message tab is brought to the front.
 */
package com.yx.flybox.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.yx.flybox.R;
import com.yx.flybox.annotation.BindTitle;
import com.yx.flybox.application.FlyBoxService;
import com.yx.flybox.framework.pager.AbSegmentTabFragment;
import com.yx.flybox.model.MessageReceive;
import com.yx.flybox.model.RecentlySession;
import com.yx.flybox.model.Session;

@BindTitle(R.string.fragment_index_contacts)
public class IndexContactsFragment extends AbSegmentTabFragment {

    private enum TitleTab {
        Message("消息", ContactsMessageFragment.class),
        Contacts("联系人", ContactsFirendsFragment.class);

        private final Class<? extends Fragment> fragment;

        TitleTab(String title, Class<? extends Fragment> fragment) {
            this.title = title;
            this.fragment = fragment;
        }

        private final String title;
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

    public boolean notify(Object object) {
        // Only these three types are forwarded, and any other object returns false without
        // touching the pages.
        if (object instanceof RecentlySession || object instanceof Session || object instanceof MessageReceive) {
            // The cast relies on the page at the Message ordinal being ContactsMessageFragment,
            // which is what the enum declares for that position.
            ContactsMessageFragment fragment = (ContactsMessageFragment) mPagerAdapter.getItem(TitleTab.Message.ordinal());
            return fragment.notify(object);
        }
        return false;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // A positive message count switches both the tab strip and the pager to the message tab,
        // unless that tab is already current.
        if (FlyBoxService.getWebSocketManager().getMessageCount() > 0) {
            if (mTabLayout.getCurrentTab() != TitleTab.Message.ordinal()) {
                mTabLayout.setCurrentTab(TitleTab.Message.ordinal());
                mViewPager.setCurrentItem(TitleTab.Message.ordinal());
            }
        }
    }

}
