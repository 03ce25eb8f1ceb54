package com.zalvatia.layoutbind;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.zalvatia.activity.framework.AfViewable;
import com.zalvatia.layoutbind.framework.AfViewDelegate;

/**
 * A row layout that acts as a checkbox: a tap anywhere on it toggles its first CompoundButton,
 * then runs the click listener (which receives the layout view).
 */
public class AfLayoutCheckBox extends AfViewDelegate {

    private CompoundButton mCompoundButton;

    public AfLayoutCheckBox(View view) {
        super(view);
        mCompoundButton = findCompoundButton(view);
        if (mCompoundButton != null && mCompoundButton != view) {
            mCompoundButton.setClickable(false);
            mCompoundButton.setFocusable(false);
        }
        super.setOnClickListener(new ToggleListener(null));
    }

    public AfLayoutCheckBox(AfViewable root, int viewId) {
        this(AfModuleNodata.findModuleView(root, viewId, ""));
    }

    private static CompoundButton findCompoundButton(View view) {
        if (view instanceof CompoundButton) {
            return (CompoundButton) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                CompoundButton button = findCompoundButton(group.getChildAt(i));
                if (button != null) {
                    return button;
                }
            }
        }
        return null;
    }

    public void setChecked(boolean checked) {
        if (mCompoundButton != null) {
            mCompoundButton.setChecked(checked);
        }
    }

    public boolean isChecked() {
        return mCompoundButton != null && mCompoundButton.isChecked();
    }

    public void toggle() {
        setChecked(!isChecked());
    }

    /** The listener runs after the toggle, so it reads the new state. */
    @Override
    public void setOnClickListener(OnClickListener l) {
        super.setOnClickListener(new ToggleListener(l));
    }

    private class ToggleListener implements OnClickListener {
        private final OnClickListener mListener;

        ToggleListener(OnClickListener listener) {
            mListener = listener;
        }

        @Override
        public void onClick(View v) {
            if (mCompoundButton != v) {
                toggle();
            }
            if (mListener != null) {
                mListener.onClick(v);
            }
        }
    }
}
