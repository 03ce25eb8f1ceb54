/*
 * Fetches all friend groups together with their friends in one call on the im_api path, sending an
 * empty body and mapping the reply to a single ContactAll.
 */
package com.yx.flybox.api.imhttp;

import com.yx.flybox.annotation.ClassName;
import com.yx.flybox.annotation.MethodName;
import com.yx.flybox.annotation.RequestPath;
import com.yx.flybox.constant.RequestPathKey;
import com.yx.flybox.framework.network.AbstractRequester;
import com.yx.flybox.model.ContactAll;

@ClassName("Contact")
@RequestPath(RequestPathKey.im_api)
public class ContactApi extends AbstractRequester {

    @MethodName("AllFriendGroupAndFriend")
    public static ContactAll all() throws Exception {
        return impl.doRequestBody("").to(ContactAll.class);
    }
}
