package com.yx.flybox;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.yx.flybox.activity.BindServiceManualActivity;
import com.yx.flybox.activity.IndexMainActivity;
import com.yx.flybox.activity.UserLoginActivity;
import com.yx.flybox.application.FlyBoxApplication;
import com.yx.flybox.stubserver.StandInServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app as Android would under Robolectric: creates the activities that it starts,
 * runs the main looper while its background tasks work, and records what a screen shows.
 */
public final class AppDriver {

    static {
        // Running with -Dflybox.log=true sends Robolectric's log output to stdout.
        if (Boolean.getBoolean("flybox.log")) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
    }

    private AppDriver() {
    }

    public static <T extends Activity> T launch(Class<T> clazz) {
        // setup takes the activity through create, start and resume and makes it visible.
        return Robolectric.buildActivity(clazz).setup().get();
    }

    public static Activity launch(Intent intent) throws ClassNotFoundException {
        // The intent must name a component; next checks for one before calling this.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> clazz =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(clazz, intent).setup().get();
    }

    /** The next activity that the given one (or the application) started, created; or null. */
    public static Activity next(Activity from) throws ClassNotFoundException {
        // getNextStartedActivity consumes the intent it returns. The activity's own starts are
        // tried first, then those made through the application.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        return intent == null || intent.getComponent() == null ? null : launch(intent);
    }

    /** Moves the main looper's clock on by the given time, letting worker threads run too. */
    public static void run(long millis) {
        // Each step moves the looper clock 50 ms and sleeps 5 ms of real time. The step count is
        // millis/50 rounded up, so run(120) does 3 steps, 150 ms of looper time.
        for (long step = 0; step < millis; step += 50) {
            step(5);
        }
    }

    /** Runs the main looper until the condition holds, or fails after the timeout. */
    public static void until(long timeoutMillis, Callable<Boolean> condition) throws Exception {
        // The timeout counts real time, not looper time: each step moves the looper 50 ms but
        // sleeps 20 ms.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in " + timeoutMillis + " ms; latest toast: "
                        + ShadowToast.getTextOfLatestToast());
            }
            step(20);
        }
    }

    /**
     * One step of the device: starts the services that the app asked for (Robolectric only
     * records startService), then runs the main looper for 50 ms of its clock.
     */
    private static void step(long sleepMillis) {
        Intent service;
        // Every service the app asked to start is created and started (flags 0, start id 1) before
        // the looper runs, so its work is queued in the same step.
        while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Service> clazz =
                        (Class<? extends Service>) Class.forName(service.getComponent().getClassName());
                Robolectric.buildService(clazz, service).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        // Runs every main-looper task that falls due within the next 50 ms of its clock.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        sleep(sleepMillis);
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set for the caller.
            Thread.currentThread().interrupt();
        }
    }

    /** The texts of the visible TextViews (buttons and edit boxes included), in layout order. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is not VISIBLE is skipped along with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /**
     * Writes the screen (activity class, texts, a PNG drawn from its window; needs
     * GraphicsMode NATIVE) under target/screens/NAME.*.
     */
    public static File record(Activity activity, String name) throws Exception {
        File dir = new File("target/screens");
        dir.mkdirs();
        View decor = activity.getWindow().getDecorView();
        // Falls back to 480x800 when the window has not been laid out yet.
        int width = decor.getWidth() > 0 ? decor.getWidth() : 480;
        int height = decor.getHeight() > 0 ? decor.getHeight() : 800;
        // Measuring and laying out at the exact size gives every view its bounds before the draw.
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try (PrintWriter out = new PrintWriter(new File(dir, name + ".txt"), "UTF-8")) {
            out.println(activity.getClass().getName());
            for (String text : texts(activity)) {
                out.println(text);
            }
        }
        return png;
    }

    /** Starts the stand-in server on free ports of this machine (HTTP on P, the socket on P+1). */
    public static StandInServer startServer() throws Exception {
        // The first port is random in [20000, 40000). It moves by 2 because each server takes P
        // and P+1, and any IOException on start counts as a taken pair.
        for (int port = 20000 + (int) (Math.random() * 20000); ; port += 2) {
            try {
                StandInServer server = StandInServer.start(port);
                // the vendor's directory is named by host in the code: reach it through this proxy
                System.setProperty("http.proxyHost", StandInServer.HOST);
                // The proxy port is P, the server's HTTP port.
                System.setProperty("http.proxyPort", String.valueOf(port));
                return server;
            } catch (java.io.IOException e) {
                // taken: try the next pair
            }
        }
    }

    /** Starts the stand-in server on a copy of its seed data, the first match of regex replaced. */
    public static StandInServer startServer(String regex, String replacement) throws Exception {
        // The path is relative to the working directory the tests run in.
        String seed = new String(Files.readAllBytes(Paths.get("stubs/server/stubserver-seed.json")), "UTF-8");
        File changed = File.createTempFile("seed", ".json");
        // regex and replacement follow String.replaceFirst, so $ and \ in the replacement are
        // special.
        Files.write(changed.toPath(), seed.replaceFirst(regex, replacement).getBytes("UTF-8"));
        // The property is set only around the start call and cleared even if that fails, so later
        // starts do not pick up this copy.
        System.setProperty("stubserver.seed", changed.getPath());
        try {
            return startServer();
        } finally {
            System.clearProperty("stubserver.seed");
        }
    }

    /** Binds the app to the server as a user does: types its address on the manual bind screen. */
    public static void bind(StandInServer server) throws Exception {
        final Activity bind = launch(BindServiceManualActivity.class);
        ((TextView) bind.findViewById(R.id.bindservice_manual_address))
                .setText(StandInServer.HOST + ":" + server.getPort());
        bind.findViewById(R.id.bindservice_manual_submit).performClick();
        until(20000, new Callable<Boolean>() {
            public Boolean call() {
                // Done only when the bind screen is finishing and the application holds a client.
                return bind.isFinishing() && FlyBoxApplication.getFlyBoxApp().getClent() != null;
            }
        });
    }

    /** Logs in on the login screen and returns the main screen that it opens. */
    public static IndexMainActivity login(String user, String password) throws Exception {
        final UserLoginActivity login = launch(UserLoginActivity.class);
        // Clears any start already queued on the application, so next does not mistake an earlier
        // screen for the one login opens.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        ((TextView) login.findViewById(R.id.login_username)).setText(user);
        ((TextView) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_submit).performClick();
        until(10000, new Callable<Boolean>() {
            public Boolean call() {
                return login.isFinishing();
            }
        });
        // Yields null if login started nothing, and throws ClassCastException if it opened a
        // different screen.
        return (IndexMainActivity) next(login);
    }
}
