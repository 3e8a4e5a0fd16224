// Stand-in for the Mob SDK's reflection helper: finds classes and methods by reflection, giving the default on any failure.
package com.mob.tools.utils;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class ReflectHelper {
    public static Class<?> importClassNoThrow(String name, Class<?> defaultValue) {
        try {
            return Class.forName(name);
        } catch (Throwable t) {
            return defaultValue;
        }
    }

    public static <T> T invokeStaticMethodNoThrow(Class<?> clz, String method, T defaultValue, Object... args) {
        return invoke(clz, null, method, defaultValue, args);
    }

    public static <T> T invokeInstanceMethodNoThrow(Object receiver, String method, T defaultValue, Object... args) {
        return invoke(receiver == null ? null : receiver.getClass(), receiver, method, defaultValue, args);
    }

    @SuppressWarnings("unchecked")
    private static <T> T invoke(Class<?> clz, Object receiver, String method, T defaultValue, Object[] args) {
        try {
            Method m = findMethod(clz, method, args);
            return (T) m.invoke(receiver, args);
        } catch (Throwable t) {
            return defaultValue;
        }
    }

    private static Method findMethod(Class<?> clz, String name, Object[] args) throws NoSuchMethodException {
        // Methods are taken from public classes only, so a call on a hidden implementation class
        // goes through its public superclass.
        for (Class<?> c = clz; c != null; c = c.getSuperclass()) {
            if (!Modifier.isPublic(c.getModifiers())) {
                continue;
            }
            for (Method m : c.getMethods()) {
                if (m.getName().equals(name) && accepts(m.getParameterTypes(), args)) {
                    return m;
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            if (args[i] == null ? types[i].isPrimitive() : !box(types[i]).isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == boolean.class) return Boolean.class;
        if (type == double.class) return Double.class;
        if (type == float.class) return Float.class;
        if (type == short.class) return Short.class;
        if (type == byte.class) return Byte.class;
        return Character.class;
    }
}
