/*
 * Acts as the process-wide application object that starts the app's background work and holds the
 * session state that screens share. onCreate starts FlyBoxService, sets up the image loader and
 * posts a task that loads the server config, then uses it to set up the web socket and the API
 * base URL, retrying on failure. Login, client, config and space data live in fields read through
 * getters; login and logout change them and tell the current activity and fragment through
 * INotifyUserLogin. Incoming objects are routed to the open chat screen, the main screen or a
 * system notification. Network exceptions become short toast texts.
 */
package com.yx.flybox.application;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.zalvatia.activity.framework.AfActivity;
import com.zalvatia.application.AfApplication;
import com.zalvatia.application.AfExceptionHandler;
import com.zalvatia.application.AfNotifyCenter;
import com.zalvatia.application.AfUpdateService;
import com.zalvatia.exception.AfToastException;
import com.zalvatia.feature.AfIntent;
import com.zalvatia.thread.AfHandlerTask;
import com.zalvatia.thread.AfTask;
import com.andrestful.exception.ServerException;
import com.andrestful.http.MultiRequestHandler;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.yx.flybox.R;
import com.yx.flybox.activity.IndexMainActivity;
import com.yx.flybox.activity.InstantChattingActivity;
import com.yx.flybox.api.imhttp.SysApi;
import com.yx.flybox.constant.MessageJsonType;
import com.yx.flybox.fragment.TransmitDownloadFragment;
import com.yx.flybox.fragment.TransmitUploadFragment;
import com.yx.flybox.framework.network.AbstractFlyBoxApi;
import com.yx.flybox.framework.network.AbstractRequester;
import com.yx.flybox.model.ClientInfo;
import com.yx.flybox.model.Config;
import com.yx.flybox.model.Message;
import com.yx.flybox.model.MessageReceive;
import com.yx.flybox.model.MessageSendFile;
import com.yx.flybox.model.MessageSystem;
import com.yx.flybox.model.Session;
import com.yx.flybox.model.SpaceOrganize;
import com.yx.flybox.model.entity.LoginUser;
import com.yx.flybox.task.UserLoginTask;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.apache.http.conn.ConnectTimeoutException;

public class FlyBoxApplication extends AfApplication{

    private ClientInfo mClent;
    private LoginUser mLoginUser;
    /**
     * Filled only by setClent in debug mode, newest id first; otherwise it stays empty.
     */
    private List<String> mClientIds = new ArrayList<>();
    private Location mLocation;
    private Config mConfig;
    private SpaceOrganize mSpaceOrganize;

    @Override
    public Class<? extends AfActivity> getForegroundClass() {
        return IndexMainActivity.class;
    }

    /**
     * The cast throws ClassCastException if the running application object is of another type.
     */
    public static FlyBoxApplication getFlyBoxApp() {

        return FlyBoxApplication.class.cast(getApp());
    }

    public void onCreate() {
        super.onCreate();

        // All start-up steps share one try block, so an exception from any step skips the steps
        // after it and is only printed.
        try {
            MultiRequestHandler.DEBUD = isDebug();
            //初始化web Socket
            postTask(new InitizeWebSocketTask());
            startService(new Intent(this, FlyBoxService.class));
            initImageLoader(this);
            (new FixedPositionTask()).post();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Holds the task instance that currently owns the config load, or null when none does; every
     * InitizeWebSocketTask checks it, so only one instance loads at a time.
     */
    InitizeWebSocketTask mInitizeWebSocketTask = null;
    private class InitizeWebSocketTask extends AfTask {

        @Override
        protected void onWorking() throws Exception {
            // When the requester service is not bound the task ends without loading or retrying.
            // If the load throws, the guard still points at this instance, so the retry that
            // onException reposts passes this check again while other instances stay blocked.
            if (AbstractRequester.isBindedService() &&
                    (mInitizeWebSocketTask == null ||
                            mInitizeWebSocketTask == this) ) {
                mInitizeWebSocketTask = this;
                // Config is kept only once the web socket and the API base URL are set up from it;
                // after that, later runs skip the load and only clear the guard.
                if (mConfig == null) {
                    Config config = SysApi.config();
                    FlyBoxService.initizeWebSocket(config);
                    AbstractFlyBoxApi.updateFlyBoxUrl(config.Other.FlyBoxUrl);
                    mConfig = config;
                }
                // Reached only when no step above threw, so the guard is released only after a run
                // that completes.
                mInitizeWebSocketTask = null;
            }
        }

        @Override
        protected void onException(Throwable e) {
            super.onException(e);
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            postTask(this);
        }
    }

    public void initImageLoader(Context context) {
        DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
        // By default each display caches in memory only, even though a disk cache name generator
        // and size are still set below.
        optionsBuilder.cacheOnDisk(false).cacheInMemory(true);
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
        config.threadPriority(Thread.NORM_PRIORITY - 2);
        config.denyCacheImageMultipleSizesInMemory();
        config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
        config.diskCacheSize(50 * 1024 * 1024); // 50 MiB
        // LIFO runs the most recently queued load first; for example, images for rows just
        // scrolled into view load before older requests.
        config.tasksProcessingOrder(QueueProcessingType.LIFO);
        config.defaultDisplayImageOptions(optionsBuilder.build());
        // The memory cache is capped at 12 percent of the memory available to the app.
        config.memoryCacheSizePercentage(12);
        if (isDebug()) {
            config.writeDebugLogs();
        }
        // This must run before any ImageLoader display call; onCreate calls it once at start-up.
        ImageLoader.getInstance().init(config.build());
    }


    @Override
    public AfExceptionHandler getExceptionHandler() {
        return new AfExceptionHandler() {
            {
                // Instance initializer: the error dialog is shown only when isDebug is true.
                mIsShowDialog = FlyBoxApplication.this.isDebug();
            }

            @Override
            public String onHandleTip(Throwable e, String prefix) {
                if (e instanceof ServerException) {
                    if (AfApplication.getApp().isDebug()) {
                        e = new AfToastException("服务器返回：" + e.getMessage(),
                                e);
                    } else {
                        e = new AfToastException("[" + e.getMessage() + "]", e);
                    }
                } else if (e instanceof ConnectException) {
                    e = new AfToastException("连接服务器失败", e);
                } else if (e instanceof SocketTimeoutException) {
                    e = new AfToastException("网络请求超时", e);
                } else if (e instanceof ConnectTimeoutException) {
                    e = new AfToastException("网络请求超时", e);
                } else if (e instanceof TimeoutException) {
                    e = new AfToastException("请求超时", e);
                }
                prefix = super.onHandleTip(e, prefix);
                return prefix;
            }
        };
    }

    @Override
    public String getAppName() {
        return "天禾网盘";
    }

    /**
     * Fixed at false, so debug image logs, the error dialog and the client id list stay off.
     */
    public boolean isDebug() {
        return false;
    }

    public Location getLocation() {

        // The cached value is returned at once and may still be null; posting the task does not
        // wait for a position.
        if (mLocation == null) {
            (new FixedPositionTask()).post();
        }
        return this.mLocation;
    }
    private class FixedPositionTask extends AfHandlerTask {
        @Override
        protected void onWorking() throws Exception {
        }

        @Override
        protected boolean onHandle() {
            if (mFixedPositionTask == this ){

            }
            return false;
        }

        public void post() {
            // An instance is posted only if no instance is recorded or it is the recorded one;
            // other new instances are dropped while one is recorded.
            if(mFixedPositionTask == null || mFixedPositionTask == this) {
                mFixedPositionTask = this;
                mHandler.post(this);
            }
        }
    }

    private FixedPositionTask mFixedPositionTask;

    public boolean isUserLogin() {
        // Depends only on mLoginUser; mClent is set and cleared separately.
        return mLoginUser != null;
    }

    public LoginUser getLoginUser() {
        return mLoginUser;
    }

    public ClientInfo getClent() {
        return mClent;
    }

    public Config getConfig() {
        return mConfig;
    }

    public void setClent(ClientInfo clent) {
        // In debug mode clent must be non-null, since its clientId is read here.
        if (isDebug()) {
            mClientIds.add(0, clent.clientId);
        }
        this.mClent = clent;
    }


    public List<String> getClientIds() {
        // Returns the live list, so callers see later additions.
        return mClientIds;
    }

    public void setSpaceOrganize(SpaceOrganize spaceOrganize) {
        this.mSpaceOrganize = spaceOrganize;
    }

    public SpaceOrganize getSpaceOrganize() {
        return mSpaceOrganize;
    }

    @Override
    public AfUpdateService getUpdateService() {
        return new FlyBoxUpdateService(this);
    }

    public void updateConfig(Config config) {
        // config must be non-null, since its Other.FlyBoxUrl is read below. The web socket manager
        // is created from it if none exists yet; otherwise it is updated.
        this.mConfig = config;
        FlyBoxService.updateConfig(this.mConfig);
        AbstractFlyBoxApi.updateFlyBoxUrl(mConfig.Other.FlyBoxUrl);
    }

    @Override
    public int getLogoId() {
        return R.mipmap.ic_launcher;
    }

    public void logout() {
        // Acts only when a user is logged in, so a second call does nothing.
        if (isUserLogin()) {
            // The user and client are cleared before any screen is notified, so a listener calling
            // isUserLogin already sees false.
            this.mClent = null;
            this.mLoginUser = null;
            UserLoginTask.clearCache();

            AbstractFlyBoxApi.clearCookies();
            AbstractRequester.clearCookies();
            // Open uploads and downloads are stopped so they do not continue under the old
            // session's cookies.
            FlyBoxService.getUploadManager().stopAllTask();
            FlyBoxService.getDownLoadManager().stopAllTask();
            FlyBoxService.getWebSocketManager().logout();
            // A null user makes notifyUserLogin call onUserLogout.
            notifyUserLogin(getCurActivity(), null);
            notifyUserLogin(mCurFragment, null);
        }
    }

    public void login(LoginUser loginUser) {
        // The field is set before notifying, so listeners see the new user; passing null would
        // make them receive onUserLogout instead.
        this.mLoginUser = loginUser;
        notifyUserLogin(getCurActivity(), loginUser);
        notifyUserLogin(mCurFragment, loginUser);
    }

    private void notifyUserLogin(Object screen, LoginUser loginUser) {
        // Screens that do not implement INotifyUserLogin are skipped. A listener exception is
        // caught and handled, so the fragment is still notified when the activity's callback
        // throws.
        if (screen  instanceof INotifyUserLogin) {
            try {
                INotifyUserLogin inotify = (INotifyUserLogin) screen;
                if (loginUser != null) {
                    inotify.onUserLogin(loginUser);
                } else {
                    inotify.onUserLogout();
                }
            } catch (Exception e) {
                AfExceptionHandler.handle(e, "WorkerApplication.notifyUserLogin");
            }
        }
    }

    /**
     * Implemented by activities or fragments that must react when the session changes; only the
     * current activity and current fragment are called.
     */
    public static interface INotifyUserLogin {
        /**
         * 当用户登入时
         */
        void onUserLogin(LoginUser loginUser);

        /**
         * 当用户登出时
         */
        void onUserLogout();
    }

    public void skipTo(Class<?> clazz) {

        // Only the two transfer fragment classes are forwarded to the main activity; any other
        // class is ignored.
        if (TransmitDownloadFragment.class.equals(clazz)
                || TransmitUploadFragment.class.equals(clazz)) {
            ((IndexMainActivity) mMainActivity).skipTo(clazz);
        }
    }

    /**
     * Returns true only when a screen accepted the object. A MessageReceive goes to the open chat
     * screen first; if that screen declines it, or the object is of another type, the resumed main
     * screen is tried next.
     */
    public boolean notify(Object object) {

        if (object instanceof MessageReceive
                && getCurActivity() instanceof InstantChattingActivity
                && ((InstantChattingActivity) getCurActivity()).notify((MessageReceive) object)) {
            return true;
        } else if (mMainActivity != null
                && getCurActivity() != null
                && getCurActivity().isResume()) {
            if (((IndexMainActivity) mMainActivity).notify(object)) {
                return true;
            }

        }else if (object instanceof MessageReceive) {
            MessageReceive message = (MessageReceive) object;
            AfIntent intent = new AfIntent(this, InstantChattingActivity.class);

            intent.put("EXTRA_DATA", Session.from(message));

            String content = message.content;
            // Image and file messages show a bracketed placeholder instead of their payload; for
            // example, "@IMG:abc" is shown as "[图片]".
            if (content.startsWith("@IMG:")) {
                content = "[图片]";
            } else if (content.startsWith("@FILE:")){
                content = "[文件]";
            } else if (content.startsWith("⊙")){
                // Content starting with "⊙" is parsed as a typed message: a file transfer shows
                // its file type remark, a system message its text, and anything else the raw
                // content.
                Message msg = MessageJsonType.convert(message.content);
                if (msg instanceof MessageSendFile) {
                    MessageSendFile sendFile = (MessageSendFile) msg;
                    content = "["+sendFile.getFileType().remark+"]";
                } else if (msg instanceof MessageSystem) {
                    MessageSystem system = (MessageSystem) msg;
                    content = system.getMessage();
                } else if (isDebug()) {
                    content = message.content;
                } else {
                    content = message.content;
                }
            }
            Notification notify = AfNotifyCenter.getNotification(content, intent);
            // The id comes from the message id's hash, so a second notification for the same
            // message id replaces the first instead of stacking.
            AfNotifyCenter.notify(notify,Math.abs(message.id.hashCode()));
        }
        return false;
    }
}
