/*
 * Shows the app agreement screen; the annotations supply its layout and title, and the class adds
 * no behavior of its own.
 */
package com.yx.flybox.activity;

import com.zalvatia.annotation.view.BindLayout;
import com.yx.flybox.R;
import com.yx.flybox.annotation.BindTitle;
import com.yx.flybox.framework.pager.AbLoginedActivity;

@BindLayout( R.layout.activity_app_agreement)
@BindTitle( R.string.activity_app_agreement)
public class AppAgreementActivity extends AbLoginedActivity {



}
