/*
 * Robolectric test of uploading a document chosen in the file browser. It writes a 600 KiB file
 * into Documents on external storage, logs in and opens the document picker from the "+" menu. It
 * then browses into Documents, selects the file, confirms, and waits until the server reports the
 * upload complete. clickNamed finds a row by the name of the File the adapter holds, polling
 * because the browser may fill its list after the screen opens.
 */
package com.yx.flybox.activity;

import android.app.Activity;
import android.os.Environment;
import android.widget.AbsListView;

import com.yx.flybox.AppDriver;
import com.yx.flybox.R;
import com.yx.flybox.stubserver.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;
import java.util.concurrent.Callable;

import static com.yx.flybox.activity.SelectImageActivityTest.click;
import static com.yx.flybox.activity.SelectImageActivityTest.cloudFile;
import static com.yx.flybox.activity.SelectImageActivityTest.complete;
import static com.yx.flybox.activity.SelectImageActivityTest.confirm;
import static com.yx.flybox.activity.SelectImageActivityTest.loggedIn;
import static com.yx.flybox.activity.SelectImageActivityTest.quick;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class UploadFileSelectActivityTest {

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
    public void aDocumentPickedOnTheCardIsUploadedIntoTheCloudFolder() throws Exception {
        File docs = new File(Environment.getExternalStorageDirectory(), "Documents");
        docs.mkdirs();
        // 600 * 1024 = 614400 bytes, filled from a fixed seed so the content is the same on every
        // run.
        byte[] bytes = new byte[600 * 1024]; // three chunks
        new Random(7).nextBytes(bytes);
        try (FileOutputStream out = new FileOutputStream(new File(docs, "report.pdf"))) {
            out.write(bytes);
        }
        final Activity select = quick(loggedIn(server), R.id.quick_docment);

        clickNamed(select, "Documents");
        clickNamed(select, "report.pdf");
        select.findViewById(R.id.upload_submit).performClick();
        assertEquals("确认要上传选择的【1】个文件吗？", confirm());
        AppDriver.until(20000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return select.isFinishing() && complete("report.pdf");
            }
        });
        // The server-side size equals all 614400 bytes written, not just the part reported as
        // uploaded.
        assertEquals(bytes.length, cloudFile("report.pdf").size);
    }

    /** Taps the row of the file browser that shows the named file. */
    private static void clickNamed(Activity activity, final String name) throws Exception {
        final AbsListView list = (AbsListView) activity.findViewById(R.id.listview_list);
        // A one-element array lets the anonymous Callable store the found index, and -1 means not
        // found yet.
        final int[] at = {-1};
        AppDriver.until(5000, new Callable<Boolean>() {
            public Boolean call() {
                // The adapter is rechecked on each pass because it may not be set yet. If names
                // repeat, the last matching row wins.
                for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                    // Adapter items are cast to File, so this helper only works on lists whose
                    // items are File objects.
                    if (((File) list.getAdapter().getItem(i)).getName().equals(name)) at[0] = i;
                }
                return at[0] >= 0;
            }
        });
        click(list, at[0]);
    }
}
