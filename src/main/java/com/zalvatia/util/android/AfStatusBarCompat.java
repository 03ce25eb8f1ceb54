package com.zalvatia.util.android;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

/**
 * Room for the status bar when a window draws under it (translucent status bar or a
 * layout-fullscreen decor).
 */
public class AfStatusBarCompat {

    private AfStatusBarCompat() {
    }

    /**
     * Adds the status bar's height to the view's top padding when its window draws under the
     * status bar. root=true: a root view, only the padding grows; root=false: a bar of fixed
     * height, which also grows by that much.
     */
    public static void compatPadding(View view, boolean root) {
        // The translucent status bar exists from KitKat; earlier windows never draw under it.
        if (view == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || !isUnderStatusBar(view)) {
            return;
        }
        int height = getStatusBarHeight(view.getContext());
        // Each call adds the height again, so call it once per view.
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop() + height,
                view.getPaddingRight(), view.getPaddingBottom());
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Only a fixed positive height grows. wrap_content (-2) and match_parent (-1) are left as
        // they are, and the padding alone enlarges a wrap_content view.
        if (!root && params != null && params.height > 0) {
            params.height += height;
            view.setLayoutParams(params);
        }
    }

    public static int getStatusBarHeight(Context context) {
        // Looks up the platform dimen by name; 0 when the resource is absent.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    private static boolean isUnderStatusBar(View view) {
        Activity activity = findActivity(view.getContext());
        if (activity == null) {
            return false;
        }
        int flags = activity.getWindow().getAttributes().flags;
        int ui = activity.getWindow().getDecorView().getSystemUiVisibility();
        // Either the window flag or the decor's layout-fullscreen flag puts content under the
        // status bar.
        return (flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0
                || (ui & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) != 0;
    }

    private static Activity findActivity(Context context) {
        // Walks wrapper contexts, such as a themed wrapper around the activity. An application
        // context gives null, and so no padding.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
