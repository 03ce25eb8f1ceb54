package com.yx.flybox.application;

import com.yx.flybox.AppDriver;
import com.yx.flybox.Peer;
import com.yx.flybox.activity.InstantChattingActivityTest;
import com.yx.flybox.model.RecentlySession;
import com.yx.flybox.stubserver.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class WebSocketManagerTest {

    private StandInServer server;
    /**
     * Kept as a field so tearDown can close the connection even when the test fails midway.
     */
    private Peer bob;

    @Before
    public void setUp() throws Exception {
        server = AppDriver.startServer();
        AppDriver.bind(server);
    }

    @After
    public void tearDown() throws Exception {
        // Bob is null when the test fails before the peer is built; that case is skipped.
        if (bob != null) {
            bob.closeBlocking();
        }
        server.stop();
    }

    /**
     * A file message is pushed when sent and again once its upload completes: it is one unread
     * message, as the server counts it.
     */
    @Test
    public void aFileMessagePushedAgainOnUploadCountsOnce() throws Exception {
        AppDriver.login("alice", "alice123");
        final WebSocketManager manager = FlyBoxService.getWebSocketManager();
        bob = new Peer(server, "bob", "bob123");
        bob.sendFile("u1", "late.txt", "sent before upload".getBytes("UTF-8"), "File", true);
        AppDriver.until(5000, new Callable<Boolean>() {
            public Boolean call() {
                return manager.getMessageCount() > 0;
            }
        });
        // After the first push is counted, a second of run time lets the repeated push arrive, so
        // a count still at one shows it was not added again.
        AppDriver.run(1000);
        assertEquals(1, manager.getMessageCount());
        // This local list hides the server field inside the method. get(0) requires at least one
        // session.
        List<RecentlySession> server = manager.getTaskRecentlySessions();
        assertEquals(1, server.get(0).newMessageCount);
    }
}
