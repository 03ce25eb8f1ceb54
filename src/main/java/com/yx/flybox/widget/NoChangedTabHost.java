/*
 * Tab host that refuses to make current the tab whose tag was passed to setNoTabChangedTag. addTab
 * records every tag in the order tabs are added, so index i in mTags matches tab index i.
 * setCurrentTab looks up the index there and returns early when it hits that tag.
 */
package com.yx.flybox.widget;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

/**
 * A FragmentTabHost with one tab that never becomes current (a slot for a button laid over it).
 */
public class NoChangedTabHost extends FragmentTabHost {

    private final List<String> mTags = new ArrayList<>();
    private String mNoTabChangedTag;

    public NoChangedTabHost(Context context) {
        super(context);
    }

    public NoChangedTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNoTabChangedTag(String tag) {
        mNoTabChangedTag = tag;
    }

    @Override
    public void addTab(TabSpec tabSpec, Class<?> clss, Bundle args) {
        mTags.add(tabSpec.getTag());
        super.addTab(tabSpec, clss, args);
    }

    @Override
    public void setCurrentTab(int index) {
        // Out-of-range indexes, and a tag that was never set, fall through to the normal switch.
        if (index >= 0 && index < mTags.size() && mTags.get(index).equals(mNoTabChangedTag)) {
            return;
        }
        super.setCurrentTab(index);
    }
}
