/*
 * Browses external storage as a tree for multi-choice file selection. Loading a page lists the
 * current directory with directories first and caches the result on that directory's NodeFile.
 * Clicking a directory turns its entry into a NodeFile linked to its parent and records the scroll
 * position, then descends into it. A revisited directory reuses its cached listing and restores
 * that position. The FilePathView breadcrumb gets a name pushed on each descent, and its home and
 * back callbacks walk the parent chain.
 */
package com.yx.flybox.framework.pager;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvatia.activity.AfListViewActivity;
import com.zalvatia.activity.framework.AfPageable;
import com.zalvatia.activity.framework.AfView;
import com.zalvatia.adapter.AfListAdapter;
import com.zalvatia.annotation.inject.Inject;
import com.zalvatia.annotation.view.BindLayout;
import com.zalvatia.annotation.view.BindView;
import com.zalvatia.application.AfApplication;
import com.zalvatia.bean.Page;
import com.zalvatia.feature.AfIntent;
import com.zalvatia.thread.AfDispatch;
import com.zalvatia.util.java.AfCollections;
import com.zalvatia.util.java.AfFileUtil;
import com.zalvatia.view.AfMultiListView;
import com.zalvatia.view.AfRefreshAbsListView;
import com.zalvatia.view.multichoice.AfMultiChoiceAdapter;
import com.zalvatia.view.multichoice.AfMultiChoiceItem;
import com.yx.flybox.R;
import com.yx.flybox.annotation.BindTitle;
import com.yx.flybox.view.FilePathView;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@BindLayout(R.layout.activity_select_file)
@BindTitle(R.string.activity_file_select)
public abstract class AbSelectFileActivity extends AbListViewActivity<File> implements FilePathView.IFilePathListener {

    @BindView
    protected FilePathView mFilePathView;
    @Inject
    protected Resources mResources;

    /**
     * mTopFile is the external storage root. Every directory entered becomes a NodeFile whose
     * parent chain leads back to it, and mCurrentFile is the node being shown.
     */
    protected NodeFile mTopFile = new NodeFile();
    protected NodeFile mCurrentFile = mTopFile;
    protected AfMultiChoiceAdapter<File> mAdapter;

    /**
     * A File that carries browse state for one directory: its cached child list, its parent node,
     * and the first visible list position to restore on return. The transient fields are left out
     * of File's Java serialization.
     */
    public static class NodeFile extends File {
        public transient List<File> files;
        public transient NodeFile parent;
        public transient int index = 0;

        public NodeFile() {
            super(Environment.getExternalStorageDirectory().getPath());
        }

        public NodeFile(String file) {
            super(file);
        }
    }

    @Override
    protected void onCreate(Bundle bundle, AfIntent intent) throws Exception {
        super.onCreate(bundle, intent);
        mFilePathView.setHomeName("存储卡");
        mFilePathView.setListener(this);
        // The path bar stays hidden at the root and is shown once a directory is entered.
        mFilePathView.setVisibility(View.GONE);
    }

    @Override
    protected List<File> onTaskListByPage(Page paing, int resion) throws Exception {
        // Arrays.asList gives a fixed-size list, which supports the sort here and the set in
        // doBrowseFile but not add or remove.
        List<File> files = Arrays.asList(mCurrentFile.listFiles());
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                // Directories come before files, and names of the same kind are ordered by
                // case-sensitive String.compareTo; dirs "docs", "Music" and files "a.txt", "B.txt"
                // sort as Music, docs, B.txt, a.txt.
                if (lhs.isDirectory() == rhs.isDirectory()) {
                    return lhs.getName().compareTo(rhs.getName());
                } else if (lhs.isDirectory()) {
                    return -1;
                } else {
                    return 1;
                }
            }
        });
        // The listing is cached on the node so returning to this directory shows it without
        // reloading.
        mCurrentFile.files = files;
        return files;
    }

    @Override
    protected boolean setMoreShow(AfListViewActivity<File>.AbListViewTask task, List<File> data) {
        // Returning false shows no load-more option, since a whole directory is listed in one
        // page.
        return false;
    }

    @Override
    protected AfRefreshAbsListView<? extends AbsListView> newAfListView(
            AfPageable page) {
        return new AfMultiListView((ListView) findListView(page));
    }

    @Override
    protected AfListAdapter<File> newAdapter(Context context, List<File> ltdata) {
        mAdapter = new AfMultiChoiceAdapter<File>(context, ltdata) {
            {
                // Multi-choice starts as soon as the adapter is built, and closeMultiChoice
                // returning false refuses to leave it.
                this.beginMultiChoice();
            }

            @Override
            public boolean closeMultiChoice() {
                return false;
            }

            @Override
            public void onItemClick(int index) {
                File mode = getItemAt(index);
                // Directory clicks navigate, while file clicks fall through to the base
                // multi-choice click handling.
                if (mode.isDirectory()) {
                    doBrowseFile(index);
                } else {
                    super.onItemClick(index);
                }
            }

            @Override
            protected AfMultiChoiceItem<File> getMultiChoiceItem(File data) {
                return new AfMultiChoiceItem<File>(R.layout.listitem_file) {
                    @BindView(R.id.file_avatar)
                    ImageView mIvAvatar;
                    @BindView(R.id.file_title)
                    TextView mTvTitle;
                    @BindView(R.id.file_discription)
                    TextView mTvDiscription;
                    @BindView(R.id.expandable_toggle_button)
                    View mvToggle;
                    @BindView(R.id.file_more)
                    ImageView mIvMore;

                    @Override
                    public void onHandle(AfView afview) {
                        super.onHandle(afview);
                        // The expandable area is hidden and the toggle background cleared for
                        // every row.
                        mvToggle.setBackgroundResource(R.color.transparent);
                        afview.findViewById(R.id.expandable).setVisibility(View.GONE);
                    }

                    @Override
                    protected boolean onBinding(File model, int position, SelectStatus status) {
                        mTvTitle.setText(model.getName());
                        // Directories get no size, a folder icon and no selection toggle, so only
                        // files show a selection state.
                        if (model.isDirectory()) {
                            mTvDiscription.setVisibility(View.GONE);
                            mIvAvatar.setImageResource(R.mipmap.icon_folder);
                            mvToggle.setVisibility(View.GONE);
                        } else {

                            mTvDiscription.setVisibility(View.VISIBLE);
                            mTvDiscription.setText(AfFileUtil.getFileSize(model.length()));
                            // indexOf('.') > 0 needs a dot that is not the first character, so
                            // ".nomedia" gets the generic icon. Otherwise the text after the last
                            // dot is lowercased into a mipmap name: "report.PDF" looks up
                            // icon_file_pdf and "a.tar.gz" looks up icon_file_gz. getIdentifier
                            // returns 0 when no such resource exists, which falls back to
                            // icon_file.
                            if (model.getName().indexOf('.') > 0) {
                                String ex = model.getName().substring(model.getName().lastIndexOf('.') + 1);
                                String name = AbSelectFileActivity.this.getContext().getPackageName() + ":mipmap/icon_file_" + ex.toLowerCase();
                                int id = mResources.getIdentifier(name, null, null);
                                if (id > 0) {
                                    mIvAvatar.setImageResource(id);
                                } else {
                                    mIvAvatar.setImageResource(R.mipmap.icon_file);
                                }
                            } else {
                                mIvAvatar.setImageResource(R.mipmap.icon_file);
                            }
                            mvToggle.setVisibility(View.VISIBLE);
                            if (status == AfMultiChoiceItem.SelectStatus.SELECTED) {
                                mIvMore.setImageResource(R.mipmap.icon_list_selected);
                            } else {
                                mIvMore.setImageResource(R.mipmap.icon_list_unselect);
                            }
                        }
                        return true;
                    }
                };
            }
        };
        return mAdapter;
    }

    private void doBrowseFile(int index) {
        // The index is taken as a position in mCurrentFile.files, the list the adapter shows for
        // this directory.
        File file = mCurrentFile.files.get(index);
        mFilePathView.pushPath(file.getName());
        mFilePathView.setVisibility(View.VISIBLE);
        // Saves the scroll position of the directory being left so it can be restored on return.
        mCurrentFile.index = mListView.getRefreshableView().getFirstVisiblePosition();
        if (file instanceof NodeFile) {
            doBrowseFile((NodeFile) file);
        } else {
            // The plain File is replaced in the cached list by a NodeFile with its parent set, so
            // a later visit finds this same node with its own cached listing.
            NodeFile node = new NodeFile(file.getAbsolutePath());
            mCurrentFile.files.set(index, node);
            node.parent = mCurrentFile;
            doBrowseFile(node);
        }
    }

    private void doBrowseFile(NodeFile file) {
        mCurrentFile = file;
        // No cached children means a first visit or an empty directory. The scroll index resets
        // and onRefresh reloads through onTaskListByPage, which now lists the new mCurrentFile, so
        // empty directories are listed again on every visit.
        if (AfCollections.isEmpty(mCurrentFile.files)) {
            mCurrentFile.index = 0;
            setLoading();
            onRefresh();
        } else {
            mAdapter.set(mCurrentFile.files);
            mSelector.selectFrame(mListView);
            // setSelection is posted so it runs after the adapter change has been applied to the
            // list.
            AfApplication.dispatch(new AfDispatch() {
                @Override
                protected void onDispatch() {
                    mListView.getRefreshableView().setSelection(mCurrentFile.index);
                }
            });
        }
        if (mCurrentFile == mTopFile) {
            mFilePathView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onGoHome(FilePathView magager) {
        // Home jumps straight to the root node, and cached listings of visited directories are
        // kept.
        doBrowseFile(mTopFile);
        return true;
    }

    @Override
    public boolean onGoBack(FilePathView magager, int Layers) {
        if (Layers > 0) {
            // Moves up at most Layers parents and stops at the root: from root/a/b/c, Layers 2
            // gives root/a, and Layers 5 from root/a stops at root. A Layers value of 0 or less
            // changes nothing but still returns true.
            while (Layers-- > 0 && mCurrentFile != mTopFile) {
                mCurrentFile = mCurrentFile.parent;
            }
            doBrowseFile(mCurrentFile);
        }
        return true;
    }

    @Override
    public boolean onGoCurrent(FilePathView magager) {
        // Returning false leaves a tap on the current path segment unhandled here.
        return false;
    }
}
