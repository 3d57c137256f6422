/*
 * Resolves the getter and setter by name once, at construction, and calls them by reflection. A
 * missing method is logged and leaves that accessor null, so the failure surfaces later as a
 * ViewException from get or set. set first narrows numbers to the setter's float or int type.
 */
package com.apptimize;

import android.view.View;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reads and writes one property of a view class through its public getter and setter.
 */
class ReflectiveAccessor<V extends View, T> {
    private static final String TAG = ReflectiveAccessor.class.getSimpleName();
    private final Class<V> viewClass;
    private final Class<T> type;
    private Method getter;
    private Method setter;

    ReflectiveAccessor(Class<V> viewClass, Class<T> type, String getterName, String setterName) {
        this.viewClass = viewClass;
        this.type = type;
        try {
            // If the getter is missing, the setter is not looked up either, because the exception
            // ends the try block.
            getter = viewClass.getMethod(getterName);
            setter = viewClass.getMethod(setterName, type);
        } catch (NoSuchMethodException e) {
            Log2.debug(TAG, viewClass.getName() + ": " + e.getMessage());
        }
    }

    static <V extends View, T> ReflectiveAccessor<V, T> forMethod(Class<V> viewClass, Class<T> type, String name) {
        // Boolean properties use an is-prefixed getter. For example, forMethod(View.class,
        // boolean.class, "Enabled") looks up isEnabled() and setEnabled(boolean).
        return new ReflectiveAccessor<>(viewClass, type, (type == boolean.class ? "is" : "get") + name, "set" + name);
    }

    boolean appliesTo(View view) {
        return viewClass.isInstance(view);
    }

    Method getSetter() {
        return setter;
    }

    Object get(View view) throws ViewException {
        return invoke(getter, view);
    }

    void set(View view, Object value) throws ViewException {
        // A JSON number may arrive as Integer, Long or Double. For example, a Double 2.7 for an
        // int setter becomes 2, truncated, so Method.invoke receives a box of the exact type.
        if (value instanceof Number && type == float.class) {
            value = ((Number) value).floatValue();
        } else if (value instanceof Number && type == int.class) {
            value = ((Number) value).intValue();
        }
        invoke(setter, view, value);
    }

    private Object invoke(Method method, View view, Object... args) throws ViewException {
        if (method == null) {
            throw new ViewException(viewClass.getName() + ": no accessor", null);
        }
        try {
            return method.invoke(view, args);
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            // Wraps access, argument and setter failures with the method's name; an
            // InvocationTargetException keeps the accessor's own exception as its cause.
            throw new ViewException(method.getName(), e);
        }
    }
}
