package com.ibm.rmi.util;

import java.lang.reflect.Method;

/**
 * Class loading helpers.
 */
public class JDKClassLoader {
    /** @return a static no-argument method that returns the latest user-defined class loader on the stack */
    public static Method getMethodLatestUserDefinedLoader() {
        return null;
    }
}
