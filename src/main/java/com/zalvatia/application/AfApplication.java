package com.zalvatia.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.zalvatia.activity.framework.AfActivity;
import com.zalvatia.thread.AfDispatch;
import com.zalvatia.thread.AfTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Application base: the static app instance, the task pool, the main-thread handler, the current
 * and main activity, and the hooks an app overrides (foreground class, exception handler, update
 * service, name, logo, debug flag).
 */
public abstract class AfApplication extends Application {

    private static AfApplication sApplication;
    /** Unbounded: several tasks block for a long time (polling, waiting for the socket). */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static Handler sMainHandler;

    public Handler mHandler = new Handler(Looper.getMainLooper());
    /** The main activity, set by AfMainViewPagerActivity once it opens for a user. */
    public AfActivity mMainActivity;
    /** The fragment shown last (set by the fragment base). */
    public Fragment mCurFragment;

    private AfActivity mCurActivity;
    private AfExceptionHandler mExceptionHandler;
    private boolean mIsUpdateChecked = false;

    public AfApplication() {
        // Set in the constructor so getApp() already works before onCreate runs.
        sApplication = this;
    }

    public static AfApplication getApp() {
        return sApplication;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Built here so that handle() and tip() use the app's own handler from the start.
        getCachedExceptionHandler();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
                // Recorded on both creation and resume, so returning to an activity makes it
                // current again.
                if (activity instanceof AfActivity) {
                    setCurActivity((AfActivity) activity);
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                if (activity instanceof AfActivity) {
                    setCurActivity((AfActivity) activity);
                }
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Cleared only when it is still the recorded one, since a newer activity may
                // already have replaced it.
                if (mCurActivity == activity) {
                    mCurActivity = null;
                }
                if (mMainActivity == activity) {
                    mMainActivity = null;
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            }
        });
    }

    /** The app's exception handler, created once by getExceptionHandler(). */
    synchronized AfExceptionHandler getCachedExceptionHandler() {
        if (mExceptionHandler == null) {
            mExceptionHandler = getExceptionHandler();
            if (mExceptionHandler == null) {
                mExceptionHandler = new AfExceptionHandler();
            }
        }
        return mExceptionHandler;
    }

    /** Prepares the task (on this thread) and, if it agrees, runs it on the pool. */
    public static <T extends AfTask> T postTask(T task) {
        // prepare() runs on the calling thread; when it returns false the task never runs but is
        // still returned.
        if (task.prepare()) {
            EXECUTOR.execute(task);
        }
        return task;
    }

    private static synchronized Handler getMainHandler() {
        // Before the app instance exists, a lazily made main-looper handler is used instead.
        if (sApplication != null) {
            return sApplication.mHandler;
        }
        if (sMainHandler == null) {
            sMainHandler = new Handler(Looper.getMainLooper());
        }
        return sMainHandler;
    }

    /** Runs the dispatch on the main thread (posted, also when called from it). */
    public static void dispatch(AfDispatch dispatch) {
        // Posting means the dispatch runs after the current message, even when called on the main
        // thread.
        getMainHandler().post(dispatch);
    }

    public static void dispatch(AfDispatch dispatch, long delayMillis) {
        getMainHandler().postDelayed(dispatch, delayMillis);
    }

    /** versionName of the app's package, "" when it has none. */
    public static String getVersion() {
        try {
            // Before the app exists, sApplication is null; the resulting exception is caught and
            // "" is returned.
            PackageInfo info = sApplication.getPackageManager().getPackageInfo(sApplication.getPackageName(), 0);
            return info.versionName == null ? "" : info.versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /** An application &lt;meta-data&gt; value as text, or def when absent. */
    public String getMetaData(String key, String def) {
        try {
            ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.containsKey(key)) {
                Object value = info.metaData.get(key);
                // A key that is present with a null value also gives def; numbers and booleans
                // come back as their text.
                return value == null ? def : String.valueOf(value);
            }
        } catch (Exception e) {
            AfExceptionHandler.handle(e, "AfApplication.getMetaData");
        }
        return def;
    }

    public String getMetaData(String key) {
        return getMetaData(key, null);
    }

    public AfActivity getCurActivity() {
        return mCurActivity;
    }

    /** Records the current activity. */
    public void setCurActivity(AfActivity activity) {
        mCurActivity = activity;
    }

    public AfActivity getMainActivity() {
        return mMainActivity;
    }

    /** The first main activity of the process starts the update check. */
    public void setMainActivity(AfActivity activity) {
        mMainActivity = activity;
        // The flag is never reset, so the check runs once per process even if the main activity is
        // set again.
        if (activity != null && !mIsUpdateChecked) {
            mIsUpdateChecked = true;
            AfUpdateService service = getUpdateService();
            if (service != null) {
                service.checkUpdate();
            }
        }
    }

    public void setCurFragment(Fragment fragment) {
        mCurFragment = fragment;
    }

    /** Opens getForegroundClass() (the main screen), on top of the current activity if any. */
    public void startForeground() {
        Class<? extends AfActivity> clazz = getForegroundClass();
        if (clazz != null) {
            // A recycled activity is not used; starting from the app context then needs NEW_TASK.
            Context context = mCurActivity != null && !mCurActivity.isRecycled() ? mCurActivity : this;
            Intent intent = new Intent(context, clazz);
            // If the main screen is already in the task, the activities above it are closed.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }

    /** The manifest's debuggable flag (false before the app is attached). */
    public boolean isDebug() {
        // getBaseContext() is null before attach, and getApplicationInfo() cannot be used then.
        return getBaseContext() != null
                && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** The main screen's class. */
    public Class<? extends AfActivity> getForegroundClass() {
        // Returning null makes startForeground() do nothing.
        return null;
    }

    /** Called once; the result is kept and used by AfExceptionHandler.handle / tip. */
    public AfExceptionHandler getExceptionHandler() {
        // Returning null falls back to a plain AfExceptionHandler.
        return new AfExceptionHandler();
    }

    /** The update service checked when the main activity first appears, or null for none. */
    public AfUpdateService getUpdateService() {
        // Returning null skips the update check.
        return null;
    }

    public String getAppName() {
        return String.valueOf(getApplicationInfo().loadLabel(getPackageManager()));
    }

    /** The small icon of the app's notifications. */
    public int getLogoId() {
        return getApplicationInfo().icon;
    }
}
