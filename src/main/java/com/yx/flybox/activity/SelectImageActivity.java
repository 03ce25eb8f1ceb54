/*
 * Shows a grid of images passed in by the caller, lets the user tick several, and queues each
 * ticked image for upload to a cloud folder. The target folder starts as the folder last browsed
 * in the cloud view and can be replaced by picking one through IndexCloudFragment, whose reply
 * arrives in onActivityResult. The list base class asks onTaskListByPage for data and newAdapter
 * for the adapter, which starts in multi-choice mode. Submitting checks selection, folder and
 * upload manager, confirms in a dialog, adds the tasks in a background task and then opens the
 * upload transfer page.
 */
package com.yx.flybox.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;

import com.zalvatia.activity.AfListViewActivity;
import com.zalvatia.activity.framework.AfPageable;
import com.zalvatia.adapter.AfListAdapter;
import com.zalvatia.annotation.inject.InjectExtra;
import com.zalvatia.annotation.view.BindClick;
import com.zalvatia.annotation.view.BindLayout;
import com.zalvatia.annotation.view.BindView;
import com.zalvatia.bean.Page;
import com.zalvatia.feature.AfIntent;
import com.zalvatia.thread.AfDataTask;
import com.zalvatia.util.java.AfCollections;
import com.zalvatia.view.AfMultiGridView;
import com.zalvatia.view.AfRefreshAbsListView;
import com.zalvatia.view.multichoice.AfMultiChoiceAdapter;
import com.zalvatia.view.multichoice.AfMultiChoiceItem;
import com.squareup.picasso.Picasso;
import com.yx.flybox.R;
import com.yx.flybox.annotation.BindTitle;
import com.yx.flybox.application.FlyBoxApplication;
import com.yx.flybox.application.FlyBoxService;
import com.yx.flybox.fragment.CloudCommonFragment;
import com.yx.flybox.fragment.IndexCloudFragment;
import com.yx.flybox.fragment.TransmitUploadFragment;
import com.yx.flybox.framework.pager.AbFragmentActivity;
import com.yx.flybox.framework.pager.AbListViewActivity;
import com.yx.flybox.model.CloudFile;
import com.yx.flybox.upload.UploadManager;

import java.io.File;
import java.util.List;

import me.nereo.multi_image_selector.bean.Image;

/**
 * 选择图片页
 */
@BindLayout(R.layout.activity_upload_select_image)
@BindTitle(R.string.activity_select_image)
public class SelectImageActivity
        extends AbListViewActivity<Image>
        implements View.OnClickListener {

    /**
     * Images handed in by the starting activity under EXTRA_DATA; they are returned unchanged as
     * the list's only page.
     */
    @InjectExtra("EXTRA_DATA")
    private List<Image> mImages = null;

    @BindView
    private GridView mGridView = null;
    /**
     * Request code that marks the folder picker's reply in onActivityResult.
     */
    private static final int REQUEST_PATH = 10;
    /**
     * Upload target folder, taken from the last browsed cloud folder; it may be null until the
     * user picks one, and its id is the destination of every queued upload.
     */
    private CloudFile mCloudFile = CloudCommonFragment.mLastBrowseFile;

    /**
     * Set in newAdapter and read on submit to get the ticked images.
     */
    private AfMultiChoiceAdapter<Image> mAdapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState, AfIntent intent) throws Exception {
        super.onCreate(savedInstanceState, intent);
        // The path label is filled only when a folder is already known; otherwise it keeps the
        // text from the layout.
        if (mCloudFile != null) {
            $(R.id.select_image_path).text(mCloudFile.name);
        }
    }

    @Override
    @BindClick({R.id.select_image_path, R.id.select_image_submit})
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.select_image_path) {
            // Opens the cloud folder browser for a result with true under EXTRA_DATA; the chosen
            // folder comes back through onActivityResult under REQUEST_PATH.
            AbFragmentActivity.startFragmentForResult(IndexCloudFragment.class, REQUEST_PATH, "EXTRA_DATA", true);
        } else if (v.getId() == R.id.select_image_submit) {
            doUploadImages();
        }
    }

    private void doUploadImages() {
        List<Image> images = mAdapter.peekSelectedItems();
        // The checks run in order: no images, then no folder, then no upload manager yet; each one
        // stops with a toast and leaves the page open.
        if (AfCollections.isEmpty(images)) {
            makeToastLong("请选择要上传的图片");
        } else if (mCloudFile == null) {
            makeToastLong("请选择上传路径");
        } else {
            final UploadManager manager = FlyBoxService.getUploadManager();
            if (manager == null) {
                makeToastLong("下载服务正在初始化，请稍候再试");
            } else {
                // For example, three ticked images give a prompt asking to confirm uploading 3
                // images.
                String message = String.format("确认要上传选择的【%d】张图片吗？", images.size());
                doShowDialog("上传提示", message, "取消", null, "上传", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Runs only when the user confirms; the selected list goes to the task,
                        // which shows progress, adds the uploads off the main thread and then
                        // closes the page.
                        postDataTask(images, new AfDataTask.AbDataTaskHandler<List<Image>>() {
                            /** 显示进度对话框*/
                            @Override
                            public boolean onPrepare(List<Image> images) {
                                showProgressDialog("正在计算文件校验码...");
                                return super.onPrepare(images);
                            }

                            /** 逐个添加上传任务*/
                            public void onTaskBackground(List<Image> images) throws Exception {
                                for (Image image : images) {
                                    // Each image is queued with its path as the local source and
                                    // the file's last path segment as its name, so a path ending
                                    // in a.jpg uploads as a.jpg; the mLastIsOrg flag is passed
                                    // through unchanged.
                                    manager.addTask(mCloudFile.id, image.path, new File(image.path).getName(), CloudCommonFragment.mLastIsOrg);
                                }
                            }

                            public boolean onTaskHandle(List<Image> images, AfDataTask task) {
                                // Runs after every task has been added: it hides the progress
                                // dialog, returns true under EXTRA_RESULT, finishes this page and
                                // switches the app to the upload transfer page.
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
        // Only a successful reply from the folder picker replaces the target folder and relabels
        // the path view.
        if (resultcode == RESULT_OK && requestcode == REQUEST_PATH) {
            mCloudFile = intent.get("EXTRA_RESULT", CloudFile.class);
            $(R.id.select_image_path).text(mCloudFile.name);
        }
    }

    @Override
    protected AfRefreshAbsListView<? extends AbsListView> newAfListView(AfPageable pageable) {
        // The base lookup still runs, but the list actually used is the bound mGridView wrapped
        // for multi-selection.
        super.findListView(pageable);
        return new AfMultiGridView(mGridView);
    }

    @Override
    protected boolean setMoreShow(AfListViewActivity<Image>.AbListViewTask task, List<Image> ltdata) {
        // All images arrive as one page, so the load-more footer is never shown.
        return false;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected AfListAdapter<Image> newAdapter(Context context, List<Image> ltdata) {
        mAdapter = new AfMultiChoiceAdapter<Image>(context, ltdata) {
            {
                // Selection mode starts as soon as the adapter is built, so items show their
                // selection state from the first bind.
                beginMultiChoice();
            }

            @Override
            protected AfMultiChoiceItem<Image> getMultiChoiceItem(Image data) {
                return new AfMultiChoiceItem<Image>(R.layout.listitem_selectimage) {

                    @BindView(R.id.select_image)
                    ImageView mIvImage;
                    @BindView(R.id.select_image_checkmark)
                    ImageView mIvIndicator;
                    @BindView(R.id.select_image_mask)
                    View mMask;

                    @Override
                    protected boolean onBinding(Image model, int index, SelectStatus status) {
                        // Each thumbnail is decoded from the local file, resized and
                        // centre-cropped to 250 by 250, with a placeholder shown until it loads;
                        // the tag groups these requests in Picasso.
                        Picasso.with(getActivity())
                                .load(new File(model.path))
                                .placeholder(R.drawable.default_error)
                                .tag("me.nereo.multi_image_selector.MultiImageSelectorFragment")
                                .resize(250, 250)
                                .centerCrop()
                                .into(mIvImage);

                        // NONE hides both the mask and the check mark, UNSELECT shows an empty
                        // mark, and SELECTED shows the mask with a filled mark.
                        switch (status) {
                            case NONE:
                                mMask.setVisibility(View.GONE);
                                mIvIndicator.setVisibility(View.GONE);
                                break;
                            case UNSELECT:
                                mMask.setVisibility(View.GONE);
                                mIvIndicator.setVisibility(View.VISIBLE);
                                mIvIndicator.setImageResource(R.mipmap.icon_list_unselect);
                                break;
                            case SELECTED:
                                mMask.setVisibility(View.VISIBLE);
                                mIvIndicator.setVisibility(View.VISIBLE);
                                mIvIndicator.setImageResource(R.mipmap.icon_list_selected);
                                break;
                        }

                        return true;
                    }
                };
            }
        };

        return mAdapter;
    }

    @Override
    protected List<Image> onTaskListByPage(Page page, int task) throws Exception {
        // The page argument is ignored; the same injected list is returned on every call.
        return mImages;
    }
}
