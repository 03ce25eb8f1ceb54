/*
 * A tab fragment that keeps a segment tab bar and a ViewPager in step in both directions.
 * Selecting a tab moves the pager with a smooth scroll, and each selected page marks its tab as
 * current. Subclasses supply the tab titles and the fragment classes; the adapter built from those
 * classes is created once and reused when onCreated runs again.
 */
package com.yx.flybox.framework.pager;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.zalvatia.activity.framework.AfView;
import com.zalvatia.annotation.view.BindLayout;
import com.zalvatia.annotation.view.BindView;
import com.zalvatia.feature.AfBundle;
import com.flyco.tablayout.SegmentTabLayout;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.yx.flybox.R;
import com.yx.flybox.framework.adapter.AbViewPagerAdapter;

@BindLayout(R.layout.fragment_index_segmenttab)
public abstract class AbSegmentTabFragment extends AbFragment implements ViewPager.OnPageChangeListener {

    @BindView
    protected ViewPager mViewPager;
    @BindView
    protected SegmentTabLayout mTabLayout;
    protected AbViewPagerAdapter mPagerAdapter;

    protected abstract String[] getTitles();
    /**
     * Expected to line up with getTitles by index, so tab i shows page i.
     */
    protected abstract Class<? extends Fragment>[] getGragments();

    @Override
    protected void onCreated(AfBundle bundle, AfView afview) throws Exception {
        super.onCreated(bundle,afview);
        mTabLayout.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                mViewPager.setCurrentItem(position,true);
            }
            @Override
            public void onTabReselect(int position) {
            }
        });
        mTabLayout.setTabData(getTitles());
        // The adapter is built only on the first onCreated and reused afterwards, using the child
        // fragment manager so the pages belong to this fragment.
        if (mPagerAdapter == null) {
            mPagerAdapter = new AbViewPagerAdapter(this.getChildFragmentManager(),getGragments());
        }
        mViewPager.setAdapter(mPagerAdapter);
        // This listener completes the two-way link; onPageSelected pushes the pager position back
        // to the tab bar.
        mViewPager.addOnPageChangeListener(this);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        mTabLayout.setCurrentTab(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

}
