/*
 * Supplies version data to the framework's update check by first querying server info and then
 * asking the update API with the old version, the app's config and that server info. The reply's
 * description, version and download link are copied into a ServiceVersionInfo.
 */
package com.yx.flybox.application;

import android.content.Context;

import com.zalvatia.application.AfUpdateService;
import com.yx.flybox.api.BindServiceApi;
import com.yx.flybox.api.flybox.ServerApi;
import com.yx.flybox.model.ServerInfo;
import com.yx.flybox.model.UpdateInfo;

public class FlyBoxUpdateService extends AfUpdateService {

    public FlyBoxUpdateService(Context context) {
        super(context);
    }

    @Override
    public ServiceVersionInfo infoFromService(String oldversion) throws Exception {
        final ServerInfo server = ServerApi.info();
        // getConfig returns null until the start-up task or updateConfig has stored a config.
        final UpdateInfo update = BindServiceApi.update(oldversion, FlyBoxApplication.getFlyBoxApp().getConfig(), server);
        return new ServiceVersionInfo() {{
            updateDscribe = update.appNewVersionDesc;
            serviceVersion = update.appNewVersion;
            downloadUrl = update.downUr;
        }};
    }
}
