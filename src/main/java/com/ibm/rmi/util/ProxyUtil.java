package com.ibm.rmi.util;

import java.lang.reflect.Method;

/**
 * Calls a local servant on behalf of a dynamic proxy.
 */
public class ProxyUtil {
    /** Invoke the method on the target with this class's privileges. */
    public static Object invokeWithPrivilege(org.omg.CORBA.ORB orb, Method method, Object[] args, Object target)
            throws Throwable {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    /** Invoke the method on a target whose classes come from other class loaders than the proxy's. */
    public static Object invokeWithClassLoaders(org.omg.CORBA.ORB orb, Method method, Object[] args, Object target,
                                                Object proxy) throws Throwable {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }
}
