/*
 * Lets the user pick files from the base selector's list and hands their absolute paths back to
 * the caller; the title bar's custom button is labelled "send" and its clicks are routed to
 * onClick here.
 */
package com.yx.flybox.activity;

import android.os.Bundle;
import android.view.View;

import com.zalvatia.feature.AfIntent;
import com.zalvatia.util.java.AfCollections;
import com.yx.flybox.framework.pager.AbSelectFileActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 文件选择页
 */
public class SelectFileActivity extends AbSelectFileActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState, AfIntent intent) throws Exception {
        super.onCreate(savedInstanceState, intent);
        mTitlebar.setCustomFunction("发送");
        mTitlebar.setOnCustomListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the title bar's right text reacts: with nothing ticked a toast asks for files and
        // the page stays open, otherwise the paths are returned under EXTRA_RESULT and the page
        // finishes.
        if (v.getId() == mTitlebar.getRightTxtId()) {
            List<File> models = mAdapter.peekSelectedItems();
            if (AfCollections.isEmpty(models)) {
                makeToastLong("请选择要上传的文件");
            } else {
                List<String> list = new ArrayList<>();
                for (File file : models) list.add(file.getAbsolutePath());
                setResultOk("EXTRA_RESULT", list);
                getActivity().finish();
            }
        }
    }
}
