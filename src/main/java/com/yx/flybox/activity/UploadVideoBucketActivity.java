/*
 * Lists video buckets from the device media store and opens UploadVideoSelectActivity for the one
 * tapped. A CursorLoader started in onCreate queries video rows, newest first. onLoadFinished
 * turns them into a list of BucketEntry, skipping equal entries, and publishes it through a
 * volatile field that onTaskListByPage waits for on the list's worker thread. Each row shows a
 * cached or freshly built video thumbnail, and when the selection page reports queued uploads this
 * page closes as well.
 */
package com.yx.flybox.activity;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Video.Media;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.zalvatia.activity.AfListViewActivity;
import com.zalvatia.bean.Page;
import com.zalvatia.caches.AfImageCaches;
import com.zalvatia.feature.AfIntent;
import com.zalvatia.thread.AfData2Task;
import com.androidquery.AQuery;
import com.yx.flybox.R;
import com.yx.flybox.annotation.BindItemLayout;
import com.yx.flybox.annotation.BindTitle;
import com.yx.flybox.framework.pager.AbListViewActivity;
import com.yx.flybox.model.entity.BucketEntry;

import java.util.ArrayList;
import java.util.List;

@BindItemLayout(R.layout.listitem_file)
@BindTitle(R.string.activity_video_bucket)
public class UploadVideoBucketActivity
        extends AbListViewActivity<BucketEntry>
        implements LoaderManager.LoaderCallbacks<Cursor>{

    /**
     * Request code for the video selection page.
     */
    private static final int REQUEST_SELECT = 10;
    /**
     * Written in the loader callback and read by the list task's thread; it is volatile so the
     * waiting loop sees the new list. Null means the query has not finished yet.
     */
    private volatile List<BucketEntry> mBucketEntries;

    /**
     * Column positions within PROJECTION_BUCKET; they must follow its order.
     */
    private final int INDEX_BUCKET_ID = 0;
    private final int INDEX_BUCKET_NAME = 1;
    private final int INDEX_BUCKET_URL = 2;
    private final String[] PROJECTION_BUCKET = new String[] {
            Media.BUCKET_ID,
            Media.BUCKET_DISPLAY_NAME,
            Media.DATA};

    @Override
    protected void onCreate(Bundle savedInstanceState, AfIntent intent) throws Exception {
        super.onCreate(savedInstanceState, intent);
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    protected void onActivityResult(AfIntent intent, int requestcode, int resultcode) throws Exception {
        super.onActivityResult(intent, requestcode, resultcode);

        // A true EXTRA_RESULT means uploads were queued, so this page closes too; a cancel or a
        // false result keeps the bucket list open.
        if(resultcode ==RESULT_OK && requestcode==REQUEST_SELECT){
            if(intent.getBoolean("EXTRA_RESULT",false)){
                getActivity().finish();
            }
        }
    }

    @Override
    protected void onItemClick(BucketEntry model, int index) {
        super.onItemClick(model, index);
        // The whole bucket entry is handed to the selection page under EXTRA_DATA.
        startActivityForResult(UploadVideoSelectActivity.class, REQUEST_SELECT, "EXTRA_DATA", model);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onItemBinding(AQuery $, final BucketEntry model,final int index) {
        super.onItemBinding($, model, index);
        // The shared file row layout is reused, so its expand controls and description are hidden
        // and the more icon becomes an arrow.
        $.id(R.id.expandable).gone();
        $.id(R.id.file_discription).gone();
        $.id(R.id.file_title).text(model.bucketName);
        $.id(R.id.expandable_toggle_button).background(R.color.transparent);
        $.id(R.id.file_more).image(R.mipmap.icon_arrow_right_gray);

        // A cached thumbnail is shown at once; otherwise the folder icon shows while one is built
        // in the background. The icon is tagged with the bucket it shows, so a thumbnail that
        // arrives after the row was reused for another bucket is not drawn there.
        Bitmap bitmap = AfImageCaches.getInstance().get(model.bucketUrl);
        $.id(R.id.file_avatar).tag(model.bucketUrl);
        if (bitmap!=null){
            $.id(R.id.file_avatar).image(bitmap);
        }else{
            $.id(R.id.file_avatar).image(R.mipmap.icon_folder);
            postDataTask(model, $, new AfData2Task.AbData2TaskHandler<BucketEntry,AQuery>(){
                // Filled on the background thread and read later in onTaskHandle.
                public Bitmap mThumbnail;
                @Override
                public void onTaskBackground(BucketEntry model, AQuery $) throws Exception {
                    // Builds a 250 by 250 thumbnail from the bucket's video path; it is also
                    // cached, so a later bind shows it at once.
                    mThumbnail = createVideoThumbnail(model.bucketUrl, 250, 250);
                }
                @Override
                public boolean onTaskHandle(BucketEntry model, AQuery $, AfData2Task task) {
                    // The thumbnail is drawn only if one was made and the icon's tag still names
                    // this bucket's path.
                    if (mThumbnail != null && model.bucketUrl.equals($.id(R.id.file_avatar).getTag())) {
                        $.id(R.id.file_avatar).image(mThumbnail);
                    }
                    return false;
                }
            });
        }
    }


    @Override
    protected List<BucketEntry> onTaskListByPage(Page page, int task)
            throws Exception {
        // Blocks the list's loading task, checking every 100 ms, until onLoadFinished has set the
        // list.
        while (mBucketEntries==null){
            Thread.sleep(100);
        }
        return  mBucketEntries;
    }

    @Override
    protected boolean setMoreShow(AfListViewActivity<BucketEntry>.AbListViewTask task, List<BucketEntry> ltdata) {
        // The buckets arrive as one page, so no load-more footer is shown.
        return false;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Queries external video rows for bucket id, bucket name and file path, ordered by
        // DATE_TAKEN from newest to oldest.
        return new CursorLoader(this,
                Media.EXTERNAL_CONTENT_URI,
                PROJECTION_BUCKET, null, null, Media.DATE_TAKEN+" DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        List<BucketEntry> buffer = new ArrayList<>();

        // A turned screen gets the cursor that was already read, so it is read again from the top.
        data.moveToPosition(-1);
        while (data.moveToNext()){
            BucketEntry model = new BucketEntry(data.getInt(INDEX_BUCKET_ID),
                    data.getString(INDEX_BUCKET_NAME),
                    data.getString(INDEX_BUCKET_URL));

            // A row is kept only if no equal BucketEntry is already in the list, so entries stay
            // in first-seen query order.
            if (!buffer.contains(model)){
                buffer.add(model);
            }
        }

        // Assigning the finished list in one step publishes it complete to the waiting task.
        mBucketEntries = buffer;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }


    /**
     * Returns a width-by-height copy of a full-screen frame and caches it under the path; it
     * returns null if no frame can be made or an exception is thrown.
     */
    private Bitmap createVideoThumbnail(String path, int width, int height) {
        Bitmap bitmap = null;
        try {
            // MINI_KIND: 512 x 384，MICRO_KIND: 96 x 96
            bitmap = ThumbnailUtils.createVideoThumbnail(path,
                    MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);

            if (bitmap != null){
                // The scaling ignores aspect ratio, so a 1280 by 720 frame becomes 250 by 250
                // without cropping.
                bitmap = Bitmap.createScaledBitmap(bitmap,width,height,false);
                AfImageCaches.getInstance().put(path,bitmap);
            }

        } catch (Exception e) {
            e.printStackTrace();
            bitmap = null;
        }
        return bitmap;
    }
}
