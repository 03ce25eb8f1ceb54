/*
 * Group node that reuses the Friend fields and adds parentId, memberCount text and a loaded flag.
 */
package com.yx.flybox.model;

public class FriendGroup extends Friend {

    public String parentId;
    public String memberCount;

    public boolean loaded = false;
}
