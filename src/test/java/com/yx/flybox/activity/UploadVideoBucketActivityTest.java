/*
 * Robolectric tests of uploading a video chosen by folder, reusing the media provider and helpers
 * of SelectImageActivityTest. Three videos in two folders should list as two folders, with Camera
 * first. Opening Camera should show just its two videos, and picking the first row should upload
 * party.mp4. The second test rebuilds the folder screen after its list loaded and checks the
 * folder is listed again.
 */
package com.yx.flybox.activity;

import android.app.Activity;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.AbsListView;
import android.widget.TextView;

import com.yx.flybox.AppDriver;
import com.yx.flybox.R;
import com.yx.flybox.stubserver.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.concurrent.Callable;

import static com.yx.flybox.activity.SelectImageActivityTest.addMedia;
import static com.yx.flybox.activity.SelectImageActivityTest.click;
import static com.yx.flybox.activity.SelectImageActivityTest.complete;
import static com.yx.flybox.activity.SelectImageActivityTest.confirm;
import static com.yx.flybox.activity.SelectImageActivityTest.list;
import static com.yx.flybox.activity.SelectImageActivityTest.quick;
import static com.yx.flybox.activity.SelectImageActivityTest.row;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class UploadVideoBucketActivityTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = AppDriver.startServer();
        // The same in-memory provider serves video, since its insert and query pick the "video"
        // table from the URI path.
        Robolectric.setupContentProvider(SelectImageActivityTest.MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aVideoPickedFromItsFolderIsUploadedIntoTheCloudFolder() throws Exception {
        File sd = Environment.getExternalStorageDirectory();
        // Dates 1, 2 and 3 make party.mp4 the newest video and old.mp4, alone in Movies, the
        // oldest.
        addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new File(sd, "Movies"), "old.mp4", 1);
        addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new File(sd, "DCIM/Camera"), "trip.mp4", 2);
        addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new File(sd, "DCIM/Camera"), "party.mp4", 3);
        Activity buckets = quick(SelectImageActivityTest.loggedIn(server), R.id.quick_video);
        AbsListView bucketList = list(buckets, 2);
        // With these dates the Camera folder, holding the two newer videos, is expected in the
        // first row.
        assertEquals("Camera", ((TextView) row(bucketList, 0).findViewById(R.id.file_title)).getText().toString());
        click(bucketList, 0);

        final Activity select = AppDriver.next(buckets);
        AbsListView grid = list(select, 2); // only the videos of that folder
        // Completion is checked for party.mp4, so the first grid row is expected to be the newest
        // video of the folder.
        click(grid, 0);
        select.findViewById(R.id.select_image_submit).performClick();
        // The message counts one video, matching the single tap.
        assertEquals("确认要上传选择的【1】个视频吗？", confirm());
        AppDriver.until(20000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return select.isFinishing() && complete("party.mp4");
            }
        });
    }

    /** The screen turns: the new screen gets the loader's cursor, already read, and lists it again. */
    @Test
    public void theFoldersAreListedAgainWhenTheScreenTurns() throws Exception {
        addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new File(Environment.getExternalStorageDirectory(), "Movies"), "old.mp4", 1);
        AppDriver.bind(server);
        AppDriver.login("alice", "alice123");
        // Login happens before the screen is built directly, so the upload screens have a
        // logged-in user.
        ActivityController<UploadVideoBucketActivity> buckets = Robolectric.buildActivity(UploadVideoBucketActivity.class).setup();
        list(buckets.get(), 1);
        buckets.recreate();
        assertEquals("Movies", ((TextView) row(list(buckets.get(), 1), 0).findViewById(R.id.file_title)).getText().toString());
    }
}
