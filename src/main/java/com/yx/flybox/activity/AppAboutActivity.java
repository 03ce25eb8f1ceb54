/*
 * Shows the about screen: on create it fills the version label with the version from AfApplication
 * inside a fixed "Android V … 版本" text. Tapping the agreement entry opens AppAgreementActivity.
 */
package com.yx.flybox.activity;

import android.os.Bundle;
import android.view.View;

import com.zalvatia.annotation.view.BindClick;
import com.zalvatia.annotation.view.BindLayout;
import com.zalvatia.application.AfApplication;
import com.zalvatia.feature.AfIntent;
import com.yx.flybox.R;
import com.yx.flybox.annotation.BindTitle;
import com.yx.flybox.framework.pager.AbLoginedActivity;

@BindLayout( R.layout.activity_app_about)
@BindTitle( R.string.activity_app_about)
public class AppAboutActivity extends AbLoginedActivity {

	@Override
	protected void onCreate(Bundle bundle, AfIntent intent) throws Exception {
		super.onCreate(bundle, intent);
		$(R.id.about_current_version).text("Android V"+AfApplication.getVersion()+" 版本");

	}
	@BindClick( R.id.about_agreement)
	protected void onAgreementClick(View v){
		startActivity(AppAgreementActivity.class);
	}
}
