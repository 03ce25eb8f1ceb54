/*
 * Requests contact data over the web socket: friend groups and the friends in each, groups with
 * their members, and info for a single friend or group. Each method sends a form-style field
 * string under its action code and maps the reply to a model or a list of models.
 */
package com.yx.flybox.api.socket;

import com.yx.flybox.annotation.WebAction;
import com.yx.flybox.annotation.WebActionSeed;
import com.yx.flybox.framework.network.AbstractWebSocket;
import com.yx.flybox.model.Friend;
import com.yx.flybox.model.FriendGroup;
import com.yx.flybox.model.Group;
import com.yx.flybox.model.GroupInfo;
import com.yx.flybox.model.GroupMember;

import java.util.List;

public class ContactsApi extends AbstractWebSocket {

    public final static int requestGroups = 220;
    public final static int requestGroupMembers = 230;
    public final static int requestFriendGroups = 200;
    public final static int requestFriends = 210;
    public final static int requestFriendInfo = 240;
    public final static int requestGroupInfo = 250;
    public final static int requestFriendGroupInfo = 260;

    @WebAction(requestGroups)
    @WebActionSeed
    public static List<Group> requestGroups() throws Exception {
        return send("").toList(Group.class);
    }

    @WebAction(requestFriendGroups)
    @WebActionSeed
    public static List<FriendGroup> requestFriendGroups() throws Exception {
        return send("").toList(FriendGroup.class);
    }

    @WebAction(requestGroupMembers)
    @WebActionSeed
    public static List<GroupMember> requestGroupMembers(String groupId) throws Exception {
        // The group id is repeated under groupId, Id and id, so "5" gives groupId=5&Id=5&id=5.
        return send("groupId=" + groupId + "&Id=" + groupId + "&id=" + groupId)
                .toList(GroupMember.class);
    }

    @WebAction(requestFriends)
    @WebActionSeed
    public static List<Friend> requestFriends(FriendGroup fg) throws Exception {
        // fg must not be null, because its id field is read.
        return send("groupId=" + fg.id).toList(Friend.class);
    }

    @WebAction(requestFriendInfo)
    public static Friend requestFriendInfo(String id) throws Exception {
        // Friend info takes a friendId field. Group info below takes groupId instead and maps to
        // GroupInfo rather than Group.
        return send("friendId=" + id).to(Friend.class);
    }

    @WebAction(requestGroupInfo)
    public static GroupInfo requestGroupInfo(String groupId) throws Exception {
        return send("groupId=" + groupId).to(GroupInfo.class);
    }
}
