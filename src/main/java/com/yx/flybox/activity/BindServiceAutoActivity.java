/*
 * Finds servers near the device and lists them as tappable entries. onCreate takes the provider's
 * last known location and starts LoadServiceTask, which waits up to about 5 s for mLocation and
 * then asks BindServiceApi for services. If there is still no location, onResume registers
 * BindLocationListener; it stores the first fix and unregisters itself. Each entry copies the look
 * of the template mContent view and carries its BindService as a tag. Tapping an entry sends its
 * LAN and WAN addresses to the inherited CheckServiceTask.
 */
package com.yx.flybox.activity;

import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvatia.annotation.inject.InjectSystem;
import com.zalvatia.annotation.view.BindClick;
import com.zalvatia.annotation.view.BindLayout;
import com.zalvatia.annotation.view.BindView;
import com.zalvatia.application.AfApplication;
import com.zalvatia.application.AfExceptionHandler;
import com.zalvatia.feature.AfIntent;
import com.zalvatia.thread.AfHandlerTask;
import com.zalvatia.util.android.AfLocation;
import com.zalvatia.util.java.AfCollections;
import com.yx.flybox.R;
import com.yx.flybox.annotation.BindTitle;
import com.yx.flybox.api.BindServiceApi;
import com.yx.flybox.framework.pager.AbBindServiceActivity;
import com.yx.flybox.model.BindService;

import java.util.Arrays;
import java.util.List;

@BindLayout(R.layout.activity_bindservice_auto)
@BindTitle(R.string.activity_bindservice_auto)
public class BindServiceAutoActivity extends AbBindServiceActivity {
    @InjectSystem
    LocationManager mManager;
    /**
     * Non-null only while updates are registered; both the listener and onDestroy set it back to
     * null.
     */
    private LocationListener mListener = null;
    @BindView(R.id.bindservice_auto_content)
    private TextView mContent;
    @BindView(R.id.bindservice_auto_container)
    private LinearLayout mContainer;
    private volatile Location mLocation;
    /**
     * Resolved once when the class loads and shared by every instance.
     */
    public static final String PROVIDER = AfLocation.getBestProbider(AfApplication.getApp());

    @Override
    protected void onCreate(Bundle bundle, AfIntent intent) throws Exception {
        super.onCreate(bundle, intent);
        // Can be null when the provider has no cached fix; onResume, which runs after onCreate,
        // then starts listening for one.
        mLocation = mManager.getLastKnownLocation(PROVIDER);
        doPostTask();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mLocation == null && mListener == null) {
            // Updates every 3000 ms or 1 m, kept only until the first fix arrives, which the
            // listener then removes; a listener still waiting from an earlier resume is kept.
            mManager.requestLocationUpdates(PROVIDER, 3000, 1, mListener = new BindLocationListener());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters a listener that is still waiting when the screen is destroyed before any fix
        // arrives.
        if (mListener != null) {
            mManager.removeUpdates(mListener);
            mListener = null;
        }
    }

    private void doPostTask() {
        postTask(new LoadServiceTask());
    }

    @Override
    @BindClick(R.id.bindservice_auto_refresh)
    public void onClick(View view) {
        // The refresh button reloads the list; the generated server entries carry a BindService tag.
        if (view.getId() == R.id.bindservice_auto_refresh) {
            doPostTask();
        } else if (view instanceof TextView && view.getTag() instanceof BindService) {
            BindService service = (BindService) view.getTag();
            // The LAN address comes first in the list, then the WAN address.
            String[] servers = {service.Im_url_lan, service.Im_url_wan};
            postDataTask(Arrays.asList(servers), new CheckServiceTask());
        }
    }

    private class LoadServiceTask extends AfHandlerTask {
        /**
         * Stays null until onWorking sets it, and onHandle treats null as an empty result.
         */
        List<BindService> services = null;

        @Override
        public boolean onPrepare() {
            showProgressDialog("正在寻找服务器...");
            return super.onPrepare();
        }

        @Override
        protected void onWorking() throws Exception {
            // Checks happen at about 0, 500, 1000 … ms. A fix that arrives at 1200 ms is seen at
            // the 1500 ms check. With no fix, the first check past 5000 ms gives up, about 5.5 s
            // in.
            long start = System.currentTimeMillis();
            // Polls every 500 ms; mLocation is written by the listener on another thread while
            // this loop reads it, so it is volatile.
            while (mLocation == null) {
                //最长等待5秒钟
                if (System.currentTimeMillis() - start > 5000) {
                    // After the timeout, a blank Location is passed so the list still loads
                    // without a fix.
                    services = BindServiceApi.services(new Location(""));
                    return;
                }
                Thread.sleep(500);
            }
            services = BindServiceApi.services(mLocation);
        }

        @Override
        protected boolean onHandle() {
            hideProgressDialog();
            if (AfCollections.isNotEmpty(services)) {
                // A null mLocation here means the query ran without a fix, so the user is warned
                // the results may be off.
                if (mLocation == null) {
                    makeToastLong("定位失败,显示的结果可能不正确");
                }
                // Cleared first so a refresh replaces the entries instead of adding to them.
                mContainer.removeAllViews();
                for (BindService service : services) {
                    TextView textView = new TextView(getActivity());
                    textView.setText(service.Org_name);
                    textView.setTag(service);
                    // Entries are created in code, so they copy the padding, size, color and
                    // background of the template view.
                    int padding_top = mContent.getPaddingTop();
                    int padding_bottom = mContent.getPaddingBottom();
                    int padding_left = mContent.getPaddingLeft();
                    int padding_right = mContent.getPaddingRight();
                    textView.setLayoutParams(mContent.getLayoutParams());
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContent.getTextSize());
                    textView.setTextColor(mContent.getCurrentTextColor());
                    textView.setBackgroundDrawable(mContent.getBackground());
                    textView.setPadding(padding_left, padding_top, padding_right, padding_bottom);
                    // Entry clicks reach the activity's onClick, which recognises them by their
                    // BindService tag.
                    textView.setOnClickListener(BindServiceAutoActivity.this);
                    mContainer.addView(textView);
                }
            } else if (mException != null) {
                // Cancel closes the screen; retry runs the whole load again, including the wait
                // for a location.
                doShowDialog("加载数据失败", AfExceptionHandler.tip(mException, "连接服务器失败"), "取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getActivity().finish();
                    }
                }, "重试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        doPostTask();
                    }
                });
            }
            return false;
        }
    }

    private class BindLocationListener implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            mLocation = location;
            // Stops after the first fix and clears mListener, so a later onResume that has a
            // location does not register again.
            mManager.removeUpdates(this);
            mListener = null;
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

    }

}
