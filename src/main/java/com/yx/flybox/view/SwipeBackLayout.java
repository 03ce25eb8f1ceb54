/*
 * Lays its last-added child over its whole area, shifted by mOffset along the drag axis, and lets
 * a ViewDragHelper drag that child from one chosen edge. Touch events go to the helper.
 * DragCallback clamps the child between zero and the full width or height on the side away from
 * the edge, records the offset, reports fractions to the listener, and finishes the host when the
 * child is fully off-screen and the context is an Activity. On release the child settles either
 * back to zero or off-screen, with computeScroll driving each frame.
 */
package com.yx.flybox.view;

import android.app.Activity;
import android.content.Context;
import android.support.v4.widget.ViewDragHelper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Holds one page; dragging it from the chosen edge slides it away and, past a third of the
 * screen, finishes the activity that hosts it.
 */
public class SwipeBackLayout extends ViewGroup {

    public enum DragEdge {
        LEFT, TOP, RIGHT, BOTTOM
    }

    public interface SwipeBackListener {
        /**
         * @param fractionAnchor how far the page moved towards the finish threshold (0..1)
         * @param fractionScreen how far the page moved across the screen (0..1)
         */
        void onViewPositionChanged(float fractionAnchor, float fractionScreen);
    }

    /**
     * Threshold for a release. For example, on a screen 1080 px wide the page must be dragged more
     * than 360 px to be sent away.
     */
    private static final float FINISH_FRACTION = 1 / 3f;

    private DragEdge mDragEdge = DragEdge.LEFT;
    private SwipeBackListener mListener;
    private final ViewDragHelper mDragHelper;
    /**
     * Replaced by each addView, so only the most recently added child is measured, laid out and
     * dragged.
     */
    private View mTarget;
    /**
     * Signed distance along the drag axis: positive from the LEFT or TOP edge, negative from RIGHT
     * or BOTTOM. onLayout re-applies it, so a relayout during a drag keeps the page in place.
     */
    private int mOffset;

    public SwipeBackLayout(Context context) {
        super(context);
        mDragHelper = ViewDragHelper.create(this, 1f, new DragCallback());
    }

    public void setOnSwipeBackListener(SwipeBackListener listener) {
        mListener = listener;
    }

    /**
     * tryCaptureView only accepts a gesture whose down event touched a tracked edge, so this call
     * is what enables dragging from the chosen edge.
     */
    public void setDragEdge(DragEdge dragEdge) {
        mDragEdge = dragEdge;
        int edges = dragEdge == DragEdge.LEFT ? ViewDragHelper.EDGE_LEFT
                : dragEdge == DragEdge.RIGHT ? ViewDragHelper.EDGE_RIGHT
                : dragEdge == DragEdge.TOP ? ViewDragHelper.EDGE_TOP : ViewDragHelper.EDGE_BOTTOM;
        mDragHelper.setEdgeTrackingEnabled(edges);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        mTarget = child;
    }

    /**
     * Takes the size the parent offers whatever the spec mode, and forces the child to exactly
     * that size.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        if (mTarget != null) {
            mTarget.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (mTarget != null) {
            int dx = horizontal() ? mOffset : 0;
            int dy = horizontal() ? 0 : mOffset;
            mTarget.layout(dx, dy, dx + getWidth(), dy + getHeight());
        }
    }

    private boolean horizontal() {
        return mDragEdge == DragEdge.LEFT || mDragEdge == DragEdge.RIGHT;
    }

    private int range() {
        return horizontal() ? getWidth() : getHeight();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mDragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true keeps the rest of the gesture coming to the helper after the down event.
        mDragHelper.processTouchEvent(event);
        return true;
    }

    @Override
    public void computeScroll() {
        // Advances a running settle by one frame and requests the next frame while the child is
        // still moving.
        if (mDragHelper.continueSettling(true)) {
            postInvalidateOnAnimation();
        }
    }

    private class DragCallback extends ViewDragHelper.Callback {

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            return child == mTarget && mDragHelper.isEdgeTouched(edgeFlag(), pointerId);
        }

        private int edgeFlag() {
            switch (mDragEdge) {
                case RIGHT:
                    return ViewDragHelper.EDGE_RIGHT;
                case TOP:
                    return ViewDragHelper.EDGE_TOP;
                case BOTTOM:
                    return ViewDragHelper.EDGE_BOTTOM;
                default:
                    return ViewDragHelper.EDGE_LEFT;
            }
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            return horizontal() ? range() : 0;
        }

        @Override
        public int getViewVerticalDragRange(View child) {
            return horizontal() ? 0 : range();
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            // LEFT keeps the child's left within 0..width, RIGHT within -width..0, and vertical
            // edges pin it to 0. For example, with a width of 1080, dragging to 1200 from the left
            // stops at 1080.
            if (mDragEdge == DragEdge.LEFT) {
                return Math.max(0, Math.min(left, range()));
            } else if (mDragEdge == DragEdge.RIGHT) {
                return Math.min(0, Math.max(left, -range()));
            }
            return 0;
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            if (mDragEdge == DragEdge.TOP) {
                return Math.max(0, Math.min(top, range()));
            } else if (mDragEdge == DragEdge.BOTTOM) {
                return Math.min(0, Math.max(top, -range()));
            }
            return 0;
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            mOffset = horizontal() ? left : top;
            // Example with a width of 1080: an offset of -270 from the RIGHT edge gives
            // fractionScreen 0.25 and fractionAnchor 0.75, and any offset of 360 or more holds
            // fractionAnchor at 1. The range() check avoids dividing by zero before the first
            // layout.
            if (mListener != null && range() > 0) {
                float fractionScreen = Math.abs(mOffset) / (float) range();
                float fractionAnchor = Math.min(1f, fractionScreen / FINISH_FRACTION);
                mListener.onViewPositionChanged(fractionAnchor, fractionScreen);
            }
            if (range() > 0 && Math.abs(mOffset) >= range() && getContext() instanceof Activity) {
                ((Activity) getContext()).finish();
            }
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            // Only distance decides, and velocity is ignored. With a width of 1080, an offset of
            // 400 settles at 1080 (or -1080 from the RIGHT edge), while an offset of 300 settles
            // back at 0.
            boolean finish = Math.abs(mOffset) > range() * FINISH_FRACTION;
            int sign = (mDragEdge == DragEdge.LEFT || mDragEdge == DragEdge.TOP) ? 1 : -1;
            int target = finish ? sign * range() : 0;
            boolean settling = horizontal()
                    ? mDragHelper.settleCapturedViewAt(target, 0)
                    : mDragHelper.settleCapturedViewAt(0, target);
            if (settling) {
                postInvalidateOnAnimation();
            }
        }
    }
}
