/*
 * Shows the videos of one media-store bucket in a multi-select grid and queues the chosen ones for
 * upload into a cloud folder. A CursorLoader started in onCreate queries the bucket and publishes
 * a list into mMediaModels; the list framework's onTaskListByPage waits for that list and hands it
 * to the adapter built in newAdapter, whose items draw cached or freshly generated thumbnails. The
 * target folder starts as the last browsed cloud folder and can be replaced through a folder
 * picker whose result arrives in onActivityResult. Submitting asks for confirmation, then a
 * background task adds one upload task per selected video before the screen closes and jumps to
 * the upload transfer view.
 */
package com.yx.flybox.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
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
import com.zalvatia.caches.AfImageCaches;
import com.zalvatia.feature.AfIntent;
import com.zalvatia.thread.AfData2Task;
import com.zalvatia.thread.AfDataTask;
import com.zalvatia.util.java.AfCollections;
import com.zalvatia.view.AfMultiGridView;
import com.zalvatia.view.AfRefreshAbsListView;
import com.zalvatia.view.multichoice.AfMultiChoiceAdapter;
import com.zalvatia.view.multichoice.AfMultiChoiceItem;
import com.androidquery.AQuery;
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
import com.yx.flybox.model.entity.BucketEntry;
import com.yx.flybox.model.entity.MediaModel;
import com.yx.flybox.upload.UploadManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@BindLayout(R.layout.activity_upload_select_image)
@BindTitle(R.string.activity_video_bucket)
public class UploadVideoSelectActivity extends AbListViewActivity<MediaModel>
        implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Columns requested from the media store; onLoadFinished reads only DATA, the file path that
     * serves as both the upload source and the thumbnail cache key.
     */
    private final String[] PROJECTION_MODEL = new String[] {
            MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.BUCKET_ID,
            MediaStore.Video.Media._ID,
    };

    /**
     * Request code for the cloud folder picker; onActivityResult matches it to take the chosen
     * folder.
     */
    private static final int REQUEST_PATH = 10;

    /**
     * Bucket passed in by the caller; its bucketId restricts the loader query, so it must be set
     * before onCreateLoader runs.
     */
    @InjectExtra("EXTRA_DATA")
    private BucketEntry mBucketEntry;
    @BindView
    private GridView mGridView = null;
    /**
     * Upload destination; it defaults to the last folder browsed in the cloud view and is null
     * when none was browsed, which blocks submit until a folder is picked.
     */
    private CloudFile mCloudFile = CloudCommonFragment.mLastBrowseFile;

    /**
     * Null until the loader has delivered; volatile so the assignment in onLoadFinished is seen by
     * the thread polling in onTaskListByPage.
     */
    private volatile List<MediaModel> mMediaModels = null;
    private AfMultiChoiceAdapter<MediaModel> mAdapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState, AfIntent intent) throws Exception {
        super.onCreate(savedInstanceState, intent);
        // The loader fills mMediaModels asynchronously. onTaskListByPage blocks until that
        // happens, so this loader must be started or the list task never returns.
        getSupportLoaderManager().initLoader(0, null, this);
        // Shows the default destination's name on the path button when one exists.
        if(mCloudFile != null){
            $(R.id.select_image_path).text(mCloudFile.name);
        }
    }

    @Override
    @BindClick({ R.id.select_image_path, R.id.select_image_submit})
    public void onClick(View v) {
        super.onClick(v);
        if(v.getId() == R.id.select_image_path){
            // Opens the cloud folder picker; the chosen folder comes back under REQUEST_PATH.
            AbFragmentActivity.startFragmentForResult(IndexCloudFragment.class, REQUEST_PATH, "EXTRA_DATA", true);
        }
        else if(v.getId() == R.id.select_image_submit){
            doUploadVideos();
        }
    }

    /**
     * Checks in order that at least one video is selected, that a destination is set and that the
     * upload service is ready, toasting at the first failure; only then asks for confirmation, so
     * three selected items put a count of 3 into the dialog message.
     */
    private void doUploadVideos() {
        List<MediaModel> list = mAdapter.peekSelectedItems();
        if(AfCollections.isEmpty(list)){
            makeToastLong("请选择要上传的视频");
        }
        else if(mCloudFile == null){
            makeToastLong("请选择上传路径");
        }
        else {
            UploadManager manager = FlyBoxService.getUploadManager();
            if(manager == null){
                makeToastLong("下载服务正在初始化，请稍候再试");
            }
            else{
                String message = String.format("确认要上传选择的【%d】个视频吗？", list.size());
                doShowDialog("上传提示", message, "取消", null, "上传", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        postDataTask(list, new AfDataTask.AbDataTaskHandler<List<MediaModel>>() {
                            @Override
                            public boolean onPrepare(List<MediaModel> data) {
                                showProgressDialog("正在计算文件校验码...");
                                return super.onPrepare(data);
                            }
                            @Override
                            public void onTaskBackground(List<MediaModel> data) throws Exception {
                                // Each selected video becomes one upload task: destination folder
                                // id, local path, the file name as the remote name, and the cloud
                                // view's mLastIsOrg flag.
                                for (MediaModel item : data) {
                                    manager.addTask(mCloudFile.id, item.url, new File(item.url).getName(), CloudCommonFragment.mLastIsOrg);
                                }
                            }
                            @Override
                            public boolean onTaskHandle(List<MediaModel> data, AfDataTask task) {
                                hideProgressDialog();
                                // Reports success to the caller, closes this screen and switches
                                // to the upload transfer list so the queued tasks are visible.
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
        // A cancelled pick is ignored and the previous destination stays.
        if (resultcode == RESULT_OK) {
            switch (requestcode) {
                case REQUEST_PATH:
                    mCloudFile = intent.get("EXTRA_RESULT", CloudFile.class);
                    $(R.id.select_image_path).text(mCloudFile.name);
                    break;
            }
        }
    }

    @Override
    protected AfRefreshAbsListView<? extends AbsListView> newAfListView(AfPageable pageable) {
        // Resolves the list view through the base class, then wraps the bound grid so the
        // framework drives it as its refreshable list.
        super.findListView(pageable);
        return new AfMultiGridView(mGridView);
    }

    @Override
    protected boolean setMoreShow(AfListViewActivity<MediaModel>.AbListViewTask task, List<MediaModel> ltdata) {
        // All bucket videos arrive in one list, so no load-more footer is shown.
        return false;
    }

    @Override
    protected AfListAdapter<MediaModel> newAdapter(Context context, List<MediaModel> ltdata) {
        mAdapter = new AfMultiChoiceAdapter<MediaModel>(context, ltdata){
            {
                // Enters selection mode at construction, so every item shows a selection state
                // from the first draw.
                beginMultiChoice();
            }
            @Override
            protected AfMultiChoiceItem<MediaModel> getMultiChoiceItem(MediaModel data) {
                return new AfMultiChoiceItem<MediaModel>(R.layout.listitem_selectimage) {
                    @BindView(R.id.select_image)
                    ImageView mIvImage;
                    @BindView(R.id.select_image_mask)
                    View mMask;
                    @BindView(R.id.select_image_checkmark)
                    ImageView mIvIndicator;
                    protected boolean onBinding(MediaModel data, int position, SelectStatus status) {
                        // Thumbnails are keyed by the video path; a hit shows at once, a miss
                        // shows the placeholder and generates the thumbnail in the background.
                        Bitmap bitmap = AfImageCaches.getInstance().get(data.url);
                        if (bitmap != null) {
                            mIvImage.setImageBitmap(bitmap);
                        } else {
                            mIvImage.setImageResource(R.drawable.default_error);
                            UploadVideoSelectActivity.this.postDataTask(data, UploadVideoSelectActivity.this.$, new AfData2Task.AbData2TaskHandler<MediaModel, AQuery>() {
                                private Bitmap mThumbnail;
                                @Override
                                public void onTaskBackground(MediaModel data, AQuery other) throws Exception {
                                    // Produces a 250x250 thumbnail that createVideoThumbnail also
                                    // puts in the cache, so the next binding of this path takes
                                    // the fast branch.
                                    mThumbnail = createVideoThumbnail(data.url, 250, 250);
                                }
                                @Override
                                public boolean onTaskHandle(MediaModel data, AQuery other, AfData2Task task) {
                                    // Generation can fail and return null; the placeholder then
                                    // stays. A view recycled for another item meanwhile keeps its
                                    // own image; this one is in the cache for its next binding.
                                    if(mThumbnail != null && getBoundIndex() == position) {
                                        mIvImage.setImageBitmap(mThumbnail);
                                    }
                                    return false;
                                }
                            });
                        }
                        // NONE hides both overlays, UNSELECT shows only the empty indicator,
                        // SELECTED adds the dimming mask and the checked indicator.
                        switch (status){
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
    protected List<MediaModel> onTaskListByPage(Page page, int task) throws Exception {
        // Polls every 100 ms until onLoadFinished assigns the list; an empty bucket still ends the
        // wait because the loader assigns an empty list, not null.
        while (mMediaModels == null){
            Thread.sleep(100);
        }
        return mMediaModels;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Restricts the query to videos whose bucket_id equals the passed bucket, newest first by
        // date taken.
        return new CursorLoader(this, MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                PROJECTION_MODEL, "bucket_id="+ mBucketEntry.bucketId, null, "datetaken DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Rows become MediaModels in cursor order; a bucket with three videos yields three
        // entries, newest first, and zero rows leave the empty buffer.
        List<MediaModel> buffer = new ArrayList<>();
        int count = data.getCount();
        if(data.getCount() > 0){
            int mDataColumnIndex = data.getColumnIndex(MediaStore.Images.Media.DATA);
            data.moveToFirst();
            buffer = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                data.moveToPosition(i);
                String url = data.getString(mDataColumnIndex);
                buffer.add(new MediaModel(url, false));
            }
        }
        mMediaModels = buffer;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {}

    /**
     * Grabs a full-screen-kind frame from the video, scales it to width by height without
     * filtering and caches it under the path; an exception or a missing frame returns null, and
     * the caller then keeps the placeholder.
     */
    private Bitmap createVideoThumbnail(String url, int width, int height) {
        Bitmap bitmap = null;
        try {
            bitmap = ThumbnailUtils.createVideoThumbnail(url, MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
            if(bitmap != null){
                bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
                AfImageCaches.getInstance().put(url, bitmap);
            }
        } catch (Exception e) {
            e.printStackTrace();
            bitmap = null;
        }
        return bitmap;
    }

}
