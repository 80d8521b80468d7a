// Stand-in for the host (Forge), not its code: plain reflection by the given member name (no remapping here).
package net.minecraftforge.fml.util;

import java.lang.reflect.Method;

public final class ObfuscationReflectionHelper {
    private ObfuscationReflectionHelper() {}

    /** The declared method of that name and parameters, made accessible; a RuntimeException when missing. */
    public static Method findMethod(Class<?> clazz, String name, Class<?>... parameterTypes) {
        try {
            Method m = clazz.getDeclaredMethod(name, parameterTypes);
            m.setAccessible(true);
            return m;
        } catch (NoSuchMethodException e) {
            // A plain RuntimeException here, where Forge throws its UnableToFindMethodException.
            throw new RuntimeException("Unable to find method " + name + " on " + clazz.getName(), e);
        }
    }
}
