package com.zalvatia.view.treeview;

/**
 * Tells the tree builder how items relate.
 */
public interface AfTreeEstablishable<T> {

    /** Whether the item is a root of the tree. */
    boolean isTopNode(T data);

    /** Whether current is a direct child of the candidate parent. */
    boolean isChildOf(T current, T parent);
}
