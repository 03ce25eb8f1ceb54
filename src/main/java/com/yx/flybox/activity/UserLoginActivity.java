/*
 * Runs the login screen: on creation it redirects to service selection when no service is bound,
 * closes at once when a user is already logged in, and otherwise posts a UserLoginTask and
 * prefills the fields from the cache injected under "UserLoginTask". Submitting, or some
 * debug-only long presses, posts a task built with the typed credentials, and every task reports
 * to one shared listener.
 */
package com.yx.flybox.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zalvatia.annotation.inject.Inject;
import com.zalvatia.annotation.view.BindAfterViews;
import com.zalvatia.annotation.view.BindClick;
import com.zalvatia.annotation.view.BindLayout;
import com.zalvatia.annotation.view.BindLongClick;
import com.zalvatia.annotation.view.BindView;
import com.zalvatia.application.AfApplication;
import com.zalvatia.caches.AfPrivateCaches;
import com.zalvatia.feature.AfIntent;
import com.zalvatia.util.java.AfStringUtil;
import com.yx.flybox.R;
import com.yx.flybox.annotation.BindTitle;
import com.yx.flybox.application.FlyBoxApplication;
import com.yx.flybox.application.FlyBoxService;
import com.yx.flybox.framework.network.AbstractRequester;
import com.yx.flybox.framework.pager.AbActivity;
import com.yx.flybox.model.entity.LoginUser;
import com.yx.flybox.task.UserLoginTask;

@BindLayout(R.layout.activity_user_login)
@BindTitle(R.string.activity_user_login)
public class UserLoginActivity extends AbActivity implements View.OnLongClickListener {

    @Inject("UserLoginTask")
    private AfPrivateCaches caches;

    @Override
    protected View getContainer(View view) {
        return view;
    }

    @BindView(R.id.login_username)
    private TextView mTvUsername;

    @BindView(R.id.login_password)
    private TextView mTvPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState, AfIntent intent) throws Exception {
        super.onCreate(savedInstanceState, intent);
        // Opening the selection screen does not stop this method, so the task is still posted and
        // the fields are still prefilled.
        if (! AbstractRequester.isBindedService()) {
            startActivity(BindServiceSelectActivity.class);
        } else if (FlyBoxApplication.getFlyBoxApp().isUserLogin()) {
            getActivity().finish();
            AfApplication.getApp().startForeground();
            return;
        }
        // mlistener is already set here, even though it is declared lower in the class, because
        // field initializers run before any lifecycle callback.
        postTask(new UserLoginTask(mlistener));
        mTvUsername.setText(caches.getString("username", ""));
        mTvPassword.setText(caches.getString("password", ""));
    }

    @BindAfterViews
    private void onCreate() {
        // In debug builds only, a long press on the title fills the test account that the debug
        // build's meta-data "debug.title.username"/"debug.title.password" names, and submits.
        $(mTitlebar.getTitleTextId()).longClicked(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (AfApplication.getApp().isDebug()) {
                    mTvUsername.setText(AfApplication.getApp().getMetaData("debug.title.username", ""));
                    mTvPassword.setText(AfApplication.getApp().getMetaData("debug.title.password", ""));
                    onSubmitClick(view);
                }
                return false;
            }
        });

        // Debug-only: fills the "debug.bind.*" meta-data account and submits; returning false
        // leaves the event unconsumed.
        $(R.id.login_bind_service).longClicked(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (AfApplication.getApp().isDebug()) {
                    mTvUsername.setText(AfApplication.getApp().getMetaData("debug.bind.username", ""));
                    mTvPassword.setText(AfApplication.getApp().getMetaData("debug.bind.password", ""));
                    onSubmitClick(view);
                }
                return false;
            }
        });

        if (AfApplication.getApp().isDebug()) {
            mRootView.setOnLongClickListener(this);
        }
    }


    @BindLongClick(R.id.login_submit)
    @Override
    public boolean onLongClick(View view) {
        // Non-debug long presses are consumed by the return true but do nothing. The submit button
        // swaps in the "debug.submit.*" account; the root view, wired only in debug builds, logs
        // the web socket out and resubmits the current fields.
        if (AfApplication.getApp().isDebug()) {
            if (view.getId() == R.id.login_submit) {
                mTvUsername.setText(AfApplication.getApp().getMetaData("debug.submit.username", ""));
                mTvPassword.setText(AfApplication.getApp().getMetaData("debug.submit.password", ""));
            } else if (view == mRootView) {
                FlyBoxService.getWebSocketManager().logout();
            }
            onSubmitClick(view);
        }
        return true;
    }

    @BindClick(R.id.login_forget_pwd)
    protected void onForgetPwdClick(View v) {
        startActivity(BindServiceSelectActivity.class);
    }

    @BindClick(R.id.login_submit)
    protected void onSubmitClick(View v) {
        // Shared by the button and the debug long presses, which is why the view argument goes
        // unused; a typed username with a blank password gives a toast and posts nothing.
        String username = mTvUsername.getText().toString();
        String password = mTvPassword.getText().toString();
        if (AfStringUtil.isEmpty(username) || AfStringUtil.isEmpty(password)) {
            makeToastShort("请先填写登录信息");
        } else {
            postTask(new UserLoginTask(username, password, mlistener));
        }
    }

    /**
     * One listener handles every task posted here, whichever UserLoginTask constructor built it.
     */
    private UserLoginTask.OnUserLoginListener mlistener = new UserLoginTask.OnUserLoginListener() {

        @Override
        public void onPrepare() {
            showProgressDialog("正在登录...");
        }

        @Override
        public void onUserLogin(LoginUser user) {
            hideProgressDialog();
            // The LoginUser goes back to the caller under "EXTRA_RESULT" before the activity
            // finishes.
            setResultOk("EXTRA_RESULT", user);
            makeToastLong("登录成功");
            getActivity().finish();
            AfApplication.getApp().startForeground();
        }

        @Override
        public void onException(UserLoginTask task) {
            hideProgressDialog();
            makeToastLong("登录失败", task.mException);
        }
    };
}
