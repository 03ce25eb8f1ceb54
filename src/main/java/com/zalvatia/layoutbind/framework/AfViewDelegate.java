/*
 * Presents an existing View under a second View object: the wrapper is built on the target's
 * Context, and nearly every public View method it overrides hands the call to the view held in
 * target and returns that view's answer. Methods that return a value fall back to View's own
 * implementation on the wrapper when target is null, while most void methods then do nothing, so
 * settings made before a target exists are simply lost. A few keep the wrapper's own View logic in
 * play: onLayout lays the target out at the wrapper's bounds, requestLayout flags both views, and
 * the accessibility init and populate methods run the wrapper's View code before the target's.
 * Together draw, dispatchTouchEvent and getLayoutParams let the wrapper hold a slot in a parent
 * while the target does the drawing, input handling and supplies the layout params.
 */
package com.zalvatia.layoutbind.framework;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.Display;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOverlay;
import android.view.ViewParent;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.view.WindowId;
import android.view.WindowInsets;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import java.util.ArrayList;

/**
 * Android View 的代理类 将所有 view 接口委托到 target 上
 */
@SuppressLint({"NewApi", "deprecation"})
public class AfViewDelegate extends View {

    // The view every forwarded call lands on. The constructor sets it from a required argument, so
    // it is null only while View's own constructor is still running or after a subclass or
    // same-package code clears it; each method checks it before use.
    protected View target;

    // The argument is dereferenced before anything else, so passing null throws
    // NullPointerException and no wrapper is built; otherwise the wrapper is created in the same
    // Context as the target.
    public AfViewDelegate(View view) {
        // Java runs View's constructor before target is assigned, so any overridden method that
        // View's constructor calls sees target as null and takes the fallback branch.
        super(view.getContext());
        this.target = view;
    }

    // Gives callers the wrapped view itself, so they can use methods of its concrete type
    // directly; null only in the cases described on target.
    public View getView() {
        return target;
    }

    // One of the few void methods with a real fallback: with no target the wrapper's own View
    // logic fills the list, otherwise only the target decides what goes into viewArray.
    @Override
    public void addChildrenForAccessibility(ArrayList<View> viewArray) {
        if (target == null) {
            super.addChildrenForAccessibility(viewArray);
        } else {
            target.addChildrenForAccessibility(viewArray);
        }
    }

    // With no target nothing is added, so focus search cannot pick the wrapper even if it is
    // focusable itself; views is left as the caller passed it.
    @Override
    public void addFocusables(ArrayList<View> views, int direction, int focusableMode) {
        if (target != null) {
            target.addFocusables(views, direction, focusableMode);
        }
    }

    // Same rule as the three-argument form: the list is appended to only by the target.
    @Override
    public void addFocusables(ArrayList<View> views, int direction) {
        if (target != null) {
            target.addFocusables(views, direction);
        }
    }

    // The listener is registered on the target, so it fires when the target is attached or
    // detached, not when the wrapper is; with no target the listener is never registered anywhere.
    @Override
    public void addOnAttachStateChangeListener(OnAttachStateChangeListener listener) {
        if (target != null) {
            target.addOnAttachStateChangeListener(listener);
        }
    }

    // Layout-change callbacks report the target's bounds; each wrapper layout pass hands its
    // bounds to target.layout in onLayout, so a listener added here fires when those bounds
    // change.
    @Override
    public void addOnLayoutChangeListener(OnLayoutChangeListener listener) {
        if (target != null) {
            target.addOnLayoutChangeListener(listener);
        }
    }

    // A null target leaves views unchanged, matching addFocusables.
    @Override
    public void addTouchables(ArrayList<View> views) {
        if (target != null) {
            target.addTouchables(views);
        }
    }

    // The animator belongs to the target, so animating through the wrapper moves, fades or scales
    // the target; only with no target does it act on the wrapper itself.
    @Override
    public ViewPropertyAnimator animate() {
        if (target == null) return super.animate();
        return target.animate();
    }

    @Override
    public void announceForAccessibility(CharSequence text) {
        if (target != null) {
            target.announceForAccessibility(text);
        }
    }

    // Reorders the target inside the target's own parent, not the wrapper inside the wrapper's
    // parent; with no target nothing moves.
    @Override
    public void bringToFront() {
        if (target != null) {
            target.bringToFront();
        }
    }

    // The drawing-cache calls from here on all act on the target's cache; with no target the build
    // and destroy requests are dropped while the getters read the wrapper's own cache.
    @Override
    public void buildDrawingCache() {
        if (target != null) {
            target.buildDrawingCache();
        }
    }

    @Override
    public void buildDrawingCache(boolean autoScale) {
        if (target != null) {
            target.buildDrawingCache(autoScale);
        }
    }

    @Override
    public void buildLayer() {
        if (target != null) {
            target.buildLayer();
        }
    }

    // Runs the target's click listener directly; since setOnClickListener also stores listeners on
    // the target, a listener set through the wrapper is the one invoked.
    @Override
    public boolean callOnClick() {
        if (target == null) return super.callOnClick();
        return target.callOnClick();
    }

    // The three canResolve checks report the target's readiness, which depends on the target's own
    // parent chain rather than the wrapper's.
    @Override
    public boolean canResolveLayoutDirection() {
        if (target == null) return super.canResolveLayoutDirection();
        return target.canResolveLayoutDirection();
    }

    @Override
    public boolean canResolveTextAlignment() {
        if (target == null) return super.canResolveTextAlignment();
        return target.canResolveTextAlignment();
    }

    @Override
    public boolean canResolveTextDirection() {
        if (target == null) return super.canResolveTextDirection();
        return target.canResolveTextDirection();
    }

    // Negative direction asks about scrolling left, positive about right, answered from the
    // target's scroll offset and range; a plain View target at scrollX 0 reports false for -1.
    @Override
    public boolean canScrollHorizontally(int direction) {
        if (target == null) return super.canScrollHorizontally(direction);
        return target.canScrollHorizontally(direction);
    }

    // Same sign convention, negative for up and positive for down, answered from the target's
    // vertical offset and range.
    @Override
    public boolean canScrollVertically(int direction) {
        if (target == null) return super.canScrollVertically(direction);
        return target.canScrollVertically(direction);
    }

    @Override
    public void cancelLongPress() {
        if (target != null) {
            target.cancelLongPress();
        }
    }

    // The answer is the target's, matching onCreateInputConnection further down, which also hands
    // out the target's connection.
    @Override
    public boolean checkInputConnectionProxy(View view) {
        if (target == null) return super.checkInputConnectionProxy(view);
        return target.checkInputConnectionProxy(view);
    }

    @Override
    public void clearAnimation() {
        if (target != null) {
            target.clearAnimation();
        }
    }

    // Once a target is set, only the target's focus is cleared; focus the wrapper took through
    // requestFocus while target was null is handled by View's own logic only in that state.
    @Override
    public void clearFocus() {
        if (target != null) {
            target.clearFocus();
        }
    }

    // The parent calls this on the wrapper while drawing; forwarding lets the target update its
    // scroll position at that point.
    @Override
    public void computeScroll() {
        if (target != null) {
            target.computeScroll();
        }
    }

    // The node describes the target, so accessibility services see the target's text, bounds and
    // actions for the wrapper's slot.
    @Override
    public AccessibilityNodeInfo createAccessibilityNodeInfo() {
        if (target == null) return super.createAccessibilityNodeInfo();
        return target.createAccessibilityNodeInfo();
    }

    @Override
    public void createContextMenu(ContextMenu menu) {
        if (target != null) {
            target.createContextMenu(menu);
        }
    }

    @Override
    public void destroyDrawingCache() {
        if (target != null) {
            target.destroyDrawingCache();
        }
    }

    // Insets are handed to the target, and whatever it returns after consuming is returned to the
    // caller as the wrapper's result.
    @Override
    public WindowInsets dispatchApplyWindowInsets(WindowInsets insets) {
        if (target == null) return super.dispatchApplyWindowInsets(insets);
        return target.dispatchApplyWindowInsets(insets);
    }

    @Override
    public void dispatchConfigurationChanged(Configuration newConfig) {
        if (target != null) {
            target.dispatchConfigurationChanged(newConfig);
        }
    }

    @Override
    public void dispatchDisplayHint(int hint) {
        if (target != null) {
            target.dispatchDisplayHint(hint);
        }
    }

    // Drag events delivered to the wrapper are handled by the target and any OnDragListener stored
    // on it through setOnDragListener below.
    @Override
    public boolean dispatchDragEvent(DragEvent event) {
        if (target == null) return super.dispatchDragEvent(event);
        return target.dispatchDragEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        if (target == null) return super.dispatchGenericMotionEvent(event);
        return target.dispatchGenericMotionEvent(event);
    }

    // Key events reaching the wrapper are handled entirely by the target, including any
    // OnKeyListener that setOnKeyListener below stores there; a true result stops the event at the
    // wrapper's level.
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (target == null) return super.dispatchKeyEvent(event);
        return target.dispatchKeyEvent(event);
    }

    // Runs before the input method sees the key, so the target gets the first say over the event.
    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        if (target == null) return super.dispatchKeyEventPreIme(event);
        return target.dispatchKeyEventPreIme(event);
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        if (target == null) return super.dispatchKeyShortcutEvent(event);
        return target.dispatchKeyShortcutEvent(event);
    }

    // Text added to the event comes from the target; with no target View's logic on the wrapper
    // runs and calls onPopulateAccessibilityEvent below.
    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        if (target == null) return super.dispatchPopulateAccessibilityEvent(event);
        return target.dispatchPopulateAccessibilityEvent(event);
    }

    @Override
    public void dispatchSystemUiVisibilityChanged(int visibility) {
        if (target != null) {
            target.dispatchSystemUiVisibilityChanged(visibility);
        }
    }

    // Each touch the parent delivers to the wrapper is handed to the target in the wrapper's local
    // coordinates, and the target's return value tells the parent whether the wrapper consumed it;
    // the target's own onTouchEvent handles it, not the wrapper's.
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (target == null) return super.dispatchTouchEvent(event);
        return target.dispatchTouchEvent(event);
    }

    // Trackball events follow the same path as touch events above.
    @Override
    public boolean dispatchTrackballEvent(MotionEvent event) {
        if (target == null) return super.dispatchTrackballEvent(event);
        return target.dispatchTrackballEvent(event);
    }

    @Override
    public boolean dispatchUnhandledMove(View focused, int direction) {
        if (target == null) return super.dispatchUnhandledMove(focused, direction);
        return target.dispatchUnhandledMove(focused, direction);
    }

    // Window focus changes reach the target whether or not the target sits in a window of its own.
    @Override
    public void dispatchWindowFocusChanged(boolean hasFocus) {
        if (target != null) {
            target.dispatchWindowFocusChanged(hasFocus);
        }
    }

    // Spelled as in the platform's View, so this overrides that method rather than declaring a new
    // one.
    @Override
    public void dispatchWindowSystemUiVisiblityChanged(int visible) {
        if (target != null) {
            target.dispatchWindowSystemUiVisiblityChanged(visible);
        }
    }

    @Override
    public void dispatchWindowVisibilityChanged(int visibility) {
        if (target != null) {
            target.dispatchWindowVisibilityChanged(visibility);
        }
    }

    // Paints the target onto the canvas the parent prepared for the wrapper, already translated to
    // the wrapper's position, so the target appears in the wrapper's place; the wrapper's own
    // background and onDraw are not drawn once a target is set.
    @Override
    public void draw(Canvas canvas) {
        if (target == null) {
            super.draw(canvas);
        } else {
            target.draw(canvas);
        }
    }

    // Returns the focused view inside the target, or null when nothing there has focus.
    @Override
    public View findFocus() {
        if (target == null) return super.findFocus();
        return target.findFocus();
    }

    // Matches are collected from the target; with no target outViews is left unchanged, so the
    // wrapper is never reported as a match.
    @Override
    public void findViewsWithText(ArrayList<View> outViews, CharSequence searched, int flags) {
        if (target != null) {
            target.findViewsWithText(outViews, searched, flags);
        }
    }

    // The search starts from the target and goes through the target's parents, so the result
    // depends on where the target sits, not the wrapper.
    @Override
    public View focusSearch(int direction) {
        if (target == null) return super.focusSearch(direction);
        return target.focusSearch(direction);
    }

    // Marks only the target for layout; unlike requestLayout below, the wrapper's own flag is not
    // set and its parent is not asked for a pass.
    @Override
    public void forceLayout() {
        if (target != null) {
            target.forceLayout();
        }
    }

    @Override
    public int getAccessibilityLiveRegion() {
        if (target == null) return super.getAccessibilityLiveRegion();
        return target.getAccessibilityLiveRegion();
    }

    @Override
    public AccessibilityNodeProvider getAccessibilityNodeProvider() {
        if (target == null) return super.getAccessibilityNodeProvider();
        return target.getAccessibilityNodeProvider();
    }

    // Reads the target's opacity, so a value stored by setAlpha below is read back; with no target
    // the wrapper's own alpha, 1.0 by default, is returned.
    @Override
    public float getAlpha() {
        if(target == null) return super.getAlpha();
        return target.getAlpha();
    }

    @Override
    public Animation getAnimation() {
        if (target == null) return super.getAnimation();
        return target.getAnimation();
    }

    // Window tokens come from the target's attach info, so they are null while the target is not
    // attached.
    @Override
    public IBinder getApplicationWindowToken() {
        if (target == null) return super.getApplicationWindowToken();
        return target.getApplicationWindowToken();
    }

    // The background drawn in the wrapper's slot is the target's, since draw paints the target;
    // the background setters below change the same drawable.
    @Override
    public Drawable getBackground() {
        if (target == null) return super.getBackground();
        return target.getBackground();
    }

    // The target's baseline offset, -1 when it reports none; a parent aligning children by
    // baseline reads this through the wrapper.
    @Override
    public int getBaseline() {
        if (target == null) return super.getBaseline();
        return target.getBaseline();
    }

    @Override
    public float getCameraDistance() {
        if (target == null) return super.getCameraDistance();
        return target.getCameraDistance();
    }

    // The target's clip rectangle, or null when none is set through setClipBounds below.
    @Override
    public Rect getClipBounds() {
        if (target == null) return super.getClipBounds();
        return target.getClipBounds();
    }

    @Override
    public CharSequence getContentDescription() {
        if (target == null) return super.getContentDescription();
        return target.getContentDescription();
    }

    @Override
    public Display getDisplay() {
        if (target == null) return super.getDisplay();
        return target.getDisplay();
    }

    @Override
    public Bitmap getDrawingCache() {
        if (target == null) return super.getDrawingCache();
        return target.getDrawingCache();
    }

    @Override
    public Bitmap getDrawingCache(boolean autoScale) {
        if (target == null) return super.getDrawingCache(autoScale);
        return target.getDrawingCache(autoScale);
    }

    @Override
    public int getDrawingCacheBackgroundColor() {
        if (target == null) return super.getDrawingCacheBackgroundColor();
        return target.getDrawingCacheBackgroundColor();
    }

    @Override
    public int getDrawingCacheQuality() {
        if (target == null) return super.getDrawingCacheQuality();
        return target.getDrawingCacheQuality();
    }

    // Fills outRect with the target's visible area in its own coordinates, scroll included: a
    // 100x50 target scrolled to (0, 20) gives (0, 20, 100, 70). With no target outRect keeps what
    // the caller put in it.
    @Override
    public void getDrawingRect(Rect outRect) {
        if (target != null) {
            target.getDrawingRect(outRect);
        }
    }

    @Override
    public long getDrawingTime() {
        if (target == null) return super.getDrawingTime();
        return target.getDrawingTime();
    }

    @Override
    public boolean getFilterTouchesWhenObscured() {
        if (target == null) return super.getFilterTouchesWhenObscured();
        return target.getFilterTouchesWhenObscured();
    }

    @Override
    public boolean getFitsSystemWindows() {
        if (target == null) return super.getFitsSystemWindows();
        return target.getFitsSystemWindows();
    }

    // The list holds the target's focusable views, consistent with addFocusables above.
    @Override
    public ArrayList<View> getFocusables(int direction) {
        if (target == null) return super.getFocusables(direction);
        return target.getFocusables(direction);
    }

    // As with getDrawingRect, outRect is written only by the target.
    @Override
    public void getFocusedRect(Rect r) {
        if (target != null) {
            target.getFocusedRect(r);
        }
    }

    // Uses the target's size, so a target whose layout gave it zero width or height, such as
    // 0,0,0,40, returns false.
    @Override
    public boolean getGlobalVisibleRect(Rect r, Point globalOffset) {
        if (target == null) return super.getGlobalVisibleRect(r, globalOffset);
        return target.getGlobalVisibleRect(r, globalOffset);
    }

    // The handler of the target's attach info; null while the target is not attached to a window.
    @Override
    public Handler getHandler() {
        if (target == null) return super.getHandler();
        return target.getHandler();
    }

    @Override
    public void getHitRect(Rect outRect) {
        if (target != null) {
            target.getHitRect(outRect);
        }
    }

    @Override
    public int getHorizontalFadingEdgeLength() {
        if (target == null) return super.getHorizontalFadingEdgeLength();
        return target.getHorizontalFadingEdgeLength();
    }

    // Reports the target's id, the same value setId below stores; with no target it is View.NO_ID
    // by default.
    @Override
    public int getId() {
        if (target == null) return super.getId();
        return target.getId();
    }

    @Override
    public int getImportantForAccessibility() {
        if (target == null) return super.getImportantForAccessibility();
        return target.getImportantForAccessibility();
    }

    @Override
    public boolean getKeepScreenOn() {
        if (target == null) return super.getKeepScreenOn();
        return target.getKeepScreenOn();
    }

    @Override
    public KeyEvent.DispatcherState getKeyDispatcherState() {
        if (target == null) return super.getKeyDispatcherState();
        return target.getKeyDispatcherState();
    }

    // The labelled view id is the one stored on the target through setLabelFor below.
    @Override
    public int getLabelFor() {
        if (target == null) return super.getLabelFor();
        return target.getLabelFor();
    }

    @Override
    public int getLayerType() {
        if (target == null) return super.getLayerType();
        return target.getLayerType();
    }

    @Override
    public int getLayoutDirection() {
        if (target == null) return super.getLayoutDirection();
        return target.getLayoutDirection();
    }

    // The wrapper reports the target's layout params as its own, so a parent measuring or laying
    // out the wrapper reads the target's width, height and margins; setLayoutParams below stores
    // them on the target too.
    @Override
    public ViewGroup.LayoutParams getLayoutParams() {
        if (target == null) return super.getLayoutParams();
        return target.getLayoutParams();
    }

    // The location comes from the target's position chain; with no target the array keeps its old
    // contents, such as {0, 0} for a fresh int[2].
    @Override
    public void getLocationInWindow(int[] location) {
        if (target != null) {
            target.getLocationInWindow(location);
        }
    }

    // Same rule as getLocationInWindow, measured against the screen.
    @Override
    public void getLocationOnScreen(int[] location) {
        if (target != null) {
            target.getLocationOnScreen(location);
        }
    }

    // The target's transform built from its rotation, scale, translation and pivot, the same
    // values the getters below report.
    @Override
    public Matrix getMatrix() {
        if (target == null) return super.getMatrix();
        return target.getMatrix();
    }

    @Override
    public int getMinimumHeight() {
        if (target == null) return super.getMinimumHeight();
        return target.getMinimumHeight();
    }

    @Override
    public int getMinimumWidth() {
        if (target == null) return super.getMinimumWidth();
        return target.getMinimumWidth();
    }

    // The five next-focus getters read the target's settings, View.NO_ID when unset, as stored by
    // the matching setters below.
    @Override
    public int getNextFocusDownId() {
        if (target == null) return super.getNextFocusDownId();
        return target.getNextFocusDownId();
    }

    @Override
    public int getNextFocusForwardId() {
        if (target == null) return super.getNextFocusForwardId();
        return target.getNextFocusForwardId();
    }

    @Override
    public int getNextFocusLeftId() {
        if (target == null) return super.getNextFocusLeftId();
        return target.getNextFocusLeftId();
    }

    @Override
    public int getNextFocusRightId() {
        if (target == null) return super.getNextFocusRightId();
        return target.getNextFocusRightId();
    }

    @Override
    public int getNextFocusUpId() {
        if (target == null) return super.getNextFocusUpId();
        return target.getNextFocusUpId();
    }

    @Override
    public OnFocusChangeListener getOnFocusChangeListener() {
        if (target == null) return super.getOnFocusChangeListener();
        return target.getOnFocusChangeListener();
    }

    @Override
    public int getOverScrollMode() {
        if (target == null) return super.getOverScrollMode();
        return target.getOverScrollMode();
    }

    // Drawables added to this overlay belong to the target, whose draw paints into the wrapper's
    // slot.
    @Override
    public ViewOverlay getOverlay() {
        if (target == null) return super.getOverlay();
        return target.getOverlay();
    }

    // The six padding getters report the target's padding, which setPadding and setPaddingRelative
    // below change; the wrapper's own padding keeps its initial value.
    @Override
    public int getPaddingBottom() {
        if (target == null) return super.getPaddingBottom();
        return target.getPaddingBottom();
    }

    // End maps to right in a left-to-right target and to left in a right-to-left one, following
    // the target's resolved layout direction.
    @Override
    public int getPaddingEnd() {
        if (target == null) return super.getPaddingEnd();
        return target.getPaddingEnd();
    }

    @Override
    public int getPaddingLeft() {
        if (target == null) return super.getPaddingLeft();
        return target.getPaddingLeft();
    }

    @Override
    public int getPaddingRight() {
        if (target == null) return super.getPaddingRight();
        return target.getPaddingRight();
    }

    @Override
    public int getPaddingStart() {
        if (target == null) return super.getPaddingStart();
        return target.getPaddingStart();
    }

    @Override
    public int getPaddingTop() {
        if (target == null) return super.getPaddingTop();
        return target.getPaddingTop();
    }

    @Override
    public ViewParent getParentForAccessibility() {
        if (target == null) return super.getParentForAccessibility();
        return target.getParentForAccessibility();
    }

    // Pivot coordinates are in the target's own space; unless set they sit at the target's centre,
    // such as 50 and 25 for a 100x50 target.
    @Override
    public float getPivotX() {
        if (target == null) return super.getPivotX();
        return target.getPivotX();
    }

    @Override
    public float getPivotY() {
        if (target == null) return super.getPivotY();
        return target.getPivotY();
    }

    // Resources come from the target; the wrapper was built on the target's Context.
    @Override
    public Resources getResources() {
        if (target == null) return super.getResources();
        return target.getResources();
    }

    // Walks the target's parents, so the root is the top of the target's hierarchy; a target with
    // no parent is its own root.
    @Override
    public View getRootView() {
        if (target == null) return super.getRootView();
        return target.getRootView();
    }

    // The three rotation getters read degrees from the target, as stored by the rotation setters
    // below.
    @Override
    public float getRotation() {
        if (target == null) return super.getRotation();
        return target.getRotation();
    }

    @Override
    public float getRotationX() {
        if (target == null) return super.getRotationX();
        return target.getRotationX();
    }

    @Override
    public float getRotationY() {
        if (target == null) return super.getRotationY();
        return target.getRotationY();
    }

    @Override
    public float getScaleX() {
        if (target == null) return super.getScaleX();
        return target.getScaleX();
    }

    @Override
    public float getScaleY() {
        if (target == null) return super.getScaleY();
        return target.getScaleY();
    }

    @Override
    public int getScrollBarDefaultDelayBeforeFade() {
        if (target == null) return super.getScrollBarDefaultDelayBeforeFade();
        return target.getScrollBarDefaultDelayBeforeFade();
    }

    @Override
    public int getScrollBarFadeDuration() {
        if (target == null) return super.getScrollBarFadeDuration();
        return target.getScrollBarFadeDuration();
    }

    @Override
    public int getScrollBarSize() {
        if (target == null) return super.getScrollBarSize();
        return target.getScrollBarSize();
    }

    @Override
    public int getScrollBarStyle() {
        if (target == null) return super.getScrollBarStyle();
        return target.getScrollBarStyle();
    }

    @Override
    public int getSolidColor() {
        if (target == null) return super.getSolidColor();
        return target.getSolidColor();
    }

    @Override
    public int getSystemUiVisibility() {
        if (target == null) return super.getSystemUiVisibility();
        return target.getSystemUiVisibility();
    }

    // Tags set through setTag below live on the target, so a tag stored via the wrapper is read
    // back here and also by code holding the target directly.
    @Override
    public Object getTag() {
        if (target == null) return super.getTag();
        return target.getTag();
    }

    // Keyed tags follow the same rule, read from the target's keyed tag store.
    @Override
    public Object getTag(int key) {
        if (target == null) return super.getTag(key);
        return target.getTag(key);
    }

    @Override
    public int getTextAlignment() {
        if (target == null) return super.getTextAlignment();
        return target.getTextAlignment();
    }

    @Override
    public int getTextDirection() {
        if (target == null) return super.getTextDirection();
        return target.getTextDirection();
    }

    @Override
    public TouchDelegate getTouchDelegate() {
        if (target == null) return super.getTouchDelegate();
        return target.getTouchDelegate();
    }

    @Override
    public ArrayList<View> getTouchables() {
        if (target == null) return super.getTouchables();
        return target.getTouchables();
    }

    // Translation is the target's offset from its laid-out position; getX and getY below add it to
    // the target's left and top.
    @Override
    public float getTranslationX() {
        if (target == null) return super.getTranslationX();
        return target.getTranslationX();
    }

    @Override
    public float getTranslationY() {
        if (target == null) return super.getTranslationY();
        return target.getTranslationY();
    }

    @Override
    public int getVerticalFadingEdgeLength() {
        if (target == null) return super.getVerticalFadingEdgeLength();
        return target.getVerticalFadingEdgeLength();
    }

    @Override
    public int getVerticalScrollbarPosition() {
        if (target == null) return super.getVerticalScrollbarPosition();
        return target.getVerticalScrollbarPosition();
    }

    @Override
    public int getVerticalScrollbarWidth() {
        if (target == null) return super.getVerticalScrollbarWidth();
        return target.getVerticalScrollbarWidth();
    }

    // Listeners registered through the wrapper land on the target's observer and follow the
    // target's attach state.
    @Override
    public ViewTreeObserver getViewTreeObserver() {
        if (target == null) return super.getViewTreeObserver();
        return target.getViewTreeObserver();
    }

    // The wrapper's visibility is what the target reports, VISIBLE by default when there is no
    // target; setVisibility below writes the same flag.
    @Override
    public int getVisibility() {
        if (target == null) return super.getVisibility();
        return target.getVisibility();
    }

    @Override
    public WindowId getWindowId() {
        if (target == null) return super.getWindowId();
        return target.getWindowId();
    }

    @Override
    public int getWindowSystemUiVisibility() {
        if (target == null) return super.getWindowSystemUiVisibility();
        return target.getWindowSystemUiVisibility();
    }

    // Null while the target is not attached to a window.
    @Override
    public IBinder getWindowToken() {
        if (target == null) return super.getWindowToken();
        return target.getWindowToken();
    }

    @Override
    public int getWindowVisibility() {
        if (target == null) return super.getWindowVisibility();
        return target.getWindowVisibility();
    }

    @Override
    public void getWindowVisibleDisplayFrame(Rect outRect) {
        if (target != null) {
            target.getWindowVisibleDisplayFrame(outRect);
        }
    }

    // The target's left plus translationX: a target laid out at left 10 with translationX 5
    // reports 15.
    @Override
    public float getX() {
        if (target == null) return super.getX();
        return target.getX();
    }

    // Same sum for the vertical axis, top plus translationY.
    @Override
    public float getY() {
        if (target == null) return super.getY();
        return target.getY();
    }

    @Override
    public boolean hasFocus() {
        if (target == null) return super.hasFocus();
        return target.hasFocus();
    }

    @Override
    public boolean hasFocusable() {
        if (target == null) return super.hasFocusable();
        return target.hasFocusable();
    }

    // True once a listener has been set through setOnClickListener below or on the target
    // directly.
    @Override
    public boolean hasOnClickListeners() {
        if (target == null) return super.hasOnClickListeners();
        return target.hasOnClickListeners();
    }

    @Override
    public boolean hasOverlappingRendering() {
        if (target == null) return super.hasOverlappingRendering();
        return target.hasOverlappingRendering();
    }

    @Override
    public boolean hasTransientState() {
        if (target == null) return super.hasTransientState();
        return target.hasTransientState();
    }

    @Override
    public boolean hasWindowFocus() {
        if (target == null) return super.hasWindowFocus();
        return target.hasWindowFocus();
    }

    // Only the target is marked for redraw; the wrapper, whose draw paints the target, is not
    // invalidated by this call itself.
    @Override
    public void invalidate() {
        if (target != null) {
            target.invalidate();
        }
    }

    // Coordinates are in the target's space: 0, 0, 10, 10 marks the target's top-left 10x10 pixels
    // dirty.
    @Override
    public void invalidate(int l, int t, int r, int b) {
        if (target != null) {
            target.invalidate(l, t, r, b);
        }
    }

    @Override
    public void invalidate(Rect dirty) {
        if (target != null) {
            target.invalidate(dirty);
        }
    }

    // The target redraws only when it recognizes the drawable as one of its own.
    @Override
    public void invalidateDrawable(Drawable drawable) {
        if (target != null) {
            target.invalidateDrawable(drawable);
        }
    }

    @Override
    public boolean isActivated() {
        if (target == null) return super.isActivated();
        return target.isActivated();
    }

    // Reports the target's attach state, which is separate from the wrapper's own.
    @Override
    public boolean isAttachedToWindow() {
        if (target == null) return super.isAttachedToWindow();
        return target.isAttachedToWindow();
    }

    @Override
    public boolean isClickable() {
        if (target == null) return super.isClickable();
        return target.isClickable();
    }

    @Override
    public boolean isDirty() {
        if (target == null) return super.isDirty();
        return target.isDirty();
    }

    @Override
    public boolean isDrawingCacheEnabled() {
        if (target == null) return super.isDrawingCacheEnabled();
        return target.isDrawingCacheEnabled();
    }

    @Override
    public boolean isDuplicateParentStateEnabled() {
        if (target == null) return super.isDuplicateParentStateEnabled();
        return target.isDuplicateParentStateEnabled();
    }

    // Enabled state lives on the target; true by default for a wrapper with no target.
    @Override
    public boolean isEnabled() {
        if (target == null) return super.isEnabled();
        return target.isEnabled();
    }

    @Override
    public boolean isFocused() {
        if (target == null) return super.isFocused();
        return target.isFocused();
    }

    @Override
    public boolean isHapticFeedbackEnabled() {
        if (target == null) return super.isHapticFeedbackEnabled();
        return target.isHapticFeedbackEnabled();
    }

    @Override
    public boolean isHardwareAccelerated() {
        if (target == null) return super.isHardwareAccelerated();
        return target.isHardwareAccelerated();
    }

    @Override
    public boolean isHorizontalFadingEdgeEnabled() {
        if (target == null) return super.isHorizontalFadingEdgeEnabled();
        return target.isHorizontalFadingEdgeEnabled();
    }

    @Override
    public boolean isHorizontalScrollBarEnabled() {
        if (target == null) return super.isHorizontalScrollBarEnabled();
        return target.isHorizontalScrollBarEnabled();
    }

    @Override
    public boolean isHovered() {
        if (target == null) return super.isHovered();
        return target.isHovered();
    }

    @Override
    public boolean isInEditMode() {
        if (target == null) return super.isInEditMode();
        return target.isInEditMode();
    }

    @Override
    public boolean isInLayout() {
        if (target == null) return super.isInLayout();
        return target.isInLayout();
    }

    @Override
    public boolean isInTouchMode() {
        if (target == null) return super.isInTouchMode();
        return target.isInTouchMode();
    }

    // True once the target has been laid out, which onLayout below brings about on the wrapper's
    // first layout pass.
    @Override
    public boolean isLaidOut() {
        if (target == null) return super.isLaidOut();
        return target.isLaidOut();
    }

    @Override
    public boolean isLayoutDirectionResolved() {
        if (target == null) return super.isLayoutDirectionResolved();
        return target.isLayoutDirectionResolved();
    }

    // Reads the target's flag; requestLayout below sets both the wrapper's and the target's, while
    // forceLayout sets only the target's.
    @Override
    public boolean isLayoutRequested() {
        if (target == null) return super.isLayoutRequested();
        return target.isLayoutRequested();
    }

    @Override
    public boolean isLongClickable() {
        if (target == null) return super.isLongClickable();
        return target.isLongClickable();
    }

    // Reports the target's opacity, which fits because draw paints the target over the wrapper's
    // whole slot.
    @Override
    public boolean isOpaque() {
        if (target == null) return super.isOpaque();
        return target.isOpaque();
    }

    @Override
    public boolean isPaddingRelative() {
        if (target == null) return super.isPaddingRelative();
        return target.isPaddingRelative();
    }

    @Override
    public boolean isPressed() {
        if (target == null) return super.isPressed();
        return target.isPressed();
    }

    // Save and restore of view state go to the target below, so these flags are read from the
    // target too.
    @Override
    public boolean isSaveEnabled() {
        if (target == null) return super.isSaveEnabled();
        return target.isSaveEnabled();
    }

    @Override
    public boolean isSaveFromParentEnabled() {
        if (target == null) return super.isSaveFromParentEnabled();
        return target.isSaveFromParentEnabled();
    }

    @Override
    public boolean isScrollContainer() {
        if (target == null) return super.isScrollContainer();
        return target.isScrollContainer();
    }

    @Override
    public boolean isScrollbarFadingEnabled() {
        if (target == null) return super.isScrollbarFadingEnabled();
        return target.isScrollbarFadingEnabled();
    }

    @Override
    public boolean isSelected() {
        if (target == null) return super.isSelected();
        return target.isSelected();
    }

    // Checks visibility up the target's parent chain; a target with no parent reports false.
    @Override
    public boolean isShown() {
        if (target == null) return super.isShown();
        return target.isShown();
    }

    @Override
    public boolean isSoundEffectsEnabled() {
        if (target == null) return super.isSoundEffectsEnabled();
        return target.isSoundEffectsEnabled();
    }

    @Override
    public boolean isTextAlignmentResolved() {
        if (target == null) return super.isTextAlignmentResolved();
        return target.isTextAlignmentResolved();
    }

    @Override
    public boolean isTextDirectionResolved() {
        if (target == null) return super.isTextDirectionResolved();
        return target.isTextDirectionResolved();
    }

    @Override
    public boolean isVerticalFadingEdgeEnabled() {
        if (target == null) return super.isVerticalFadingEdgeEnabled();
        return target.isVerticalFadingEdgeEnabled();
    }

    @Override
    public boolean isVerticalScrollBarEnabled() {
        if (target == null) return super.isVerticalScrollBarEnabled();
        return target.isVerticalScrollBarEnabled();
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        if (target != null) {
            target.jumpDrawablesToCurrentState();
        }
    }

    // Positions the target at the same left, top, right and bottom the wrapper was just given by
    // its parent: a wrapper laid out at 0,0,200,80 lays the target out at 0,0,200,80. The target's
    // measured size is not consulted. With no target View's own onLayout runs.
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (target == null) {
            super.onLayout(changed, l, t, r, b);
        } else {
            // Calling layout rather than onLayout makes the target record the frame, run its own
            // onLayout and notify its layout-change listeners.
            target.layout(l, t, r, b);
        }
    }

    // Moves the target only; the wrapper's frame stays put, and the next onLayout call puts the
    // target back at the wrapper's bounds.
    @Override
    public void offsetLeftAndRight(int offset) {
        if (target != null) {
            target.offsetLeftAndRight(offset);
        }
    }

    @Override
    public void offsetTopAndBottom(int offset) {
        if (target != null) {
            target.offsetTopAndBottom(offset);
        }
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        if (target == null) return super.onApplyWindowInsets(insets);
        return target.onApplyWindowInsets(insets);
    }

    @Override
    public void onCancelPendingInputEvents() {
        if (target != null) {
            target.onCancelPendingInputEvents();
        }
    }

    // A true answer makes the input method treat the wrapper as a text editor whenever the target
    // is one.
    @Override
    public boolean onCheckIsTextEditor() {
        if (target == null) return super.onCheckIsTextEditor();
        return target.onCheckIsTextEditor();
    }

    // The input method talks to the target's connection, and outAttrs is filled by the target;
    // null when the target offers none.
    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        if (target == null) return super.onCreateInputConnection(outAttrs);
        return target.onCreateInputConnection(outAttrs);
    }

    @Override
    public boolean onDragEvent(DragEvent event) {
        if (target == null) return super.onDragEvent(event);
        return target.onDragEvent(event);
    }

    // Applies the target's filter-when-obscured setting, the one setFilterTouchesWhenObscured
    // below stores.
    @Override
    public boolean onFilterTouchEventForSecurity(MotionEvent event) {
        if (target == null) return super.onFilterTouchEventForSecurity(event);
        return target.onFilterTouchEventForSecurity(event);
    }

    @Override
    public void onFinishTemporaryDetach() {
        if (target != null) {
            target.onFinishTemporaryDetach();
        }
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        if (target == null) return super.onGenericMotionEvent(event);
        return target.onGenericMotionEvent(event);
    }

    @Override
    public void onHoverChanged(boolean hovered) {
        if (target != null) {
            target.onHoverChanged(hovered);
        }
    }

    @Override
    public boolean onHoverEvent(MotionEvent event) {
        if (target == null) return super.onHoverEvent(event);
        return target.onHoverEvent(event);
    }

    // Unlike most methods here, the wrapper's own View logic runs first and the target after it,
    // so for any field both write, such as the class name or source, the target's value is what
    // remains.
    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        // This runs before the null check, so the event gets the wrapper's data even with no
        // target.
        super.onInitializeAccessibilityEvent(event);
        if (target != null) {
            target.onInitializeAccessibilityEvent(event);
        }
    }

    // Same order: super fills the node from the wrapper, then the target writes its own values
    // over it.
    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        if (target != null) {
            target.onInitializeAccessibilityNodeInfo(info);
        }
    }

    // Reached by direct calls; key events dispatched to the wrapper already reach the target's own
    // onKeyDown through dispatchKeyEvent above.
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (target == null) return super.onKeyDown(keyCode, event);
        return target.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (target == null) return super.onKeyLongPress(keyCode, event);
        return target.onKeyLongPress(keyCode, event);
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        if (target == null) return super.onKeyMultiple(keyCode, repeatCount, event);
        return target.onKeyMultiple(keyCode, repeatCount, event);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (target == null) return super.onKeyPreIme(keyCode, event);
        return target.onKeyPreIme(keyCode, event);
    }

    @Override
    public boolean onKeyShortcut(int keyCode, KeyEvent event) {
        if (target == null) return super.onKeyShortcut(keyCode, event);
        return target.onKeyShortcut(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (target == null) return super.onKeyUp(keyCode, event);
        return target.onKeyUp(keyCode, event);
    }

    // Super then target, so whatever the wrapper's View logic adds to the event comes before the
    // target's additions.
    @Override
    public void onPopulateAccessibilityEvent(AccessibilityEvent event) {
        super.onPopulateAccessibilityEvent(event);
        if (target != null) {
            target.onPopulateAccessibilityEvent(event);
        }
    }

    @Override
    public void onRtlPropertiesChanged(int layoutDirection) {
        if (target != null) {
            target.onRtlPropertiesChanged(layoutDirection);
        }
    }

    @Override
    public void onScreenStateChanged(int screenState) {
        if (target != null) {
            target.onScreenStateChanged(screenState);
        }
    }

    @Override
    public void onStartTemporaryDetach() {
        if (target != null) {
            target.onStartTemporaryDetach();
        }
    }

    // Reached only by direct calls, since dispatchTouchEvent above hands events to the target
    // before the wrapper would call its own onTouchEvent.
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (target == null) return super.onTouchEvent(event);
        return target.onTouchEvent(event);
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        if (target == null) return super.onTrackballEvent(event);
        return target.onTrackballEvent(event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        if (target != null) {
            target.onWindowFocusChanged(hasWindowFocus);
        }
    }

    @Override
    public void onWindowSystemUiVisibilityChanged(int visible) {
        if (target != null) {
            target.onWindowSystemUiVisibilityChanged(visible);
        }
    }

    // Actions such as click or focus requested by an accessibility service through the wrapper run
    // on the target.
    @Override
    public boolean performAccessibilityAction(int action, Bundle arguments) {
        if (target == null) return super.performAccessibilityAction(action, arguments);
        return target.performAccessibilityAction(action, arguments);
    }

    // Plays the target's click sound and calls its listener; returns true only when a listener was
    // set.
    @Override
    public boolean performClick() {
        if (target == null) return super.performClick();
        return target.performClick();
    }

    // Feedback comes from the target, so false comes back when the target is not attached or has
    // haptic feedback disabled.
    @Override
    public boolean performHapticFeedback(int feedbackConstant, int flags) {
        if (target == null) return super.performHapticFeedback(feedbackConstant, flags);
        return target.performHapticFeedback(feedbackConstant, flags);
    }

    @Override
    public boolean performHapticFeedback(int feedbackConstant) {
        if (target == null) return super.performHapticFeedback(feedbackConstant);
        return target.performHapticFeedback(feedbackConstant);
    }

    @Override
    public boolean performLongClick() {
        if (target == null) return super.performLongClick();
        return target.performLongClick();
    }

    @Override
    public void playSoundEffect(int soundConstant) {
        if (target != null) {
            target.playSoundEffect(soundConstant);
        }
    }

    // Queues the action on the target, which holds it until attach if not yet attached; with no
    // target it is queued on the wrapper instead, so post and postDelayed have a fallback that
    // postOnAnimation below lacks.
    @Override
    public boolean post(Runnable action) {
        if (target == null) return super.post(action);
        return target.post(action);
    }

    // delayMillis counts from this call: 500 runs the action about half a second later on the
    // target's handler.
    @Override
    public boolean postDelayed(Runnable action, long delayMillis) {
        if (target == null) return super.postDelayed(action, delayMillis);
        return target.postDelayed(action, delayMillis);
    }

    // Can be called off the UI thread; the redraw reaches only the target, and with no target the
    // request is dropped.
    @Override
    public void postInvalidate() {
        if (target != null) {
            target.postInvalidate();
        }
    }

    @Override
    public void postInvalidate(int left, int top, int right, int bottom) {
        if (target != null) {
            target.postInvalidate(left, top, right, bottom);
        }
    }

    @Override
    public void postInvalidateDelayed(long delayMilliseconds, int left, int top, int right, int bottom) {
        if (target != null) {
            target.postInvalidateDelayed(delayMilliseconds, left, top, right, bottom);
        }
    }

    @Override
    public void postInvalidateDelayed(long delayMilliseconds) {
        if (target != null) {
            target.postInvalidateDelayed(delayMilliseconds);
        }
    }

    @Override
    public void postInvalidateOnAnimation() {
        if (target != null) {
            target.postInvalidateOnAnimation();
        }
    }

    @Override
    public void postInvalidateOnAnimation(int left, int top, int right, int bottom) {
        if (target != null) {
            target.postInvalidateOnAnimation(left, top, right, bottom);
        }
    }

    // With no target the action is dropped and never runs, unlike post above, which falls back to
    // the wrapper.
    @Override
    public void postOnAnimation(Runnable action) {
        if (target != null) {
            target.postOnAnimation(action);
        }
    }

    @Override
    public void postOnAnimationDelayed(Runnable action, long delayMillis) {
        if (target != null) {
            target.postOnAnimationDelayed(action, delayMillis);
        }
    }

    // Recomputes the target's drawable state from its own pressed, focused and selected flags,
    // which the setters below keep on the target.
    @Override
    public void refreshDrawableState() {
        if (target != null) {
            target.refreshDrawableState();
        }
    }

    // Removes the action only from the target's queue; an action posted while target was null went
    // to the wrapper's queue and is not reached from here.
    @Override
    public boolean removeCallbacks(Runnable action) {
        if (target == null) return super.removeCallbacks(action);
        return target.removeCallbacks(action);
    }

    @Override
    public void removeOnAttachStateChangeListener(OnAttachStateChangeListener listener) {
        if (target != null) {
            target.removeOnAttachStateChangeListener(listener);
        }
    }

    @Override
    public void removeOnLayoutChangeListener(OnLayoutChangeListener listener) {
        if (target != null) {
            target.removeOnLayoutChangeListener(listener);
        }
    }

    @Override
    public void requestApplyInsets() {
        if (target != null) {
            target.requestApplyInsets();
        }
    }

    // Deprecated in View; forwarded the same way as requestApplyInsets above.
    @Override
    @Deprecated
    public void requestFitSystemWindows() {
        if (target != null) {
            target.requestFitSystemWindows();
        }
    }

    // View's other requestFocus overloads funnel into this one, so they reach the target too; true
    // when the target took focus.
    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        if (target == null) return super.requestFocus(direction, previouslyFocusedRect);
        return target.requestFocus(direction, previouslyFocusedRect);
    }

    // Runs View's own logic first so the wrapper is flagged and the request climbs its parent
    // chain, letting a later pass call onLayout, the only place the target gets its bounds; the
    // target is flagged afterwards as well.
    @Override
    public void requestLayout() {
        super.requestLayout();
        if (target != null) {
            target.requestLayout();
        }
    }

    // The rectangle is in the target's coordinates and is passed up the target's parents for
    // scrolling into view; true when a parent scrolled.
    @Override
    public boolean requestRectangleOnScreen(Rect rectangle, boolean immediate) {
        if (target == null) return super.requestRectangleOnScreen(rectangle, immediate);
        return target.requestRectangleOnScreen(rectangle, immediate);
    }

    @Override
    public boolean requestRectangleOnScreen(Rect rectangle) {
        if (target == null) return super.requestRectangleOnScreen(rectangle);
        return target.requestRectangleOnScreen(rectangle);
    }

    // State is restored into the target, keyed by the target's id, so the container should come
    // from saveHierarchyState below.
    @Override
    public void restoreHierarchyState(SparseArray<Parcelable> container) {
        if (target != null) {
            target.restoreHierarchyState(container);
        }
    }

    // Saves the target's state under the target's id; with no target nothing is written and the
    // container gets no entry for this view.
    @Override
    public void saveHierarchyState(SparseArray<Parcelable> container) {
        if (target != null) {
            target.saveHierarchyState(container);
        }
    }

    // when is an uptime in milliseconds, as Drawable callbacks use; the runnable is scheduled on
    // the target.
    @Override
    public void scheduleDrawable(Drawable who, Runnable what, long when) {
        if (target != null) {
            target.scheduleDrawable(who, what, when);
        }
    }

    // Shifts the target's content: scrollBy(0, 30) on a target at scrollY 20 moves it to 50. The
    // wrapper's own scroll offset is not changed here.
    @Override
    public void scrollBy(int x, int y) {
        if (target != null) {
            target.scrollBy(x, y);
        }
    }

    @Override
    public void scrollTo(int x, int y) {
        if (target != null) {
            target.scrollTo(x, y);
        }
    }

    // The event is raised from the target, so services see the target as its source.
    @Override
    public void sendAccessibilityEvent(int eventType) {
        if (target != null) {
            target.sendAccessibilityEvent(eventType);
        }
    }

    @Override
    public void sendAccessibilityEventUnchecked(AccessibilityEvent event) {
        if (target != null) {
            target.sendAccessibilityEventUnchecked(event);
        }
    }

    // The delegate is installed on the target only.
    @Override
    public void setAccessibilityDelegate(AccessibilityDelegate delegate) {
        if (target != null) {
            target.setAccessibilityDelegate(delegate);
        }
    }

    @Override
    public void setAccessibilityLiveRegion(int mode) {
        if (target != null) {
            target.setAccessibilityLiveRegion(mode);
        }
    }

    @Override
    public void setActivated(boolean activated) {
        if (target != null) {
            target.setActivated(activated);
        }
    }

    // With no target the value is dropped and getAlpha above still returns the wrapper's own.
    @Override
    public void setAlpha(float alpha) {
        if (target != null) {
            target.setAlpha(alpha);
        }
    }

    @Override
    public void setAnimation(Animation animation) {
        if (target != null) {
            target.setAnimation(animation);
        }
    }

    // The background setters here change only the target's background, which is what draw shows in
    // the wrapper's place.
    @Override
    public void setBackground(Drawable background) {
        if (target != null) {
            target.setBackground(background);
        }
    }

    @Override
    public void setBackgroundColor(int color) {
        if (target != null) {
            target.setBackgroundColor(color);
        }
    }

    @Override
    @Deprecated
    public void setBackgroundDrawable(Drawable background) {
        if (target != null) {
            target.setBackgroundDrawable(background);
        }
    }

    // A resid of 0 clears the target's background.
    @Override
    public void setBackgroundResource(int resid) {
        if (target != null) {
            target.setBackgroundResource(resid);
        }
    }

    @Override
    public void setCameraDistance(float distance) {
        if (target != null) {
            target.setCameraDistance(distance);
        }
    }

    // Clickability goes to the target, whose onTouchEvent, reached through dispatchTouchEvent,
    // decides clicks from its own flag.
    @Override
    public void setClickable(boolean clickable) {
        if (target != null) {
            target.setClickable(clickable);
        }
    }

    // null removes the target's clip.
    @Override
    public void setClipBounds(Rect clipBounds) {
        if (target != null) {
            target.setClipBounds(clipBounds);
        }
    }

    @Override
    public void setContentDescription(CharSequence contentDescription) {
        if (target != null) {
            target.setContentDescription(contentDescription);
        }
    }

    @Override
    public void setDrawingCacheBackgroundColor(int color) {
        if (target != null) {
            target.setDrawingCacheBackgroundColor(color);
        }
    }

    @Override
    public void setDrawingCacheEnabled(boolean enabled) {
        if (target != null) {
            target.setDrawingCacheEnabled(enabled);
        }
    }

    @Override
    public void setDrawingCacheQuality(int quality) {
        if (target != null) {
            target.setDrawingCacheQuality(quality);
        }
    }

    // The target copies drawable state from its own parent, not from the wrapper's.
    @Override
    public void setDuplicateParentStateEnabled(boolean enabled) {
        if (target != null) {
            target.setDuplicateParentStateEnabled(enabled);
        }
    }

    // A disabled target that is clickable still consumes touches but fires no clicks; its answer
    // returns through dispatchTouchEvent either way.
    @Override
    public void setEnabled(boolean enabled) {
        if (target != null) {
            target.setEnabled(enabled);
        }
    }

    @Override
    public void setFadingEdgeLength(int length) {
        if (target != null) {
            target.setFadingEdgeLength(length);
        }
    }

    @Override
    public void setFilterTouchesWhenObscured(boolean enabled) {
        if (target != null) {
            target.setFilterTouchesWhenObscured(enabled);
        }
    }

    @Override
    public void setFitsSystemWindows(boolean fitSystemWindows) {
        if (target != null) {
            target.setFitsSystemWindows(fitSystemWindows);
        }
    }

    // Only the target becomes focusable; focus search through addFocusables above finds the
    // target, never the wrapper.
    @Override
    public void setFocusable(boolean focusable) {
        if (target != null) {
            target.setFocusable(focusable);
        }
    }

    @Override
    public void setFocusableInTouchMode(boolean focusableInTouchMode) {
        if (target != null) {
            target.setFocusableInTouchMode(focusableInTouchMode);
        }
    }

    @Override
    public void setHapticFeedbackEnabled(boolean hapticFeedbackEnabled) {
        if (target != null) {
            target.setHapticFeedbackEnabled(hapticFeedbackEnabled);
        }
    }

    // View counts these calls, so each true must be matched by a false before the target stops
    // reporting transient state.
    @Override
    public void setHasTransientState(boolean hasTransientState) {
        if (target != null) {
            target.setHasTransientState(hasTransientState);
        }
    }

    @Override
    public void setHorizontalFadingEdgeEnabled(boolean horizontalFadingEdgeEnabled) {
        if (target != null) {
            target.setHorizontalFadingEdgeEnabled(horizontalFadingEdgeEnabled);
        }
    }

    @Override
    public void setHorizontalScrollBarEnabled(boolean horizontalScrollBarEnabled) {
        if (target != null) {
            target.setHorizontalScrollBarEnabled(horizontalScrollBarEnabled);
        }
    }

    @Override
    public void setHovered(boolean hovered) {
        if (target != null) {
            target.setHovered(hovered);
        }
    }

    // The id lands on the target and getId above reads it back; with no target it is dropped and
    // the wrapper keeps View.NO_ID.
    @Override
    public void setId(int id) {
        if (target != null) {
            target.setId(id);
        }
    }

    @Override
    public void setImportantForAccessibility(int mode) {
        if (target != null) {
            target.setImportantForAccessibility(mode);
        }
    }

    @Override
    public void setKeepScreenOn(boolean keepScreenOn) {
        if (target != null) {
            target.setKeepScreenOn(keepScreenOn);
        }
    }

    @Override
    public void setLabelFor(int id) {
        if (target != null) {
            target.setLabelFor(id);
        }
    }

    // Takes effect only when the target already has a layer type set through setLayerType below.
    @Override
    public void setLayerPaint(Paint paint) {
        if (target != null) {
            target.setLayerPaint(paint);
        }
    }

    @Override
    public void setLayerType(int layerType, Paint paint) {
        if (target != null) {
            target.setLayerType(layerType, paint);
        }
    }

    @Override
    public void setLayoutDirection(int layoutDirection) {
        if (target != null) {
            target.setLayoutDirection(layoutDirection);
        }
    }

    // target.setLayoutParams requests layout on the target and its parents; the wrapper's parent,
    // which reads these params through getLayoutParams above, is reached only through a separate
    // requestLayout on the wrapper.
    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        if (target != null) {
            target.setLayoutParams(params);
        }
    }

    @Override
    public void setLongClickable(boolean longClickable) {
        if (target != null) {
            target.setLongClickable(longClickable);
        }
    }

    @Override
    public void setMinimumHeight(int minHeight) {
        if (target != null) {
            target.setMinimumHeight(minHeight);
        }
    }

    @Override
    public void setMinimumWidth(int minWidth) {
        if (target != null) {
            target.setMinimumWidth(minWidth);
        }
    }

    // The next-focus setters store ids on the target, and View.NO_ID leaves the choice to normal
    // focus search.
    @Override
    public void setNextFocusDownId(int nextFocusDownId) {
        if (target != null) {
            target.setNextFocusDownId(nextFocusDownId);
        }
    }

    @Override
    public void setNextFocusForwardId(int nextFocusForwardId) {
        if (target != null) {
            target.setNextFocusForwardId(nextFocusForwardId);
        }
    }

    @Override
    public void setNextFocusLeftId(int nextFocusLeftId) {
        if (target != null) {
            target.setNextFocusLeftId(nextFocusLeftId);
        }
    }

    @Override
    public void setNextFocusRightId(int nextFocusRightId) {
        if (target != null) {
            target.setNextFocusRightId(nextFocusRightId);
        }
    }

    @Override
    public void setNextFocusUpId(int nextFocusUpId) {
        if (target != null) {
            target.setNextFocusUpId(nextFocusUpId);
        }
    }

    @Override
    public void setOnApplyWindowInsetsListener(OnApplyWindowInsetsListener listener) {
        if (target != null) {
            target.setOnApplyWindowInsetsListener(listener);
        }
    }

    // View also makes the target clickable when a listener is set, so clicks on the wrapper reach
    // this listener through the target's touch handling.
    @Override
    public void setOnClickListener(OnClickListener l) {
        if (target != null) {
            target.setOnClickListener(l);
        }
    }

    @Override
    public void setOnCreateContextMenuListener(OnCreateContextMenuListener l) {
        if (target != null) {
            target.setOnCreateContextMenuListener(l);
        }
    }

    @Override
    public void setOnDragListener(OnDragListener l) {
        if (target != null) {
            target.setOnDragListener(l);
        }
    }

    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener l) {
        if (target != null) {
            target.setOnFocusChangeListener(l);
        }
    }

    @Override
    public void setOnGenericMotionListener(OnGenericMotionListener l) {
        if (target != null) {
            target.setOnGenericMotionListener(l);
        }
    }

    @Override
    public void setOnHoverListener(OnHoverListener l) {
        if (target != null) {
            target.setOnHoverListener(l);
        }
    }

    @Override
    public void setOnKeyListener(OnKeyListener l) {
        if (target != null) {
            target.setOnKeyListener(l);
        }
    }

    // View also makes the target long-clickable when a listener is set.
    @Override
    public void setOnLongClickListener(OnLongClickListener l) {
        if (target != null) {
            target.setOnLongClickListener(l);
        }
    }

    @Override
    public void setOnSystemUiVisibilityChangeListener(OnSystemUiVisibilityChangeListener l) {
        if (target != null) {
            target.setOnSystemUiVisibilityChangeListener(l);
        }
    }

    // The listener sees events first in the target's dispatchTouchEvent; returning true keeps them
    // from the target's onTouchEvent.
    @Override
    public void setOnTouchListener(OnTouchListener l) {
        if (target != null) {
            target.setOnTouchListener(l);
        }
    }

    @Override
    public void setOverScrollMode(int overScrollMode) {
        if (target != null) {
            target.setOverScrollMode(overScrollMode);
        }
    }

    // Padding in pixels on the target: setPadding(8, 8, 8, 8) leaves a 100x50 target a content
    // area of 84x34.
    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        if (target != null) {
            target.setPadding(left, top, right, bottom);
        }
    }

    // start and end become left and right according to the target's resolved layout direction.
    @Override
    public void setPaddingRelative(int start, int top, int end, int bottom) {
        if (target != null) {
            target.setPaddingRelative(start, top, end, bottom);
        }
    }

    @Override
    public void setPivotX(float pivotX) {
        if (target != null) {
            target.setPivotX(pivotX);
        }
    }

    @Override
    public void setPivotY(float pivotY) {
        if (target != null) {
            target.setPivotY(pivotY);
        }
    }

    @Override
    public void setPressed(boolean pressed) {
        if (target != null) {
            target.setPressed(pressed);
        }
    }

    // Degrees clockwise around the target's pivot, read back by getRotation above.
    @Override
    public void setRotation(float rotation) {
        if (target != null) {
            target.setRotation(rotation);
        }
    }

    @Override
    public void setRotationX(float rotationX) {
        if (target != null) {
            target.setRotationX(rotationX);
        }
    }

    @Override
    public void setRotationY(float rotationY) {
        if (target != null) {
            target.setRotationY(rotationY);
        }
    }

    // With saving disabled on the target, saveHierarchyState above writes nothing for it.
    @Override
    public void setSaveEnabled(boolean enabled) {
        if (target != null) {
            target.setSaveEnabled(enabled);
        }
    }

    @Override
    public void setSaveFromParentEnabled(boolean enabled) {
        if (target != null) {
            target.setSaveFromParentEnabled(enabled);
        }
    }

    @Override
    public void setScaleX(float scaleX) {
        if (target != null) {
            target.setScaleX(scaleX);
        }
    }

    @Override
    public void setScaleY(float scaleY) {
        if (target != null) {
            target.setScaleY(scaleY);
        }
    }

    @Override
    public void setScrollBarDefaultDelayBeforeFade(int scrollBarDefaultDelayBeforeFade) {
        if (target != null) {
            target.setScrollBarDefaultDelayBeforeFade(scrollBarDefaultDelayBeforeFade);
        }
    }

    @Override
    public void setScrollBarFadeDuration(int scrollBarFadeDuration) {
        if (target != null) {
            target.setScrollBarFadeDuration(scrollBarFadeDuration);
        }
    }

    @Override
    public void setScrollBarSize(int scrollBarSize) {
        if (target != null) {
            target.setScrollBarSize(scrollBarSize);
        }
    }

    @Override
    public void setScrollBarStyle(int style) {
        if (target != null) {
            target.setScrollBarStyle(style);
        }
    }

    @Override
    public void setScrollContainer(boolean isScrollContainer) {
        if (target != null) {
            target.setScrollContainer(isScrollContainer);
        }
    }

    // Same as scrollTo with the target's current scrollY.
    @Override
    public void setScrollX(int value) {
        if (target != null) {
            target.setScrollX(value);
        }
    }

    @Override
    public void setScrollY(int value) {
        if (target != null) {
            target.setScrollY(value);
        }
    }

    @Override
    public void setScrollbarFadingEnabled(boolean fadeScrollbars) {
        if (target != null) {
            target.setScrollbarFadingEnabled(fadeScrollbars);
        }
    }

    @Override
    public void setSelected(boolean selected) {
        if (target != null) {
            target.setSelected(selected);
        }
    }

    @Override
    public void setSoundEffectsEnabled(boolean soundEffectsEnabled) {
        if (target != null) {
            target.setSoundEffectsEnabled(soundEffectsEnabled);
        }
    }

    @Override
    public void setSystemUiVisibility(int visibility) {
        if (target != null) {
            target.setSystemUiVisibility(visibility);
        }
    }

    // View throws IllegalArgumentException for keys that are not application resource ids, so key
    // should come from resources.
    @Override
    public void setTag(int key, Object tag) {
        if (target != null) {
            target.setTag(key, tag);
        }
    }

    @Override
    public void setTag(Object tag) {
        if (target != null) {
            target.setTag(tag);
        }
    }

    @Override
    public void setTextAlignment(int textAlignment) {
        if (target != null) {
            target.setTextAlignment(textAlignment);
        }
    }

    @Override
    public void setTextDirection(int textDirection) {
        if (target != null) {
            target.setTextDirection(textDirection);
        }
    }

    @Override
    public void setTouchDelegate(TouchDelegate delegate) {
        if (target != null) {
            target.setTouchDelegate(delegate);
        }
    }

    // Moves the target inside the wrapper's slot without a new layout; getX above then reports
    // left plus this amount.
    @Override
    public void setTranslationX(float translationX) {
        if (target != null) {
            target.setTranslationX(translationX);
        }
    }

    @Override
    public void setTranslationY(float translationY) {
        if (target != null) {
            target.setTranslationY(translationY);
        }
    }

    @Override
    public void setVerticalFadingEdgeEnabled(boolean verticalFadingEdgeEnabled) {
        if (target != null) {
            target.setVerticalFadingEdgeEnabled(verticalFadingEdgeEnabled);
        }
    }

    @Override
    public void setVerticalScrollBarEnabled(boolean verticalScrollBarEnabled) {
        if (target != null) {
            target.setVerticalScrollBarEnabled(verticalScrollBarEnabled);
        }
    }

    @Override
    public void setVerticalScrollbarPosition(int position) {
        if (target != null) {
            target.setVerticalScrollbarPosition(position);
        }
    }

    // Stored on the target and read back by getVisibility above; the wrapper's own visibility flag
    // is not changed by this call.
    @Override
    public void setVisibility(int visibility) {
        if (target != null) {
            target.setVisibility(visibility);
        }
    }

    @Override
    public void setWillNotCacheDrawing(boolean willNotCacheDrawing) {
        if (target != null) {
            target.setWillNotCacheDrawing(willNotCacheDrawing);
        }
    }

    // Only the target's flag changes; willNotDraw below reads it back.
    @Override
    public void setWillNotDraw(boolean willNotDraw) {
        if (target != null) {
            target.setWillNotDraw(willNotDraw);
        }
    }

    // View sets translationX so that left plus translation equals x: setX(30) on a target with
    // left 10 gives translationX 20.
    @Override
    public void setX(float x) {
        if (target != null) {
            target.setX(x);
        }
    }

    @Override
    public void setY(float y) {
        if (target != null) {
            target.setY(y);
        }
    }

    @Override
    public boolean showContextMenu() {
        if (target == null) return super.showContextMenu();
        return target.showContextMenu();
    }

    // The mode is started from the target's parent chain; null when nothing there starts one.
    @Override
    public ActionMode startActionMode(ActionMode.Callback callback) {
        if (target == null) return super.startActionMode(callback);
        return target.startActionMode(callback);
    }

    @Override
    public void startAnimation(Animation animation) {
        if (target != null) {
            target.startAnimation(animation);
        }
    }

    // Logs and debuggers show the target's description for the wrapper; getView gives the target
    // itself.
    @Override
    public String toString() {
        if (target == null) return super.toString();
        return target.toString();
    }

    @Override
    public void unscheduleDrawable(Drawable who, Runnable what) {
        if (target != null) {
            target.unscheduleDrawable(who, what);
        }
    }

    @Override
    public void unscheduleDrawable(Drawable who) {
        if (target != null) {
            target.unscheduleDrawable(who);
        }
    }

    @Override
    public boolean willNotCacheDrawing() {
        if (target == null) return super.willNotCacheDrawing();
        return target.willNotCacheDrawing();
    }

    // Reports the target's skip-drawing flag as set through setWillNotDraw above; with no target
    // the wrapper's own flag is read.
    @Override
    public boolean willNotDraw() {
        if (target == null) return super.willNotDraw();
        return target.willNotDraw();
    }
}
