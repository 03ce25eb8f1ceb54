package com.zalvatia.view.treeview;

import com.zalvatia.view.multichoice.AfMultiChoiceAdapter;
import com.zalvatia.view.multichoice.AfMultiChoiceItem;

/**
 * Row of a tree adapter: onBinding also receives the node's depth and expand state.
 */
public abstract class AfTreeViewItem<T> extends AfMultiChoiceItem<T> {

    public AfTreeViewItem() {
        super();
    }

    public AfTreeViewItem(int layoutId) {
        super(layoutId);
    }

    /** Fills the row. @return true if the row showed the selection status itself */
    protected abstract boolean onBinding(T model, int index, int level, boolean isExpanded, AfMultiChoiceItem.SelectStatus status);

    @Override
    protected boolean onBinding(T model, int index, AfMultiChoiceItem.SelectStatus status) {
        AfMultiChoiceAdapter<T> adapter = getMultiChoiceAdapter();
        // The index must be checked against the visible rows, because it comes from the base
        // adapter. With another adapter or an index out of range, the row is bound as level 0 and
        // not expanded.
        if (adapter instanceof AfTreeViewAdapter && index >= 0 && index < adapter.getCount()) {
            AfTreeNode<T> node = ((AfTreeViewAdapter<T>) adapter).getNodeAt(index);
            return onBinding(model, index, node.level, node.isExpanded, status);
        }
        return onBinding(model, index, 0, false, status);
    }
}
