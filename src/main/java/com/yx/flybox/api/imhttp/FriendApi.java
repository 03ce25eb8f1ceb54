/*
 * Lists the friends in one friend group through the im_api path, with the group's id as the only
 * parameter.
 */
package com.yx.flybox.api.imhttp;

import com.yx.flybox.annotation.ClassName;
import com.yx.flybox.annotation.MethodName;
import com.yx.flybox.annotation.RequestPath;
import com.yx.flybox.constant.RequestPathKey;
import com.yx.flybox.framework.network.AbstractRequester;
import com.yx.flybox.model.Friend;
import com.yx.flybox.model.FriendGroup;

import java.util.List;

@ClassName("Friend")
@RequestPath(RequestPathKey.im_api)
public class FriendApi extends AbstractRequester {

    @MethodName("MyFriends")
    public static List<Friend> myFriends(FriendGroup group) throws Exception {
        // group must not be null, because its id is read to build the groupId=... body.
        return impl.doRequestBody("groupId=" + group.id).toList(Friend.class);
    }
}
