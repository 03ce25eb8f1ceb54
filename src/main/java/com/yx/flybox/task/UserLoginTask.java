/*
 * Logs a user in as an AfHandlerTask. onPrepare rejects empty credentials. onWorking waits for the
 * socket client, calls the login API, fetches the user's spaces, caches the credentials and waits
 * for the download manager. onHandle uses isFinish() to report the outcome to the optional
 * listener and to point the upload and download managers at the new user ID. Credentials come
 * either from the constructor or, with the listener-only constructor, from a private cache that a
 * successful login fills and clearCache empties.
 */
package com.yx.flybox.task;

import com.zalvatia.caches.AfPrivateCaches;
import com.zalvatia.exception.AfToastException;
import com.zalvatia.thread.AfHandlerTask;
import com.zalvatia.util.java.AfStringUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.yx.flybox.api.flybox.SpaceApi;
import com.yx.flybox.api.socket.ClientApi;
import com.yx.flybox.application.FlyBoxApplication;
import com.yx.flybox.application.FlyBoxService;
import com.yx.flybox.framework.network.AbstractRequester;
import com.yx.flybox.model.ClientInfo;
import com.yx.flybox.model.SpaceOrganize;
import com.yx.flybox.model.entity.LoginUser;
import com.lansalix.filedownloader.download.DownLoadManager;

public class UserLoginTask extends AfHandlerTask {

    /**
     * Static, so every instance reads and writes the same stored credentials under the two KEY_
     * constants.
     */
    private static AfPrivateCaches caches = AfPrivateCaches.getInstance("UserLoginTask");
    private LoginUser user;
    /**
     * Filled in onWorking before the credential check and applied to the application in onHandle.
     */
    public SpaceOrganize spaceOrganize;
    String username, password;
    public static final String KEY_PASSWORD = "password";
    public static final String KEY_USERNAME = "username";
    private UserLoginTask.OnUserLoginListener listener;

    /**
     * Auto-login form: credentials are read from the cache, so after clearCache both are empty and
     * onPrepare returns false.
     */
    public UserLoginTask(OnUserLoginListener listener) {
        this.username = caches.getString(KEY_USERNAME, "");
        this.password = caches.getString(KEY_PASSWORD, "");
        this.listener = listener;
    }

    /**
     * Without a listener, onWorking passes 1 as the login API's third argument and onHandle
     * reports to no one.
     */
    public UserLoginTask(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public UserLoginTask(String username, String password, OnUserLoginListener listener) {
        this.username = username;
        this.password = password;
        this.listener = listener;
    }

    @Override
    protected boolean onPrepare() {
        //若为自动登陆，当用户名和密码为空时必定登陆失败不需要再登陆
        if (AfStringUtil.isEmpty(username) || AfStringUtil.isEmpty(password)) {
            // Returns before listener.onPrepare, so a listener never sees a prepare callback for a
            // login that was skipped.
            return false;
        }
        if (listener != null) {
            listener.onPrepare();
        }
        return super.onPrepare();
    }

    @Override
    protected boolean onHandle() {
        if (listener != null) {
            if (isFinish()) {
                listener.onUserLogin(user);
                ImageLoader.getInstance().clearMemoryCache();
            } else {
                listener.onException(this);
            }
        }
        // Safe to dereference user here because onWorking throws before finishing when user or
        // user.user is null.
        if (isFinish()) {
            FlyBoxService.getUploadManager().changeUser(user.user.id);
            FlyBoxService.getDownLoadManager().changeUser(user.user.id);
        }
        // Checked apart from isFinish(), so any space data fetched in onWorking is applied even
        // when the login step failed afterwards.
        if (spaceOrganize != null) {
            FlyBoxApplication.getFlyBoxApp().setSpaceOrganize(spaceOrganize);
        }
        return false;
    }

    @Override
    protected void onWorking() throws Exception {
        if (!AbstractRequester.isBindedService()) {
            throw new AfToastException("未绑定服务器");
        }
        //等待客户端连接，超过5秒视为失败
        long begin = System.currentTimeMillis();
        ClientInfo clent = FlyBoxApplication.getFlyBoxApp().getClent();
        // The timeout is checked only before each 100 ms sleep, so a failure is reported after
        // about 5.0 to 5.1 seconds.
        while (clent == null) {
            if ((System.currentTimeMillis() - begin) > 5000) {
                throw new AfToastException("连接服务器失败，请重新绑定服务器地址。");
            }
            Thread.sleep(100);
            clent = FlyBoxApplication.getFlyBoxApp().getClent();
        }
        if (listener == null) {
            user = ClientApi.login(username, password, 1);
        } else {
            user = ClientApi.login(username, password, 0);
        }
        try {
            spaceOrganize = SpaceApi.getMySpaceAndOrgSpace();
        } catch (Throwable e) {
            //调用个人空间及组织空间接口异常可以忽略
        }
        //登陆成功后，将用户名和密码缓存
        if (user == null || user.user == null) {
            throw new AfToastException("用户名或密码错误");
        }

        // The assignments inside the calls also copy the credentials onto the returned LoginUser
        // before the application receives it.
        caches.put(KEY_USERNAME, user.name = username);
        caches.put(KEY_PASSWORD, user.pwd = password);
        FlyBoxApplication.getFlyBoxApp().login(user);
        //等待下载管理器初始化完成
        DownLoadManager manager;
        // Sleeps at least 200 ms even when the manager already exists, and has no timeout. It
        // guarantees the getDownLoadManager().changeUser call in onHandle finds a manager.
        do {
            Thread.sleep(200);
            manager = FlyBoxService.getDownLoadManager();
        } while (manager == null);
    }

    @Override
    protected void onException(Throwable e) {
        super.onException(e);
    }

    /**
     * Empties rather than removes the entries, so the listener-only constructor reads empty
     * strings and the next auto-login is skipped by onPrepare.
     */
    public static void clearCache() {
        caches.put(UserLoginTask.KEY_USERNAME, "");
        caches.put(UserLoginTask.KEY_PASSWORD, "");
    }

    public interface OnUserLoginListener {
        void onPrepare();

        void onUserLogin(LoginUser user);

        void onException(UserLoginTask task);
    }
}
