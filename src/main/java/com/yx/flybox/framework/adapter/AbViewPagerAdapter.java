/*
 * Builds each page's fragment lazily from its class and caches it by position; the page count is
 * the number of classes. FragmentPagerAdapter calls getItem only when its FragmentManager has no
 * fragment for a position. instantiateItem overwrites the cache with the fragment the manager
 * actually returns, including one restored after recreation. A later getItem(position) therefore
 * yields the fragment on screen, not a fresh instance.
 */
package com.yx.flybox.framework.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

/**
 * Pages of fragments made from their classes; getItem always returns the live page.
 */
public class AbViewPagerAdapter extends FragmentPagerAdapter {

    private final Class<? extends Fragment>[] mClasses;
    private final Fragment[] mFragments;

    public AbViewPagerAdapter(FragmentManager fm, Class<? extends Fragment>[] classes) {
        super(fm);
        mClasses = classes;
        mFragments = new Fragment[classes.length];
    }

    @Override
    public Fragment getItem(int position) {
        if (mFragments[position] == null) {
            try {
                // Requires a no-argument constructor the adapter can call; any failure is rethrown
                // as IllegalStateException.
                mFragments[position] = mClasses[position].newInstance();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return mFragments[position];
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        // Records the fragment that the manager actually attached, whether reused or newly
        // created.
        mFragments[position] = fragment;
        return fragment;
    }

    @Override
    public int getCount() {
        return mClasses.length;
    }
}
