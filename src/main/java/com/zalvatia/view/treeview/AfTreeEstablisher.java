package com.zalvatia.view.treeview;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a tree from a flat list: the roots are the top nodes in list order; the children of a
 * node are the items that are its children, in list order, recursively. Items reachable from no
 * root are left out.
 */
public class AfTreeEstablisher<T> {

    private final AfTreeEstablishable<T> mEstablishable;

    public AfTreeEstablisher(AfTreeEstablishable<T> establishable) {
        mEstablishable = establishable;
    }

    public List<AfTreeNode<T>> establish(List<T> ltdata, boolean defExpand) {
        List<AfTreeNode<T>> roots = new ArrayList<>();
        if (ltdata == null) {
            return roots;
        }
        for (T data : ltdata) {
            if (mEstablishable.isTopNode(data)) {
                AfTreeNode<T> root = new AfTreeNode<>(null, data, defExpand);
                roots.add(root);
                establishChildren(root, ltdata, defExpand);
                // A root always ends up with a children list, empty when it has no children, so
                // the adapter treats every root as a branch that opens and closes.
                if (root.children == null) {
                    root.children = new ArrayList<>();
                }
            }
        }
        return roots;
    }

    private void establishChildren(AfTreeNode<T> node, List<T> ltdata, boolean defExpand) {
        for (T data : ltdata) {
            // An item already on the path from this node up to its root is skipped (checked by
            // reference), so an item that counts as its own child or sits in a cycle does not
            // recurse without end. Top nodes never nest under another node.
            if (isOnPath(node, data) || mEstablishable.isTopNode(data)
                    || !mEstablishable.isChildOf(data, node.value)) {
                continue;
            }
            if (node.children == null) {
                node.children = new ArrayList<>();
            }
            AfTreeNode<T> child = new AfTreeNode<>(node, data, defExpand);
            node.children.add(child);
            establishChildren(child, ltdata, defExpand);
        }
    }

    private boolean isOnPath(AfTreeNode<T> node, T data) {
        for (AfTreeNode<T> n = node; n != null; n = n.parent) {
            if (n.value == data) {
                return true;
            }
        }
        return false;
    }
}
