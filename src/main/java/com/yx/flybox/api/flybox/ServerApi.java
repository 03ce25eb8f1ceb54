/*
 * Fetches the FlyBox server's info with a request that carries no arguments and maps the reply
 * onto a ServerInfo.
 */
package com.yx.flybox.api.flybox;

import com.yx.flybox.annotation.ClassName;
import com.yx.flybox.annotation.MethodName;
import com.yx.flybox.annotation.RequestPath;
import com.yx.flybox.constant.RequestPathKey;
import com.yx.flybox.framework.network.AbstractFlyBoxApi;
import com.yx.flybox.model.ServerInfo;

@ClassName(value = "server")
@RequestPath(RequestPathKey.defaul)
public class ServerApi extends AbstractFlyBoxApi {

	@MethodName(value = "info")
	public static ServerInfo info() throws Exception {
		return impl.doRequest().to(ServerInfo.class);
	}

}
