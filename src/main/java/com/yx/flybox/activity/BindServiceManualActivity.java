/*
 * Lets the user bind a server by typing an address or by tapping one from the inherited history
 * list mCachesList. If the history is empty and the app metadata has both andrest.host and
 * andrest.port, onCreate seeds it: two fixed addresses in debug builds, otherwise the metadata
 * host:port. It then lists each entry as a TextView styled like the mContent template. The title
 * bar button and the submit button bind the trimmed typed address; a history entry binds its own
 * text, both through the inherited doBindService.
 */
package com.yx.flybox.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvatia.annotation.view.BindClick;
import com.zalvatia.annotation.view.BindLayout;
import com.zalvatia.annotation.view.BindView;
import com.zalvatia.feature.AfIntent;
import com.yx.flybox.R;
import com.yx.flybox.annotation.BindTitle;
import com.yx.flybox.application.FlyBoxApplication;
import com.yx.flybox.framework.pager.AbBindServiceActivity;

@BindLayout(R.layout.activity_bindservice_manual)
@BindTitle(R.string.activity_bindservice_manual)
public class BindServiceManualActivity extends AbBindServiceActivity {

	@BindView( R.id.bindservice_manual_content)
	private TextView mContent;
	@BindView( R.id.bindservice_manual_container)
	private LinearLayout mContainer;

	@Override
	protected void onCreate(Bundle bundle, AfIntent intent) throws Exception {
		super.onCreate(bundle, intent);
        FlyBoxApplication app = FlyBoxApplication.getFlyBoxApp();
        if (mCachesList.size() == 0 && !TextUtils.isEmpty(app.getMetaData("andrest.host")) && !TextUtils.isEmpty(app.getMetaData("andrest.port"))) {
            if (app.isDebug()) {
                mCachesList.add(new BindHistory("demo.server.example:6080"));
                mCachesList.add(new BindHistory("192.168.1.99:6080"));
            } else {
                // For example, host "a.b" and port "6080" give the entry "a.b:6080".
                mCachesList.add(new BindHistory(app.getMetaData("andrest.host") + ":" + app.getMetaData("andrest.port")));
            }
        }

		if (mCachesList.size()>0) {
			mContainer.removeAllViews();
			for (BindHistory service : mCachesList) {
				TextView textView = new TextView(getActivity());
				textView.setText(service.url);
				int padding_top = mContent.getPaddingTop();
				int padding_bottom = mContent.getPaddingBottom();
				int padding_left = mContent.getPaddingLeft();
				int padding_right = mContent.getPaddingRight();
				textView.setLayoutParams(mContent.getLayoutParams());
				textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContent.getTextSize());
				textView.setTextColor(mContent.getCurrentTextColor());
				textView.setBackgroundDrawable(mContent.getBackground());
				textView.setPadding(padding_left, padding_top, padding_right, padding_bottom);
				// History entries use this activity as their listener, so their clicks take the
				// TextView branch of onClick.
				textView.setOnClickListener(this);
				mContainer.addView(textView);
			}
		}
		mTitlebar.setCustomFunction( "绑定");
		mTitlebar.setOnCustomListener(this);

        // Prefills the last bound address from the cache key KEY_BINDLAST, or leaves the field
        // empty if none is stored.
        $( R.id.bindservice_manual_address).text( mCaches.getString( "KEY_BINDLAST", ""));
	}

	@Override
	@BindClick( R.id.bindservice_manual_submit)
	public void onClick(View view) {
		// The title bar's custom button and the submit button share one path; an empty address
		// only shows a toast.
		if (view.getId()==mTitlebar.getRightTxtId() || view.getId() == R.id.bindservice_manual_submit) {
			String address = $( R.id.bindservice_manual_address).getText().toString().trim();
			if (!TextUtils.isEmpty(address)) {
				doBindService( address);
			} else {
				makeToastLong( "请输入服务器地址");
			}
		} else if (view instanceof TextView) {
			String address = ((TextView) view).getText().toString();
			doBindService( address);
		}
	}
}
