/*
 * Shows the logged-in user's display name, account name and avatar, and opens the password-change
 * screen from its button.
 */
package com.yx.flybox.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvatia.annotation.view.BindClick;
import com.zalvatia.annotation.view.BindLayout;
import com.zalvatia.annotation.view.BindView;
import com.zalvatia.feature.AfIntent;
import com.zalvatia.network.AfImageService;
import com.yx.flybox.R;
import com.yx.flybox.annotation.BindTitle;
import com.yx.flybox.api.UrlApi;
import com.yx.flybox.framework.pager.AbLoginedActivity;

@BindLayout(R.layout.activity_user_account)
@BindTitle(R.string.activity_user_account)
public class UserAccountActivity extends AbLoginedActivity
         implements View.OnClickListener {

    @BindView(R.id.account_name)
    private TextView mTvNickname;
    @BindView(R.id.account_id)
    private TextView mTvAccount;
    @BindView(R.id.account_avatar)
    private ImageView mIvAvatar;

    @Override
    protected void onCreate(Bundle savedInstanceState, AfIntent intent) throws Exception {
        super.onCreate(savedInstanceState, intent);
        // The display name comes from the nested user record, while the account label uses the
        // login's own name.
        mTvNickname.setText(mLoginUser.user.name);
        mTvAccount.setText(mLoginUser.name);
        // Loads the avatar from the user-logo URL built from the user id, passing the default
        // avatar resource.
        AfImageService.bindImage(UrlApi.userLogo(mLoginUser.user.id), mIvAvatar, R.mipmap.image_avatar);
    }

    @BindClick(R.id.user_change_password)
    @Override
    public void onClick(View v) {
        startActivity(UserChangePwdActivity.class);
    }
}
