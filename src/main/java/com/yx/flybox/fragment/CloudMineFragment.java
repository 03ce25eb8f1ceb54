/*
 * Lists the user's own cloud space, taking space settings from the application at creation; with
 * closeUserSpace set, loading yields nothing, paging returns an empty list, and the no-data view
 * explains why with closeUserSpaceMsg.
 */
package com.yx.flybox.fragment;

import com.zalvatia.activity.framework.AfView;
import com.zalvatia.bean.Page;
import com.zalvatia.feature.AfBundle;
import com.yx.flybox.api.flybox.SpaceFileApi;
import com.yx.flybox.application.FlyBoxApplication;
import com.yx.flybox.model.CloudFile;
import com.yx.flybox.model.SpaceOrganize;
import com.yx.flybox.model.entity.PageList;

import java.util.ArrayList;
import java.util.List;

public class CloudMineFragment extends CloudCommonFragment {

    private SpaceOrganize mSpaceOrganize;

    @Override
    protected void onCreated(AfBundle bundle, AfView view) throws Exception {
        super.onCreated(bundle, view);

        mFilePathView.setHomeName("我的云盘");
        mTopFile.name = "我的云盘";

        mSpaceOrganize = FlyBoxApplication.getFlyBoxApp().getSpaceOrganize();
    }

    @Override
    protected List<CloudFile> onTaskLoad(boolean refresh) {
        // Skips the base load when the user space is closed.
        if (mSpaceOrganize != null && mSpaceOrganize.closeUserSpace)
            return null;
        return super.onTaskLoad(refresh);
    }

    @Override
    protected PageList<CloudFile> onTaskListByPage(Page page) throws Exception {
        // Queries only when settings are absent or the space is open.
        if (mSpaceOrganize == null || !mSpaceOrganize.closeUserSpace)
            return SpaceFileApi.findMinePage(mCurrentFile, page);
        return new PageList<>(new ArrayList<>(), 0);
    }

    @Override
    public void setNodata() {
        super.setNodata();
        // Runs after super.setNodata so this message is the one left shown.
        if (mSpaceOrganize != null && mSpaceOrganize.closeUserSpace)
            mNodata.setDescription(mSpaceOrganize.closeUserSpaceMsg);
    }

}
