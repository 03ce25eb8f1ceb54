/*
 * Sends an item to a target of a given type through the FileSend service and returns the resulting
 * SendFile.
 */
package com.yx.flybox.api.flybox;

import com.yx.flybox.annotation.ClassName;
import com.yx.flybox.annotation.MethodName;
import com.yx.flybox.annotation.RequestPath;
import com.yx.flybox.constant.RequestPathKey;
import com.yx.flybox.framework.network.AbstractFlyBoxApi;
import com.yx.flybox.model.SendFile;

@ClassName(value = "FileSend")
@RequestPath(RequestPathKey.defaul)
public class FileSendApi extends AbstractFlyBoxApi {

	@MethodName(value = "Send")
	public static SendFile send(int type,String target,String imgUri) throws Exception {
		// The imgUri argument travels under the key "id".
		return impl.doRequestBody("targetType",type,"target",target,"id",imgUri).to(SendFile.class);
	}

}
