package com.zalvatia.fragment;

import android.widget.AbsListView;

import com.zalvatia.activity.framework.AfPageable;
import com.zalvatia.layoutbind.AfFrameSelector;
import com.zalvatia.layoutbind.AfModuleNodata;
import com.zalvatia.layoutbind.AfModuleProgress;

/**
 * AfListViewFragment with default views: the first AbsListView of the layout, and no progress or
 * no-data frames (the list stays shown).
 */
public abstract class AfListViewFragmentImpl<T> extends AfListViewFragment<T> {

    @Override
    protected AbsListView findListView(AfPageable pageable) {
        return findAbsListView(mRootView);
    }

    @Override
    protected AfFrameSelector newAfFrameSelector(AfPageable pageable) {
        return null;
    }

    @Override
    protected AfModuleProgress newModuleProgress(AfPageable pageable) {
        return null;
    }

    @Override
    protected AfModuleNodata newModuleNodata(AfPageable pageable) {
        return null;
    }
}
