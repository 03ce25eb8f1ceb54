/*
 * Calls two fixed vendor endpoints outside the FlyBox server: one looks up the bound services for
 * a device position, and the other posts version and configuration data to check for an app
 * update. Both go through the shared impl requester, whose handler the static block replaces once,
 * when the class loads.
 */
package com.yx.flybox.api;

import android.location.Location;

import com.andrestful.annotation.HttpGet;
import com.andrestful.annotation.HttpPost;
import com.andrestful.api.AbstractRequester;
import com.andrestful.http.MultiRequestHandler;
import com.andrestful.util.GsonUtil;
import com.yx.flybox.model.BindService;
import com.yx.flybox.model.Config;
import com.yx.flybox.model.ServerInfo;
import com.yx.flybox.model.UpdateInfo;

import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

/**
 * 绑定服务API
 */
public class BindServiceApi extends AbstractRequester {

	static {
		// Uses the config of the framework's own AbstractRequester, not the andrestful one this
		// class extends.
		impl.handler = new MultiRequestHandler(com.yx.flybox.framework.network.AbstractRequester.getConfig());
	}

	/**
	 * 定位后获取绑定的服务信息
	 * @param location
	 * @return 
	 * @throws Exception 
	 */
	@HttpGet(value = "http://client.vendor.example/customer/get")
	public static List<BindService> services(Location location) throws Exception{
		// Locale.ENGLISH keeps a decimal point, and longitude comes first, e.g. 116.4 and 39.9
		// give "116.400000,39.900000".
		String value = String.format(Locale.ENGLISH, "%f,%f", location.getLongitude(), location.getLatitude());
		return impl.doRequestParam("lnglat",value).toList(BindService.class);
	}
	
	/**
	 * 检查APP升级
	 * @param serverinfo
	 * @param config
	 * @param info
	 * @return
	 * @throws Exception 
	 */
	@HttpPost(value = "http://client.vendor.example/Customer/AppUpdate")
	public static UpdateInfo update(String serverinfo, Config config,ServerInfo info) throws Exception {
		// Platform and position are fixed here, and the caller's serverinfo fills app_version.
		String format = "im_server_version=%s&fly_box_server_version=%s&app_version=%s&app_platform=Android&app_lnglat=0,0&config=%s&info=%s";
		format = String.format(format, config.Version, config.FlyBoxVersion, serverinfo, URLEncoder.encode(GsonUtil.toJson(config), "UTF-8"),
				URLEncoder.encode(GsonUtil.toJson(info), "UTF-8"));
		return impl.doRequestBody(format).to(UpdateInfo.class);
	}
}
