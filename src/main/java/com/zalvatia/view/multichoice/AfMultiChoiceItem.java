package com.zalvatia.view.multichoice;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.zalvatia.activity.framework.AfView;
import com.zalvatia.layoutbind.AfListItem;

/**
 * Row of a multi-choice adapter. The row layout is placed in a horizontal LinearLayout with a
 * checkbox on its right (mMultiChoiceCheckBox, gone by default). Unless the subclass renders the
 * selection itself (onBinding returns true), the checkbox shows the row's status: gone outside
 * multi-choice mode, checked when selected, and mSelectDisplay as visibility when not selected.
 */
public abstract class AfMultiChoiceItem<T> extends AfListItem<T> implements View.OnClickListener {

    public enum SelectStatus {
        NONE, UNSELECT, SELECTED
    }

    /** The checkbox that shows the selection; a subclass may replace it with its own. */
    protected CheckBox mMultiChoiceCheckBox;
    /** Visibility of the checkbox on rows that are not selected (in multi-choice mode). */
    protected int mSelectDisplay = View.GONE;

    private AfMultiChoiceAdapter<T> mChoiceAdapter;
    private CheckBox mDefaultCheckBox;
    private T mBoundModel;
    private int mBoundIndex = -1;

    public AfMultiChoiceItem() {
        super();
    }

    public AfMultiChoiceItem(int layoutId) {
        super(layoutId);
    }

    void attachAdapter(AfMultiChoiceAdapter<T> adapter) {
        mChoiceAdapter = adapter;
    }

    /** The adapter this row belongs to (set before the row view is created). */
    protected AfMultiChoiceAdapter<T> getMultiChoiceAdapter() {
        return mChoiceAdapter;
    }

    @Override
    public View inflateLayout(LayoutInflater inflater, ViewGroup parent) {
        LinearLayout layout = new LinearLayout(inflater.getContext());
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        // The row layout is placed in a horizontal wrapper, so any layout gets a checkbox beside
        // it.
        View content = super.inflateLayout(inflater, layout);
        ViewGroup.LayoutParams lp = content.getLayoutParams();
        int height = lp == null ? LinearLayout.LayoutParams.WRAP_CONTENT : lp.height;
        // Keeps the content's own height. Width 0 with weight 1 fills the space left of the
        // checkbox.
        layout.addView(content, new LinearLayout.LayoutParams(0, height, 1));
        mDefaultCheckBox = new CheckBox(inflater.getContext());
        mDefaultCheckBox.setFocusable(false);
        // Neither focusable nor clickable, so it does not take focus or taps from the list row.
        mDefaultCheckBox.setClickable(false);
        mDefaultCheckBox.setVisibility(View.GONE);
        layout.addView(mDefaultCheckBox, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return layout;
    }

    @Override
    public void onHandle(AfView view) {
        super.onHandle(view);
        // Set after super.onHandle. A subclass overriding onHandle can assign its own checkbox
        // after calling super, replacing this default.
        mMultiChoiceCheckBox = mDefaultCheckBox;
    }

    /** Fills the row. @return true if the row showed the selection status itself */
    protected abstract boolean onBinding(T model, int index, SelectStatus status);

    @Override
    public final void onBinding(T model, int index) {
        // Kept so onClick acts on the item this row shows now, since list rows are reused for
        // other items.
        mBoundModel = model;
        mBoundIndex = index;
        // Without an adapter the row shows NONE.
        SelectStatus status = mChoiceAdapter == null ? SelectStatus.NONE : mChoiceAdapter.getSelectStatus(model);
        // When the subclass returns true, the checkbox is left untouched.
        if (!onBinding(model, index, status) && mMultiChoiceCheckBox != null) {
            switch (status) {
                case SELECTED:
                    mMultiChoiceCheckBox.setVisibility(View.VISIBLE);
                    mMultiChoiceCheckBox.setChecked(true);
                    break;
                case UNSELECT:
                    // mSelectDisplay decides whether unselected rows show an empty box (VISIBLE)
                    // or hide it (GONE, the default).
                    mMultiChoiceCheckBox.setVisibility(mSelectDisplay);
                    mMultiChoiceCheckBox.setChecked(false);
                    break;
                default:
                    mMultiChoiceCheckBox.setVisibility(View.GONE);
                    mMultiChoiceCheckBox.setChecked(false);
                    break;
            }
        }
    }

    /** The position this row shows now, or -1. */
    protected int getBoundIndex() {
        return mBoundIndex;
    }

    /** A tap on the selection checkbox toggles the selection of the row's item (multi-choice mode). */
    @Override
    public void onClick(View v) {
        // Only taps on the selection checkbox count, and only once the row has been bound.
        if (v != null && v == mMultiChoiceCheckBox && mChoiceAdapter != null && mBoundIndex >= 0) {
            if (mChoiceAdapter.isMultiChoiceMode()) {
                mChoiceAdapter.toggleSelection(mBoundModel);
            } else {
                // Outside the mode, a tap must not leave the box checked.
                mMultiChoiceCheckBox.setChecked(false);
            }
        }
    }
}
