package com.zalvatia.activity.albumn;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvatia.activity.framework.AfActivity;
import com.zalvatia.activity.framework.AfViewable;
import com.zalvatia.feature.AfIntent;
import com.zalvatia.model.Photo;
import com.zalvatia.network.AfImageService;

import java.util.ArrayList;
import java.util.List;

/**
 * A full-screen photo pager. Started with the extras EXTRA_LIST (the photos) and EXTRA_INDEX (the
 * one shown first); shows the caption and "n/total" of the current photo.
 */
public abstract class AfAlbumActivity extends AfActivity implements ViewPager.OnPageChangeListener {

    public static final String EXTRA_LIST = "EXTRA_LIST";
    public static final String EXTRA_INDEX = "EXTRA_INDEX";

    protected ViewPager mViewPager;
    protected AfAlbumPagerAdapter mAdapter;
    protected TextView mTvName;
    protected TextView mTvSize;
    protected TextView mTvDetail;

    /** The content layout (it holds the pager and the text views). */
    protected abstract int getAlbumLayoutId();

    protected abstract TextView getTextViewName(AfViewable viewable);

    protected abstract TextView getTextViewSize(AfViewable viewable);

    protected abstract TextView getTextViewDetail(AfViewable viewable);

    protected abstract ViewPager getViewPager(AfViewable viewable);

    @Override
    protected int getLayoutId() {
        return getAlbumLayoutId();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState, AfIntent intent) throws Exception {
        super.onCreate(savedInstanceState, intent);
        List<Photo> photos = intent.getList(EXTRA_LIST, Photo.class);
        int index = intent.getInt(EXTRA_INDEX, 0);
        mTvName = getTextViewName(this);
        mTvSize = getTextViewSize(this);
        mTvDetail = getTextViewDetail(this);
        mViewPager = getViewPager(this);
        mAdapter = new AfAlbumPagerAdapter(photos == null ? new ArrayList<Photo>() : photos);
        mViewPager.setAdapter(mAdapter);
        mViewPager.addOnPageChangeListener(this);
        if (index > 0 && index < mAdapter.getCount()) {
            mViewPager.setCurrentItem(index, false);
        }
        onPageSelected(mViewPager.getCurrentItem());
    }

    @Override
    public void onPageSelected(int position) {
        if (position < 0 || position >= mAdapter.getCount()) {
            return;
        }
        Photo photo = mAdapter.getItemAt(position);
        String describe = photo.Describe == null ? "" : photo.Describe;
        if (mTvName != null) {
            mTvName.setText(describe);
        }
        if (mTvSize != null) {
            mTvSize.setText((position + 1) + "/" + mAdapter.getCount());
        }
        if (mTvDetail != null) {
            // a photo carries only its caption, shown as the name
            mTvDetail.setText("");
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /** One ImageView per photo, loaded by URL or local path. */
    public class AfAlbumPagerAdapter extends PagerAdapter {

        private final List<Photo> mltPhoto;

        public AfAlbumPagerAdapter(List<Photo> photos) {
            mltPhoto = photos;
        }

        public Photo getItemAt(int position) {
            return mltPhoto.get(position);
        }

        @Override
        public int getCount() {
            return mltPhoto.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView image = new ImageView(container.getContext());
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            container.addView(image, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            AfImageService.bindImage(getItemAt(position).Url, image);
            return image;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
