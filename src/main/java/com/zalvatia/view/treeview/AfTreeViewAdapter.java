package com.zalvatia.view.treeview;

import android.content.Context;

import com.zalvatia.view.multichoice.AfMultiChoiceAdapter;
import com.zalvatia.view.multichoice.AfMultiChoiceItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Multi-choice adapter that shows a tree built from its list. Rows are the visible nodes
 * (mNodeShow): the roots and the children of expanded nodes, depth first.
 */
public abstract class AfTreeViewAdapter<T> extends AfMultiChoiceAdapter<T> {

    /** The visible nodes in display order; rows and positions follow it. */
    protected List<AfTreeNode<T>> mNodeShow = new ArrayList<>();

    private final AfTreeEstablisher<T> mEstablisher;
    private final boolean mDefExpand;
    private List<AfTreeNode<T>> mltRoots;

    public AfTreeViewAdapter(Context context, List<T> ltdata, AfTreeEstablisher<T> establisher, boolean defExpand) {
        super(context, ltdata);
        mEstablisher = establisher;
        mDefExpand = defExpand;
        // The tree is built over getList(), the list the base adapter holds after super(...).
        mltRoots = establisher.establish(getList(), defExpand);
        rebuildNodeShow();
    }

    /** The row for this data. */
    protected abstract AfTreeViewItem<T> getTreeViewItem(T data);

    @Override
    protected AfMultiChoiceItem<T> getMultiChoiceItem(T data) {
        return getTreeViewItem(data);
    }

    @Override
    public int getCount() {
        return mNodeShow == null ? 0 : mNodeShow.size();
    }

    @Override
    public T getItemAt(int position) {
        // Positions index the visible nodes, not the data list. Once a node is collapsed,
        // getItemAt(i) and getList().get(i) can differ.
        return mNodeShow.get(position).value;
    }

    /** The visible node at this position. */
    public AfTreeNode<T> getNodeAt(int position) {
        return mNodeShow.get(position);
    }

    /** Replaces the data and rebuilds the tree. */
    @Override
    public void set(List<T> ltdata) {
        super.set(ltdata);
        // With a null establisher (for instance if set runs before the constructor assigns it),
        // the tree and visible rows are left as they were.
        if (mEstablisher != null) {
            mltRoots = mEstablisher.establish(getList(), mDefExpand);
            rebuildNodeShow();
            notifyDataSetChanged();
        }
    }

    /** Opens the node, showing its children (including ones added since), and refreshes. */
    public void expandNode(AfTreeNode<T> node) {
        // Only the visible rows are rebuilt. The tree itself changes only through set.
        node.isExpanded = true;
        rebuildNodeShow();
        notifyDataSetChanged();
    }

    /** Closes the node, hiding its descendants, and refreshes. */
    public void collapseNode(AfTreeNode<T> node) {
        node.isExpanded = false;
        rebuildNodeShow();
        notifyDataSetChanged();
    }

    /** A branch node (one with a children list) opens or closes; a leaf toggles its selection in multi-choice mode. */
    @Override
    public void onItemClick(int index) {
        if (index < 0 || index >= getCount()) {
            return;
        }
        AfTreeNode<T> node = mNodeShow.get(index);
        // A non-null children list makes a branch even when it is empty, so every root opens and
        // closes instead of being selected.
        if (node.children != null) {
            if (node.isExpanded) {
                collapseNode(node);
            } else {
                expandNode(node);
            }
        } else {
            super.onItemClick(index);
        }
    }

    private void rebuildNodeShow() {
        List<AfTreeNode<T>> show = new ArrayList<>();
        if (mltRoots != null) {
            for (AfTreeNode<T> root : mltRoots) {
                addVisible(show, root);
            }
        }
        // The new list replaces the old one whole, and only once it is complete.
        mNodeShow = show;
    }

    private void addVisible(List<AfTreeNode<T>> show, AfTreeNode<T> node) {
        show.add(node);
        List<AfTreeNode<T>> children = node.children;
        // Descendants of a collapsed node keep their own isExpanded, so opening it again brings
        // back the subtree as it was.
        if (node.isExpanded && children != null) {
            // The walk uses a copy, so a change to children made during it cannot throw
            // ConcurrentModificationException here.
            for (AfTreeNode<T> child : new ArrayList<>(children)) {
                addVisible(show, child);
            }
        }
    }
}
