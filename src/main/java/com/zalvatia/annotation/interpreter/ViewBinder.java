/*
 * Binds view annotations by reflection against a view tree. doBind walks the handler's own class
 * and each parent up to the first platform class. It fills BindView and BindViewModule fields,
 * then hooks BindClick and BindLongClick methods to their views, and last calls BindAfterViews
 * methods. A module field gets a new object from its best-scoring constructor, and doBind then
 * runs on that module, so modules nest. Injecter shares chainOf, methodsOf, invoke and set, so
 * both classes see the same members, call methods the same way and set fields the same way.
 */
package com.zalvatia.annotation.interpreter;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.zalvatia.activity.framework.AfActivity;
import com.zalvatia.activity.framework.AfView;
import com.zalvatia.activity.framework.AfViewable;
import com.zalvatia.annotation.view.BindAfterViews;
import com.zalvatia.annotation.view.BindClick;
import com.zalvatia.annotation.view.BindLongClick;
import com.zalvatia.annotation.view.BindView;
import com.zalvatia.annotation.view.BindViewModule;
import com.zalvatia.application.AfExceptionHandler;
import com.zalvatia.fragment.AfTabFragment;
import com.zalvatia.layoutbind.framework.AfViewDelegate;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Binds the view annotations of a handler (page, dialog, list item or view module) to a view tree:
 * {@link BindView}, {@link BindViewModule}, {@link BindClick}, {@link BindLongClick}, then calls the
 * {@link BindAfterViews} methods. A missing view or a wrong type is logged and the field left as it is.
 */
public class ViewBinder {

    private static final String TAG = "ViewBinder";

    public static void doBind(Object handler, AfViewable root) {
        if (handler == null || root == null) {
            return;
        }
        // Own class first, parents after, as Injecter does.
        List<Class<?>> chain = chainOf(handler.getClass());
        for (Class<?> clazz : chain) {
            for (Field field : clazz.getDeclaredFields()) {
                if (field.isAnnotationPresent(BindView.class)) {
                    bindView(handler, field, field.getAnnotation(BindView.class).value(), root);
                } else if (field.isAnnotationPresent(BindViewModule.class)) {
                    bindModule(handler, field, field.getAnnotation(BindViewModule.class).value(), root);
                }
            }
        }
        for (Method method : methodsOf(chain)) {
            if (method.isAnnotationPresent(BindClick.class)) {
                bindClick(handler, method, method.getAnnotation(BindClick.class).value(), root);
            }
            if (method.isAnnotationPresent(BindLongClick.class)) {
                bindLongClick(handler, method, method.getAnnotation(BindLongClick.class).value(), root);
            }
        }
        // base classes first, so a subclass runs after the set-up of its parents
        List<Method> after = new ArrayList<>();
        for (Method method : methodsOf(chain)) {
            if (method.isAnnotationPresent(BindAfterViews.class)) {
                // Inserting at the front reverses the list, and methodsOf puts the handler's own
                // class first, so this puts parent classes first.
                after.add(0, method);
            }
        }
        for (Method method : after) {
            try {
                // One failing method does not stop the ones after it.
                invoke(handler, method);
            } catch (Throwable e) {
                AfExceptionHandler.handle(e, "ViewBinder @BindAfterViews " + method);
            }
        }
    }

    /** The handler's classes from its own up to the first android/java class. */
    static List<Class<?>> chainOf(Class<?> clazz) {
        List<Class<?>> chain = new ArrayList<>();
        // Stops at null too, which getSuperclass gives above Object.
        while (clazz != null && !isSystemClass(clazz)) {
            chain.add(clazz);
            clazz = clazz.getSuperclass();
        }
        return chain;
    }

    static boolean isSystemClass(Class<?> clazz) {
        String name = clazz.getName();
        // Matched by package prefix only.
        return name.startsWith("android.") || name.startsWith("java.") || name.startsWith("javax.")
                || name.startsWith("dalvik.") || name.startsWith("kotlin.");
    }

    /** The declared methods of the chain, leaving out those overridden lower in the chain. */
    static List<Method> methodsOf(List<Class<?>> chain) {
        List<Method> methods = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (Class<?> clazz : chain) {
            for (Method method : clazz.getDeclaredMethods()) {
                // Skips compiler-made bridge and synthetic methods, so a generic override is not
                // seen twice.
                if (method.isBridge() || method.isSynthetic()) {
                    continue;
                }
                // Private methods do not override, so each is kept even when a parent declares one
                // with the same signature.
                if (!Modifier.isPrivate(method.getModifiers())) {
                    // A key such as "onClick[class android.view.View]": name plus parameter types,
                    // so overloads stay distinct and only the lowest override is kept.
                    String sign = method.getName() + java.util.Arrays.toString(method.getParameterTypes());
                    if (!seen.add(sign)) {
                        continue;
                    }
                }
                methods.add(method);
            }
        }
        return methods;
    }

    /** Invokes the method, passing the arguments it takes (none, or the given ones), unwrapping its exception. */
    static Object invoke(Object handler, Method method, Object... args) throws Throwable {
        method.setAccessible(true);
        try {
            // A method with no parameters is called without arguments, so a click handler may take
            // the View or nothing.
            if (method.getParameterTypes().length == 0) {
                return method.invoke(handler);
            }
            return method.invoke(handler, args);
        } catch (InvocationTargetException e) {
            // Rethrows the method's own exception, so callers report the real error and not the
            // reflection wrapper.
            throw e.getCause() != null ? e.getCause() : e;
        }
    }

    /** The top view of a viewable, when it is known. */
    static View rootView(AfViewable root) {
        if (root instanceof AfView) {
            return ((AfView) root).getView();
        } else if (root instanceof AfActivity) {
            AfActivity activity = (AfActivity) root;
            // An activity's own root view is used before its window's decor view.
            if (activity.mRootView != null) {
                return activity.mRootView;
            }
            return activity.getWindow() == null ? null : activity.getWindow().getDecorView();
        } else if (root instanceof AfTabFragment) {
            return ((AfTabFragment) root).mRootView;
        } else if (root instanceof View) {
            return (View) root;
        }
        return null;
    }

    private static void bindView(Object handler, Field field, int id, AfViewable root) {
        Class<?> type = field.getType();
        View view;
        // An id of 0 means find by type first, then by the field's name.
        if (id != 0) {
            view = root.findViewByID(id);
        } else {
            // The first view of the field's type, depth first, so with two TextViews an id-less
            // TextView field gets the first one met.
            view = findByType(rootView(root), type);
            if (view == null) {
                // Looks up an id resource named like the field, e.g. a field mTitle looks up the
                // id "mTitle"; 0 means none.
                int named = idOfName(root, field.getName());
                view = named == 0 ? null : root.findViewByID(named);
            }
        }
        if (view == null) {
            Log.w(TAG, "no view for " + field + (id != 0 ? " id=0x" + Integer.toHexString(id) : ""));
        } else if (!type.isInstance(view)) {
            Log.w(TAG, "view " + view + " does not fit " + field);
        } else {
            set(handler, field, view);
        }
    }

    /** The first view of this type in the tree, depth first, the root included. */
    static View findByType(View view, Class<?> type) {
        if (view == null) {
            return null;
        }
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findByType(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static int idOfName(AfViewable root, String name) {
        try {
            Context context = root.getContext();
            return context.getResources().getIdentifier(name, "id", context.getPackageName());
        } catch (Throwable e) {
            return 0;
        }
    }

    /**
     * Builds a module of the field type. The constructor is chosen by what it takes: the page
     * (any type the root is an instance of, such as AfViewable or AfPageable), the id when one is
     * given, the module's view (the view with that id, or the page's top view), or a Context.
     * With an id, constructors that take it are preferred; without one, those taking the page.
     */
    private static void bindModule(Object handler, Field field, int id, AfViewable root) {
        // The module's view: the view with the id, or else the page's top view; either may be
        // null.
        View view = id != 0 ? root.findViewByID(id) : rootView(root);
        Constructor<?> best = null;
        Object[] bestArgs = null;
        int bestScore = Integer.MAX_VALUE;
        for (Constructor<?> ctor : field.getType().getDeclaredConstructors()) {
            Class<?>[] params = ctor.getParameterTypes();
            // Only constructors with one or two parameters are considered.
            if (params.length == 0 || params.length > 2) {
                continue;
            }
            Object[] args = new Object[params.length];
            int score = 0;
            boolean usesId = false;
            // Stops as soon as a parameter cannot be served, shown by args becoming null.
            for (int i = 0; i < params.length && args != null; i++) {
                Class<?> p = params[i];
                // An int parameter can only take a nonzero id.
                if (p == int.class || p == Integer.class) {
                    if (id == 0) {
                        args = null;
                    } else {
                        args[i] = id;
                        usesId = true;
                    }
                } else if (p.isInstance(root) && !View.class.isAssignableFrom(p)) {
                    args[i] = root;
                } else if (View.class.isAssignableFrom(p) && p.isInstance(view)) {
                    args[i] = view;
                    // Scores: view 1, context 2, and 4 more when an id is given but not taken;
                    // lowest wins. With an id, (AfViewable, int) scores 0, (View) 5, (Context) 6.
                    // Without one, (AfPageable) 0, (View) 1, (Context) 2.
                    score += 1;
                } else if (Context.class.isAssignableFrom(p) && p.isInstance(root.getContext())) {
                    args[i] = root.getContext();
                    score += 2;
                } else {
                    args = null;
                }
            }
            if (args == null) {
                continue;
            }
            if (id != 0 && !usesId) {
                score += 4;
            }
            // Strictly lower, so on equal scores the constructor met first stays.
            if (score < bestScore) {
                best = ctor;
                bestArgs = args;
                bestScore = score;
            }
        }
        if (best == null) {
            Log.w(TAG, "no usable constructor for module " + field);
            return;
        }
        try {
            best.setAccessible(true);
            Object module = best.newInstance(bestArgs);
            set(handler, field, module);
            // the module's own annotations, against its own view when it has one
            AfViewable inner = root;
            // A delegate without a view falls through to the checks below, as does any other
            // module.
            if (module instanceof AfViewDelegate && ((AfViewDelegate) module).getView() != null) {
                inner = new AfView(((AfViewDelegate) module).getView());
            } else if (module instanceof AfViewable) {
                inner = (AfViewable) module;
            }
            // Recurses, so a module's own BindViewModule fields are built and bound the same way.
            doBind(module, inner);
        } catch (InvocationTargetException e) {
            // Reports the constructor's own exception rather than the reflection wrapper.
            AfExceptionHandler.handle(e.getCause() != null ? e.getCause() : e, "ViewBinder module " + field);
        } catch (Throwable e) {
            AfExceptionHandler.handle(e, "ViewBinder module " + field);
        }
    }

    private static void bindClick(final Object handler, final Method method, int[] ids, AfViewable root) {
        // Each id gets its own listener, all calling the same method.
        for (int id : ids) {
            View view = root.findViewByID(id);
            if (view == null) {
                Log.w(TAG, "no view for click " + method + " id=0x" + Integer.toHexString(id));
                continue;
            }
            // Replaces any click listener the view already had.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Passes the clicked view; the method may also take no arguments.
                        invoke(handler, method, v);
                    } catch (Throwable e) {
                        AfExceptionHandler.handle(e, "ViewBinder @BindClick " + method);
                    }
                }
            });
        }
    }

    private static void bindLongClick(final Object handler, final Method method, int[] ids, AfViewable root) {
        for (int id : ids) {
            View view = root.findViewByID(id);
            if (view == null) {
                Log.w(TAG, "no view for long click " + method + " id=0x" + Integer.toHexString(id));
                continue;
            }
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    try {
                        Object result = invoke(handler, method, v);
                        // Only a Boolean false leaves the long click unconsumed; a void method
                        // (null result) or any other result counts as handled.
                        return !(result instanceof Boolean) || (Boolean) result;
                    } catch (Throwable e) {
                        AfExceptionHandler.handle(e, "ViewBinder @BindLongClick " + method);
                        // A failing method still consumes the long click.
                        return true;
                    }
                }
            });
        }
    }

    /**
     * Failures are logged, not thrown, and the field keeps its old value.
     */
    static void set(Object handler, Field field, Object value) {
        try {
            field.setAccessible(true);
            field.set(handler, value);
        } catch (Throwable e) {
            Log.w(TAG, "cannot set " + field, e);
        }
    }
}
