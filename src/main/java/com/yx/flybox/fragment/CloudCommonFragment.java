/*
 * Shows one level of a cloud file tree as a paged, expandable list, and keeps every folder opened
 * so far in memory as a tree of NodeFile objects. mTopFile is the root and mCurrentFile is the
 * folder on screen; parent links let the path bar walk back up. Node is a copy of that tree used
 * for the private cache, and toNodeFile turns it back into live objects. Select mode, turned on by
 * the EXTRA_DATA extra, lists only folders and returns the chosen one; moving a file relies on it
 * by opening this same fragment class for a result. Rename, delete, create, move and download-info
 * calls each run as a data task: the API call happens in onTaskBackground, then onTaskHandle
 * updates the list on success or shows an error toast.
 */
package com.yx.flybox.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.zalvatia.activity.framework.AfPageable;
import com.zalvatia.activity.framework.AfView;
import com.zalvatia.adapter.AfListAdapter;
import com.zalvatia.annotation.inject.Inject;
import com.zalvatia.annotation.inject.InjectExtra;
import com.zalvatia.annotation.mark.MarkCache;
import com.zalvatia.annotation.view.BindClick;
import com.zalvatia.annotation.view.BindLayout;
import com.zalvatia.annotation.view.BindView;
import com.zalvatia.application.AfExceptionHandler;
import com.zalvatia.bean.Page;
import com.zalvatia.caches.AfPrivateCaches;
import com.zalvatia.feature.AfBundle;
import com.zalvatia.feature.AfIntent;
import com.zalvatia.feature.AfJsoner;
import com.zalvatia.helper.java.AfTimeSpan;
import com.zalvatia.thread.AfData2Task;
import com.zalvatia.thread.AfDataTask;
import com.zalvatia.util.android.AfSkipActivity;
import com.zalvatia.util.java.AfCollections;
import com.zalvatia.util.java.AfDateFormat;
import com.zalvatia.util.java.AfFileUtil;
import com.tjerkw.slideexpandable.library.SlideExpandableListAdapter;
import com.yx.flybox.R;
import com.yx.flybox.api.flybox.FolderApi;
import com.yx.flybox.api.flybox.SpaceFileApi;
import com.yx.flybox.application.FlyBoxApplication;
import com.yx.flybox.application.FlyBoxService;
import com.yx.flybox.constant.FileTypes;
import com.yx.flybox.dao.UploadTaskDao;
import com.yx.flybox.framework.adapter.AbListItem;
import com.yx.flybox.framework.pager.AbFragmentActivity;
import com.yx.flybox.framework.pager.AbListViewFragment;
import com.yx.flybox.model.CloudFile;
import com.yx.flybox.model.entity.LoginUser;
import com.yx.flybox.model.entity.PageList;
import com.yx.flybox.model.entity.UploadTask;
import com.yx.flybox.view.FilePathView;
import com.lansalix.filedownloader.download.DownLoadManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Stack;

/**
 * Subclasses supply onTaskListByPage(Page). Each API call uses the personal variant when this is a
 * CloudMineFragment and the corporate variant for any other subclass; mLastIsOrg is true only for
 * CloudCorporateFragment.
 */
@MarkCache
@BindLayout(R.layout.fragment_common_cloud)
public abstract class CloudCommonFragment extends AbListViewFragment<CloudFile> implements FilePathView.IFilePathListener {

    /**
     * Request code that onActivityResult matches against the folder chooser started by doMoveFile.
     */
    private static final int REQUEST_MOVTTOPATH = 10;
    /**
     * Static, so shared by every instance and subclass; doBrowseFile and onSwitchOver overwrite it
     * with the folder last shown, and mLastIsOrg records which kind of fragment showed it.
     */
    public static NodeFile mLastBrowseFile;
    public static boolean mLastIsOrg;

    /**
     * A folder that has been opened. files stays null until its first page loads, and parent
     * points one level up, ending at mTopFile.
     */
    public static class NodeFile extends CloudFile {
        public transient NodeFile parent;
        public transient PageList<CloudFile> files;

        public NodeFile() {
            id = "";
        }
    }

    /**
     * Cache form of the tree. Children sit in nodes and the server total in total, so the tree can
     * be written out without NodeFile's transient fields.
     */
    public static class Node extends CloudFile {
        public List<Node> nodes;
        public int total = 0;

        /**
         * Recursive: a Node whose total is above zero becomes a NodeFile holding its converted
         * children, each child folder linked back to it; any other Node becomes a plain CloudFile.
         * Example: root total 3 with nodes [folder A (total 2, two nodes), file b, folder C (total
         * 0)] gives a root list of NodeFile A (parent root), CloudFile b and CloudFile C, so C is
         * fetched again when opened.
         */
        public <T extends CloudFile> T toNodeFile() {
            T result;
            if (total > 0) {
                NodeFile nodeFile = AfJsoner.clone(this, NodeFile.class);
                result = (T) nodeFile;
                // The PageList keeps the server total rather than the cached count, so setMoreShow
                // still offers further pages after a restore.
                nodeFile.files = new PageList<>(new ArrayList<>(), total);
                for (Node tnode : nodes) {
                    T childFile = tnode.toNodeFile();
                    if (childFile instanceof NodeFile) {
                        ((NodeFile) childFile).parent = nodeFile;
                    }
                    nodeFile.files.add(childFile);
                }
            } else {
                result = (T) AfJsoner.clone(this, CloudFile.class);
            }
            return result;
        }

        /**
         * Inverse of toNodeFile. It recurses only into NodeFiles whose list has loaded; other
         * entries keep total 0 and no nodes, and parent links are not stored because the nesting
         * already holds them.
         */
        public static Node from(CloudFile file) {
            Node node = AfJsoner.clone(file, Node.class);
            if (file instanceof NodeFile && ((NodeFile) file).files != null) {
                NodeFile nodeFile = (NodeFile) file;
                node.total = nodeFile.files.total;
                node.nodes = new ArrayList<>();
                for (CloudFile tfile : nodeFile.files) {
                    node.nodes.add(from(tfile));
                }
            }
            return node;
        }

    }

    /**
     * Root of the in-memory tree. onTaskLoad may replace it with a tree rebuilt from the cache.
     */
    protected NodeFile mTopFile = new NodeFile();

    /**
     * The folder on screen. It must be mTopFile or reachable from it, because onCreated walks
     * parent links until it meets mTopFile.
     */
    protected NodeFile mCurrentFile = mTopFile;

    @Inject
    protected Resources mResources;

    @BindView
    protected FilePathView mFilePathView;

    /**
     * Set when the fragment is opened as a folder chooser. It filters the listing to folders,
     * hides the row actions and turns off cache reads and writes.
     */
    @InjectExtra(necessary = false, value = "EXTRA_DATA")
    protected boolean isSelect = false;


    /**
     * Wraps mAdapter so rows expand to show their actions; setData builds a new one each time.
     */
    private SlideExpandableListAdapter mSlideAdapter;

    /**
     * Hides the path bar at the root. Deeper down, it rebuilds the bar from the parent chain, so
     * it depends on that chain reaching mTopFile.
     */
    @Override
    protected void onCreated(AfBundle bundle, AfView view) throws Exception {
        super.onCreated(bundle, view);
        mFilePathView.setHomeName("云盘");
        mFilePathView.setListener(this);
        if (mCurrentFile == mTopFile) {
            mFilePathView.setVisibility(View.GONE);
        } else {
            // rebuild the path bar from the top folder down to the current one
            NodeFile temp = mCurrentFile;
            // The walk goes from child to root, so a stack reverses it. For top > A > B > C it
            // pushes C, B, A and pops A, B, C, which gives pushPath the names root first.
            Stack<NodeFile> stack = new Stack<>();
            do {
                stack.add(temp);
                temp = temp.parent;
            } while (temp != mTopFile);
            while (!stack.empty()) {
                mFilePathView.pushPath(stack.pop().name);
            }
        }
        // Select mode shows the path layout and the selection tip layout.
        if (isSelect) {
            $(R.id.commom_cloud_path_lyt).visible();
            $(R.id.commom_cloud_select_tip_lyt).visible();
        }

    }

    /**
     * Below the root the path bar stays visible on the empty view, so the user can still go back.
     */
    @Override
    public void setNodata() {
        super.setNodata();
        mFilePathView.setVisibility(mCurrentFile == mTopFile ? View.GONE : View.VISIBLE);
    }

    /**
     * The bar is hidden while loading; setData or setNodata shows it again when the folder is not
     * the root.
     */
    @Override
    public void setLoading() {
        super.setLoading();
        mFilePathView.setVisibility(View.GONE);
    }

    /**
     * mAdapter is assigned before wrapping because row clicks and file operations read items
     * through mAdapter.
     */
    @Override
    public void setData(AfListAdapter<CloudFile> adapter) {
        mAdapter = adapter;
        mSlideAdapter = new SlideExpandableListAdapter(adapter);
        mListView.setAdapter(mSlideAdapter);
        mSelector.selectFrame(mListView);
        mFilePathView.setVisibility(mCurrentFile == mTopFile ? View.GONE : View.VISIBLE);
    }

    /**
     * Records the folder on screen and the fragment kind when this page is switched to.
     */
    @Override
    protected void onSwitchOver(int positon) {
        super.onSwitchOver(positon);
        mLastBrowseFile = mCurrentFile;
        mLastIsOrg = this instanceof CloudCorporateFragment;
    }

    /**
     * The select button returns the current folder as EXTRA_RESULT, cloned as a plain CloudFile so
     * no tree links go with it, and closes the chooser.
     */
    @Override
    @BindClick({R.id.commom_cloud_new, R.id.commom_cloud_select})
    public void onClick(View v) {
        if (v.getId() == R.id.commom_cloud_new) {
            doNewFloder();
        } else if (v.getId() == R.id.commom_cloud_select) {
            getAfActivity().setResultOk("EXTRA_RESULT", AfJsoner.clone(mCurrentFile, CloudFile.class));
            getAfActivity().finish();
        }
    }

    /**
     * The cache is used only outside select mode, when a cache class is set, and only for the root
     * before it has loaded. A missing timestamp defaults to epoch time, so it counts as expired
     * whenever expiry is checked. Returning null leaves the load to the network path.
     */
    @Override
    protected List<CloudFile> onTaskLoad(boolean isCheckExpired) {
        if (!isSelect && mCacheClazz != null && AfCollections.isEmpty(mTopFile.files) && mCurrentFile == mTopFile) {
            AfPrivateCaches caches = AfPrivateCaches.getInstance(KEY_CACHELIST);
            Date date = caches.getDate(KEY_CACHETIME, new Date(0));
            if (!isCheckExpired || !AfTimeSpan.FromDate(date, new Date()).GreaterThan(mCacheSpan)) {
                Node node = caches.get(KEY_CACHELIST, Node.class);
                // A cached tree with a total of zero leaves mTopFile as it is, and its files are
                // returned, possibly null.
                if (node != null && node.total > 0) {
                    mTopFile = node.toNodeFile();
                    mCurrentFile = mTopFile;
                }
                return mTopFile.files;
            }
        }
        return null;
    }

    /**
     * Both cache hooks store the whole tree from mTopFile, not the page passed in, so every loaded
     * subfolder is cached as well.
     */
    @Override
    protected void onTaskPushCache(List<CloudFile> ltdata) {
        onTaskPutCache(ltdata);
    }

    @Override
    protected void onTaskPutCache(List<CloudFile> ltdata) {
        if (mCacheClazz != null && !isSelect) {
            AfPrivateCaches caches = AfPrivateCaches.getInstance(KEY_CACHELIST);
            caches.put(KEY_CACHELIST, Node.from(mTopFile));
            caches.put(KEY_CACHETIME, new Date());
        }
    }

    /**
     * One item object serves a row; onBinding updates index, so the action buttons work on the row
     * bound last.
     */
    @Override
    protected AfListAdapter.IAfLayoutItem<CloudFile> getItemLayout(CloudFile data) {
        return new AbListItem<CloudFile>(R.layout.listitem_file) {

            private int index = 0;

            // After any action the open row is collapsed.
            @BindClick({R.id.expandable_download, R.id.expandable_delete, R.id.expandable_more})
            public void onClick(View view) {
                CloudFile file = mAdapter.getItemAt(index);
                switch (view.getId()) {
                    case R.id.expandable_download:
                        doDownloadFile(file);
                        break;
                    case R.id.expandable_delete:
                        doDeleteFile(index);
                        break;
                    case R.id.expandable_more:
                        doMoreFuncton(index);
                        break;
                }
                if (mSlideAdapter != null) {
                    mSlideAdapter.collapseLastOpen();
                }
            }

            @Override
            public void onBinding(CloudFile model, int position) {
                index = position;
                // The title colour is reset on each bind because partly uploaded files turn it
                // red.
                $(R.id.file_title).text(model.name).textColor(getResources().getColor(R.color.colorTextTitle));
                if (model.type == FileTypes.Folder.value) {
                    $(R.id.file_discription).gone();
                    $(R.id.file_avatar).image(R.mipmap.icon_folder);
                } else {
                    // The description is the formatted time, followed by the file size.
                    String time = AfDateFormat.format("yyyy-MM-dd   HH:mm   ", model.time);
                    $(R.id.file_discription).visible().text(time + AfFileUtil.getFileSize(model.size));
                    // A file is partly uploaded when uploaded is below size; its title turns red
                    // and the description shows uploaded/total in red.
                    if (model.uploaded < model.size) {
                        $(R.id.file_title).textColor(getResources().getColor(R.color.redPrimary));
                        // Masking with 0xFFFFFF drops the alpha byte, leaving the RGB part for the
                        // font tag.
                        String red = Integer.toHexString(getResources().getColor(R.color.redPrimary) & 0xFFFFFF);
                        String size = AfFileUtil.getFileSize(model.uploaded) + "/" + AfFileUtil.getFileSize(model.size);
                        // Spaces are swapped for &nbsp; because Html.fromHtml collapses runs of
                        // spaces. Without this, the padding in the time pattern would be lost.
                        String html = String.format(time.replace(" ", "&nbsp;") + "<font color='#%s'>%s</font>", red, size);
                        $(R.id.file_discription).text(Html.fromHtml(html));
                    }
                    if (model.ex != null) {
                        // The icon is found by resource name: the lowercased value is appended to
                        // icon_file_. getIdentifier returns 0 when no such mipmap exists, which
                        // selects the generic icon.
                        String name = getContext().getPackageName() + ":mipmap/icon_file_" + model.ex.toLowerCase();
                        int resid = mResources.getIdentifier(name, null, null);
                        if (resid > 0) {
                            $(R.id.file_avatar).image(resid);
                        } else {
                            $(R.id.file_avatar).image(R.mipmap.icon_file);
                        }
                    } else {
                        $(R.id.file_avatar).image(R.mipmap.icon_file);
                    }
                }

                // In select mode the expand toggle is hidden, so rows can be chosen but not
                // edited.
                if (isSelect) {
                    $(R.id.expandable_toggle_button).gone();
                } else {
                    $(R.id.expandable_toggle_button).visible();
                }
            }
        };
    }

    /**
     * Fetches one page of the current folder's children from the server.
     */
    protected abstract PageList<CloudFile> onTaskListByPage(Page page) throws Exception;

    /**
     * Select mode drops files and the item being moved, so a folder can't be moved into itself.
     * i-- re-checks the entry that shifted into the freed slot. Example: [folder X, file y, file
     * z, folder W] removes y and z, so removed is 2 and [X, W] is left.
     */
    @Override
    protected List<CloudFile> onTaskListByPage(Page page, int mode) throws Exception {
        PageList<CloudFile> files = onTaskListByPage(page);
        int removed = 0;
        if (isSelect) {
            for (int i = 0; i < files.size(); i++) {
                // mCurMoveFile is static, so this chooser instance sees the item chosen by the
                // instance that started it.
                if (files.get(i).type != FileTypes.Folder.value || (mCurMoveFile != null && TextUtils.equals(files.get(i).id, mCurMoveFile.id))) {
                    files.remove(i);
                    removed++;
                    i--;
                }
            }
        }
        // Any mode other than TASK_REFRESH, with items already loaded, appends a further page.
        // TASK_REFRESH, or an empty list, replaces the folder's list with the new result.
        if (mode != TASK_REFRESH && !AfCollections.isEmpty(mCurrentFile.files)) {
            mCurrentFile.files.addAll(files);
        } else {
            mCurrentFile.files = files;
        }
        // The entries dropped above leave the total too, so setMoreShow can tell when all are
        // loaded.
        mCurrentFile.files.total -= removed;
        // The returned page holds only the new entries, while mCurrentFile.files holds every page
        // loaded so far.
        return files;
    }

    /**
     * When the folder is empty, the no-data view is shown if there was no model; otherwise the
     * adapter is cleared so rows from the folder left behind do not remain.
     */
    @Override
    protected boolean onRefreshed(AbListViewTask task, boolean isModel, List<CloudFile> ltdata) {
        boolean result = super.onRefreshed(task, isModel, ltdata);
        if (AfCollections.isEmpty(mCurrentFile.files)) {
            if (!isModel) {
                setNodata();
            } else if (mAdapter != null) {
                mAdapter.clear();
            }
        }
        return result;
    }

    @Override
    protected boolean setMoreShow(AbListViewTask task, List<CloudFile> ltdata) {
        boolean result = false;
        // The "more" footer stays while the server total, less the entries that select mode hides,
        // exceeds the loaded count.
        if (mCurrentFile.files.total > mCurrentFile.files.size()) {
            mListView.addMoreView();
            result = true;
        } else {
            mListView.removeMoreView();
        }
        return result;
    }

    /**
     * Position indexes mCurrentFile.files, because the adapter is filled from that list. Folders
     * are opened; any other entry starts the download flow.
     */
    @Override
    protected void onItemClick(CloudFile model, int position) {
        super.onItemClick(model, position);
        if (model.type == FileTypes.Folder.value) {
            doBrowseFile(position);
        } else {
            doDownloadFile(model);
        }
    }

    /**
     * Item being moved, shared between the fragment that asked and the chooser it opened. It is
     * cleared on cancel and after the move task ends.
     */
    static private CloudFile mCurMoveFile = null;

    /**
     * A confirmed result with a folder starts the move; any other result code cancels it.
     */
    @Override
    protected void onActivityResult(AfIntent intent, int request, int result) {
        super.onActivityResult(intent, request, result);
        if (request == REQUEST_MOVTTOPATH) {
            if (result == Activity.RESULT_OK) {
                CloudFile refolder = intent.get("EXTRA_RESULT", CloudFile.class);
                if (refolder != null && mCurMoveFile != null) {
                    postDataTask(refolder, new MoveToTask());
                }
            } else {
                mCurMoveFile = null;
            }
        }
    }

    /**
     * Moves mCurMoveFile into the folder passed to the task.
     */
    private class MoveToTask extends AfDataTask.AbDataTaskHandler<CloudFile> {

        @Override
        public boolean onPrepare(CloudFile refolder) {
            boolean result = false;
            if (TextUtils.equals(mCurrentFile.id, refolder.id)) {
                makeToastLong("不能移动到当前文件夹");
            } else {
                showProgressDialog("正在移动...");
                result = true;
            }
            return result;
        }

        @Override
        public void onTaskBackground(CloudFile refolder) throws Exception {
            if (CloudCommonFragment.this instanceof CloudMineFragment) {
                SpaceFileApi.move(mCurMoveFile, refolder.id);
            } else {
                SpaceFileApi.moveCorporate(mCurMoveFile, refolder.id);
            }
        }

        /**
         * On success the item leaves the current folder. A depth-first search from the root then
         * finds the target by id and appends the item, but only if that folder's list has loaded;
         * an unloaded folder will fetch it from the server when opened.
         */
        @Override
        public boolean onTaskHandle(CloudFile refolder, AfDataTask task) {
            hideProgressDialog();
            if (isFinish()) {
                makeToastLong("移动成功");
                mAdapter.remove(mCurMoveFile);
                mCurrentFile.files.remove(mCurMoveFile);
                Stack<NodeFile> stack = new Stack<>();
                stack.push(mTopFile);
                while (!stack.isEmpty()) {
                    NodeFile tempfile = stack.pop();
                    if (TextUtils.equals(tempfile.id, refolder.id)) {
                        if (tempfile.files != null) {
                            tempfile.files.add(mCurMoveFile);
                            // A folder opened before is moved with its loaded list, so its parent
                            // link moves too and back navigation from it leads here.
                            if (mCurMoveFile instanceof NodeFile) {
                                ((NodeFile) mCurMoveFile).parent = tempfile;
                            }
                        }
                        // The search stops at the first folder whose id matches.
                        break;
                    } else if (AfCollections.isNotEmpty(tempfile.files)) {
                        // Only children that are both NodeFile and folder type are searched, since
                        // only opened folders have lists.
                        for (CloudFile file : tempfile.files) {
                            if (file instanceof NodeFile && file.type == FileTypes.Folder.value) {
                                stack.push((NodeFile) file);
                            }
                        }
                    }
                }
            } else {
                makeToastLong(makeErrorToast("移动失败"));
            }
            // Cleared after either outcome, so a later chooser shows every folder again.
            mCurMoveFile = null;
            return false;
        }
    }

    private void doMoreFuncton(final int index) {
        // Option 0 renames; any other choice moves.
        String[] menus = {"重命名", "移动"};
        doSelectItem("更多操作", menus, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    doRenameFile(index);
                } else {
                    doMoveFile(index);
                }
            }
        });
    }

    /**
     * Asks for a name and trims it. A blank name gets a toast and no request; otherwise the folder
     * is created in mCurrentFile.
     */
    public void doNewFloder() {
        doInputText("请输入文件夹名称", new AfPageable.InputTextListener() {
            @Override
            public void onInputTextComfirm(EditText input) {
                String text = input.getText().toString().trim();
                if (text.length() > 0) {
                    showProgressDialog("正在新建...");
                    postDataTask(mCurrentFile, text, new AfData2Task.AbData2TaskHandler<CloudFile, String>() {
                        public CloudFile mNewFile;

                        @Override
                        public void onTaskBackground(CloudFile file, String text) throws Exception {
                            if (CloudCommonFragment.this instanceof CloudMineFragment) {
                                mNewFile = FolderApi.create(file, text);
                            } else {
                                mNewFile = FolderApi.createCorporate(file, text);
                            }
                            // The returned object is forced to folder type so it shows the folder
                            // icon and opens as a folder.
                            mNewFile.type = FileTypes.Folder.value;
                        }

                        @Override
                        public boolean onTaskHandle(CloudFile file, String text, AfData2Task task) {
                            hideProgressDialog();
                            if (isFinish()) {
                                // The new folder goes first in the list, and setData then rebuilds
                                // the expandable wrapper around the refreshed adapter.
                                mCurrentFile.files.add(0, mNewFile);
                                mAdapter.set(mCurrentFile.files);
                                setData(mAdapter);
                                makeToastShort("新建成功");
                            } else {
                                makeToastLong(makeErrorToast("新建失败"));
                            }
                            return false;
                        }
                    });
                } else {
                    makeToastLong("文件夹名称不能为空");
                }
            }
        });
    }

    /**
     * Stores the item, then opens this same concrete class inside AbFragmentActivity.
     * EXTRA_DATA=true turns on select mode, so the chooser browses the same cloud (personal or
     * corporate) as this fragment.
     */
    private void doMoveFile(int index) {
        mCurMoveFile = mAdapter.getItemAt(index);
        AbFragmentActivity.mFragmentClazz = (Class<? extends Fragment>) getClass();
        startActivityForResult(AbFragmentActivity.class,
                REQUEST_MOVTTOPATH,
                "EXTRA_DATA", true,
                "EXTRA_TITLE", "移动到文件夹");
    }

    /**
     * The prompt starts with the current name; an empty or unchanged result is ignored without a
     * message.
     */
    private void doRenameFile(int index) {
        final CloudFile model = mAdapter.getItemAt(index);
        doInputText("输入新文件名称", model.name, new AfPageable.InputTextListener() {
            @Override
            public void onInputTextComfirm(EditText input) {
                String text = input.getText().toString().trim();
                if (text.length() > 0 && !text.equals(model.name)) {
                    showProgressDialog("正在重命名...");
                    postDataTask(model, text, new AfData2Task.AbData2TaskHandler<CloudFile, String>() {
                        @Override
                        public void onTaskBackground(CloudFile tmodel, String text) throws Exception {
                            if (CloudCommonFragment.this instanceof CloudMineFragment) {
                                SpaceFileApi.rename(tmodel, text);
                            } else {
                                SpaceFileApi.renameCorporate(tmodel, text);
                            }
                        }

                        @Override
                        public boolean onTaskHandle(CloudFile tmodel, String text, AfData2Task task) {
                            hideProgressDialog();
                            if (isFinish()) {
                                // The name is set on the same object the adapter holds, so
                                // redrawing is enough.
                                tmodel.name = text;
                                mAdapter.notifyDataSetChanged();
                                makeToastShort("重命名成功");
                            } else {
                                makeToastLong(makeErrorToast("重命名失败"));
                            }
                            return false;
                        }
                    });
                }
            }
        });
    }

    /**
     * Asks for confirmation, and the item is captured when the dialog opens.
     */
    private void doDeleteFile(final int index) {
        final CloudFile model = mAdapter.getItemAt(index);
        String content = String.format("确认删除【%s】吗？", model.name);
        doShowDialog("删除提示", content, "取消", null, "删除", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showProgressDialog("正在删除...");
                postDataTask(model, new AfDataTask.AbDataTaskHandler<CloudFile>() {
                    @Override
                    public void onTaskBackground(CloudFile model) throws Exception {
                        if (CloudCommonFragment.this instanceof CloudMineFragment) {
                            SpaceFileApi.delete(model);
                        } else {
                            SpaceFileApi.deleteCorporate(model);
                        }
                    }

                    @Override
                    public boolean onTaskHandle(CloudFile model, AfDataTask task) {
                        hideProgressDialog();
                        if (isFinish()) {
                            // The row is found by id, not by the index captured when the dialog
                            // opened: an upload finishing in this folder reloads the list meanwhile.
                            for (int i = 0; i < mAdapter.getCount(); i++) {
                                if (TextUtils.equals(mAdapter.getItemAt(i).id, model.id)) {
                                    mAdapter.remove(i);
                                    break;
                                }
                            }
                            makeToastShort("删除成功");
                        } else {
                            makeToastLong(makeErrorToast("删除失败"));
                        }
                        return false;
                    }
                });
            }
        });
    }

    // doubles single quotes so the value can be embedded in a quoted SQL literal
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Steps in order: refuse folders and partly uploaded files; open a local copy from a matching
     * upload record if the file exists; wait if the download service is not ready; open a finished
     * download; fetch download info if missing; otherwise confirm, queue the download and jump to
     * the download screen.
     */
    private void doDownloadFile(final CloudFile model) {
        if (model.type == FileTypes.Folder.value) {
            makeToastLong("文件夹暂未支持下载");
        } else if (model.uploaded < model.size) {
            makeToastLong("文件未上传完成，暂时不能下载");
        } else {
            LoginUser mLoginUser = FlyBoxApplication.getFlyBoxApp().getLoginUser();
            UploadTaskDao uploadTaskDao = new UploadTaskDao(getAfActivity());
            // Looks up an upload record for the same user, the current folder id and this file
            // name.
            String where = String.format("userID='%s' AND dir='%s' AND fileName='%s' ",
                    mLoginUser.user.id, escapeSql(mCurrentFile.id), escapeSql(model.name));
            UploadTask uploadTask = uploadTaskDao.getOneWhere(where);
            if (uploadTask != null && new File(uploadTask.filePath).exists()) {
                try {
                    AfSkipActivity.openFile(getActivity(), new File(uploadTask.filePath));
                    makeToastLong("已经下载完成，可以直接打开");
                } catch (Exception e) {
                    e.printStackTrace();
                    makeToastLong(AfExceptionHandler.tip(e, "未安装能打开此文件的APP"));
                }
            } else {
                final DownLoadManager manager = FlyBoxService.getDownLoadManager();
                if (manager == null) {
                    makeToastLong("下载服务正在初始化，请稍候再试");
                    return;
                }
                File file = manager.getDownloadedPath(model.id, model.name);
                if (file.exists()) {
                    try {
                        AfSkipActivity.openFile(getActivity(), file);
                        makeToastLong("已经下载完成，可以直接打开");
                    } catch (Exception e) {
                        e.printStackTrace();
                        makeToastLong(AfExceptionHandler.tip(e, "未安装能打开此文件的APP"));
                    }
                } else {
                    // downloadInfo is kept on the model, so after the first fetch a second tap
                    // goes straight to the confirmation.
                    if (model.downloadInfo == null) {
                        postDataTask(model, new DownloadInfoTask());
                    } else {
                        String content = String.format("确认下载【%s】到手机吗？", model.name);
                        doShowDialog("下载提示", content, "取消", null, "下载", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                manager.addTask(model.id, model.downloadInfo.url, model.name);
                                FlyBoxApplication.getFlyBoxApp().skipTo(TransmitDownloadFragment.class);
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Fetches the download info in the background, then calls doDownloadFile again to continue
     * from the confirmation step.
     */
    private class DownloadInfoTask extends AfDataTask.AbDataTaskHandler<CloudFile> {

        @Override
        public void onTaskBackground(CloudFile model) throws Exception {
            model.downloadInfo = SpaceFileApi.findDownloadInfo(model);
        }

        @Override
        public boolean onTaskHandle(CloudFile model, AfDataTask task) {
            if (isFinish()) {
                doDownloadFile(model);
            } else {
                makeToastLong(makeErrorToast("获取下载地址失败"));
            }
            return false;
        }
    }

    /**
     * The first time a plain folder entry is opened, it is replaced in the list by a NodeFile
     * clone linked to its parent. Its loaded pages then stay in the tree for later visits and for
     * the cache.
     */
    private void doBrowseFile(int index) {
        CloudFile selectedFile = mCurrentFile.files.get(index);
        mFilePathView.pushPath(selectedFile.name);
        mFilePathView.setVisibility(View.VISIBLE);
        if (selectedFile instanceof NodeFile) {
            doBrowseFile((NodeFile) selectedFile);
        } else {
            NodeFile node = AfJsoner.clone(selectedFile, NodeFile.class);
            mCurrentFile.files.set(index, node);
            node.parent = mCurrentFile;
            doBrowseFile(node);
        }

    }

    /**
     * Makes node the current folder. A folder with no loaded entries shows the loading view and
     * refreshes, which fills node.files through onTaskListByPage; otherwise the list in memory is
     * shown, scrolled to the top.
     */
    private void doBrowseFile(NodeFile node) {
        mLastBrowseFile = node;
        mLastIsOrg = this instanceof CloudCorporateFragment;
        mCurrentFile = node;
        if (AfCollections.isEmpty(mCurrentFile.files)) {
            setLoading();
            onRefresh();
        } else {
            mAdapter.set(mCurrentFile.files);
            mListView.getRefreshableView().setSelection(0);
            mSelector.selectFrame(mListView);
        }
        if (mCurrentFile == mTopFile) {
            mFilePathView.setVisibility(View.GONE);
        }
    }

    /**
     * Goes to the root, where the path bar is hidden; the debug build logs whether the root list
     * is empty.
     */
    @Override
    public boolean onGoHome(FilePathView magager) {
        doBrowseFile(mTopFile);
        if (FlyBoxApplication.getFlyBoxApp().isDebug()) {
            if (AfCollections.isEmpty(mTopFile.files)) {
                Log.d(getClass().getName(), "-----------------AfCollections.isEmpty(mTopFile.files)--");
            } else {
                Log.d(getClass().getName(), "-----------------onGoHome-------------------------------");
            }
        }
        return true;
    }

    /**
     * Climbs layer levels, stopping at the root. Example: with top > A > B > C and layer 2, the
     * folder becomes A; with layer 0 nothing changes.
     */
    @Override
    public boolean onGoBack(FilePathView magager, int layer) {
        if (layer > 0) {
            for (int i = 0; i < layer && mCurrentFile != mTopFile; i++) {
                mCurrentFile = mCurrentFile.parent;
            }
            doBrowseFile(mCurrentFile);
        }
        return true;
    }

    @Override
    public boolean onGoCurrent(FilePathView magager) {
        return false;
    }


    /**
     * When an UploadTask arrives, the opened folder whose id equals its dir is searched for depth
     * first. The folder's list is dropped, the cache is rewritten without it, and the list
     * refreshes if that folder is on screen. A folder never loaded is left alone.
     */
    public void notify(Object object) {
        if (object instanceof UploadTask) {
            String dir = ((UploadTask) object).dir;
            Stack<NodeFile> stack = new Stack<>();
            stack.push(mTopFile);
            while (!stack.isEmpty()) {
                NodeFile tempfile = stack.pop();
                if (TextUtils.equals(tempfile.id, dir)) {
                    if (tempfile.files != null) {

                        tempfile.files.clear();
                        // With files null, the next doBrowseFile finds the folder empty and loads
                        // it again; putCache runs after this, so the cached tree leaves out the
                        // old list.
                        tempfile.files = null;
                        putCache();
                        if (mCurrentFile == tempfile) {
                            onRefresh();
                        }
                    }
                    break;
                } else {
                    if (AfCollections.isNotEmpty(tempfile.files)) {
                        for (CloudFile file : tempfile.files) {
                            if (file instanceof NodeFile && file.type == FileTypes.Folder.value) {
                                stack.push((NodeFile) file);
                            }
                        }
                    }
                }
            }
        }
    }
}
