/*
 * Reads the server's Config, either through the shared requester or from a service address the
 * caller passes in.
 */
package com.yx.flybox.api.imhttp;

import com.andrestful.api.HttpMethod;
import com.andrestful.http.MultiRequestHandler;
import com.yx.flybox.annotation.ClassName;
import com.yx.flybox.annotation.MethodName;
import com.yx.flybox.annotation.RequestPath;
import com.yx.flybox.constant.RequestPathKey;
import com.yx.flybox.framework.network.AbstractRequester;
import com.yx.flybox.model.Config;

@ClassName("sys")
@RequestPath(RequestPathKey.im_api)
public class SysApi extends AbstractRequester {

    @MethodName("config$OPEN")
    public static Config config() throws Exception {
        return impl.doRequest().to(Config.class);
    }

    // queries the open config endpoint directly on the given service address
    public static Config checkService(String service) throws Exception {
        String path = "http://" + service.replaceFirst("(?i)^https?://", "");
        return new MultiRequestHandler(getConfig())
                .doRequest(HttpMethod.POST, path + "/" + RequestPathKey.im_api.value + "?$c=sys&$m=config$OPEN", null, null, null).to(Config.class);
    }
}
