/*
 * Main screen after login, built on a custom tab host with one tab per IndexTab. The Add tab has
 * no fragment and an invisible indicator, and a separate add button opens the quick-option upload
 * dialog. notify routes events: message-related data refreshes an unread badge on the Contacts tab
 * and is passed to that fragment, and upload tasks are passed to the Cloud and Transmit fragments.
 * skipTo switches to the Transmit tab and passes it the target page class, waiting for the
 * fragment if it does not exist yet. Fragments are found by tag, and the tag is the tab title, so
 * titles must stay unique.
 */
package com.yx.flybox.activity;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.zalvatia.activity.AfMainViewPagerActivity;
import com.zalvatia.annotation.view.BindClick;
import com.zalvatia.annotation.view.BindLayout;
import com.zalvatia.annotation.view.BindView;
import com.zalvatia.feature.AfIntent;
import com.zalvatia.thread.AfDispatch;
import com.zalvatia.thread.AfHandlerTask;
import com.yx.flybox.R;
import com.yx.flybox.application.FlyBoxApplication;
import com.yx.flybox.application.FlyBoxService;
import com.yx.flybox.application.WebSocketManager;
import com.yx.flybox.dialog.QuickOptionDialog;
import com.yx.flybox.fragment.IndexCloudFragment;
import com.yx.flybox.fragment.IndexContactsFragment;
import com.yx.flybox.fragment.IndexMoreFragment;
import com.yx.flybox.fragment.IndexTransmitFragment;
import com.yx.flybox.fragment.TransmitDownloadFragment;
import com.yx.flybox.fragment.TransmitUploadFragment;
import com.yx.flybox.model.MessageReceive;
import com.yx.flybox.model.RecentlySession;
import com.yx.flybox.model.Session;
import com.yx.flybox.model.entity.LoginUser;
import com.yx.flybox.model.entity.UploadTask;
import com.yx.flybox.view.BadgeView;
import com.yx.flybox.widget.NoChangedTabHost;

@BindLayout(R.layout.activity_index_main)
public class IndexMainActivity extends AfMainViewPagerActivity {
    private FragmentManager mFragmentManager;
    @BindView
    private NoChangedTabHost mTabHost = null;
    private BadgeView mBvNotice;

    @Override
    protected void onCreate(Bundle bundle, AfIntent intent) throws Exception {
        // With no logged-in user, only the one-argument super.onCreate runs. No tabs are built,
        // and the screen closes and opens login instead.
        LoginUser mLoginUser = FlyBoxApplication.getFlyBoxApp().getLoginUser();
        if (mLoginUser == null) {
            super.onCreate(bundle);
            getActivity().finish();
            startActivity(UserLoginActivity.class);
        } else {
            super.onCreate(bundle, intent);
            onActivityCreate(bundle, intent);
            // Sends a RecentlySession through the message branch of notify so the badge shows the
            // current count; notify ignores it unless isResume() holds.
            notify(new RecentlySession());
        }
    }

    protected void onActivityCreate(Bundle bundle, AfIntent intent) throws Exception {
        mFragmentManager = getSupportFragmentManager();
        mTabHost.setup(this, mFragmentManager, R.id.index_pager);
        // setShowDividers exists only from API 11, the first level above GINGERBREAD_MR1.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            mTabHost.getTabWidget().setShowDividers(LinearLayout.SHOW_DIVIDER_NONE);
        }
        initTabs();
        // Starts on the first tab, Cloud.
        mTabHost.setCurrentTab(0);
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            public void onTabChanged(String tabId) {
                // Marks only the current indicator as selected, then asks for the options menu to
                // be rebuilt for the new tab.
                int size = mTabHost.getTabWidget().getTabCount();
                for (int i = 0; i < size; i++) {
                    View v = mTabHost.getTabWidget().getChildAt(i);
                    if (i == mTabHost.getCurrentTab()) {
                        v.setSelected(true);
                    } else {
                        v.setSelected(false);
                    }
                }
                supportInvalidateOptionsMenu();
            }
        });
    }

    @SuppressWarnings("deprecation")
    public boolean notify(Object data) {
        // Data sent while the screen is not resumed is dropped; the method returns false in every
        // case.
        if (isResume()) {

            if (data instanceof RecentlySession || data instanceof Session || data instanceof MessageReceive) {
                WebSocketManager webSocketManager = FlyBoxService.getWebSocketManager();

                int count = webSocketManager.getMessageCount();
                if (count > 0) {
                    // A count of 1 to 9 is shown as is, 10 or more shows "9+", and 0 or less
                    // clears and hides the badge.
                    if (count < 10)
                        mBvNotice.setText(String.valueOf(count));
                    else
                        mBvNotice.setText("9+");
                    mBvNotice.show();
                } else {
                    mBvNotice.setText("");
                    mBvNotice.hide();
                }
                // The instanceof test also covers null, when the Contacts tab's fragment has not
                // been created yet.
                Fragment indexContactsFragment = mFragmentManager.findFragmentByTag(IndexTab.Contacts.title);
                if (indexContactsFragment instanceof IndexContactsFragment) {
                    ((IndexContactsFragment) indexContactsFragment).notify(data);
                }
            } else if (data instanceof UploadTask) {
                Fragment indexCloudFragment = mFragmentManager.findFragmentByTag(IndexTab.Cloud.title);
                if (indexCloudFragment instanceof IndexCloudFragment) {
                    ((IndexCloudFragment) indexCloudFragment).notify(data);
                }
                Fragment indexTransmitFragment = mFragmentManager.findFragmentByTag(IndexTab.Transmit.title);
                if (indexTransmitFragment instanceof IndexTransmitFragment) {
                    ((IndexTransmitFragment) indexTransmitFragment).notify(data);
                }
            }
        }
        return false;
    }

    public void skipTo(final Class<?> clazz) {
        dispatchAfterResume(new AfDispatch() {
            @Override
            protected void onDispatch() {
                // Only the download and upload page classes are handled; any other class is
                // ignored.
                if (TransmitDownloadFragment.class.equals(clazz) || TransmitUploadFragment.class.equals(clazz)) {
                    if (mTabHost.getCurrentTab() != IndexTab.Transmit.ordinal()) {
                        mTabHost.setCurrentTab(IndexTab.Transmit.ordinal());
                    }
                    Fragment indexTransmitFragment = mFragmentManager.findFragmentByTag(IndexTab.Transmit.title);
                    // Unlike notify, this casts without an instanceof check, so a fragment tagged
                    // with the Transmit title is assumed to be an IndexTransmitFragment.
                    if (indexTransmitFragment != null) {
                        ((IndexTransmitFragment) indexTransmitFragment).skipTo(clazz);
                    } else {
                        // The Transmit fragment may not exist yet right after switching tabs, so a
                        // background task polls every 500 ms until it appears, then hands over on
                        // the main thread. It stops when this screen closes before the fragment is
                        // added.
                        postTask(new AfHandlerTask() {
                            Fragment fragment;

                            @Override
                            protected void onWorking() throws Exception {
                                // The loop ends when the fragment appears or when isRecycled()
                                // reports the task is done, which keeps it from spinning after the
                                // screen goes away.
                                while (!isRecycled()) {
                                    Thread.sleep(500);
                                    fragment = mFragmentManager.findFragmentByTag(IndexTab.Transmit.title);
                                    if (fragment != null) {
                                        break;
                                    }
                                }
                            }

                            @Override
                            protected boolean onHandle() {
                                // fragment stays null when the loop ended without finding it, so
                                // nothing is forwarded.
                                if (fragment != null) {
                                    ((IndexTransmitFragment) fragment).skipTo(clazz);
                                }
                                return false;
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Tabs are added in IndexTab declaration order, so each tab's index equals its ordinal, which
     * skipTo relies on.
     */
    private void initTabs() {
        IndexTab[] tabs = IndexTab.values();
        int size = tabs.length;
        for (int i = 0; i < size; i++) {
            IndexTab mainTab = tabs[i];
            TabHost.TabSpec tab = mTabHost.newTabSpec(mainTab.title);
            View indicator = LayoutInflater.from(getActivity()).inflate(R.layout.tab_indicator, null);
            TextView title = (TextView) indicator.findViewById(R.id.tab_title);
            ImageView image = (ImageView) indicator.findViewById(R.id.tab_img);
            title.setText(mainTab.title);
            image.setImageResource(mainTab.iconid);

            // A tab with no fragment keeps its layout slot but shows nothing, and its tag is
            // registered through setNoTabChangedTag on the custom tab host.
            if (mainTab.fragmentc == null) {
                indicator.setVisibility(View.INVISIBLE);
                mTabHost.setNoTabChangedTag(mainTab.title);
            }
            tab.setIndicator(indicator);
            // The factory returns an empty placeholder view; the tab's real content is the
            // fragment class passed to addTab.
            tab.setContent(new TabHost.TabContentFactory() {
                @Override
                public View createTabContent(String tag) {
                    return new View(IndexMainActivity.this.getActivity());
                }
            });
            mTabHost.addTab(tab, mainTab.fragmentc, null);

            // The badge is attached to the tab_mes view of the Contacts indicator. mBvNotice is
            // set only here, so notify needs initTabs to have run first.
            if (mainTab.equals(IndexTab.Contacts)) {
                View cn = indicator.findViewById(R.id.tab_mes);
                mBvNotice = new BadgeView(getActivity(), cn);
                mBvNotice.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
                mBvNotice.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                mBvNotice.setBackgroundResource(R.mipmap.notification_bg);
                mBvNotice.setGravity(Gravity.CENTER);
            }
            // A press on the tab that is already current calls the fragment's onTabReselect, if it
            // implements the interface, and consumes the touch. Every other touch returns false so
            // normal tab switching goes ahead.
            mTabHost.getTabWidget().getChildAt(i).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    boolean value = false;
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (v.equals(mTabHost.getCurrentTabView())) {
                            Fragment fragment = mFragmentManager.findFragmentByTag(mTabHost.getCurrentTabTag());
                            if (fragment != null && fragment instanceof OnTabReselectListener) {
                                OnTabReselectListener listener = (OnTabReselectListener) fragment;
                                listener.onTabReselect();
                                value = true;
                            }
                        }
                    }
                    return value;
                }
            });
        }
    }

    @BindClick(R.id.index_bottom_add)
    public void onClick(View v) {
        QuickOptionDialog dialog = new QuickOptionDialog(IndexMainActivity.this);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setClickListener(new QuickOptionDialog.OnQuickOptionformClick() {
            @Override
            public void onQuickOptionClick(int eid) {
                // Each quick option opens its own selection screen; clicks with any other id do
                // nothing.
                if (eid == R.id.quick_image) {
                    startActivity(SelectAlbumActivity.class);
                } else if (eid == R.id.quick_video) {
                    startActivity(UploadVideoBucketActivity.class);
                } else if (eid == R.id.quick_docment) {
                    startActivity(UploadFileSelectActivity.class);
                }
            }
        });
        dialog.show();
    }

    /**
     * Declaration order fixes tab positions, and title is both the visible label and the fragment
     * tag used by the lookups.
     */
    private enum IndexTab {
        Cloud("云盘", IndexCloudFragment.class, R.drawable.index_cloud),
        Contacts("联系人", IndexContactsFragment.class, R.drawable.index_contacts),
        Add("添加", null, R.drawable.index_contacts),
        Transmit("传输列表", IndexTransmitFragment.class, R.drawable.index_transmit),
        More("更多", IndexMoreFragment.class, R.drawable.index_more);

        private final Class<? extends Fragment> fragmentc;
        private final int iconid;
        private final String title;

        IndexTab(String title, Class<? extends Fragment> fragment, int iconid) {
            this.title = title;
            this.fragmentc = fragment;
            this.iconid = iconid;
        }
    }

    /**
     * Implemented by tab fragments that want to react when their own tab is pressed again.
     */
    public interface OnTabReselectListener {
        public void onTabReselect();
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    protected void onActivityResult(AfIntent intent, int requestcode, int resultcode) throws Exception {
        super.onActivityResult(intent, requestcode, resultcode);
    }
}
