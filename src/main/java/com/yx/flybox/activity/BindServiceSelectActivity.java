/*
 * Entry screen that offers three ways to pick a server: automatic, manual, or QR scan. Auto and
 * manual are started with REQUEST_BIND, and a RESULT_OK from either closes this screen. A QR
 * result is parsed as JSON into the nested BindService, and its LAN and WAN addresses go to the
 * inherited CheckServiceTask.
 */
package com.yx.flybox.activity;

import android.view.View;

import com.zalvatia.annotation.view.BindClick;
import com.zalvatia.annotation.view.BindLayout;
import com.zalvatia.application.AfExceptionHandler;
import com.zalvatia.feature.AfIntent;
import com.andrestful.util.GsonUtil;
import com.yx.flybox.R;
import com.yx.flybox.framework.pager.AbBindServiceActivity;

import java.util.Arrays;

@BindLayout( R.layout.activity_bindservice_select)
public class BindServiceSelectActivity extends AbBindServiceActivity implements
        android.view.View.OnClickListener {

    /**
     * Request codes that onActivityResult uses to tell the scan result from a finished bind.
     */
    private static final int REQUEST_RQCODE = 10;
    private static final int REQUEST_BIND = 20;

    @Override
    @BindClick({ R.id.bindservice_select_auto, R.id.bindservice_select_manual, R.id.bindservice_select_rqcode })
    public void onClick(View view) {
        if (view.getId() == R.id.bindservice_select_auto) {
            startActivityForResult(BindServiceAutoActivity.class, REQUEST_BIND);
        } else if (view.getId() == R.id.bindservice_select_manual) {
            startActivityForResult(BindServiceManualActivity.class,
                    REQUEST_BIND);
        } else if (view.getId() == R.id.bindservice_select_rqcode) {
            startActivityForResult(ScanQrcodeActivity.class, REQUEST_RQCODE);
        }
    }

    @Override
    protected void onActivityResult(AfIntent result, int requestcode,
            int resultcode) throws Exception {
        super.onActivityResult(result, requestcode, resultcode);
        if (resultcode == RESULT_OK) {
            if (requestcode == REQUEST_RQCODE) {
                // A missing extra falls back to a fixed message that is not JSON. Whether the
                // parse then throws or returns null, the flow ends in the catch and its toast.
                String json = result.getString( "EXTRA_RESULT", "二维码为空");

                try {
                    BindService service = GsonUtil.toObject(json,
                            BindService.class);
                    if (service == null) {
                        // Turns a null parse into an exception so it reaches the same toast as a
                        // parse error.
                        throw new Exception(json);
                    }
                    String[] servers = { service.server_lan, service.server_wan };
                    postDataTask(Arrays.asList(servers), new CheckServiceTask());
                } catch (Exception e) {
                    makeToastLong( AfExceptionHandler.tip( e, "未能识别的二维码格式"));
                }
            } else if (requestcode == REQUEST_BIND) {
                getActivity().finish();
            }
        }
    }

    /**
     * Its field names are the JSON keys the scanned QR text has to carry.
     */
    public static class BindService {

        public String server_lan;
        public String server_wan;
    }
}
