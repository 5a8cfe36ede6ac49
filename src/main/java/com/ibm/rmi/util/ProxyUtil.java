/*
 * Invokes a local servant's method for a proxy stub inside a privileged block, with access checks
 * suppressed. invokeWithClassLoaders first finds the servant's method that matches by name and
 * parameter type names, so it still works when the proxy's classes and the servant's classes come
 * from different loaders.
 */
package com.ibm.rmi.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import org.omg.CORBA.BAD_OPERATION;

/**
 * Calls a local servant on behalf of a dynamic proxy.
 */
public class ProxyUtil {
    /** The target's own exceptions pass unwrapped. */
    public static Object invokeWithPrivilege(org.omg.CORBA.ORB orb, final Method method, final Object[] args,
                                             final Object target) throws Throwable {
        try {
            return AccessController.doPrivileged(new PrivilegedExceptionAction() {
                public Object run() throws Exception {
                    // Lets the call reach methods whose declaring class is not public.
                    method.setAccessible(true);
                    return method.invoke(target, args);
                }
            });
        } catch (PrivilegedActionException e) {
            Throwable cause = e.getException();
            // An InvocationTargetException is unwrapped to whatever the method threw, while
            // reflection failures such as IllegalAccessException are thrown as they are.
            throw cause instanceof InvocationTargetException ? cause.getCause() : cause;
        }
    }

    /** Call the target's method of the same name and parameter type names: the classes may differ. */
    public static Object invokeWithClassLoaders(org.omg.CORBA.ORB orb, Method method, Object[] args, Object target,
                                                Object proxy) throws Throwable {
        Method[] candidates = target.getClass().getMethods();
        for (int i = 0; i < candidates.length; i++) {
            // Matching by strings such as "add int java.lang.String" lets a method of a
            // differently loaded class match; the first match in getMethods order wins.
            if (signature(candidates[i]).equals(signature(method)))
                return invokeWithPrivilege(orb, candidates[i], args, target);
        }
        // Raised when no public method of the servant's class matches.
        throw new BAD_OPERATION("servant has no method " + method.getName());
    }

    private static String signature(Method method) {
        String signature = method.getName();
        Class[] types = method.getParameterTypes();
        for (int i = 0; i < types.length; i++)
            signature += " " + types[i].getName();
        return signature;
    }
}
