/*
 * Shows a four-page full-screen guide in a ViewPager with a page indicator. Each page is a
 * SplashFragment whose background comes from its index. Only the last page shows the start button,
 * which opens the login screen and closes the guide.
 */
package com.yx.flybox.activity;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvatia.activity.framework.AfView;
import com.zalvatia.annotation.inject.InjectExtra;
import com.zalvatia.annotation.view.BindAfterViews;
import com.zalvatia.annotation.view.BindClick;
import com.zalvatia.annotation.view.BindLayout;
import com.zalvatia.annotation.view.BindView;
import com.zalvatia.feature.AfBundle;
import com.zalvatia.fragment.AfTabFragment;
import com.flyco.pageindicator.indicator.FlycoPageIndicaor;
import com.yx.flybox.R;
import com.yx.flybox.framework.pager.AbActivity;

import java.util.ArrayList;

@BindLayout(R.layout.activity_index_guided)
public class IndexGuidedActivity extends AbActivity {
	@BindView(R.id.guided_viewpager)
	private ViewPager mViewPager;
	@BindView(R.id.guided_indicator)
	private FlycoPageIndicaor mIndicator;
	private SplashPagerAdapter mAdapter;

	@BindAfterViews
	protected void onCreate() throws Exception {
		// On API 23 and above, the status bar gets dark icons and the layout extends under it, so
		// the page images fill the screen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		}
		// The adapter creates its four fragments up front, and getItem returns those same
		// instances.
		mAdapter = new SplashPagerAdapter(getSupportFragmentManager());
		mViewPager.setAdapter(mAdapter);
		mIndicator.setViewPager(mViewPager);
	}

	public class SplashPagerAdapter extends FragmentPagerAdapter {
		private ArrayList<Fragment> mFragments = new ArrayList<Fragment>();

		public SplashPagerAdapter(FragmentManager fm) {
			super(fm);
			// Indexes 0 to 3 must match the four entries in imageIds; a larger index would fail
			// when onCreated reads the array.
			mFragments.add(new SplashFragment().setIndex(0));
			mFragments.add(new SplashFragment().setIndex(1));
			mFragments.add(new SplashFragment().setIndex(2));
			mFragments.add(new SplashFragment().setIndex(3));
		}

		@Override
		public Fragment getItem(int position) {
			return mFragments.get(position);
		}

		@Override
		public int getCount() {
			return mFragments.size();
		}
	}

	public static class SplashFragment extends AfTabFragment {
		// Read back from the arguments, so a fragment that the system recreates keeps its page.
		@InjectExtra("EXTRA_INDEX")
		private int index;
		/**
		 * Page backgrounds in page order; the last entry, index 3, is the page that shows the
		 * start button.
		 */
		private int[] imageIds = { R.mipmap.image_splash_1, R.mipmap.image_splash_2, R.mipmap.image_splash_3, R.mipmap.image_splash_4 };
		@BindView(R.id.guided_start)
		private TextView mTvStart;

		public SplashFragment setIndex(int index) {
			this.index = index;
			Bundle args = new Bundle();
			args.putInt("EXTRA_INDEX", index);
			setArguments(args);
			return this;
		}

		@Override
		protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
			return inflater.inflate(R.layout.activity_index_guided_page, null);
		}

		@Override
		protected void onCreated(AfBundle mCache, AfView $) throws Exception {
			// With four images this is true only for index 3.
			if (index == imageIds.length - 1) {
				mTvStart.setVisibility(View.VISIBLE);
			} else {
				mTvStart.setVisibility(View.GONE);
			}
			mRootView.setBackgroundResource(imageIds[index]);
		}

		@BindClick(R.id.guided_start)
		protected void onClick(View v) {
			// The guide activity finishes after starting login, so Back does not return to the
			// guide.
			getAfActivity().startActivity(UserLoginActivity.class);
			getActivity().finish();
		}
	}
}
