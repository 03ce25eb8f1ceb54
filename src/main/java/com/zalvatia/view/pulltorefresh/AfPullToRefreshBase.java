/*
 * A FrameLayout that turns vertical drags over one target view into a refresh or load-more
 * gesture. onInterceptTouchEvent claims a drag once it passes the touch slop and the subclass
 * reports the target at its top or bottom. onTouchEvent then moves the wrapper's scroll by half
 * the finger travel, and onPullReleased either springs back or parks the header or footer in view
 * and calls the listener. mPullState links these steps with onRefreshComplete. A subclass that
 * wraps an existing view must call pending() inside its super(...) call, before
 * onCreateRefreshableView runs.
 */
package com.zalvatia.view.pulltorefresh;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalvatia.thread.AfTask;

/**
 * Wraps a scrollable view (the target) with a pull-down refresh header and a pull-up "more"
 * footer. The target keeps its top at 0 inside the wrapper; a pull is shown by scrolling the
 * wrapper, so the header (laid out above the top) and the footer (below the bottom) come into view.
 * A target that already sits in a layout is swapped out: the wrapper takes its place and params.
 */
public abstract class AfPullToRefreshBase<T extends View> extends FrameLayout implements AfTask.AfTaskListener {

    /**
     * Both methods are called from onPullReleased on the touch thread, after the header or footer
     * has started animating into its parked place; returning false closes it again at once.
     */
    public interface OnRefreshListener {
        /** @return true when an asynchronous job started; the header stays until onRefreshComplete() */
        boolean onRefresh();

        /** @return true when an asynchronous job started; the footer stays until onRefreshComplete() */
        boolean onMore();
    }

    /**
     * Carries a view from a subclass constructor's super(...) argument to onCreateRefreshableView
     * within the same construction. Being per thread keeps constructions on different threads
     * apart.
     */
    private static final ThreadLocal<View> PENDING_TARGET = new ThreadLocal<>();

    /**
     * Values of mPullState. The two pull states hold only while a finger drags; the refreshing and
     * loading states are the parked ones that isRefreshing() reports and that make the wrapper
     * ignore touches.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_PULL_DOWN = 1;
    private static final int STATE_PULL_UP = 2;
    private static final int STATE_REFRESHING = 3;
    private static final int STATE_LOADING_MORE = 4;
    /**
     * Finger travel is divided by this, so a 112 px drag moves the wrapper 56 px.
     */
    private static final float FRICTION = 2.0f;

    /**
     * Set once in initialize() and never replaced; subclasses read it in their ready checks.
     */
    protected T mTargetView;

    private LinearLayout mHeaderLayout;
    private TextView mHeaderText;
    private ProgressBar mHeaderProgress;
    private LinearLayout mFooterLayout;
    private TextView mFooterText;
    private ProgressBar mFooterProgress;
    /**
     * Height in px of the header and the footer; also the pull distance a release must reach to
     * trigger, and the scroll offset at which a parked header or footer rests.
     */
    private int mPullHeight;

    private OnRefreshListener mRefreshListener;
    private boolean mPullEnabled = true;
    private int mPullState = STATE_IDLE;
    private float mTouchDownY;
    private float mTouchLastY;
    private int mTouchSlop;
    /**
     * The running scroll animation; it is cancelled before a new one starts, so two animators
     * never drive scrollY at once.
     */
    private ValueAnimator mScrollAnimator;

    public AfPullToRefreshBase(Context context) {
        super(context);
        initialize(context, null);
    }

    public AfPullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }

    public AfPullToRefreshBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context, attrs);
    }

    /**
     * For subclass constructors that wrap an existing view: {@code super(pending(view))}. The view
     * is handed to {@link #takePendingTarget(Class)} inside onCreateRefreshableView.
     */
    protected static Context pending(View target) {
        // Returns the target's context so the call can sit directly inside super(...); the target
        // must not be null.
        PENDING_TARGET.set(target);
        return target.getContext();
    }

    /** The view passed to pending(), if it has the given type; otherwise null. */
    protected static <V extends View> V takePendingTarget(Class<V> clazz) {
        View view = PENDING_TARGET.get();
        // The slot is cleared on every read, so a later construction on this thread cannot receive
        // a stale view; a view of another type gives null, and the caller falls back to a new
        // view.
        PENDING_TARGET.remove();
        return clazz.isInstance(view) ? clazz.cast(view) : null;
    }

    private void initialize(Context context, AttributeSet attrs) {
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // 56dp converted to px for this display, for example 168 px at density 3.
        mPullHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56, getResources().getDisplayMetrics());

        mHeaderLayout = newStateLayout(context);
        // Children 0 and 1 are the progress bar and the text that newStateLayout adds, in that
        // order.
        mHeaderProgress = (ProgressBar) mHeaderLayout.getChildAt(0);
        mHeaderText = (TextView) mHeaderLayout.getChildAt(1);
        mFooterLayout = newStateLayout(context);
        mFooterProgress = (ProgressBar) mFooterLayout.getChildAt(0);
        mFooterText = (TextView) mFooterLayout.getChildAt(1);

        T target;
        try {
            // This runs while the subclass is still inside its super(...) call, so subclass field
            // initialisers have not run yet; only the arguments and the pending target are usable
            // here.
            target = onCreateRefreshableView(context, attrs);
        } finally {
            // The slot is removed even if the factory threw or never called takePendingTarget, so
            // it cannot leak into a later construction on this thread.
            PENDING_TARGET.remove();
        }
        mTargetView = target;

        // A target that already has a parent is swapped out: the wrapper goes in at the same index
        // with the target's own layout params, so the parent's arrangement of its children is
        // kept.
        ViewParent parent = target.getParent();
        int width = LayoutParams.MATCH_PARENT, height = LayoutParams.MATCH_PARENT;
        if (parent instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) parent;
            ViewGroup.LayoutParams params = target.getLayoutParams();
            int index = group.indexOfChild(target);
            group.removeViewAt(index);
            if (params != null) {
                // Inside the wrapper, only WRAP_CONTENT is kept. Any other size, fixed px
                // included, becomes MATCH_PARENT, because the wrapper now carries the target's
                // original params.
                width = params.width == LayoutParams.WRAP_CONTENT ? LayoutParams.WRAP_CONTENT : LayoutParams.MATCH_PARENT;
                height = params.height == LayoutParams.WRAP_CONTENT ? LayoutParams.WRAP_CONTENT : LayoutParams.MATCH_PARENT;
                group.addView(this, index, params);
            } else {
                group.addView(this, index);
            }
            // The wrapper takes over the target's visibility and the target is made visible, so
            // showing or hiding the wrapper now controls both.
            setVisibility(target.getVisibility());
            target.setVisibility(VISIBLE);
        }
        // The target is child 0; the header and footer are added after it and drawn over it, and
        // onLayout places them outside the wrapper's bounds.
        addView(target, new LayoutParams(width, height));
        addView(mHeaderLayout, new LayoutParams(LayoutParams.MATCH_PARENT, mPullHeight));
        addView(mFooterLayout, new LayoutParams(LayoutParams.MATCH_PARENT, mPullHeight));
        resetStateViews();
    }

    private LinearLayout newStateLayout(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER);
        // A 20dp progress bar with a 10dp gap before the text.
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
        ProgressBar progress = new ProgressBar(context);
        progress.setIndeterminate(true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
        lp.rightMargin = size / 2;
        layout.addView(progress, lp);
        TextView text = new TextView(context);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        layout.addView(text, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return layout;
    }

    /** Creates (or takes, see pending()) the wrapped view. Called once, during construction. */
    protected abstract T onCreateRefreshableView(Context context, AttributeSet attrs);

    /**
     * Checked on every move of a gesture until a pull starts; true means a downward drag should
     * reveal the header.
     */
    protected abstract boolean isReadyForPullDown();

    /**
     * True means an upward drag should reveal the footer; a subclass that always returns false has
     * no load-more.
     */
    protected abstract boolean isReadyForPullUp();

    public T getRefreshableView() {
        return mTargetView;
    }

    /** The header container (shown above the target while pulling down). */
    public View getHeaderLayout() {
        return mHeaderLayout;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mRefreshListener = listener;
    }

    public void setPullToRefreshEnabled(boolean enabled) {
        mPullEnabled = enabled;
    }

    public boolean isRefreshing() {
        // True in either parked state; while it is true, both touch methods return false at once.
        return mPullState == STATE_REFRESHING || mPullState == STATE_LOADING_MORE;
    }

    /** Shows the header in its refreshing state without calling the listener. */
    public void setRefreshing() {
        // Sets the parked state without checking mPullEnabled or a pull in progress;
        // updateStateViews ignores the offset in this state.
        mPullState = STATE_REFRESHING;
        updateStateViews(0);
        animateScrollTo(-mPullHeight);
    }

    /** Ends any pull, refresh or load-more in progress and hides header and footer. */
    public void onRefreshComplete() {
        // Called off the main thread, it posts itself to the main looper and returns, so the state
        // and views change on the main thread only.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    onRefreshComplete();
                }
            });
            return;
        }
        // Going idle also stops a pull that is still being dragged: later moves return false,
        // because no pull state is set.
        mPullState = STATE_IDLE;
        resetStateViews();
        animateScrollTo(0);
    }

    /** The task this view listens to has ended: close the header. */
    @Override
    public void onTaskFinish(AfTask task) {
        // Delegates to onRefreshComplete, which moves itself to the main thread when needed.
        onRefreshComplete();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The size comes from the target alone; header and footer lie outside the bounds.
        measureChild(mTargetView, widthMeasureSpec, heightMeasureSpec);
        // resolveSize keeps the target's size within the parent's limits; for example, a 900 px
        // target under AT_MOST 800 gives 800.
        int width = resolveSize(mTargetView.getMeasuredWidth(), widthMeasureSpec);
        int height = resolveSize(mTargetView.getMeasuredHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        ViewGroup.LayoutParams lp = mTargetView.getLayoutParams();
        // A MATCH_PARENT side of the target is measured again, exactly to the wrapper's resolved
        // size, so the target fills the wrapper even when the first pass measured it smaller.
        if (lp != null && (lp.width == LayoutParams.MATCH_PARENT || lp.height == LayoutParams.MATCH_PARENT)) {
            int w = lp.width == LayoutParams.MATCH_PARENT ? width : mTargetView.getMeasuredWidth();
            int h = lp.height == LayoutParams.MATCH_PARENT ? height : mTargetView.getMeasuredHeight();
            mTargetView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        }
        int exactWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int exactPull = MeasureSpec.makeMeasureSpec(mPullHeight, MeasureSpec.EXACTLY);
        // The header and footer always get the wrapper's width and exactly mPullHeight, whatever
        // the target's size.
        mHeaderLayout.measure(exactWidth, exactPull);
        mFooterLayout.measure(exactWidth, exactPull);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        // The target keeps its top at 0; a pull moves the wrapper's scroll, never the target's
        // position.
        mTargetView.layout(0, 0, mTargetView.getMeasuredWidth(), mTargetView.getMeasuredHeight());
        // The header fills the strip just above the top edge and the footer the strip just below
        // the bottom, so they show only when scrollY is negative or positive.
        mHeaderLayout.layout(0, -mPullHeight, width, 0);
        mFooterLayout.layout(0, height, width, height + mPullHeight);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!mPullEnabled || isRefreshing()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mTouchDownY = mTouchLastY = ev.getY();
                // Each gesture starts idle; a pull state is set only once the drag qualifies
                // below.
                mPullState = STATE_IDLE;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - mTouchDownY;
                // The down point is moved to the current Y so the offset starts at 0 and does not
                // jump by the slop. For example, with slop 24, a finger at 130 after a down at 100
                // starts the pull with mTouchDownY at 130.
                if (dy > mTouchSlop && isReadyForPullDown()) {
                    mPullState = STATE_PULL_DOWN;
                    mTouchDownY = ev.getY();
                    return true;
                } else if (dy < -mTouchSlop && isReadyForPullUp()) {
                    mPullState = STATE_PULL_UP;
                    mTouchDownY = ev.getY();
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
        if (!mPullEnabled || isRefreshing()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mTouchDownY = mTouchLastY = event.getY();
                // A down that reaches here is not consumed, so the wrapper only handles gestures
                // that a child took first and that onInterceptTouchEvent then claimed.
                return false;
            case MotionEvent.ACTION_MOVE:
                mTouchLastY = event.getY();
                // Half the finger travel since the pull started; it is positive for downward
                // motion.
                int offset = Math.round((mTouchLastY - mTouchDownY) / FRICTION);
                if (mPullState == STATE_PULL_DOWN) {
                    // Clamped at 0, so dragging back above the start point closes the header
                    // without revealing the footer; there is no upper limit.
                    offset = Math.max(0, offset);
                    updateStateViews(offset);
                    // A negative scroll brings the header, which lies above the top edge, into
                    // view.
                    scrollTo(0, -offset);
                    return true;
                } else if (mPullState == STATE_PULL_UP) {
                    // The sign is flipped so that an upward drag gives a positive scroll, which
                    // reveals the footer.
                    offset = Math.max(0, -offset);
                    updateStateViews(offset);
                    scrollTo(0, offset);
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mPullState == STATE_PULL_DOWN || mPullState == STATE_PULL_UP) {
                    // A release triggers only on ACTION_UP at a scroll of at least mPullHeight; a
                    // cancel always springs back. With mPullHeight 168, a 340 px drag gives offset
                    // 170 and triggers, while 330 px gives 165 and does not.
                    onPullReleased(Math.abs(getScrollY()) >= mPullHeight && event.getActionMasked() == MotionEvent.ACTION_UP);
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    private void onPullReleased(boolean reached) {
        boolean down = mPullState == STATE_PULL_DOWN;
        if (!reached) {
            mPullState = STATE_IDLE;
            resetStateViews();
            animateScrollTo(0);
            return;
        }
        // The parked state is set before the listener runs, so isRefreshing() is already true
        // inside the callback, and an onRefreshComplete() made there ends it at once.
        mPullState = down ? STATE_REFRESHING : STATE_LOADING_MORE;
        updateStateViews(mPullHeight);
        animateScrollTo(down ? -mPullHeight : mPullHeight);
        boolean started = false;
        if (mRefreshListener != null) {
            started = down ? mRefreshListener.onRefresh() : mRefreshListener.onMore();
        }
        // With no listener, or one that started nothing, the header or footer closes at once.
        // isRefreshing() is checked again because the listener may already have called
        // onRefreshComplete().
        if (!started && isRefreshing()) {
            onRefreshComplete();
        }
    }

    private void updateStateViews(int offset) {
        // Chooses between the two pull texts; for example, offset 170 with mPullHeight 168 shows
        // the release text, and 120 shows the pull text.
        boolean reached = offset >= mPullHeight;
        switch (mPullState) {
            case STATE_PULL_DOWN:
                mHeaderProgress.setVisibility(GONE);
                mHeaderText.setText(reached ? "释放立即刷新" : "下拉刷新");
                break;
            case STATE_PULL_UP:
                mFooterProgress.setVisibility(GONE);
                mFooterText.setText(reached ? "释放加载更多" : "上拉加载更多");
                break;
            case STATE_REFRESHING:
                mHeaderProgress.setVisibility(VISIBLE);
                mHeaderText.setText("正在刷新...");
                break;
            case STATE_LOADING_MORE:
                mFooterProgress.setVisibility(VISIBLE);
                mFooterText.setText("正在加载...");
                break;
            default:
                break;
        }
    }

    /**
     * Restores both idle texts and hides both progress bars, whichever side was in use.
     */
    private void resetStateViews() {
        mHeaderProgress.setVisibility(GONE);
        mHeaderText.setText("下拉刷新");
        mFooterProgress.setVisibility(GONE);
        mFooterText.setText("上拉加载更多");
    }

    private void animateScrollTo(int y) {
        if (mScrollAnimator != null) {
            mScrollAnimator.cancel();
            mScrollAnimator = null;
        }
        // No animator is created when the scroll is already at y. Otherwise it runs for 200 ms
        // from the current scroll, so an interrupted animation continues from where it stopped.
        if (getScrollY() == y) {
            return;
        }
        mScrollAnimator = ValueAnimator.ofInt(getScrollY(), y);
        mScrollAnimator.setDuration(200);
        mScrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Scrolling the wrapper moves the header, footer and target together, because all
                // three are its children.
                scrollTo(0, (Integer) animation.getAnimatedValue());
            }
        });
        mScrollAnimator.start();
    }
}
