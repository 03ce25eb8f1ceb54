/*
 * Wraps group operations on the im_api path. Most methods post a form-style body through
 * impl.doRequestBody and either map the reply to a model or only parse it. invite, join and quit
 * go through send instead and are tagged with one of the three action codes declared here. The
 * avatar upload builds its own request from impl's path, headers and parameters.
 */
package com.yx.flybox.api.imhttp;

import com.zalvatia.util.java.AfCollections;
import com.andrestful.api.Response;
import com.yx.flybox.annotation.ClassName;
import com.yx.flybox.annotation.MethodName;
import com.yx.flybox.annotation.RequestPath;
import com.yx.flybox.annotation.WebAction;
import com.yx.flybox.constant.RequestPathKey;
import com.yx.flybox.framework.network.AbstractRequester;
import com.yx.flybox.model.Friend;
import com.yx.flybox.model.Group;
import com.yx.flybox.model.GroupMember;
import com.yx.flybox.model.entity.GroupCamel;

import java.net.URLEncoder;
import java.util.List;

@ClassName("Group")
@RequestPath(RequestPathKey.im_api)
public class GroupApi extends AbstractRequester {

    public final static int joinGroup = 400;
    public final static int quitGroup = 410;
    public final static int inviteGroupMember = 420;

    @MethodName("MyGroups")
    public static List<Group> findGroup() throws Exception {
        return impl.doRequestBody("").toList(Group.class);
    }

    @MethodName("invite")
    @WebAction(inviteGroupMember)
    public static void invite(String groupId, List<Friend> friends) throws Exception {
        // With an empty list nothing is sent, so the trailing-comma cut below never runs on an
        // empty builder.
        if (AfCollections.isNotEmpty(friends)) {
            StringBuilder strb = new StringBuilder();
            for (Friend friend : friends) {
                // Ids are joined with commas: ids 7 and 9 give "7,9,", and the cut below turns
                // that into "7,9".
                strb.append(friend.id).append(',');
            }
            // drop the trailing comma
            String userIds = strb.substring(0, strb.length() - 1);
            send("groupId=" + groupId + "&userIds=" + userIds).parser();
        }
    }

    @MethodName("saveInfo")
    public static void saveInfo(Group group) throws Exception {
        impl.doRequestBody(group).parser();
    }

    @MethodName("members")
    public static List<GroupMember> members(String groupId) throws Exception {
        return impl.doRequestBody("id=" + groupId).toList(GroupMember.class);
    }

    @MethodName("info")
    public static Group info(String id) throws Exception {
        return impl.doRequestBody("id=" + id).to(Group.class);
    }

    @MethodName("delete")
    public static void delete(String id) throws Exception {
        impl.doRequestBody("id=" + id).parser();
    }

    @MethodName("create")
    public static Group create(String name) throws Exception {
        // The name is URL-encoded as UTF-8, so a space becomes +. The reply is read as GroupCamel
        // and then converted with toGroup.
        return impl.doRequestBody("name=" + URLEncoder.encode(name, "UTF-8")).to(GroupCamel.class).toGroup();
    }

    @MethodName("query")
    public static List<Group> query(String id) throws Exception {
        return impl.doRequestBody("excludeMyGroup=1&id=" + id).toList(Group.class);
    }

    @MethodName("join")
    @WebAction(joinGroup)
    public static void join(String id) throws Exception {
        // The join request carries a fixed greeting as msg along with the group id.
        send("msg=大家好&groupId=" + id).parser();
    }

    @WebAction(quitGroup)
    public static void quit(String id) throws Exception {
        send("groupId=" + id).parser();
    }

    @MethodName("UploadIcon")
    public static String uploadAvatar(String id, String target) throws Exception {
        // The upload bypasses doRequestBody. The resolved class/method pair plus id=... become the
        // parameters, target is handed to doUpload as the file, and only the url field of the JSON
        // reply is returned.
        String[] api = impl.getClassAndMethod(0);
        String path = impl.getRequestpath(0);
        Response response = impl.handler.doUpload(path, impl.defaultHeader(),
                impl.paramMethod(api, "id", id), target);
        return response.getJSONObject().getString("url");
    }
}
