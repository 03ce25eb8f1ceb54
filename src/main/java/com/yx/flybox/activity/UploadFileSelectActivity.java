/*
 * Lets the user tick local files in the base file selector and queues them for upload to a cloud
 * folder. The destination starts as the last browsed cloud folder, can be changed through
 * IndexCloudFragment, and the new choice returns in onActivityResult. Submitting checks selection,
 * folder and upload manager, asks for confirmation, adds one upload task per file in a background
 * task, then finishes and moves to the upload transfer page.
 */
package com.yx.flybox.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.zalvatia.annotation.view.BindClick;
import com.zalvatia.annotation.view.BindLayout;
import com.zalvatia.feature.AfIntent;
import com.zalvatia.thread.AfDataTask;
import com.zalvatia.util.java.AfCollections;
import com.yx.flybox.R;
import com.yx.flybox.annotation.BindTitle;
import com.yx.flybox.application.FlyBoxApplication;
import com.yx.flybox.application.FlyBoxService;
import com.yx.flybox.fragment.CloudCommonFragment;
import com.yx.flybox.fragment.IndexCloudFragment;
import com.yx.flybox.fragment.TransmitUploadFragment;
import com.yx.flybox.framework.pager.AbFragmentActivity;
import com.yx.flybox.framework.pager.AbSelectFileActivity;
import com.yx.flybox.model.CloudFile;
import com.yx.flybox.upload.UploadManager;
import com.yx.flybox.view.FilePathView;

import java.io.File;
import java.util.List;

/**
 * 选择文件页
 */
@BindLayout(R.layout.activity_upload_select_file)
@BindTitle(R.string.activity_file_select)
public class UploadFileSelectActivity
        extends AbSelectFileActivity
        implements FilePathView.IFilePathListener {

    /**
     * Request code that identifies the folder picker's reply.
     */
    private static final int REQUEST_PATH = 10;
    /**
     * Destination folder, possibly null until the user chooses one; its id is the target of every
     * queued file.
     */
    private CloudFile mCloudFile = CloudCommonFragment.mLastBrowseFile;

    @Override
    protected void onCreate(Bundle savedInstanceState, AfIntent intent) throws Exception {
        super.onCreate(savedInstanceState, intent);
        if (mCloudFile != null) {
            $(R.id.upload_path).text(mCloudFile.name);
        }
    }

    @Override
    @BindClick({R.id.upload_path, R.id.upload_submit})
    public void onClick(View v) {
        // The base class handles the click first, then the two bound views are checked.
        super.onClick(v);
        if (v.getId() == R.id.upload_path) {
            AbFragmentActivity.startFragmentForResult(IndexCloudFragment.class, REQUEST_PATH, "EXTRA_DATA", true);
        } else if (v.getId() == R.id.upload_submit) {
            doUploadFiles();
        }
    }

    private void doUploadFiles() {
        List<File> models = mAdapter.peekSelectedItems();
        // An empty selection, a missing folder and an upload manager that is not ready are checked
        // in that order; each shows a toast and keeps the page open.
        if (AfCollections.isEmpty(models)) {
            makeToastLong("请选择要上传的文件");
        } else if (mCloudFile == null) {
            makeToastLong("请选择上传路径");
        } else {
            final UploadManager manager = FlyBoxService.getUploadManager();
            if (manager == null) {
                makeToastLong("下载服务正在初始化，请稍候再试");
            } else {
                // With 4 files ticked, the prompt asks to confirm uploading 4 files.
                String message = String.format("确认要上传选择的【%d】个文件吗？", models.size());
                doShowDialog("上传提示", message, "取消", null, "上传", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        postDataTask(models, new AfDataTask.AbDataTaskHandler<List<File>>() {
                            /** 显示进度对话框*/
                            @Override
                            public boolean onPrepare(List<File> models) {
                                showProgressDialog("正在计算文件校验码...");
                                return super.onPrepare(models);
                            }

                            /** 逐个添加上传任务*/
                            public void onTaskBackground(List<File> models) throws Exception {
                                for (File file : models) {
                                    // Each file is queued by its absolute path and bare file name,
                                    // so /sdcard/a.txt uploads as a.txt into the chosen folder;
                                    // the mLastIsOrg flag is passed through unchanged.
                                    manager.addTask(mCloudFile.id, file.getAbsolutePath(), file.getName(), CloudCommonFragment.mLastIsOrg);
                                }
                            }

                            public boolean onTaskHandle(List<File> models, AfDataTask task) {
                                // Runs after every task has been added: it hides progress, returns
                                // true to the caller, finishes this page and opens the upload
                                // transfer page.
                                hideProgressDialog();
                                setResultOk("EXTRA_RESULT", true);
                                getActivity().finish();
                                FlyBoxApplication.getFlyBoxApp().skipTo(TransmitUploadFragment.class);
                                return false;
                            }
                        });
                    }
                });
            }
        }
    }

    @Override
    protected void onActivityResult(AfIntent intent, int requestcode, int resultcode) throws Exception {
        super.onActivityResult(intent, requestcode, resultcode);
        // Only a successful reply from the folder picker updates the destination and its label.
        if (resultcode == RESULT_OK && requestcode == REQUEST_PATH) {
            mCloudFile = intent.get("EXTRA_RESULT", CloudFile.class);
            $(R.id.upload_path).text(mCloudFile.name);
        }
    }
}
