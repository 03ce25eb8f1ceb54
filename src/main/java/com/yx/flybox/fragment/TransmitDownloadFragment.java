/*
 * Lists download tasks in an expandable list by merging the download manager's live tasks with
 * finished downloads that the DAO stores for the same user. onTaskListByPage builds that list and
 * registers a listener whose callbacks patch rows in place. Progress copies sizes onto the
 * matching row, success swaps the live row for its recorded DownloadedTask, and an error opens a
 * dialog to delete or retry. Live rows show a progress bar and a start/pause toggle, while
 * finished rows show time and size plus expandable save and delete actions. mManager is set only
 * by the query and is then used by the row handlers and callbacks.
 */
package com.yx.flybox.fragment;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Environment;
import android.view.View;
import android.widget.ProgressBar;

import com.zalvatia.activity.framework.AfView;
import com.zalvatia.adapter.AfListAdapter;
import com.zalvatia.annotation.inject.Inject;
import com.zalvatia.annotation.view.BindClick;
import com.zalvatia.annotation.view.BindView;
import com.zalvatia.application.AfApplication;
import com.zalvatia.application.AfExceptionHandler;
import com.zalvatia.bean.Page;
import com.zalvatia.thread.AfData3Task;
import com.zalvatia.util.android.AfSkipActivity;
import com.zalvatia.util.java.AfDateFormat;
import com.zalvatia.util.java.AfFileUtil;
import com.tjerkw.slideexpandable.library.SlideExpandableListAdapter;
import com.yx.flybox.R;
import com.yx.flybox.application.FlyBoxService;
import com.yx.flybox.dao.DownloadTaskDao;
import com.yx.flybox.framework.adapter.AbListItem;
import com.yx.flybox.framework.pager.AbListViewFragment;
import com.yx.flybox.model.entity.DownloadedTask;
import com.lansalix.filedownloader.download.DownLoadListener;
import com.lansalix.filedownloader.download.DownLoadManager;
import com.lansalix.filedownloader.download.TaskInfo;
import com.lansalix.filedownloader.download.dbcontrol.bean.SQLDownLoadInfo;

import java.io.File;
import java.util.List;

public class TransmitDownloadFragment extends AbListViewFragment<TaskInfo> {

    @Inject
    protected DownloadTaskDao mDownloadTaskDao;

    @Inject
    protected Resources mResources;

    /**
     * Stays null until onTaskListByPage gets a manager from the service.
     */
    private DownLoadManager mManager;

    /**
     * Kept so a row action can collapse the expanded row it came from.
     */
    private SlideExpandableListAdapter mSlideAdapter;

    @Override
    public void setData(AfListAdapter<TaskInfo> adapter) {
        mAdapter = adapter;
        // The slide adapter wraps the row adapter for display, while mAdapter keeps the plain
        // adapter that the listener and handlers edit.
        mListView.setAdapter(mSlideAdapter = new SlideExpandableListAdapter(adapter));
        mSelector.selectFrame(mListView);
    }

    @Override
    public void onQueryChanged() {
        super.onQueryChanged();
        // Any change of query reloads the whole list.
        onRefresh();
    }

    @Override
    protected List<TaskInfo> onTaskListByPage(Page page, int taskid) throws Exception {
        // wait until the download service has created its manager
        while(mManager == null){
            // Polls on the query thread in 500 ms steps; the loop has no limit and ends only once
            // the service returns a manager.
            Thread.sleep(500);
            mManager = FlyBoxService.getDownLoadManager();
        }
        // Registered again on each query, so manager callbacks reach this fragment's listener.
        mManager.setAllTaskListener(mDownloadListener);
        List<TaskInfo> tasks = mManager.getAllTask();
        // The page of recorded tasks is appended after the live tasks, so live rows always come
        // first and paging applies only to recorded ones.
        tasks.addAll(mDownloadTaskDao.findByUserId(mManager.getUserID(), page));
        return tasks;
    }

    private DownLoadListener mDownloadListener = new DownLoadListener() {
        @Override
        public void onStart(SQLDownLoadInfo model) {

        }

        @Override
        public void onProgress(SQLDownLoadInfo model, boolean isSuccess) {
            if (mAdapter != null) {
                // Rows are matched by task ID, and only the first match is updated; the list is
                // redrawn even if no row matches.
                for (TaskInfo taskInfo : mAdapter.getList()) {
                    if (taskInfo.getTaskID().equals(model.getTaskID())) {
                        taskInfo.setDownFileSize(model.getDownloadSize());
                        taskInfo.setFileSize(model.getFileSize());
                        break;
                    }
                }
                mAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onStop(SQLDownLoadInfo model, boolean isSuccess) {
        }

        @Override
        public void onSuccess(final SQLDownLoadInfo model) {
            // Records the finished download, so the list still shows it after a refresh.
            DownloadedTask done = mDownloadTaskDao.record(model);
            // The record is written even when no adapter exists yet, so a later query still lists
            // it.
            if (mAdapter != null) {
                int len = mAdapter.getCount();
                for (int i = 0; i < len; i++) {
                    TaskInfo task = mAdapter.getItemAt(i);
                    if (task.getTaskID().equals(model.getTaskID())) {
                        // Removing and then inserting at the same index keeps the finished row
                        // where the live row was.
                        mAdapter.remove(i);
                        mAdapter.add(i, done);
                        break;
                    }
                }
                mAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onError(final SQLDownLoadInfo model, Exception e) {
            if (mAdapter != null) {
                // The first button has no listener and only closes the dialog; the others delete
                // the task or restart it.
                doShowDialog("错误提示", String.format("下载任务【%s】失败，%s\r\n",
                        model.getFileName(), AfExceptionHandler.tip(e, "文件无效")),
                        "稍后处理", null, "删除任务" ,new DialogInterface.OnClickListener(){

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The row is found again by ID rather than by a saved index, because the
                        // list may change while the dialog is open.
                        mManager.deleteTask(model.getTaskID());
                        for (int i = 0; i < mAdapter.getCount(); i++) {
                            if (model.getTaskID().equals(mAdapter.getItemAt(i).getTaskID())) {
                                mAdapter.remove(i);
                                break;
                            }
                        }
                        // Removing the last row switches the view to its no-data state.
                        if (mAdapter.getCount() == 0) {
                            setNodata();
                        }
                    }
                }, "重试下载", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mManager.startTask(model.getTaskID());
                    }
                });

                // Clears the downloading flag so the toggle shows the start icon again; the list
                // is redrawn only when a matching row is found.
                for (TaskInfo task : mAdapter.getList()) {
                    if (task.getTaskID().equals(model.getTaskID())) {
                        task.setOnDownloading(false);
                        mAdapter.notifyDataSetChanged();
                        return;
                    }
                }
            }
        }
    };


    @Override
    protected AfListAdapter.IAfLayoutItem<TaskInfo> getItemLayout(TaskInfo data) {
        return new AbListItem<TaskInfo>(R.layout.listitem_transmit) {

            @BindView
            ProgressBar mProgressBar;

            @Override
            public void onHandle(AfView layout) {
                super.onHandle(layout);
                // The share action is hidden on every row.
                $(R.id.expandable_share).gone();
            }

            @BindClick({R.id.expandable_delete, R.id.transmit_more, R.id.expandable_save, R.id.expandable_share})
            public void onClick(View v){
                switch (v.getId()) {
                    case R.id.transmit_more: {
                        // The tag is set to the bound model in onBinding, so the toggle acts on
                        // the task currently shown in this row.
                        TaskInfo info = (TaskInfo) v.getTag();
                        String taskid = ((TaskInfo) v.getTag()).getTaskID();
                        // The flag is flipped and the icon changed right away, without waiting for
                        // a manager callback.
                        if (info.isOnDownloading()) {
                            mManager.stopTask(taskid);
                            info.setOnDownloading(false);
                            $(R.id.transmit_more_img).image(R.mipmap.icon_download_start);
                        } else {
                            mManager.startTask(taskid);
                            info.setOnDownloading(true);
                            $(R.id.transmit_more_img).image(R.mipmap.icon_download_pause);
                        }
                        break;
                    }
                    case R.id.expandable_save: {
                        // index holds the position from this item's latest onBinding call.
                        saveToPhone(index);
                        break;
                    }
                    case R.id.expandable_delete: {
                        deleteTask(index);
                        break;
                    }
                }

                // Every handled click collapses the open action area.
                if (mSlideAdapter != null) {
                    mSlideAdapter.collapseLastOpen();
                }
            }

            public int index = 0;
            @Override
            public void onBinding(TaskInfo model, int position) {
                index = position;
                $(R.id.transmit_more).getView().setTag(model);
                $(R.id.transmit_title).text(model.getFileName());
                // For example, "report.PDF" gives sext 6, ext "PDF" and the name
                // "<package>:mipmap/icon_file_pdf"; a name starting with a dot gives sext 0 and
                // the generic icon.
                int sext = model.getFileName().lastIndexOf('.');
                if (sext > 0) {
                    String ext = model.getFileName().substring(sext + 1);
                    String name = getContext().getPackageName() + ":mipmap/" + "icon_file_" + ext.toLowerCase();
                    int id = mResources.getIdentifier(name, null, null);
                    // getIdentifier returns 0 when no such resource exists, and the generic file
                    // icon is used then.
                    if (id > 0) {
                        $(R.id.transmit_avatar).image(id);
                    } else {
                        $(R.id.transmit_avatar).image(R.mipmap.icon_file);
                    }
                } else {
                    $(R.id.transmit_avatar).image(R.mipmap.icon_file);
                }
                // Finished rows hide the toggle and progress bar and expose the expandable
                // actions; live rows do the reverse.
                if (model instanceof DownloadedTask) {
                    DownloadedTask downloaded = (DownloadedTask) model;
                    $(R.id.transmit_more).gone();
                    $(R.id.expandable_toggle_button).visible();
                    mProgressBar.setVisibility(View.INVISIBLE);
                    // The description shows the completion time followed by the file size.
                    String time = AfDateFormat.format("yyyy-MM-dd   HH:mm   ", downloaded.time);
                    $(R.id.transmit_discription).text(time + AfFileUtil.getFileSize(downloaded.fileSize));
                } else {
                    $(R.id.transmit_more).visible();
                    $(R.id.expandable_toggle_button).gone();
                    String fileSize = AfFileUtil.getFileSize(model.getFileSize());
                    String download = AfFileUtil.getFileSize(model.getDownFileSize());
                    $(R.id.transmit_discription).text(String.format("%s / %s", download, fileSize));
                    mProgressBar.setProgress(model.getProgress());
                    mProgressBar.setVisibility(View.VISIBLE);
                    // The toggle icon follows the downloading flag, so a pause icon means a click
                    // will stop the task.
                    if (model.isOnDownloading()) {
                        $(R.id.transmit_more_img).image(R.mipmap.icon_download_pause);
                    } else {
                        $(R.id.transmit_more_img).image(R.mipmap.icon_download_start);
                    }
                }
            }
        };
    }

    protected void deleteTask(int index) {
        // The model is taken when the dialog opens; its row is found again by task ID when
        // confirmed, as rows may have been removed or the list refreshed in between.
        final TaskInfo model = mAdapter.getItemAt(index);
        doShowDialog("删除确认", "确认要删除任务【" + model.getFileName() + "】吗？\r\n本地下载文件也将被删除。",
                "取消", null, "删除", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // A finished task loses its local file and its DAO record; a live task is
                        // deleted through the manager.
                        if (model instanceof DownloadedTask) {
                            DownloadedTask task = (DownloadedTask) model;
                            AfFileUtil.deleteFile(new File(task.filePath));
                            mDownloadTaskDao.delete(task);
                        } else {
                            mManager.deleteTask(model.getTaskID());
                        }
                        for (int j = 0; j < mAdapter.getCount(); j++) {
                            if (model.getTaskID().equals(mAdapter.getItemAt(j).getTaskID())) {
                                mAdapter.remove(j);
                                break;
                            }
                        }
                        if (mAdapter.getCount() == 0) {
                            setNodata();
                        }
                    }
                });
    }


    /**
     * Copies a finished download into the DCIM folder named after the app, running the copy as a
     * background data task with a progress dialog.
     */
    private void saveToPhone(int index) {
        TaskInfo model = mAdapter.getItemAt(index);
        if (model instanceof DownloadedTask) {
            final DownloadedTask downloadedTask = ((DownloadedTask) model);
            // The copy runs only while external storage is mounted.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                String photo = downloadedTask.filePath;
                String sdcard = Environment.getExternalStorageDirectory().getPath();
                File path = new File(sdcard + "/DCIM/" + AfApplication.getApp().getAppName());
                // The folder must already exist or be created; if it is missing and mkdirs fails,
                // a short error toast is shown instead.
                if (path.exists() || path.mkdirs()) {
                    // The source path, target folder and task are handed to the handler callbacks
                    // in that order.
                    postDataTask(photo , path, downloadedTask, new AfData3Task.AbData3TaskHandler<String, File, DownloadedTask>() {

                        @Override
                        public boolean onPrepare(String s, File file, DownloadedTask downloadedTask) {
                            showProgressDialog("正在保存...");
                            return super.onPrepare(s, file, downloadedTask);
                        }

                        @Override
                        public void onTaskBackground(String source, File folder, DownloadedTask downloadedTask) throws Exception {
                            // The copy keeps the task's file name inside the target folder.
                            AfFileUtil.copyFile(source, new File(folder, downloadedTask.fileName).toString());
                        }

                        @Override
                        public boolean onTaskHandle(String s, File file, DownloadedTask downloadedTask, AfData3Task data3Task) {
                            hideProgressDialog();
                            // isFinish decides between the success toast and the error toast after
                            // the background step.
                            if (isFinish()) {
                                makeToastLong("移动成功，您可以到相册中查看了哦");
                            } else {
                                makeToastLong(makeErrorToast("保存失败"));
                            }
                            return false;
                        }
                    });
                } else {
                    makeToastShort("没有权限，无法保存");
                }
            } else {
                makeToastShort("没有找到SD卡噢");
            }
        } else {
            makeToastLong("还没下载完成");
        }
    }

    @Override
    protected void onItemClick(final TaskInfo model, int position) {
        super.onItemClick(model, position);
        if (model instanceof DownloadedTask) {
            try {
                final DownloadedTask task = (DownloadedTask) model;
                File file = new File(task.filePath);
                // An existing file is opened with an external app; a missing one leads to an offer
                // to download it again.
                if (file.exists()) {
                    AfSkipActivity.openFile(getActivity(), file);
                } else {
                    doShowDialog("下载提示", "本地文件已经被删除，需要重新下载吗？", "取消", null, "重新下载", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // the live task is listed again, in place of this record
                            mDownloadTaskDao.delete(task);
                            FlyBoxService.getDownLoadManager().reDownload(task);
                            onRefresh();
                        }
                    });
                }
            } catch (Exception e) {
                makeToastLong(AfExceptionHandler.tip(e, "没有安装能打开文件的APP"));
            }
        } else {
            // Clicking a live task only reports that the download has not finished.
            makeToastLong("文件下载未完成");
        }
    }

}
