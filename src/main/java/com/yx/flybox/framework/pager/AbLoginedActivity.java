/*
 * A base activity for screens that need a logged-in user: when no login user exists at creation,
 * it finishes and opens the login activity instead of running normal creation.
 */
package com.yx.flybox.framework.pager;

import android.os.Bundle;

import com.zalvatia.feature.AfIntent;
import com.yx.flybox.activity.UserLoginActivity;
import com.yx.flybox.application.FlyBoxApplication;
import com.yx.flybox.model.entity.LoginUser;

public class AbLoginedActivity extends AbActivity {

    protected LoginUser mLoginUser;

    @Override
    protected void onCreate(Bundle bundle, AfIntent intent) throws Exception {
        mLoginUser = FlyBoxApplication.getFlyBoxApp().getLoginUser();
        if (mLoginUser == null) {
            // Only the bundle-only creation runs here, so the intent-based setup of the normal
            // path is skipped before redirecting.
            super.onCreate(bundle);
            this.getActivity().finish();
            this.startActivity(UserLoginActivity.class);
        } else {
            super.onCreate(bundle, intent);
        }
    }

}
