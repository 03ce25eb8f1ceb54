/*
 * Lists the current user's friend groups over the im_api path, sending an empty request body and
 * mapping the reply to a list of FriendGroup.
 */
package com.yx.flybox.api.imhttp;

import com.yx.flybox.annotation.ClassName;
import com.yx.flybox.annotation.MethodName;
import com.yx.flybox.annotation.RequestPath;
import com.yx.flybox.constant.RequestPathKey;
import com.yx.flybox.framework.network.AbstractRequester;
import com.yx.flybox.model.FriendGroup;

import java.util.List;

@ClassName("FriendGroup")
@RequestPath(RequestPathKey.im_api)
public class FriendGroupApi extends AbstractRequester {

    @MethodName("MyGroups")
    public static List<FriendGroup> myGroups() throws Exception {
        return impl.doRequestBody("").toList(FriendGroup.class);
    }
}
