/*
 * Robolectric tests for choosing photos from an album and uploading them, plus static helpers that
 * the other upload tests import. setUp starts a StandInServer and registers MediaStoreProvider, an
 * in-memory media index, under the media authority. Rows written by addMedia are then what the
 * app's media queries return. The helpers chain: loggedIn binds and logs in and waits for the
 * cloud root, quick opens a screen from the "+" menu, list waits for a set row count, click taps a
 * row, confirm accepts the dialog, and complete checks the server's listing.
 */
package com.yx.flybox.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.AbsListView;
import android.widget.TextView;

import com.yx.flybox.AppDriver;
import com.yx.flybox.R;
import com.yx.flybox.api.flybox.SpaceFileApi;
import com.yx.flybox.fragment.CloudCommonFragment;
import com.yx.flybox.model.CloudFile;
import com.yx.flybox.model.entity.Album;
import com.yx.flybox.stubserver.StandInServer;
import com.zalvatia.bean.Page;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SelectImageActivityTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = AppDriver.startServer();
        // Must be registered before any screen queries media, or the app would not see the rows
        // inserted by addMedia.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void photosPickedFromAnAlbumAreUploadedIntoTheCloudFolder() throws Exception {
        File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, camera, "a.jpg", 1);
        addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, camera, "b.jpg", 2);
        // Both photos share the Camera folder, so the album list is expected to hold exactly one
        // row, counting two pictures.
        Activity albums = quick(loggedIn(server), R.id.quick_image);
        AbsListView albumList = list(albums, 1);
        assertEquals("2张", ((TextView) row(albumList, 0).findViewById(R.id.file_discription)).getText().toString());
        click(albumList, 0);

        // AppDriver.next returns the screen the album list started when its row was tapped.
        final Activity select = AppDriver.next(albums);
        AbsListView grid = list(select, 2);
        click(grid, 0);
        click(grid, 1);
        select.findViewById(R.id.select_image_submit).performClick();
        // The dialog text reports both selections, and answering it starts the upload.
        assertEquals("确认要上传选择的【2】张图片吗？", confirm());
        // The upload runs in the background, so the test polls for up to 20 s until the screen has
        // closed and both files are fully uploaded on the server.
        AppDriver.until(20000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return select.isFinishing() && complete("a.jpg") && complete("b.jpg");
            }
        });
    }

    /** Albums of one folder path are one album in a hashed set too. */
    @Test
    public void albumsOfOnePathAreOneInAHashedSet() {
        Album camera = new Album(), again = new Album();
        camera.path = again.path = "/sdcard/DCIM/Camera";
        // A HashSet keeps one of the two albums only if equals and hashCode agree for albums with
        // the same path.
        assertEquals(1, new HashSet<>(Arrays.asList(camera, again)).size());
    }

    /** The screen turns: the new screen gets the loader's cursor, already read, and lists it again. */
    @Test
    public void theAlbumsAreListedAgainWhenTheScreenTurns() throws Exception {
        addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new File(Environment.getExternalStorageDirectory(), "DCIM/Camera"), "a.jpg", 1);
        AppDriver.bind(server);
        AppDriver.login("alice", "alice123");
        // setup() drives the activity through create, start and resume, so its loader begins
        // reading the media rows.
        ActivityController<SelectAlbumActivity> albums = Robolectric.buildActivity(SelectAlbumActivity.class).setup();
        // Waiting for the one row here makes sure the loader has delivered before the recreate.
        list(albums.get(), 1);
        albums.recreate();
        assertEquals("Camera", ((TextView) row(list(albums.get(), 1), 0).findViewById(R.id.file_title)).getText().toString());
    }

    /** Binds, logs in as alice and waits until the cloud tab showed its root (the default upload folder). */
    public static Activity loggedIn(StandInServer server) throws Exception {
        // Bind must come before login, since login needs a bound server.
        AppDriver.bind(server);
        Activity main = AppDriver.login("alice", "alice123");
        // CloudCommonFragment.mLastBrowseFile is static and becomes the folder cloudFile searches.
        // Waiting for it ensures uploads have a target before a test picks files.
        AppDriver.until(10000, new Callable<Boolean>() {
            public Boolean call() {
                return CloudCommonFragment.mLastBrowseFile != null;
            }
        });
        return main;
    }

    /** Taps "+" on the main screen and the given option; returns the screen it opens. */
    static Activity quick(Activity main, int option) throws Exception {
        main.findViewById(R.id.index_bottom_add).performClick();
        // Lets the main looper run for 100 ms so the quick-action dialog is shown before its
        // option is looked up.
        AppDriver.run(100);
        ShadowDialog.getLatestDialog().findViewById(option).performClick();
        return AppDriver.next(main);
    }

    /** Answers the confirm dialog with its positive button; returns its message. */
    public static String confirm() {
        AppDriver.run(100);
        // Takes the most recent alert dialog, so this must be called right after the action that
        // opens the confirm dialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return shadowOf(dialog).getMessage().toString();
    }

    /** The cloud file of that name in the default upload folder, or null. */
    public static CloudFile cloudFile(String name) throws Exception {
        // Only the first page of up to 20 entries in the upload folder is searched, so a file
        // listed past the twentieth is reported as null.
        for (CloudFile f : SpaceFileApi.findMinePage(CloudCommonFragment.mLastBrowseFile, new Page(20, 0))) {
            if (f.name.equals(name)) return f;
        }
        return null;
    }

    public static boolean complete(String name) throws Exception {
        CloudFile f = cloudFile(name);
        // A file counts as complete only when it has a non-zero size and its uploaded byte count
        // equals that size. A listed but partly sent file gives false.
        return f != null && f.size > 0 && f.uploaded == f.size;
    }

    /** Writes a file into the folder and indexes it as the media scanner does. */
    static void addMedia(Uri uri, File folder, String name, long time) throws Exception {
        folder.mkdirs();
        File file = new File(folder, name);
        // Each file gets 40000 random bytes seeded by time, so the content is repeatable and
        // differs between different times.
        byte[] bytes = new byte[40000];
        new Random(time).nextBytes(bytes);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        ContentValues row = new ContentValues();
        row.put("_data", file.getAbsolutePath());
        row.put("_display_name", name);
        // date_added is in seconds and datetaken in milliseconds, hence time * 1000: time 2 gives
        // 2 and 2000.
        row.put("date_added", time);
        row.put("datetaken", time * 1000);
        // The bucket id is the hash of the lowercased absolute folder path, so files in the same
        // folder share one bucket, and the bucket name is the last path part, such as "Camera".
        row.put("bucket_id", folder.getAbsolutePath().toLowerCase().hashCode());
        row.put("bucket_display_name", folder.getName());
        RuntimeEnvironment.getApplication().getContentResolver().insert(uri, row);
    }

    /** The screen's list once it holds the given number of rows. */
    static AbsListView list(Activity activity, final int count) throws Exception {
        final AbsListView list = (AbsListView) activity.findViewById(R.id.listview_list);
        AppDriver.until(5000, new Callable<Boolean>() {
            public Boolean call() {
                // The list is ready only when its adapter exists and holds exactly count rows. A
                // list that settles at any other count keeps the poll waiting until its 5 s
                // timeout.
                return list.getAdapter() != null && list.getAdapter().getCount() == count;
            }
        });
        return list;
    }

    static android.view.View row(AbsListView list, int at) {
        // Builds a fresh row view from the adapter with no view to recycle, so it reflects the
        // adapter's data even when the row is not laid out on screen.
        return list.getAdapter().getView(at, null, list);
    }

    static void click(AbsListView list, int at) {
        // Clicks with the row's position and adapter id, then runs the looper 100 ms so the
        // click's effects are processed.
        list.performItemClick(row(list, at), at, list.getAdapter().getItemId(at));
        AppDriver.run(100);
    }

    /** The device's media index (MediaStore): one table per media kind, queried as the app asks. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Each provider instance owns its own in-memory database, which starts empty.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // SQLiteDatabase.create(null) opens an in-memory database.
            db = SQLiteDatabase.create(null);
            // The images and video tables carry exactly the columns addMedia fills in.
            for (String kind : new String[]{"images", "video"}) {
                db.execSQL("CREATE TABLE " + kind + " (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT,"
                        + " date_added INTEGER, datetaken INTEGER, bucket_id INTEGER, bucket_display_name TEXT)");
            }
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            return db.query(uri.getPathSegments().get(1), projection, selection, args, null, null, sort);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Returns the content URI with the new row id appended, as a real provider's insert
            // does.
            return ContentUris.withAppendedId(uri, db.insert(uri.getPathSegments().get(1), null, values));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
