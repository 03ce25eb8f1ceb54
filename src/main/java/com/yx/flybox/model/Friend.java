/*
 * Contact entry with identity, icon, session id, sex, phone, state and groupId.
 */
package com.yx.flybox.model;

public class Friend {
    public String id;
    public String name;
    public String ico;
    public String sessionId;

    public String sex;
    public String tel;

    public String state;
    public String groupId;
}
