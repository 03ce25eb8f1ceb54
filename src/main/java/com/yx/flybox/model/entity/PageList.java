/*
 * Array list that copies a collection's items and carries a separate total count.
 */
package com.yx.flybox.model.entity;

import java.util.ArrayList;
import java.util.Collection;

public class PageList<T> extends ArrayList<T> {
    public int total = 0;

    public PageList(Collection<? extends T> collection, int total) {
        super(collection);
        this.total = total;
    }
}
