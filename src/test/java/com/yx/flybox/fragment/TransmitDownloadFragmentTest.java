/*
 * Follows downloads on the Transmit download tab. A small file is uploaded, downloaded from the
 * Cloud tab, and its finished row is deleted. Then a 2 MB file is uploaded and its download added
 * with the URL pointed at SlowLine. SlowLine is a local relay that slows bytes towards the device
 * and counts them per connection, so the test can pause part-way, check the row text, resume and
 * see the second connection carry only the rest. It then checks that the finished task stays
 * listed across a tab reload and that a tap re-downloads a deleted local file in the same row.
 * Last, deleting the task must remove the row, the local file and the record.
 */
package com.yx.flybox.fragment;

import android.view.View;
import android.widget.ListView;

import com.lansalix.filedownloader.download.DownLoadManager;
import com.lansalix.filedownloader.download.TaskInfo;
import com.yx.flybox.AppDriver;
import com.yx.flybox.R;
import com.yx.flybox.activity.IndexMainActivity;
import com.yx.flybox.api.flybox.SpaceFileApi;
import com.yx.flybox.application.FlyBoxApplication;
import com.yx.flybox.application.FlyBoxService;
import com.yx.flybox.model.CloudFile;
import com.yx.flybox.model.entity.DownloadedTask;
import com.yx.flybox.stubserver.StandInServer;
import com.zalvatia.util.java.AfFileUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import static com.yx.flybox.activity.SelectImageActivityTest.cloudFile;
import static com.yx.flybox.activity.SelectImageActivityTest.complete;
import static com.yx.flybox.activity.SelectImageActivityTest.confirm;
import static com.yx.flybox.activity.SelectImageActivityTest.loggedIn;
import static com.yx.flybox.fragment.TransmitUploadFragmentTest.row;
import static com.yx.flybox.fragment.TransmitUploadFragmentTest.text;
import static com.yx.flybox.fragment.TransmitUploadFragmentTest.writeFile;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TransmitDownloadFragmentTest {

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
    public void aDownloadPausesResumesWithARangeAndStaysListedUntilDeleted() throws Exception {
        IndexMainActivity main = (IndexMainActivity) loggedIn(server);
        // a small file from the Cloud tab, done before the download tab has loaded, is listed once
        final CloudCommonFragment mine = CloudCommonFragmentTest.page(main, CloudMineFragment.class);
        // writeFile fills 5000 bytes from a seeded random source; the upload uses an empty parent
        // id.
        File note = writeFile("note.txt", new byte[5000]);
        FlyBoxService.getUploadManager().addTask("", note.getPath(), "note.txt", false);
        AppDriver.until(20000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Done when the upload has completed and the Cloud tab lists the file, so the tap
                // below has a row to hit.
                return complete("note.txt") && CloudCommonFragmentTest.names(mine).contains("note.txt");
            }
        });
        assertTrue("the phone's copy is gone", note.delete());
        CloudCommonFragmentTest.tap(mine, "note.txt");
        assertEquals("确认下载【note.txt】到手机吗？", confirm());
        final ListView list = TransmitUploadFragmentTest.list(main, TaskInfo.class);
        // After a second the finished download is the only row, and its item is a DownloadedTask.
        AppDriver.run(1000);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("note.txt", ((DownloadedTask) task(list)).fileName);
        // Deleting that row, after confirming, leaves the list clear for the next download.
        row(list).findViewById(R.id.expandable_delete).performClick();
        confirm();

        byte[] bytes = new byte[2 * 1024 * 1024];
        File file = writeFile("plan.zip", bytes);
        // Uploaded into the folder held in CloudCommonFragment.mLastBrowseFile, with the same call
        // the Cloud tab's upload makes.
        FlyBoxService.getUploadManager().addTask(CloudCommonFragment.mLastBrowseFile.id, file.getPath(), "plan.zip", false);
        AppDriver.until(20000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return complete("plan.zip");
            }
        });

        // what a tap on the cloud file does, over a slow line to the server
        CloudFile cloud = cloudFile("plan.zip");
        String url = SpaceFileApi.findDownloadInfo(cloud).url;
        SlowLine line = new SlowLine(server.getPort());
        DownLoadManager manager = FlyBoxService.getDownLoadManager();
        // Only the port in the URL is swapped, so host and path stay the same while the bytes flow
        // through the relay; the task is added as a tap on the cloud file would add it.
        manager.addTask(cloud.id, url.replace(":" + server.getPort() + "/", ":" + line.port + "/"), cloud.name);
        // Opens the download tab, so the list shows the task while it runs.
        FlyBoxApplication.getFlyBoxApp().skipTo(TransmitDownloadFragment.class);
        AppDriver.until(10000, new Callable<Boolean>() {
            public Boolean call() {
                // Waits until some bytes have arrived, so the pause lands part-way.
                return list.getAdapter().getCount() > 0 && task(list).getDownFileSize() > 0;
            }
        });
        row(list).findViewById(R.id.transmit_more).performClick(); // pause
        AppDriver.run(1000);
        long partial = task(list).getDownFileSize();
        // At 8192 bytes per 30 ms, the relay passes about 270 KB/s, so 2 MB takes roughly eight
        // seconds and the pause catches it well before the end.
        assertTrue("paused part-way", partial > 0 && partial < bytes.length);
        // The row shows downloaded / total; the total of 2,097,152 bytes formats as 2.0MB.
        assertEquals(AfFileUtil.getFileSize(partial) + " / 2.0MB", text(list, R.id.transmit_discription));
        AppDriver.run(500);
        // Another 500 ms with no change shows that nothing is still flowing.
        assertEquals("stays paused", partial, task(list).getDownFileSize());

        row(list).findViewById(R.id.transmit_more).performClick(); // resume
        AppDriver.until(20000, new Callable<Boolean>() {
            public Boolean call() {
                return task(list) instanceof DownloadedTask;
            }
        });
        // The saved file's location for this cloud id and name.
        final File saved = manager.getDownloadedPath(cloud.id, cloud.name);
        assertArrayEquals("the file's bytes", bytes, Files.readAllBytes(saved.toPath()));
        // Two relay connections: one before the pause and one after the resume.
        assertEquals(2, line.sent.size());
        // The resumed connection sent less than the remaining bytes plus 1024 for response
        // headers; a restart from zero would send about 2 MB again.
        assertTrue("the resume asked only for the rest", line.sent.get(1).get() < bytes.length - partial + 1024);
        // The pause/resume button is hidden once the download has finished.
        assertEquals(View.GONE, row(list).findViewById(R.id.transmit_more).getVisibility());

        // The shown item is kept, so the wait can tell that the reload produced a new list: a
        // different count or a different first object.
        final Object shown = task(list);
        FlyBoxApplication.getFlyBoxApp().skipTo(TransmitDownloadFragment.class); // the tab reloads
        AppDriver.until(10000, new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() != 1 || task(list) != shown;
            }
        });
        assertEquals("the finished download stays listed", 1, list.getAdapter().getCount());
        // A finished row ends with three spaces and the total size instead of progress.
        assertTrue(text(list, R.id.transmit_discription).endsWith("   2.0MB"));

        // its file is gone: a tap downloads it again, and it stays one row
        assertTrue(saved.delete());
        list.performItemClick(row(list), 0, 0);
        assertEquals("本地文件已经被删除，需要重新下载吗？", confirm());
        AppDriver.until(30000, new Callable<Boolean>() {
            public Boolean call() {
                return saved.exists() && task(list) instanceof DownloadedTask;
            }
        });
        // Another half second with one row shows the re-download reused the row and did not add
        // one.
        AppDriver.run(500);
        assertEquals(1, list.getAdapter().getCount());
        assertArrayEquals(bytes, Files.readAllBytes(saved.toPath()));
        row(list).findViewById(R.id.expandable_delete).performClick();
        // The delete dialog for a finished download warns that the local file goes too; after
        // confirming, the row and the file are gone.
        assertEquals("确认要删除任务【plan.zip】吗？\r\n本地下载文件也将被删除。", confirm());
        AppDriver.run(100);
        assertEquals(0, list.getAdapter().getCount());
        assertFalse("the local file is deleted", saved.exists());
        // Reloading the tab still shows no row, so the stored record was removed as well.
        FlyBoxApplication.getFlyBoxApp().skipTo(TransmitDownloadFragment.class);
        AppDriver.run(1500);
        assertEquals("and its record", 0, list.getAdapter().getCount());
    }

    private static TaskInfo task(ListView list) {
        return (TaskInfo) list.getAdapter().getItem(0);
    }

    /** A slow line to the server (about 250 KB/s towards the device); counts the bytes of each connection. */
    private static class SlowLine {
        /**
         * One counter per accepted connection in accept order; a copy-on-write list lets the test
         * read it while the relay threads add to it.
         */
        final List<AtomicLong> sent = new CopyOnWriteArrayList<>();
        final int port;

        SlowLine(final int serverPort) throws Exception {
            // Port 0 lets the system choose a free port.
            final ServerSocket listen = new ServerSocket(0);
            port = listen.getLocalPort();
            daemon(new Runnable() {
                public void run() {
                    try {
                        // The accept loop ends only when accepting or connecting throws.
                        while (true) {
                            Socket device = listen.accept();
                            Socket up = new Socket(StandInServer.HOST, serverPort);
                            AtomicLong count = new AtomicLong();
                            sent.add(count);
                            // Device-to-server traffic gets no counter, so it passes at full
                            // speed.
                            pump(device.getInputStream(), up.getOutputStream(), null);
                            pump(up.getInputStream(), device.getOutputStream(), count);
                        }
                    } catch (Exception e) {
                        // closed
                    }
                }
            });
        }

        private static void pump(final InputStream in, final OutputStream out, final AtomicLong count) {
            daemon(new Runnable() {
                public void run() {
                    byte[] buf = new byte[8192];
                    try {
                        // The loop stops when read returns 0 or -1. Counted chunks are each
                        // followed by a 30 ms sleep, which caps the rate.
                        for (int n; (n = in.read(buf)) > 0; ) {
                            out.write(buf, 0, n);
                            if (count != null) {
                                count.addAndGet(n);
                                Thread.sleep(30);
                            }
                        }
                        // Closing the output passes the end of stream on to the other side.
                        out.close();
                    } catch (Exception e) {
                        // the other side closed
                    }
                }
            });
        }

        private static void daemon(Runnable r) {
            Thread t = new Thread(r);
            // Daemon threads do not keep the JVM alive after the tests end.
            t.setDaemon(true);
            t.start();
        }
    }
}
