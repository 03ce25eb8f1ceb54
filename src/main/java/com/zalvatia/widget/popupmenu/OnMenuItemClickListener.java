package com.zalvatia.widget.popupmenu;

import android.view.MenuItem;

/**
 * Receives the item chosen in a PopupMenu.
 */
public interface OnMenuItemClickListener {
    /**
     * Return true when the click is handled; the value goes back to the platform menu.
     */
    boolean onMenuItemClick(MenuItem item);
}
