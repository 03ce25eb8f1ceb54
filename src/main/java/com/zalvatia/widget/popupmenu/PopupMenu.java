/*
 * Wraps the platform popup menu anchored to a view and relays its item clicks to this package's
 * listener interface. Items are added through getMenu before show. The platform callback reads the
 * listener on each click, so it may be set or replaced at any time.
 */
package com.zalvatia.widget.popupmenu;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

/**
 * A menu that pops up anchored to a view (built on the platform popup menu).
 */
public class PopupMenu {

    private final android.widget.PopupMenu mPopupMenu;
    private OnMenuItemClickListener mListener;

    public PopupMenu(Context context, View anchor) {
        mPopupMenu = new android.widget.PopupMenu(context, anchor);
        mPopupMenu.setOnMenuItemClickListener(new android.widget.PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // With no listener set, a click is reported as not handled.
                return mListener != null && mListener.onMenuItemClick(item);
            }
        });
    }

    public Menu getMenu() {
        return mPopupMenu.getMenu();
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        mListener = listener;
    }

    public void show() {
        mPopupMenu.show();
    }

    public void dismiss() {
        mPopupMenu.dismiss();
    }
}
