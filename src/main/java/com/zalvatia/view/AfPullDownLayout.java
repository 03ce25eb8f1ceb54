package com.zalvatia.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

/**
 * A layout (vertical unless the XML sets an orientation) that tracks a downward pull while its
 * pull-downable child is scrolled to the top. It does not move its content itself: it reports the
 * pull offset to the listener, and after release it animates the offset back to 0, reporting each
 * step, unless the listener takes over.
 */
public class AfPullDownLayout extends LinearLayout {

    public interface OnPullDownListener {
        /**
         * Called for every change of the pull offset, also while springing back to 0.
         * @param value  height / max, 0..1
         * @param height the current pull offset in px (0..max)
         * @param max    the largest offset
         * @return true when the listener handled the change
         */
        boolean onPulling(float value, int height, int max);

        /**
         * Called once when the finger is lifted.
         * @return true when the listener takes over; false lets the layout spring back
         */
        boolean onRelease(float value, int height, int max);
    }

    private static final float FRICTION = 2.0f;

    /**
     * Off by default. Until it is enabled, no touch is intercepted and onTouchEvent behaves as in
     * a plain LinearLayout.
     */
    private boolean mPullEnabled = false;
    private View mPullDownable;
    private OnPullDownListener mListener;
    private int mMaxHeight;
    private int mTouchSlop;
    private float mTouchDownY;
    private int mStartHeight;
    private int mHeight;
    private boolean mIsPulling;
    private ValueAnimator mAnimator;

    public AfPullDownLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
        initialize(context);
    }

    public AfPullDownLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Falls back to vertical only when the XML leaves android:orientation unset, so an
        // explicit horizontal stays.
        if (attrs == null || attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "orientation") == null) {
            setOrientation(VERTICAL);
        }
        initialize(context);
    }

    private void initialize(Context context) {
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // The largest pull offset: 150dp converted to px for this screen.
        mMaxHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, getResources().getDisplayMetrics());
    }

    public void setPullToRefreshEnabled(boolean enabled) {
        mPullEnabled = enabled;
    }

    /** The child whose scroll position gates the pull: a pull starts only when it is at the top. */
    public void setPullDownable(View view) {
        mPullDownable = view;
    }

    public void setOnPullDownListener(OnPullDownListener listener) {
        mListener = listener;
    }

    protected boolean isReadyForPullDown() {
        // With no pullDownable set, a pull may start at any time. Otherwise the child must neither
        // be able to scroll up nor have a positive scrollY.
        return mPullDownable == null || !mPullDownable.canScrollVertically(-1) && mPullDownable.getScrollY() <= 0;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!mPullEnabled) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch stops a running spring-back. The pull then continues from the offset
                // reached, with no jump.
                stopAnimation();
                mTouchDownY = ev.getY();
                mStartHeight = mHeight;
                mIsPulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - mTouchDownY;
                // A downward move past the slop starts a pull. While an offset is showing, an
                // upward move past the slop also starts one, so the user can push it back.
                if ((dy > mTouchSlop || mHeight > 0 && Math.abs(dy) > mTouchSlop) && isReadyForPullDown()) {
                    mIsPulling = true;
                    // The baseline moves here so the slop distance is not added to the offset.
                    mTouchDownY = ev.getY();
                    mStartHeight = mHeight;
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mPullEnabled) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                stopAnimation();
                mTouchDownY = event.getY();
                mStartHeight = mHeight;
                // Reached only when no child took the down event. The layout keeps the gesture
                // only if the child is at the top.
                mIsPulling = isReadyForPullDown();
                return mIsPulling;
            case MotionEvent.ACTION_MOVE:
                if (mIsPulling) {
                    // Only half the finger travel counts (FRICTION 2). A 100px drag from 0 gives
                    // 50, clamped to 0..mMaxHeight.
                    int height = mStartHeight + Math.round((event.getY() - mTouchDownY) / FRICTION);
                    setPullHeight(Math.max(0, Math.min(mMaxHeight, height)));
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mIsPulling) {
                    mIsPulling = false;
                    // Without a listener, or when it returns false, the offset springs back to 0.
                    boolean handled = mListener != null && mListener.onRelease(value(mHeight), mHeight, mMaxHeight);
                    if (!handled) {
                        springBack();
                    }
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    private float value(int height) {
        // Guards against division by zero. Example: 75 of 150 gives 0.5.
        return mMaxHeight == 0 ? 0 : height / (float) mMaxHeight;
    }

    private void setPullHeight(int height) {
        // Moves that round to the same offset do not fire onPulling again.
        if (height == mHeight) {
            return;
        }
        mHeight = height;
        if (mListener != null) {
            mListener.onPulling(value(height), height, mMaxHeight);
        }
    }

    private void springBack() {
        stopAnimation();
        // Already at 0: nothing is animated and onPulling is not called.
        if (mHeight == 0) {
            return;
        }
        mAnimator = ValueAnimator.ofInt(mHeight, 0);
        // Each frame reports its offset through setPullHeight, ending at 0.
        mAnimator.setDuration(250);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setPullHeight((Integer) animation.getAnimatedValue());
            }
        });
        mAnimator.start();
    }

    private void stopAnimation() {
        if (mAnimator != null) {
            // After cancel, mHeight keeps the offset the animation had reached.
            mAnimator.cancel();
            mAnimator = null;
        }
    }
}
