/*
 * Lets the logged-in user change the password: the title bar OK action and the submit button both
 * call onClick, which validates the three fields and then runs the reset request as a task.
 * Success logs the user out and opens the login screen; failure shows a toast carrying the
 * exception.
 */
package com.yx.flybox.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zalvatia.annotation.view.BindClick;
import com.zalvatia.annotation.view.BindLayout;
import com.zalvatia.annotation.view.BindView;
import com.zalvatia.feature.AfIntent;
import com.zalvatia.thread.AfHandlerTask;
import com.zalvatia.util.java.AfStringUtil;
import com.yx.flybox.R;
import com.yx.flybox.annotation.BindTitle;
import com.yx.flybox.api.UserApi;
import com.yx.flybox.application.FlyBoxApplication;
import com.yx.flybox.framework.pager.AbLoginedActivity;
import com.yx.flybox.module.ModuleTitlebar;

@BindLayout(R.layout.activity_user_changepwd)
@BindTitle(R.string.activity_user_changepwd)
public class UserChangePwdActivity extends AbLoginedActivity
         implements View.OnClickListener {

    @BindView(R.id.user_changepwd_oldpwd)
    private TextView mTvOldPassword;
    @BindView(R.id.user_changepwd_newpwd)
    private TextView mTvNewPassword;
    @BindView(R.id.user_changepwd_confirm)
    private TextView mTvNewConfirm;

    @Override
    protected void onCreate(Bundle savedInstanceState, AfIntent intent) throws Exception {
        super.onCreate(savedInstanceState, intent);
        // FUNCTION_OK turns on the title bar's OK action. That button routes to onClick, the
        // same handler as the submit button.
        mTitlebar.setFunction(ModuleTitlebar.FUNCTION_OK);
        mTitlebar.setOnOkListener(this);
    }

    @BindClick(R.id.user_changepwd_submit)
    @Override
    public void onClick(View v) {
        final String oldpwd = mTvOldPassword.getText().toString();
        String newpwd = mTvNewPassword.getText().toString();
        String confirm = mTvNewConfirm.getText().toString();
        // Checks run in order and stop at the first failure: any empty field, then new and
        // confirmation differing, then a character check on the new password.
        if(AfStringUtil.isEmpty(oldpwd) || AfStringUtil.isEmpty(newpwd) || AfStringUtil.isEmpty(confirm)){
            makeToastShort("请输入密码信息");
        }
        else if(!newpwd.equals(confirm)){
            makeToastShort("两次密码输入不一致");
        }
        else if(!newpwd.matches("[a-z0-9A-Z_\\.\\$@]+")){
            makeToastShort("密码含有非法字符");
        }
        else{
            showProgressDialog("正在重置密码...");
            postTask(new AfHandlerTask() {
                @Override
                protected boolean onHandle() {
                    hideProgressDialog();
                    // After a successful reset the stored login is dropped, so the user must sign
                    // in again with the new password.
                    if(isFinish()){
                        makeToastLong("密码已重置，请登录");
                        FlyBoxApplication.getFlyBoxApp().logout();
                        getActivity().finish();
                        startActivity(UserLoginActivity.class);
                    }
                    else {
                        makeToastLong("密码重置失败", mException);
                    }
                    return false;
                }
                @Override
                protected void onWorking() throws Exception {
                    // The request runs in onWorking; onHandle afterwards branches on isFinish and
                    // reports mException on failure.
                    UserApi.resetPassword(mLoginUser.user.id, oldpwd, newpwd);
                }
            });
        }
    }
}
