/*
 * Chat group with id, description, name, icon and an integer memberCount; the two-argument
 * constructor sets only name and desc.
 */
package com.yx.flybox.model;

public class Group {
    public String id;
    public String desc;
    public String name;
    public String ico;
    public int memberCount;

    public Group() {
    }

    public Group(String name, String desc) {
        super();
        this.desc = desc;
        this.name = name;
    }
}
