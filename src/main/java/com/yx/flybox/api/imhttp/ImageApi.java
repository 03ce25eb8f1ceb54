/*
 * Uploads a file as the user's avatar over the im_api path and returns the url field from the JSON
 * reply. Unlike the group upload, no id parameter is added; only the resolved class/method pair is
 * sent with the file.
 */
package com.yx.flybox.api.imhttp;

import com.andrestful.api.Response;
import com.yx.flybox.annotation.ClassName;
import com.yx.flybox.annotation.MethodName;
import com.yx.flybox.annotation.RequestPath;
import com.yx.flybox.constant.RequestPathKey;
import com.yx.flybox.framework.network.AbstractRequester;

@ClassName("User")
@RequestPath(RequestPathKey.im_api)
public class ImageApi extends AbstractRequester {

    @MethodName("UploadIcon")
    public static String uploadAvatar(String file) throws Exception {
        String[] api = impl.getClassAndMethod(0);
        String path = impl.getRequestpath(0);
        Response response = impl.handler.doUpload(path, impl.defaultHeader(),
                impl.paramMethod(api), file);
        return response.getJSONObject().getString("url");
    }
}
