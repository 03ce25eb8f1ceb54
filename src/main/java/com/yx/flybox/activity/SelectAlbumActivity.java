/*
 * Lists the device's image folders, built from one MediaStore query, and opens a chosen folder's
 * images in SelectImageActivity. The loader started in onCreate reads every image newest first and
 * groups the images by parent directory into mAlbums. The list's page task polls until that list
 * is set and returns it as the only page. When the image screen returns OK with EXTRA_RESULT true,
 * this screen closes too.
 */
package com.yx.flybox.activity;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore.Images.Media;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.zalvatia.activity.AfListViewActivity;
import com.zalvatia.bean.Page;
import com.zalvatia.feature.AfIntent;
import com.androidquery.AQuery;
import com.yx.flybox.R;
import com.yx.flybox.annotation.BindItemLayout;
import com.yx.flybox.annotation.BindTitle;
import com.yx.flybox.framework.pager.AbListViewActivity;
import com.yx.flybox.model.entity.Album;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.nereo.multi_image_selector.bean.Image;

/**
 * 选择相册页: the device's image folders; a pick opens the folder's images for upload.
 */
@BindItemLayout(R.layout.listitem_file)
@BindTitle(R.string.activity_select_image)
public class SelectAlbumActivity
        extends AbListViewActivity<Album>
        implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Request code for the SelectImageActivity launch; onActivityResult acts only on results that
     * carry it.
     */
    private static final int REQUEST_SELECT = 10;
    /**
     * Stays null until onLoadFinished publishes the finished list. It is volatile because the
     * polling loop in onTaskListByPage reads it while the loader callback writes it.
     */
    private volatile List<Album> mAlbums;

    /**
     * Column order matters: onLoadFinished reads the path, name and date by index 0, 1 and 2.
     */
    private final String[] PROJECTION_IMAGE = new String[]{
            Media.DATA,
            Media.DISPLAY_NAME,
            Media.DATE_ADDED};

    @Override
    protected void onCreate(Bundle savedInstanceState, AfIntent intent) throws Exception {
        super.onCreate(savedInstanceState, intent);
        // Starts the image query with loader id 0; onLoadFinished turns the cursor into mAlbums.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    protected void onActivityResult(AfIntent intent, int requestcode, int resultcode) throws Exception {
        super.onActivityResult(intent, requestcode, resultcode);
        if (resultcode == RESULT_OK && requestcode == REQUEST_SELECT) {
            // A plain OK result keeps this screen open; only EXTRA_RESULT true closes it.
            if (intent.getBoolean("EXTRA_RESULT", false)) {
                getActivity().finish();
            }
        }
    }

    @Override
    protected void onItemClick(Album model, int index) {
        super.onItemClick(model, index);
        // Passes the folder's image list to the image screen under EXTRA_DATA, with the result
        // coming back as REQUEST_SELECT.
        startActivityForResult(SelectImageActivity.class, REQUEST_SELECT, "EXTRA_DATA", model.images);
    }

    @Override
    public void onItemBinding(AQuery $, Album model, int index) {
        super.onItemBinding($, model, index);
        $.id(R.id.expandable).gone();
        $.id(R.id.file_title).text(model.name);
        // Shows the image count followed by 张, for example "12张".
        $.id(R.id.file_discription).text(model.images.size() + "张");
        $.id(R.id.expandable_toggle_button).background(R.color.transparent);
        $.id(R.id.file_more).image(R.mipmap.icon_arrow_right_gray);
        $.id(R.id.file_avatar).image(R.mipmap.icon_folder);
    }

    @Override
    protected List<Album> onTaskListByPage(Page page, int task) throws Exception {
        // Checks every 100 ms until onLoadFinished has published the albums, then returns every
        // folder in one page.
        while (mAlbums == null) {
            Thread.sleep(100);
        }
        return mAlbums;
    }

    @Override
    protected boolean setMoreShow(AfListViewActivity<Album>.AbListViewTask task, List<Album> ltdata) {
        // Hides "load more", because the single page already holds every album.
        return false;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Sorting by DATE_ADDED descending makes the first image seen for each folder its newest
        // one.
        return new CursorLoader(this, Media.EXTERNAL_CONTENT_URI,
                PROJECTION_IMAGE, null, null, Media.DATE_ADDED + " DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        List<Album> albums = new ArrayList<>();
        // A turned screen gets the cursor that was already read, so it is read again from the top.
        data.moveToPosition(-1);
        while (data.moveToNext()) {
            // DATE_ADDED is in seconds, so it is multiplied by 1000 to get milliseconds; for
            // example, 1700 becomes 1700000.
            Image image = new Image(data.getString(0), data.getString(1), data.getLong(2) * 1000);
            File folder = new File(image.path).getParentFile();
            Album album = new Album();
            // An image without a parent folder is grouped under an empty path. indexOf finds an
            // existing album through Album.equals, using this path-only probe.
            album.path = folder == null ? "" : folder.getAbsolutePath();
            int index = albums.indexOf(album);
            if (index < 0) {
                album.name = folder == null ? "" : folder.getName();
                // Rows arrive newest first, so a folder's cover is its newest image.
                album.cover = image;
                album.images = new ArrayList<>();
                albums.add(album);
            } else {
                album = albums.get(index);
            }
            album.images.add(image);
        }
        // The list is assigned only after the whole cursor has been read, so the polling loop
        // never sees a partial list.
        mAlbums = albums;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
}
