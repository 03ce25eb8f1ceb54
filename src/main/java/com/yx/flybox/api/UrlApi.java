/*
 * Builds absolute URLs on the FlyBox server from its ip and port, for group and user logos,
 * thumbnails, icons and file sends; the image-thumb URL extends the send-file URL.
 */
package com.yx.flybox.api;

import com.andrestful.config.Config;
import com.yx.flybox.application.FlyBoxApplication;
import com.yx.flybox.framework.network.AbstractFlyBoxApi;
import com.yx.flybox.framework.network.AbstractRequester;
import com.yx.flybox.model.MessageSendFile;

public class UrlApi extends AbstractRequester {

	public static String groupLogo(String group) {
		return String.format("http://%s:%s/im-api/do/grouplogo.ashx?g-id=%s", config.ip, config.port, group);
	}
	public static String userLogo(String userid) {
		return String.format("http://%s:%s/im-api/do/userlogo.ashx?u-id=%s", config.ip, config.port, userid);
	}
	public static String thumb(String file) {
		return String.format("http://%s:%s/im-api/do/thumb.ashx?size=300&file=%s", config.ip, config.port, file);
	}

	public static String getIco(String headico) {
		if (!headico.startsWith("http://")){
			headico = String.format("http://%s:%s/%s", config.ip, config.port, headico);
		}
		return headico;
	}

	public static String sendFile(MessageSendFile file) {
		Config config = AbstractFlyBoxApi.getConfig();
		String userid = FlyBoxApplication.getFlyBoxApp().getLoginUser().user.id;
		// Needs a logged-in user; the code parameter is "send_" plus the file's sendId.
		return String.format("http://%s:%s/fly.box/d.ashx/?id=%s&code=send_%s&$u-id=%s", config.ip, config.port,
				file.file.id, file.sendId, userid);
	}

	public static String sendImageThumb(MessageSendFile file) {
		return sendFile(file) + "&img-size=400";
	}

}
