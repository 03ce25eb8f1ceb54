/*
 * Base screen for binding the app to a server address and remembering past bindings. onCreate
 * loads the binding history from the private cache and sorts it newest first, and doBindService
 * hands candidate addresses to CheckServiceTask, which checks them one at a time. On the first
 * address that returns a config, the task points the requester at it, updates the app config and
 * finishes the screen with EXTRA_RESULT set to true. It then writes the history and KEY_BINDLAST
 * back to the cache.
 */
package com.yx.flybox.framework.pager;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.zalvatia.annotation.inject.Inject;
import com.zalvatia.caches.AfPrivateCaches;
import com.zalvatia.feature.AfIntent;
import com.zalvatia.thread.AfDataTask;
import com.yx.flybox.api.imhttp.SysApi;
import com.yx.flybox.application.FlyBoxApplication;
import com.yx.flybox.framework.network.AbstractRequester;
import com.yx.flybox.model.Config;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public abstract  class AbBindServiceActivity extends AbActivity implements View.OnClickListener {

    public static final String KEY_BINDSERVICES = "KEY_BindHistory";
    public static final String KEY_BINDLAST = "KEY_BINDLAST";
    @Inject(KEY_BINDSERVICES)
    protected AfPrivateCaches mCaches = null;
    protected List<BindHistory> mCachesList = null;

    @Override
    protected void onCreate(Bundle savedInstanceState, AfIntent intent) throws Exception {
        super.onCreate(savedInstanceState, intent);
        mCachesList = mCaches.getList(KEY_BINDSERVICES, BindHistory.class);
        // Comparing rhs to lhs gives descending order, so the most recently bound address comes
        // first.
        Collections.sort(mCachesList, new Comparator<BindHistory>() {
            @Override
            public int compare(BindHistory lhs, BindHistory rhs) {
                return rhs.time.compareTo(lhs.time);
            }
        });
    }

    protected void doBindService(final String text) {
        try {
            // The list holds just this one address, so a failed check goes straight to the failure
            // toast instead of a retry.
            postDataTask(Collections.singletonList(text), new CheckServiceTask());
        } catch (Exception e) {
            makeToastLong("服务器地址无效");
        }
    }
    public class CheckServiceTask extends AfDataTask.AbDataTaskHandler<List<String>> {

        private int index = 0;
        private String serviceurl;
        private Config mConfig;

        @Override
        public boolean onPrepare(List<String> data) {
            // index selects the next candidate; once it passes the end of the list, returning
            // false declines to prepare the task.
            if (index < data.size()) {
                serviceurl = data.get(index);
                showProgressDialog("正在验证服务器...");
                return super.onPrepare(data);
            }
            return false;
        }

        @Override
        public void onTaskBackground(List<String> data) throws Exception {
            mConfig = SysApi.checkService(serviceurl);
        }

        @Override
        public boolean onTaskHandle(List<String> data, AfDataTask task) {
            index++;
            hideProgressDialog();
            if (mConfig != null) {
                makeToastLong("绑定成功");
                setResultOk("EXTRA_RESULT", true);
                getActivity().finish();
                AbstractRequester.bindService(URI.create("http://" + serviceurl.replaceFirst("(?i)^https?://", "")));
                FlyBoxApplication.getFlyBoxApp().updateConfig(mConfig);
                putLastBind(serviceurl);
            } else {
                if (index < data.size()) {
                    // The same task is reset and posted again, and onPrepare then picks the
                    // address at the advanced index.
                    postTask(getTask().reset());
                } else {
                    makeToastLong(makeErrorToast("服务器验证失败！无法绑定"));
                }
            }
            return false;
        }

        private void putLastBind(String serviceurl) {
            boolean isfound = false;
            if (mCachesList == null) {
                mCachesList = new ArrayList<>();
            }
            // Every entry with the same URL gets a fresh time; an address not seen before is
            // appended, and the whole list is saved over the old one.
            for (BindHistory history : mCachesList) {
                if (TextUtils.equals(history.url, serviceurl)) {
                    isfound = true;
                    history.time = new Date();
                }
            }
            if (!isfound) {
                mCachesList.add(new BindHistory(serviceurl));
            }
            mCaches.putList(KEY_BINDSERVICES, mCachesList);
            mCaches.put(KEY_BINDLAST, serviceurl);
        }
    }

    public static class BindHistory {
        public String url;
        public Date time;

        public BindHistory(String url) {
            this.url = url;
            this.time = new Date();
        }
    }
}
