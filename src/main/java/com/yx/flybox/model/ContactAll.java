/*
 * Contact payload holding a list of FriendGroup entries and a list of Friend entries.
 */
package com.yx.flybox.model;

import java.util.List;

public class ContactAll {
    public List<FriendGroup> friendGroups;
    public List<Friend> friends;
}
