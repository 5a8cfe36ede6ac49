package com.ibm.rmi.util;

import java.lang.reflect.Method;

/**
 * Class loading helpers.
 */
public class JDKClassLoader {
    public static Method getMethodLatestUserDefinedLoader() {
        try {
            return JDKClassLoader.class.getMethod("latestUserDefinedLoader", (Class[]) null);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    // The caller's loader (reflection frames skipped): callers are ORB classes, never JDK ones.
    public static ClassLoader latestUserDefinedLoader() {
        return StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass().getClassLoader();
    }
}
