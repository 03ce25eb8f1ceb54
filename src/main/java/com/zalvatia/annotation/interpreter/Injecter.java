/*
 * Reads injection annotations by reflection and fills fields in place. doInject first picks one
 * context for the handler, then walks its class and each parent class until a platform class, as
 * ViewBinder.chainOf gives them. A field with several annotations is handled for the first match
 * only, in the order Inject, InjectExtra, InjectSystem. A failing field is reported and the rest
 * go on. Last, each InjectDelayed method is posted to the main thread, and when it runs it is
 * skipped if its page is recycled by then.
 */
package com.zalvatia.annotation.interpreter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.zalvatia.activity.framework.AfPageable;
import com.zalvatia.annotation.inject.Inject;
import com.zalvatia.annotation.inject.InjectDelayed;
import com.zalvatia.annotation.inject.InjectExtra;
import com.zalvatia.annotation.inject.InjectSystem;
import com.zalvatia.application.AfApplication;
import com.zalvatia.application.AfExceptionHandler;
import com.zalvatia.caches.AfPrivateCaches;
import com.zalvatia.feature.AfJsoner;
import com.zalvatia.thread.AfDispatch;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Fills the {@link Inject}, {@link InjectExtra} and {@link InjectSystem} fields of a handler
 * (activity, fragment, dialog or any object) and schedules its {@link InjectDelayed} methods.
 */
public class Injecter {

    private static final String TAG = "Injecter";

    public static void doInject(Object handler) {
        if (handler == null) {
            return;
        }
        // Falls back to the application when the handler is no Context, Fragment or Dialog, or
        // when a fragment is not attached yet and getActivity is null.
        Context context = contextOf(handler);
        List<Class<?>> chain = ViewBinder.chainOf(handler.getClass());
        for (Class<?> clazz : chain) {
            for (Field field : clazz.getDeclaredFields()) {
                try {
                    if (field.isAnnotationPresent(Inject.class)) {
                        // An empty value asks for the default private cache.
                        injectField(handler, field, field.getAnnotation(Inject.class).value(), context);
                    } else if (field.isAnnotationPresent(InjectExtra.class)) {
                        injectExtra(handler, field, field.getAnnotation(InjectExtra.class));
                    } else if (field.isAnnotationPresent(InjectSystem.class)) {
                        injectSystem(handler, field, field.getAnnotation(InjectSystem.class).value(), context);
                    }
                } catch (Throwable e) {
                    AfExceptionHandler.handle(e, "Injecter " + field);
                }
            }
        }
        // methodsOf drops a parent method overridden lower down, so only the override's own
        // annotation counts: an unannotated override is not scheduled.
        for (Method method : ViewBinder.methodsOf(chain)) {
            if (method.isAnnotationPresent(InjectDelayed.class)) {
                delay(handler, method, method.getAnnotation(InjectDelayed.class).value());
            }
        }
    }

    private static Context contextOf(Object handler) {
        Context context = null;
        if (handler instanceof Context) {
            context = (Context) handler;
        } else if (handler instanceof Fragment) {
            context = ((Fragment) handler).getActivity();
        } else if (handler instanceof Dialog) {
            context = ((Dialog) handler).getContext();
        }
        return context != null ? context : AfApplication.getApp();
    }

    private static void injectField(Object handler, Field field, String value, Context context) throws Exception {
        Class<?> type = field.getType();
        Object object;
        if (AfPrivateCaches.class.equals(type)) {
            object = value.length() == 0 ? AfPrivateCaches.getInstance() : AfPrivateCaches.getInstance(value);
        } else if (Resources.class.equals(type)) {
            object = context.getResources();
        } else if (type.isInstance(context)) {
            object = context;
        } else {
            // Every other type gets a new object on each doInject.
            object = newInstance(type, context);
        }
        ViewBinder.set(handler, field, object);
    }

    /** A (Context) constructor if there is one, otherwise the no-arg one. */
    private static Object newInstance(Class<?> type, Context context) throws Exception {
        for (Constructor<?> ctor : type.getDeclaredConstructors()) {
            Class<?>[] params = ctor.getParameterTypes();
            // Takes the first declared constructor with one parameter that accepts the context.
            if (params.length == 1 && params[0].isInstance(context)) {
                ctor.setAccessible(true);
                return ctor.newInstance(context);
            }
        }
        // Throws NoSuchMethodException when there is neither constructor; doInject catches and
        // reports it.
        Constructor<?> ctor = type.getDeclaredConstructor();
        ctor.setAccessible(true);
        return ctor.newInstance();
    }

    private static void injectSystem(Object handler, Field field, String name, Context context) {
        Object service;
        if (name.length() > 0) {
            service = context.getSystemService(name);
        } else {
            // Without a name the service is asked for by the field's class.
            service = context.getSystemService(field.getType());
        }
        // A missing service is logged, and the field keeps its value.
        if (service != null) {
            ViewBinder.set(handler, field, service);
        } else {
            Log.w(TAG, "no system service for " + field);
        }
    }

    /**
     * Reads the extra from the activity intent, or from a fragment's arguments and then its host
     * activity's intent. A missing extra leaves the field as it is.
     */
    private static void injectExtra(Object handler, Field field, InjectExtra extra) {
        String key = extra.value();
        Bundle extras = null;
        if (handler instanceof Fragment) {
            Fragment fragment = (Fragment) handler;
            Bundle args = fragment.getArguments();
            // The fragment's arguments are used only when they hold the key; otherwise the host
            // activity's intent is read.
            if (args != null && args.containsKey(key)) {
                extras = args;
            } else if (fragment.getActivity() != null) {
                extras = extrasOf(fragment.getActivity().getIntent());
            }
        } else if (handler instanceof Activity) {
            extras = extrasOf(((Activity) handler).getIntent());
        } else if (handler instanceof Dialog && ((Dialog) handler).getOwnerActivity() != null) {
            extras = extrasOf(((Dialog) handler).getOwnerActivity().getIntent());
        }
        if (extras == null || !extras.containsKey(key)) {
            return;
        }
        try {
            // An extra stored as null converts to null and leaves the field unchanged.
            Object value = convert(extras.get(key), field);
            if (value != null) {
                ViewBinder.set(handler, field, value);
            }
        } catch (Throwable e) {
            // Conversion errors are reported only for necessary extras; otherwise they are
            // dropped.
            if (extra.necessary()) {
                AfExceptionHandler.handle(e, "Injecter @InjectExtra(" + key + ") " + field);
            }
        }
    }

    private static Bundle extrasOf(Intent intent) {
        return intent == null ? null : intent.getExtras();
    }

    /** Native values that fit are used as they are; text (JSON) is read into the field's generic type. */
    private static Object convert(Object value, Field field) {
        if (value == null) {
            return null;
        }
        // Boxes primitive field types, so an Integer extra of 5 fits an int field:
        // Integer.class.isInstance(5) holds, it is returned as is, and Field.set unboxes it.
        Class<?> type = boxed(field.getType());
        if (type.isInstance(value)) {
            return value;
        }
        // A value that does not fit is turned to JSON unless it is already a string, then read
        // back with the field's generic type, so type arguments such as a list's element type are
        // kept.
        String json = value instanceof String ? (String) value : AfJsoner.toJson(value);
        return AfJsoner.fromJson(json, field.getGenericType());
    }

    private static Class<?> boxed(Class<?> type) {
        if (!type.isPrimitive()) return type;
        if (type == boolean.class) return Boolean.class;
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == float.class) return Float.class;
        if (type == double.class) return Double.class;
        if (type == short.class) return Short.class;
        if (type == byte.class) return Byte.class;
        if (type == char.class) return Character.class;
        return type;
    }

    /** Runs the method on the main thread after the delay, unless the page is gone by then. */
    private static void delay(final Object handler, final Method method, long delay) {
        AfApplication.dispatch(new AfDispatch() {
            @Override
            protected void onDispatch() {
                // Only pages can be recycled; any other handler always gets the call.
                if (handler instanceof AfPageable && ((AfPageable) handler).isRecycled()) {
                    return;
                }
                try {
                    // A delayed method that declares parameters is called with none and fails; the
                    // error is reported.
                    ViewBinder.invoke(handler, method);
                } catch (Throwable e) {
                    AfExceptionHandler.handle(e, "Injecter @InjectDelayed " + method);
                }
            }
        }, delay);
    }
}
