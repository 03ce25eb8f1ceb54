package com.zalvatia.view.treeview;

import java.util.List;

/**
 * A node of a tree built over list items. children may be null (a leaf not known to hold any).
 */
public class AfTreeNode<T> {

    public T value;
    public AfTreeNode<T> parent;
    public List<AfTreeNode<T>> children;
    public boolean isExpanded;
    /** Depth: 0 for a root. */
    public int level;

    /** The node is not added to the parent's children: the caller does that. */
    public AfTreeNode(AfTreeNode<T> parent, T value, boolean isExpanded) {
        this.parent = parent;
        this.value = value;
        this.isExpanded = isExpanded;
        // Depth is taken from the parent once, here; later changes to parent do not update it.
        this.level = parent == null ? 0 : parent.level + 1;
    }

    public boolean hasChildren() {
        // children is read once, so the null check and isEmpty see the same list.
        List<AfTreeNode<T>> list = children;
        return list != null && !list.isEmpty();
    }
}
