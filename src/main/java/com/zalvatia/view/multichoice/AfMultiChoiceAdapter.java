package com.zalvatia.view.multichoice;

import android.content.Context;

import com.zalvatia.adapter.AfListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter with a multi-choice mode. The selection is kept by item identity, in selection
 * order, so it survives position changes.
 */
public abstract class AfMultiChoiceAdapter<T> extends AfListAdapter<T> {

    private boolean mIsMultiChoiceMode = false;
    private boolean mIsSingleChoice = false;
    /**
     * Matched by reference, not equals. Equal but distinct items are selected separately, and a
     * reloaded copy of a selected item is not selected.
     */
    private final List<T> mltSelected = new ArrayList<>();

    public AfMultiChoiceAdapter(Context context, List<T> ltdata) {
        super(context, ltdata);
    }

    /** The row for this data; it is told its adapter before use. */
    protected abstract AfMultiChoiceItem<T> getMultiChoiceItem(T data);

    @Override
    protected IAfLayoutItem<T> getItemLayout(T data) {
        AfMultiChoiceItem<T> item = getMultiChoiceItem(data);
        if (item != null) {
            // Attached each time a row is requested, so the row can ask for its selection status
            // while binding.
            item.attachAdapter(this);
        }
        return item;
    }

    /** Enters multi-choice mode with nothing selected. @return false if it was already on */
    public boolean beginMultiChoice() {
        boolean changed = !mIsMultiChoiceMode;
        mIsMultiChoiceMode = true;
        // Cleared even when the mode was already on, so a repeat call drops the selection. The
        // refresh makes every row show its checkbox state.
        mltSelected.clear();
        notifyDataSetChanged();
        return changed;
    }

    /** Long-press entry: enters multi-choice mode and selects the item at index. */
    public boolean beginMultiChoice(int index) {
        // Returns true whatever happened. An index out of range enters the mode with nothing
        // selected.
        beginMultiChoice();
        if (index >= 0 && index < getCount()) {
            onItemClick(index);
        }
        return true;
    }

    /** Leaves multi-choice mode and clears the selection. @return true if it was on */
    public boolean closeMultiChoice() {
        if (!mIsMultiChoiceMode) {
            return false;
        }
        mIsMultiChoiceMode = false;
        mltSelected.clear();
        notifyDataSetChanged();
        return true;
    }

    public boolean isMultiChoiceMode() {
        return mIsMultiChoiceMode;
    }

    /** Single choice: selecting an item deselects the one selected before. */
    public void setSingle(boolean single) {
        mIsSingleChoice = single;
        // Turning single choice on keeps only the most recently selected item, which is the last
        // in the list.
        while (single && mltSelected.size() > 1) {
            mltSelected.remove(0);
        }
    }

    /** A new list of the selected items, in selection order; the selection is kept. */
    public List<T> peekSelectedItems() {
        // A copy, so changing it does not change the selection.
        return new ArrayList<>(mltSelected);
    }

    /** In multi-choice mode, toggles the selection of the item at index. */
    public void onItemClick(int index) {
        if (mIsMultiChoiceMode && index >= 0 && index < getCount()) {
            toggleSelection(getItemAt(index));
        }
    }

    /** Whether this exact item is selected. */
    public boolean isItemSelected(T data) {
        return indexOfSelected(data) >= 0;
    }

    /** The status a row shows for this item. */
    public AfMultiChoiceItem.SelectStatus getSelectStatus(T data) {
        // Outside multi-choice mode every row gets NONE and hides its checkbox.
        if (!mIsMultiChoiceMode) {
            return AfMultiChoiceItem.SelectStatus.NONE;
        }
        return isItemSelected(data) ? AfMultiChoiceItem.SelectStatus.SELECTED : AfMultiChoiceItem.SelectStatus.UNSELECT;
    }

    /** Selects or deselects this exact item (multi-choice mode only) and refreshes the rows. */
    public void toggleSelection(T data) {
        if (!mIsMultiChoiceMode) {
            return;
        }
        int index = indexOfSelected(data);
        if (index >= 0) {
            mltSelected.remove(index);
        } else {
            if (mIsSingleChoice) {
                // Single choice: the previous item is dropped before the new one is added, so at
                // most one stays selected.
                mltSelected.clear();
            }
            mltSelected.add(data);
        }
        notifyDataSetChanged();
    }

    private int indexOfSelected(T data) {
        for (int i = 0; i < mltSelected.size(); i++) {
            // Identity comparison: a null item matches a selected null.
            if (mltSelected.get(i) == data) {
                return i;
            }
        }
        return -1;
    }
}
