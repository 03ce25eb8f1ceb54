// Stand-in for the slide-expandable list library: a small working replacement written from its callers.
package com.tjerkw.slideexpandable.library;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import java.util.WeakHashMap;

/**
 * Wraps a list adapter whose rows hold a toggle view (id "expandable_toggle_button") and a
 * collapsible area (id "expandable", the app's ids looked up by name). A click on the toggle
 * slides the area open; at most one row is open, and the open row is remembered by position
 * across recycled views.
 */
public class SlideExpandableListAdapter implements WrapperListAdapter {

    private static final long DURATION = 200;

    private final ListAdapter wrapped;
    /** Position each collapsible area is currently bound to. */
    private final WeakHashMap<View, Integer> positions = new WeakHashMap<View, Integer>();
    private int toggleId;
    private int expandableId;
    private int openPosition = -1;
    private View openView;

    public SlideExpandableListAdapter(ListAdapter wrapped) {
        this.wrapped = wrapped;
    }

    /**
     * Closes the open row, if any; true when one was open.
     */
    public boolean collapseLastOpen() {
        if (openPosition < 0) {
            return false;
        }
        if (openView != null && isBoundTo(openView, openPosition)) {
            slide(openView, false);
        }
        openPosition = -1;
        openView = null;
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = wrapped.getView(position, convertView, parent);
        resolveIds(view.getContext());
        View toggle = toggleId == 0 ? null : view.findViewById(toggleId);
        final View target = expandableId == 0 ? null : view.findViewById(expandableId);
        if (toggle == null || target == null) {
            return view;
        }
        positions.put(target, position);
        target.clearAnimation();
        target.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        if (position == openPosition) {
            target.setVisibility(View.VISIBLE);
            openView = target;
        } else {
            target.setVisibility(View.GONE);
            if (openView == target) {
                openView = null;
            }
        }
        toggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Integer bound = positions.get(target);
                if (bound == null) {
                    return;
                }
                if (bound == openPosition) {
                    collapseLastOpen();
                } else {
                    collapseLastOpen();
                    openPosition = bound;
                    openView = target;
                    slide(target, true);
                }
            }
        });
        return view;
    }

    private boolean isBoundTo(View target, int position) {
        Integer bound = positions.get(target);
        return bound != null && bound == position;
    }

    private void resolveIds(Context context) {
        if (toggleId == 0) {
            toggleId = context.getResources().getIdentifier("expandable_toggle_button", "id", context.getPackageName());
            expandableId = context.getResources().getIdentifier("expandable", "id", context.getPackageName());
        }
    }

    /** Animates the area's height from 0 to its natural height (open) or back (close). */
    private static void slide(final View target, final boolean open) {
        target.clearAnimation();
        View parent = (View) target.getParent();
        int width = parent != null && parent.getWidth() > 0 ? parent.getWidth() : target.getWidth();
        target.measure(width > 0 ? View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int full = open ? target.getMeasuredHeight() : target.getHeight();
        target.getLayoutParams().height = open ? 0 : full;
        target.setVisibility(View.VISIBLE);
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float t, Transformation transformation) {
                target.getLayoutParams().height = (int) (open ? full * t : full * (1 - t));
                target.requestLayout();
            }
        };
        animation.setDuration(DURATION);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                target.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                target.setVisibility(open ? View.VISIBLE : View.GONE);
                target.requestLayout();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        target.startAnimation(animation);
    }

    @Override
    public ListAdapter getWrappedAdapter() {
        return wrapped;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return wrapped.areAllItemsEnabled();
    }

    @Override
    public boolean isEnabled(int position) {
        return wrapped.isEnabled(position);
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        wrapped.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        wrapped.unregisterDataSetObserver(observer);
    }

    @Override
    public int getCount() {
        return wrapped.getCount();
    }

    @Override
    public Object getItem(int position) {
        return wrapped.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return wrapped.getItemId(position);
    }

    @Override
    public boolean hasStableIds() {
        return wrapped.hasStableIds();
    }

    @Override
    public int getItemViewType(int position) {
        return wrapped.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
        return wrapped.getViewTypeCount();
    }

    @Override
    public boolean isEmpty() {
        return wrapped.isEmpty();
    }
}
