/*
 * Lists upload tasks in an expandable list, loading them a page at a time from the service's
 * UploadManager and keeping rows current through a listener set on each load. Progress, success
 * and error callbacks find the row with the same taskID, copy sizes and the uploading flag into it
 * and refresh the adapter; an error also opens a dialog offering to delete or retry the task. Each
 * row built by getItemLayout picks a file-type icon from the extension and shows either finished
 * details or a progress bar, and its button pauses or resumes the task. mManager is assigned only
 * in onTaskListByPage, and the click handlers and dialogs use it from then on.
 */
package com.yx.flybox.fragment;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.View;
import android.widget.ProgressBar;

import com.zalvatia.activity.framework.AfView;
import com.zalvatia.adapter.AfListAdapter;
import com.zalvatia.annotation.inject.Inject;
import com.zalvatia.annotation.view.BindClick;
import com.zalvatia.annotation.view.BindView;
import com.zalvatia.application.AfExceptionHandler;
import com.zalvatia.bean.Page;
import com.zalvatia.util.android.AfSkipActivity;
import com.zalvatia.util.java.AfDateFormat;
import com.zalvatia.util.java.AfFileUtil;
import com.tjerkw.slideexpandable.library.SlideExpandableListAdapter;
import com.yx.flybox.R;
import com.yx.flybox.application.FlyBoxService;
import com.yx.flybox.framework.adapter.AbListItem;
import com.yx.flybox.framework.pager.AbListViewFragment;
import com.yx.flybox.model.entity.UploadTask;
import com.yx.flybox.upload.UploadManager;
import com.yx.flybox.upload.UploadViewerListener;

import java.io.File;
import java.util.List;

public class TransmitUploadFragment extends AbListViewFragment<UploadTask> {

    /**
     * Injected resources, used in onBinding to look up a file-type icon id by its resource name.
     */
    @Inject
    protected Resources mResources;

    private UploadManager mManager;

    /**
     * The wrapper that adds slide-open panels to rows; it is kept so a click on a row button can
     * collapse the open panel.
     */
    private SlideExpandableListAdapter mSlideAdapter;

    @Override
    public void setData(AfListAdapter<UploadTask> mAdapter) {
        this.mAdapter = mAdapter;
        // The list view shows the sliding wrapper, while mAdapter stays the adapter whose list the
        // callbacks edit and notify.
        mListView.setAdapter(mSlideAdapter = new SlideExpandableListAdapter(mAdapter));
        mSelector.selectFrame(mListView);
    }

    @Override
    protected List<UploadTask> onTaskListByPage(Page page, int task) throws Exception {
        // 等待服务创建上传管理器
        while (mManager == null) {
            //noinspection BusyWait
            Thread.sleep(500);
            // Polls every 500 ms until the service returns a manager, so this call blocks until
            // then.
            mManager = FlyBoxService.getUploadManager();
        }
        // The listener reads mAdapter when each callback fires, so updates reach whichever adapter
        // is current, not the one present at registration.
        mManager.setUploadListener(new UploadManagerListener());
        return mManager.getAllTask(page);
    }

    /**
     * Mirrors upload events into the matching rows of mAdapter, by taskID.
     */
    private class UploadManagerListener  extends UploadViewerListener {

        @Override
        public void onProgress(UploadTask task, long progress, long size) {
            // Callbacks can arrive before setData has given the fragment an adapter; they are then
            // ignored.
            if (mAdapter == null) return;
            // Only the first row with the same taskID is updated; if none matches, the adapter is
            // still notified.
            for (UploadTask taskInfo : mAdapter.getList()) {
                if (taskInfo.taskID.equals(task.taskID)) {
                    taskInfo.upFileSize = task.upFileSize;
                    taskInfo.fileSize = task.fileSize;
                    break;
                }
            }
            mAdapter.notifyDataSetChanged();
        }

        @Override
        public void onSuccess(UploadTask task) {
            if (mAdapter == null) return;
            for (UploadTask taskInfo : mAdapter.getList()) {
                if (taskInfo.taskID.equals(task.taskID)) {
                    taskInfo.upFileSize = task.upFileSize;
                    taskInfo.fileSize = task.fileSize;
                    // The finished row is no longer flagged as uploading, so its state matches a
                    // stopped task.
                    taskInfo.isOnUploading = false;
                    break;
                }
            }
            mAdapter.notifyDataSetChanged();
        }

        @Override
        public boolean onError(final UploadTask task, Throwable error) {
            // Without an adapter, or once the fragment is recycled, it returns false and shows no
            // dialog; otherwise it returns true after showing one.
            if (mAdapter == null || TransmitUploadFragment.this.isRecycled()) return false;
            for (UploadTask taskInfo : mAdapter.getList()) {
                if (taskInfo.taskID.equals(task.taskID)) {
                    taskInfo.isOnUploading = false;
                    mAdapter.notifyDataSetChanged();
                    break;
                }
            }
            // The message holds the file name and a tip taken from the error, with the given text
            // as the fallback tip.
            doShowDialog("错误提示", String.format("上传任务【%s】失败，%s\r\n",
                            task.fileName, AfExceptionHandler.tip(error, "文件无效")),
                    "稍后处理", null, "删除任务", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Removes the task from the manager, then its row by taskID, in the
                            // same steps as the confirm in deleteTask.
                            mManager.deleteTask(task.taskID);
                            for (int i = 0; i < mAdapter.getCount(); i++) {
                                if (task.taskID.equals(mAdapter.getItemAt(i).taskID)) {
                                    mAdapter.remove(i);
                                    break;
                                }
                            }
                            // When the last row is gone, setNodata switches the page to its empty
                            // state.
                            if (mAdapter.getCount() == 0) {
                                setNodata();
                            }
                        }
                    }, "重试上传", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mManager.startTask(task.taskID);
                            // The row is flagged uploading again, so it shows the pause icon.
                            for (UploadTask taskInfo : mAdapter.getList()) {
                                if (taskInfo.taskID.equals(task.taskID)) {
                                    taskInfo.isOnUploading = true;
                                    mAdapter.notifyDataSetChanged();
                                    break;
                                }
                            }
                        }
                    });
            return true;
        }
    }

    /**
     * Deletes the task of the row at that position when the dialog opens; on confirm its row is
     * found again by taskID, as rows may have been removed or the list refreshed meanwhile.
     */
    protected void deleteTask(final int index) {
        // The task is read when the dialog opens, so the confirm deletes that task even if rows
        // move before the user answers.
        final UploadTask model = mAdapter.getItemAt(index);
        doShowDialog("删除确认", "确认要删除【" + model.fileName + "】吗？", "取消", null, "删除", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mManager.deleteTask(model.taskID);
                for (int i = 0; i < mAdapter.getCount(); i++) {
                    if (model.taskID.equals(mAdapter.getItemAt(i).taskID)) {
                        mAdapter.remove(i);
                        break;
                    }
                }
                if (mAdapter.getCount() == 0) {
                    setNodata();
                }
            }
        });
    }

    @Override
    protected void onItemClick(UploadTask model, int position) {
        super.onItemClick(model, position);
        // Only finished uploads open on click; a click on an unfinished row does nothing beyond
        // the base handling.
        if (model.isUploaded()) {
            try {
                AfSkipActivity.openFile(getActivity(), new File(model.filePath));
            } catch (Exception e) {
                // Opening fails when no app can handle the file, and a long toast then shows the
                // tip.
                makeToastLong(AfExceptionHandler.tip(e, "没有安装能打开文件的APP"));
            }
        }
    }

    @Override
    protected AfListAdapter.IAfLayoutItem<UploadTask> getItemLayout(final UploadTask data) {
        return new AbListItem<UploadTask>(R.layout.listitem_transmit) {

            @BindView
            ProgressBar mProgressBar;

            // Position from the latest onBinding, so the delete button acts on the row this
            // recycled item now shows.
            public int index = 0;

            @BindClick({R.id.transmit_more, R.id.expandable_save, R.id.expandable_delete, R.id.expandable_share})
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.expandable_delete:
                        deleteTask(index);
                        break;
                    case R.id.transmit_more:
                        // onBinding stores the row's task as this view's tag, which is how the
                        // button knows its task.
                        UploadTask info = (UploadTask) view.getTag();
                        String taskID = ((UploadTask) view.getTag()).taskID;
                        // Toggles the task: while uploading it stops it, clears the flag and shows
                        // the start icon; otherwise it starts it, sets the flag and shows the
                        // pause icon.
                        if (info.isOnUploading) {
                            mManager.stopTask(taskID);
                            info.isOnUploading = false;
                            $(R.id.transmit_more_img).image(R.mipmap.icon_download_start);
                        } else {
                            mManager.startTask(taskID);
                            info.isOnUploading = true;
                            $(R.id.transmit_more_img).image(R.mipmap.icon_download_pause);
                        }
                        break;
                }
                // Every button click closes whichever row panel is open.
                if (mSlideAdapter != null) {
                    mSlideAdapter.collapseLastOpen();
                }
            }

            @Override
            public void onHandle(AfView view) {
                super.onHandle(view);
                // Save and share are hidden, so the slide-out panel offers only delete.
                $(R.id.expandable_save).gone();
                $(R.id.expandable_share).gone();
            }

            @Override
            public void onBinding(UploadTask model, int position) {

                index = position;

                // 设置操作需要用到的控件信息
                $(R.id.transmit_more).getView().setTag(model);

                // 文件名 - 标题
                $(R.id.transmit_title).text(model.fileName);

                // 获取文件的类型
                int sext = model.fileName.lastIndexOf('.');
                // A dot at index 0 or no dot at all falls back to the generic icon; for
                // "report.PDF" the dot is at 6, ext is "PDF" and the name looked up is
                // "<package>:mipmap/icon_file_pdf".
                if (sext > 0) {
                    String ext = model.fileName.substring(sext + 1);
                    String sicon = TransmitUploadFragment.this.getContext().getPackageName() + ":mipmap/icon_file_" + ext.toLowerCase();
                    int icon = mResources.getIdentifier(sicon, null, null);
                    // getIdentifier returns 0 when no resource has that name, so unknown
                    // extensions get the generic icon.
                    if (icon > 0) {
                        $(R.id.transmit_avatar).image(icon);
                    } else {
                        $(R.id.transmit_avatar).image(R.mipmap.icon_file);
                    }
                } else {
                    $(R.id.transmit_avatar).image(R.mipmap.icon_file);
                }

                boolean uploaded = model.isUploaded();
                // A finished row hides the pause/resume button and the progress bar, shows the
                // expand toggle, and lists the upload time followed by the file size.
                if (uploaded) {
                    $(R.id.transmit_more).gone();
                    $(R.id.expandable_toggle_button).visible();
                    mProgressBar.setVisibility(View.INVISIBLE);
                    String time = AfDateFormat.format("yyyy-MM-dd   HH:mm   ", model.time);
                    $(R.id.transmit_discription).text(time + AfFileUtil.getFileSize(model.fileSize));
                } else {
                    $(R.id.transmit_more).visible();
                    $(R.id.expandable_toggle_button).gone();
                    String allsize = AfFileUtil.getFileSize(model.fileSize);
                    String current = AfFileUtil.getFileSize(model.upFileSize);
                    $(R.id.transmit_discription).text(String.format("%s / %s", current, allsize));
                    // A progress of 0 is shown as 1, so a just-started task still shows a sliver
                    // of bar.
                    mProgressBar.setProgress(model.getProgress() == 0 ? 1 : model.getProgress());
                    mProgressBar.setVisibility(View.VISIBLE);
                    // The button icon follows the uploading flag: pause while uploading, start
                    // while stopped.
                    if (model.isOnUploading) {
                        $(R.id.transmit_more_img).image(R.mipmap.icon_download_pause);
                    } else {
                        $(R.id.transmit_more_img).image(R.mipmap.icon_download_start);
                    }
                }
            }
        };
    }
}
