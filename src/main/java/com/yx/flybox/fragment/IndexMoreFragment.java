/*
 * A settings page that shows the user's name, avatar, storage use and image cache size, with
 * entries for about, account, notification sound, cache clearing, logout and profile. onCreated
 * wires the sound checkbox and the pull-down header and measures the cache. onQueryChanged
 * refreshes the user info and starts LoadSpaceTask, which fetches space data in the background,
 * stores it on the application and then fills the progress bar and label. ClearCachesTask empties
 * the image cache and reads the shared mCacheSize field, which updateCachesSize keeps current.
 */
package com.yx.flybox.fragment;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalvatia.activity.framework.AfView;
import com.zalvatia.annotation.view.BindClick;
import com.zalvatia.annotation.view.BindLayout;
import com.zalvatia.annotation.view.BindLongClick;
import com.zalvatia.annotation.view.BindView;
import com.zalvatia.annotation.view.BindViewModule;
import com.zalvatia.application.AfAppSettings;
import com.zalvatia.application.AfApplication;
import com.zalvatia.caches.AfImageCaches;
import com.zalvatia.feature.AfBundle;
import com.zalvatia.layoutbind.AfLayoutCheckBox;
import com.zalvatia.thread.AfHandlerTask;
import com.zalvatia.util.android.AfStatusBarCompat;
import com.zalvatia.util.java.AfFileUtil;
import com.zalvatia.view.AfPullDownLayout;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.yx.flybox.R;
import com.yx.flybox.activity.AppAboutActivity;
import com.yx.flybox.activity.UserAccountActivity;
import com.yx.flybox.activity.UserInformationActivity;
import com.yx.flybox.activity.UserLoginActivity;
import com.yx.flybox.annotation.BindTitle;
import com.yx.flybox.api.UrlApi;
import com.yx.flybox.api.flybox.SpaceApi;
import com.yx.flybox.application.FlyBoxApplication;
import com.yx.flybox.framework.pager.AbFragment;
import com.yx.flybox.model.SpaceOrganize;

import java.util.List;
import java.util.Locale;

@BindTitle(R.string.fragment_index_more)
@BindLayout(R.layout.fragment_index_more)
public class IndexMoreFragment extends AbFragment implements View.OnClickListener, View.OnLongClickListener {

    /**
     * This checkbox row is bound to the notify-sound setting in AfAppSettings.
     */
    @BindViewModule(R.id.index_more_wifi_lyt)
    private AfLayoutCheckBox mLayoutWifi = null;

    @BindView(R.id.index_more_name)
    private TextView mTvNickname;
    @BindView(R.id.index_more_avatar)
    private ImageView mIvAvatar;
    @BindView(R.id.index_more_space_txt)
    private TextView mTvSpace;
    @BindView
    private ProgressBar mPbSpace;
    @BindView
    private ScrollView mScrollview;
    @BindView
    private AfPullDownLayout mPullDown;

    @Override
    protected void onCreated(AfBundle savedInstanceState, AfView rootView) throws Exception {
        super.onCreated(savedInstanceState, rootView);
        AfStatusBarCompat.compatPadding(rootView.getView(),true);
        // 设置监听
        mLayoutWifi.setOnClickListener(this);
        // The checkbox starts from the saved setting, so it shows the current state on every
        // creation.
        mLayoutWifi.setChecked(AfAppSettings.getInstance().isNotifySound());
        mPullDown.setPullToRefreshEnabled(true);
        mPullDown.setPullDownable(mScrollview);
        mPullDown.setOnPullDownListener(new AfPullDownLayout.OnPullDownListener() {
            @Override
            public boolean onPulling(float value, int height, int max) {
                // A negative scroll moves the header content down along with the pull; for
                // example, a 40 px pull gives scrollY -40.
                $(R.id.index_mine_header_lyt).getView().setScrollY(-height);
                return false;
            }

            @Override
            public boolean onRelease(float value, int height, int max) {
                return false;
            }
        });
        // The cache size is measured here and again only after ClearCachesTask finishes.
        updateCachesSize();
    }


    @Override
    public void onQueryChanged() {
        super.onQueryChanged();
        // This requires mLoginUser and its user to be set, since both are used here without
        // checks.
        mTvNickname.setText(mLoginUser.user.name);
        ImageLoader.getInstance().displayImage(UrlApi.userLogo(mLoginUser.user.id), mIvAvatar);
        // 异步获取空间信息
        postTask(new LoadSpaceTask());
    }

    /**
     * The wifi row is not listed in BindClick. Its clicks reach this method through the listener
     * set in onCreated.
     */
    @Override
    @BindClick({R.id.index_more_about, R.id.index_more_account, R.id.index_more_caches_lyt, R.id.index_more_logout, R.id.index_mine_avatar_lyt})
    public void onClick(View view) {
        if (view.getId() == R.id.index_more_about) {
            startActivity(AppAboutActivity.class);
        } else if (view.getId() == R.id.index_more_account) {
            startActivity(UserAccountActivity.class);
        } else if (view.getId() == R.id.index_more_wifi_lyt) {
            // The checkbox's state at click time is saved as the notify sound setting.
            AfAppSettings.getInstance().setNotifySound(mLayoutWifi.isChecked());
        } else if (view.getId() == R.id.index_more_caches_lyt) {
            postTask(new ClearCachesTask());
        } else if (view.getId() == R.id.index_more_logout) {
            doLogout();
        } else if (view.getId() == R.id.index_mine_avatar_lyt) {
            startActivity(UserInformationActivity.class);
        }
    }

    @Override
    @BindLongClick(R.id.index_accounts_layout)
    public boolean onLongClick(View v) {
        // DEBUG状态显示之前的CID
        if (AfApplication.getApp().isDebug()) {
            // This runs only in debug builds and lists the stored client ids in a selection dialog
            // without a handler.
            List<String> clientIds = FlyBoxApplication.getFlyBoxApp().getClientIds();
            doSelectItem("历史C-ID", clientIds.toArray(new String[clientIds.size()]), null);
        }
        // Returning true consumes the long click even when nothing is shown outside debug builds.
        return true;
    }

    /**
     * 退出用户
     */
    private void doLogout() {
        doShowDialog("退出提示", "退出后不能接收消息，确认要退出吗？", "取消", null, "退出", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The user is logged out first, then the host activity is finished and the login
                // screen is started.
                FlyBoxApplication.getFlyBoxApp().logout();
                getActivity().finish();
                startActivity(UserLoginActivity.class);
            }
        });
    }

    /**
     * This is the last measured image cache size. ClearCachesTask reads it to skip clearing when
     * it is zero.
     */
    private int mCacheSize;

    /**
     * 更新缓存大小标签
     */
    private void updateCachesSize() {
        mCacheSize = AfImageCaches.getInstance().getCachesSize();
        $(R.id.index_more_caches).text(AfFileUtil.getFileSize(mCacheSize));
    }

    /**
     * 清除缓存
     */
    public class ClearCachesTask extends AfHandlerTask {
        @Override
        protected boolean onPrepare() {
            // When the last measured size is zero, no dialog is shown and false is returned
            // instead of the base prepare result.
            if (mCacheSize == 0) {
                return false;
            }
            showProgressDialog("正在清除缓存...", true);
            return super.onPrepare();
        }

        @Override
        protected void onWorking() throws Exception {
            AfImageCaches.getInstance().clear();
        }

        @Override
        protected boolean onHandle() {
            hideProgressDialog();
            makeToastShort("清除缓存成功");
            // The cache is measured again so that the label and mCacheSize reflect the cleared
            // cache.
            updateCachesSize();
            return false;
        }
    }

    /**
     * 加载空间信息
     */
    private class LoadSpaceTask extends AfHandlerTask {
        public SpaceOrganize mSpaceOrganize;

        @Override
        protected boolean onHandle() {
            // Only personal space is shown, and null data leaves the bar and the label as they
            // were.
            if (mSpaceOrganize != null && mSpaceOrganize.mySpace != null) {
                long size = mSpaceOrganize.mySpace.size;
                long used = mSpaceOrganize.mySpace.used;
                // The primary progress is reset to 0 so that only the used share shows, as the
                // secondary progress.
                mPbSpace.setProgress(0);
                // Used space is shown as the secondary progress in percent, for example 250 of
                // 1000 gives 25; a size of 0 (no quota) shows 0.
                mPbSpace.setSecondaryProgress(size == 0 ? 0 : (int) ((used * 100) / size));
                // The percent in the label uses float math with one decimal, so 250 of 1000 gives
                // 25.0%. Locale.ENGLISH keeps the decimal separator a dot.
                String space = "个人空间容量 （%s/%s）%.1f%%";
                space = String.format(Locale.ENGLISH, space,
                        AfFileUtil.getFileSize(used),
                        AfFileUtil.getFileSize(size),
                        size == 0 ? 0f : 1f * used / size * 100);
                mTvSpace.setText(space);
            }
            return false;
        }

        @Override
        protected void onWorking() throws Exception {
            mSpaceOrganize = SpaceApi.getMySpaceAndOrgSpace();
            if (mSpaceOrganize != null) {
                // The data is stored on the application, where IndexCloudFragment reads
                // closeUserSpace; null results are not stored.
                FlyBoxApplication.getFlyBoxApp().setSpaceOrganize(mSpaceOrganize);
            }
        }
    }
}
