package com.zalvatia.activity.framework;

import android.content.Context;
import android.view.View;

/**
 * Something that holds a view tree: views are found by id inside it.
 */
public interface AfViewable {

    /** The view with this id, or null. */
    View findViewByID(int id);

    /** The view with this id when it is of the given type, otherwise null. */
    <T extends View> T findViewById(int id, Class<T> clazz);

    /**
     * ViewBinder looks up ids named after fields through this context's resources.
     */
    Context getContext();
}
