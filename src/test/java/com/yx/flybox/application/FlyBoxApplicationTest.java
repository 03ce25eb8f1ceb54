package com.yx.flybox.application;

import android.content.Context;

import com.andrestful.config.Config;
import com.yx.flybox.AppDriver;
import com.yx.flybox.framework.network.AbstractRequester;
import com.yx.flybox.stubserver.StandInServer;
import com.zalvatia.caches.AfPrivateCaches;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class FlyBoxApplicationTest {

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
    public void aLaterStartConnectsToTheCachedServerByItselfOnceItIsUp() throws Exception {
        AppDriver.bind(server);
        // The first client id is kept so the later connection can be told apart from this one.
        String firstClient = FlyBoxApplication.getFlyBoxApp().getClent().clientId;
        int port = server.getPort();
        Config cached = AfPrivateCaches.getInstance(AbstractRequester.KEY_CACHES)
                .get(AbstractRequester.KEY_SERVICE, Config.class);
        assertEquals("what the next start reads", StandInServer.HOST, cached.ip);
        // The cache stores the port as a string, hence String.valueOf.
        assertEquals(String.valueOf(port), cached.port);

        server.stop();
        final FlyBoxApplication app = laterStart();
        // For three seconds of run time the restarted application can only fail to connect, so a
        // null client shows it found no server.
        AppDriver.run(3000);
        assertNull("the server is down", app.getClent());

        // The server must come back on the old port, because the restart only knows the cached
        // binding.
        server = StandInServer.start(port);
        // The wait is longer than the others so that a retry after the failed attempts has time to
        // land.
        AppDriver.until(15000, new Callable<Boolean>() {
            public Boolean call() {
                return app.getClent() != null;
            }
        });
        assertNotEquals("a new socket connection", firstClient, app.getClent().clientId);
        // The URL is expected as host and port joined by a colon, with no scheme.
        assertEquals(StandInServer.HOST + ":" + port, app.getConfig().Other.FlyBoxUrl);
    }

    /**
     * The process starts again: a new application object over the same storage, and none of the
     * managers the old process held. (AbstractRequester keeps the binding it read from the cache.)
     */
    private static FlyBoxApplication laterStart() throws Exception {
        Field socket = FlyBoxService.class.getDeclaredField("webSocketManager");
        socket.setAccessible(true);
        socket.set(null, null);
        FlyBoxApplication app = new LaterStart(RuntimeEnvironment.getApplication().getBaseContext());
        app.onCreate();
        return app;
    }

    private static class LaterStart extends FlyBoxApplication {
        LaterStart(Context base) {
            attachBaseContext(base);
        }
    }
}
