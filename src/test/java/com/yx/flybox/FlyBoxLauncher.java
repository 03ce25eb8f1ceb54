package com.yx.flybox;

import android.app.Activity;

import com.yx.flybox.activity.IndexSplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric as Android does: the application, then the launcher
 * activity; lets the splash run and follows the screens it opens for a few seconds, then
 * writes the screen it reached to target/screens/ (class, texts, PNG).
 * Run: mvn -q test -Dtest=FlyBoxLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FlyBoxLauncher {

    @Test
    public void start() throws Exception {
        Activity screen = AppDriver.launch(IndexSplashActivity.class);
        AppDriver.record(screen, "0-" + screen.getClass().getSimpleName());
        int step = 1;
        // The run length comes from the flybox.seconds system property, default 4. Each pass
        // advances 500 ms, so 4 seconds gives 8 checks for a new screen.
        for (long left = Long.getLong("flybox.seconds", 4) * 1000; left > 0; left -= 500) {
            AppDriver.run(500);
            // next is null when the current screen opened nothing. Only a new screen is recorded,
            // numbered by step in the order reached.
            Activity next = AppDriver.next(screen);
            if (next != null) {
                screen = next;
                AppDriver.record(screen, step++ + "-" + screen.getClass().getSimpleName());
            }
        }
        System.out.println("Reached " + screen.getClass().getName() + ": " + AppDriver.texts(screen));
        System.out.println("Screens written to target/screens/");
    }
}
