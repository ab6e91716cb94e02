/*
 * Looks up a method by name and parameter types, trying the public lookup first and then climbing
 * through declared methods, and calls it with every failure turned into null.
 * ReflectHelper.invokeMethod builds on findMethod, while invoke passes failures to
 * ReflectHelper.handleThrowable.
 */
package com.baidu.sofire.mobileid.util;

import java.lang.reflect.Method;

/**
 * Finds and calls methods that may not exist on the device; neither call throws.
 */
public class MethodHelper {

    /**
     * A public method of the class or its supertypes, else a declared one of the class or its
     * superclasses; null when there is none.
     */
    public static Method findMethod(Class<?> c, String name, Class<?>... types) {
        try {
            return c.getMethod(name, types);
        } catch (Throwable th) {
            // The fallback walks superclasses only, not interfaces, and setAccessible lets a
            // private or protected match be called.
            for (Class<?> k = c; k != null; k = k.getSuperclass()) {
                try {
                    Method m = k.getDeclaredMethod(name, types);
                    m.setAccessible(true);
                    return m;
                } catch (Throwable ignored) {
                    // try the superclass
                }
            }
            return null;
        }
    }

    /**
     * The method's result, or null when the method is null or the call fails.
     */
    public static Object invoke(Method m, Object receiver, Object... args) {
        if (m == null) {
            return null;
        }
        try {
            return m.invoke(receiver, args);
        } catch (Throwable th) {
            ReflectHelper.handleThrowable(th);
            return null;
        }
    }
}
