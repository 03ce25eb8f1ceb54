/*
 * Follows an 8 MB upload on the Transmit upload tab. The task is added through the upload manager,
 * and the row must show progress. A pause must hold the size steady both in the list and on the
 * server, and a resume must finish the upload. The stored bytes, downloaded back, must equal the
 * file's. Deleting the task removes the row and the manager's record but keeps the cloud file. The
 * static helpers writeFile, row, text and list are shared with the download test; list searches
 * the whole window for a ListView whose first item has the wanted class.
 */
package com.yx.flybox.fragment;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.yx.flybox.AppDriver;
import com.yx.flybox.R;
import com.yx.flybox.api.flybox.SpaceFileApi;
import com.yx.flybox.application.FlyBoxApplication;
import com.yx.flybox.application.FlyBoxService;
import com.yx.flybox.model.CloudFile;
import com.yx.flybox.model.entity.UploadTask;
import com.yx.flybox.stubserver.StandInServer;
import com.zalvatia.bean.Page;
import com.zalvatia.util.java.AfFileUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Random;
import java.util.concurrent.Callable;

import static com.yx.flybox.activity.SelectImageActivityTest.cloudFile;
import static com.yx.flybox.activity.SelectImageActivityTest.confirm;
import static com.yx.flybox.activity.SelectImageActivityTest.loggedIn;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TransmitUploadFragmentTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = AppDriver.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void anUploadShowsProgressPausesResumesAndEndsInTheCloud() throws Exception {
        byte[] bytes = new byte[8 * 1024 * 1024];
        File file = writeFile("movie.mp4", bytes);
        Activity main = loggedIn(server);
        // The tab is opened before the task is added and again after it, so the list is showing
        // when the task appears.
        FlyBoxApplication.getFlyBoxApp().skipTo(TransmitUploadFragment.class); // the tab is open
        AppDriver.run(1500);
        // what the upload screens do on submit
        FlyBoxService.getUploadManager().addTask(CloudCommonFragment.mLastBrowseFile.id, file.getPath(), "movie.mp4", false);
        FlyBoxApplication.getFlyBoxApp().skipTo(TransmitUploadFragment.class);

        final ListView list = list(main, UploadTask.class);
        AppDriver.until(10000, new Callable<Boolean>() {
            public Boolean call() {
                return task(list).upFileSize > 0;
            }
        });
        assertEquals("movie.mp4", text(list, R.id.transmit_title));
        row(list).findViewById(R.id.transmit_more).performClick(); // pause
        AppDriver.until(5000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Two readings 300 ms apart must match each other and the server's uploaded count,
                // so the pause is accepted only once the server has stopped growing too.
                long before = task(list).upFileSize; // still, and the same on the server
                AppDriver.run(300);
                return before == task(list).upFileSize && before == cloudFile("movie.mp4").uploaded;
            }
        });
        long partial = task(list).upFileSize;
        // Part-way means more than 0 and less than 8,388,608 bytes.
        assertTrue("paused part-way", partial > 0 && partial < bytes.length);
        // The description is uploaded / total, with the total formatted as 8.0MB.
        assertEquals(AfFileUtil.getFileSize(partial) + " / 8.0MB", text(list, R.id.transmit_discription));

        row(list).findViewById(R.id.transmit_more).performClick(); // resume
        AppDriver.until(20000, new Callable<Boolean>() {
            public Boolean call() {
                return task(list).isUploaded();
            }
        });
        // A short run lets the row redraw in its finished state.
        AppDriver.run(200);
        assertEquals(View.GONE, row(list).findViewById(R.id.transmit_more).getVisibility());
        // A finished row ends with three spaces and the size instead of progress.
        assertTrue(text(list, R.id.transmit_discription).endsWith("   8.0MB"));
        CloudFile done = cloudFile("movie.mp4");
        assertEquals(bytes.length, done.uploaded);
        try (InputStream in = new URL(SpaceFileApi.findDownloadInfo(done).url).openStream()) {
            byte[] stored = new byte[bytes.length];
            // A single read may return fewer bytes, so reads continue at offset n until the buffer
            // is full or the stream ends.
            for (int n = 0, r; n < stored.length && (r = in.read(stored, n, stored.length - n)) > 0; n += r) ;
            assertArrayEquals("the stored bytes are the file's", bytes, stored);
        }

        row(list).findViewById(R.id.expandable_delete).performClick();
        assertEquals("确认要删除【movie.mp4】吗？", confirm());
        AppDriver.run(100);
        // Both the list and the manager's first page of 20 tasks are empty after the delete.
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(FlyBoxService.getUploadManager().getAllTask(new Page(20, 0)).isEmpty());
        assertNotNull("the cloud file stays", cloudFile("movie.mp4"));
    }

    private static UploadTask task(ListView list) {
        return (UploadTask) list.getAdapter().getItem(0);
    }

    /** Fills the bytes at random and writes them to a file of the app. */
    static File writeFile(String name, byte[] bytes) throws Exception {
        // Seeded with the name's hashCode, so a name gives the same bytes on every run; the
        // caller's array is filled in place and holds exactly what is written.
        new Random(name.hashCode()).nextBytes(bytes);
        // The file goes under the app's files directory.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    /** The first row of the list, as the list draws it. */
    static View row(ListView list) {
        // Built with no convert view, so it reflects the adapter's current first item.
        return list.getAdapter().getView(0, null, list);
    }

    static String text(ListView list, int id) {
        return ((TextView) row(list).findViewById(id)).getText().toString();
    }

    /** The transfer list of the main screen that shows items of that kind, once it shows one. */
    static ListView list(final Activity main, final Class<?> kind) throws Exception {
        // A one-element array lets the anonymous Callable hand the found list out.
        final ListView[] found = new ListView[1];
        AppDriver.until(10000, new Callable<Boolean>() {
            public Boolean call() {
                // The window is searched again on each poll, because the list may appear or fill
                // later.
                found[0] = find(main.getWindow().getDecorView(), kind);
                return found[0] != null;
            }
        });
        return found[0];
    }

    private static ListView find(View view, Class<?> kind) {
        // A match needs an adapter with at least one item and a first item of the wanted kind; an
        // empty list never matches.
        if (view instanceof ListView && ((ListView) view).getAdapter() != null
                && ((ListView) view).getAdapter().getCount() > 0 && kind.isInstance(((ListView) view).getAdapter().getItem(0))) {
            return (ListView) view;
        }
        // Depth-first in child order, so the first matching list found is returned.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = find(((ViewGroup) view).getChildAt(i), kind);
            if (found != null) return found;
        }
        return null;
    }
}
