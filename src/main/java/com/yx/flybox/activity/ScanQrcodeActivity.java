/*
 * Extends the zxing CaptureActivity with this app's injection, layout binding and titlebar. A
 * decoded code's text comes back as EXTRA_RESULT with RESULT_OK. When the caller passes EXTRA_DATA
 * as false, the screen finishes after 2000 ms with a fixed result instead of waiting for a scan.
 */
package com.yx.flybox.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.zalvatia.activity.framework.AfView;
import com.zalvatia.annotation.inject.InjectExtra;
import com.zalvatia.annotation.interpreter.Injecter;
import com.zalvatia.annotation.interpreter.ViewBinder;
import com.zalvatia.annotation.view.BindLayout;
import com.zalvatia.annotation.view.BindViewModule;
import com.zalvatia.application.AfApplication;
import com.zalvatia.feature.AfIntent;
import com.zalvatia.thread.AfDispatch;
import com.tallalix.zxing.activity.CaptureActivity;
import com.google.zxing.Result;
import com.yx.flybox.R;
import com.yx.flybox.annotation.BindTitle;
import com.yx.flybox.module.ModuleTitlebar;

@BindLayout(R.layout.activity_scan_orcode)
@BindTitle(R.string.activity_scan_orcode)
public class ScanQrcodeActivity extends CaptureActivity {
    @InjectExtra("EXTRA_DATA")
    boolean normal = true;
    @BindViewModule
    ModuleTitlebar mTitlebar = null;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Injection runs after super.onCreate so that normal is read from the intent; until then
        // it stays true. mTitlebar is bound by the setContentView override below, which must
        // already have run.
        Injecter.doInject(this);
        // The title resource comes from this class's BindTitle annotation.
        mTitlebar.setTitle(getClass().getAnnotation(BindTitle.class).value());
        if (!normal) {
            AfApplication.dispatch(new AfDispatch() {
                @Override
                protected void onDispatch() {
                    AfIntent intent = new AfIntent();
                    intent.put("EXTRA_RESULT", "DM20160001#静载测试仪#ST3000#DM201600010001#SIP20158C3#2016-04-12#OJC0001#PRT");
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }, 2000L);
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        // The resource id passed in is ignored. The layout named by BindLayout is inflated and
        // sent through the View overload, so binding always takes place.
        View view = View.inflate(this, ScanQrcodeActivity.this.getClass().getAnnotation(BindLayout.class).value(), null);
        setContentView(view);
    }

    @Override
    public void setContentView(View view) {
        AfView $ = new AfView(view);
        // Binding runs before the view is installed, so fields such as mTitlebar are set by the
        // time onCreate reads them.
        ViewBinder.doBind(this, $);
        super.setContentView(view);
    }

    @Override
    public void handleDecode(Result result, Bundle bundle) {
        AfIntent intent = new AfIntent();
        // Only the decoded text is returned; the bundle is not read.
        intent.put("EXTRA_RESULT", result.getText());
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
