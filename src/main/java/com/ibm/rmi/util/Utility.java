/*
 * Finds and creates the RMI-IIOP ties and stubs that the ORB hands out. Generated _Name_Tie and
 * _Name_Stub classes are looked up by name through newInstance, which caches each lookup, found or
 * not, per class loader and expected type. When no generated stub exists, a stub falls back to a
 * DynamicStub proxy over ProxyStubImpl. The stubs map keeps one stub per tie, and stubOver binds a
 * stub to the CORBA delegate of the object it stands for.
 */
package com.ibm.rmi.util;

import com.ibm.CORBA.iiop.DynamicStub;

import java.lang.reflect.Proxy;
import java.rmi.Remote;
import java.util.*;

import javax.rmi.CORBA.*;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.portable.*;

/**
 * Loads the ties and stubs of RMI-IIOP classes, one stub per tie. Stub class and codebase arguments are ignored.
 */
public class Utility {
    private static final Map classInfos = new HashMap();
    private static final Map stubs = new IdentityHashMap();

    public static Tie loadTie(Remote target) {
        // Walks up the superclasses, so a subclass of an exported class uses its parent's _Tie;
        // the first class that has a tie wins.
        for (Class c = target.getClass(); c != Object.class; c = c.getSuperclass()) {
            Tie tie = (Tie) newInstance(prefixed(c, "_Tie"), Tie.class, c.getClassLoader());
            if (tie != null)
                return tie;
        }
        return null;
    }

    public static synchronized Remote loadStub(Tie tie, Class stubClass, String remoteCodebase,
                                               boolean onlyMostDerived) {
        // A tie's stub is created once and reused; only its delegate is set again on each call.
        Remote stub = (Remote) stubs.get(tie);
        if (stub == null) {
            // Built from the target's class, so the stub covers all the remote interfaces the
            // target implements.
            stub = newStub(tie.getTarget().getClass());
            if (stub == null)
                return null;
            stubs.put(tie, stub);
        }
        Delegate delegate = delegateOf(tie.thisObject());
        // A tie that is not yet connected has no delegate, so its stub is returned unbound.
        return delegate == null ? stub : stubOver(delegate, stub);
    }

    public static Object loadStub(Object servant, Class stubClass, Class expectedType, String remoteCodebase,
                                  boolean onlyMostDerived) {
        Object target = servant instanceof Tie ? ((Tie) servant).getTarget() : servant;
        Delegate delegate = delegateOf(servant instanceof Tie ? ((Tie) servant).thisObject() : servant);
        // Returns null when the servant is not connected or its target does not implement the
        // expected type.
        if (delegate == null || !expectedType.isInstance(target))
            return null;
        return stubOver(delegate, newStub(expectedType));
    }

    public static Object loadStub(ObjectImpl narrowFrom, Class narrowTo) throws ClassNotFoundException {
        // A new stub of the target type shares the source's delegate, so both refer to the same
        // object.
        return stubOver(narrowFrom._get_delegate(), newStub(narrowTo));
    }

    public static synchronized void purgeStubForTie(Tie tie) {
        stubs.remove(tie);
    }

    public static synchronized Tie getTieOfStub(Stub stub) {
        // A linear scan over all ties, comparing stubs by identity after unwrapping DynamicStub
        // proxies.
        for (Iterator i = stubs.keySet().iterator(); i.hasNext();) {
            Tie tie = (Tie) i.next();
            if (corbaStub(stubs.get(tie)) == stub)
                return tie;
        }
        return null;
    }

    public static Delegate delegateOf(Object obj) {
        try {
            // BAD_OPERATION, raised by an ObjectImpl that has no delegate, is treated as having no
            // delegate.
            return obj instanceof ObjectImpl ? ((ObjectImpl) obj)._get_delegate() : null;
        } catch (BAD_OPERATION e) {
            return null;
        }
    }

    public static Object corbaStub(Object obj) {
        return obj instanceof DynamicStub ? ((DynamicStub) obj).getStub() : obj;
    }

    // _<Interface>_Stub of the most derived remote interface, else a DynamicStub of all
    private static Remote newStub(Class type) {
        Vector list = collect(type, new Vector());
        // A class with no remote interface gets no stub.
        if (list.isEmpty())
            return null;
        Class first = (Class) list.get(0);
        // A generated stub is tried only for the first, most derived interface.
        Remote stub = (Remote) newInstance(prefixed(first, "_Stub"), first, first.getClassLoader());
        if (stub != null)
            return stub;
        // One repository id per remote interface, in list order, which is what _ids then reports.
        String[] ids = new String[list.size()];
        for (int i = 0; i < ids.length; i++)
            ids[i] = RepositoryId.createForAnyType((Class) list.get(i));
        // DynamicStub is added last, so the proxy also implements it and ProxyStubImpl can answer
        // getStub.
        list.add(DynamicStub.class);
        Class[] interfaces = (Class[]) list.toArray(new Class[list.size()]);
        return (Remote) Proxy.newProxyInstance(first.getClassLoader(), interfaces, new ProxyStubImpl(ids));
    }

    // Adds c's remote interfaces to the list, each before its superinterfaces.
    private static Vector collect(Class c, Vector list) {
        if (c == null)
            return list;
        if (c.isInterface() && Remote.class.isAssignableFrom(c) && c != Remote.class && !list.contains(c)) {
            int at = 0;
            // Inserting before the first superinterface already listed keeps subinterfaces ahead.
            // With B extends A, visiting A and then B gives [B, A], and visiting B first also
            // gives [B, A], because A is reached after B has been added.
            while (at < list.size() && !((Class) list.get(at)).isAssignableFrom(c))
                at++;
            list.add(at, c);
        }
        Class[] interfaces = c.getInterfaces();
        for (int i = 0; i < interfaces.length; i++)
            collect(interfaces[i], list);
        // Superclasses are walked as well, so interfaces of parent classes are included.
        return collect(c.getSuperclass(), list);
    }

    // The class of the name's first matching ClassInfo, else one loaded and recorded
    private static synchronized Object newInstance(String name, Class expectedType, ClassLoader loader) {
        ClassInfo head = (ClassInfo) classInfos.get(name);
        ClassInfo info = head;
        // The cached entries for one name form a chain, one entry per loader and expected type,
        // and the first entry that matches is used.
        while (info != null && !info.matches(expectedType, null, null, loader))
            info = info.next();
        if (info == null) {
            Class found = null;
            try {
                found = Util.loadClass(name, null, loader);
                // A class that loads but is not compatible with the expected type is recorded as
                // not found.
                if (!ClassInfo.isCompatible(found, expectedType, loader))
                    found = null;
            } catch (ClassNotFoundException e) {
                // recorded as not found
            }
            // A miss is cached as well, so a class that was not found is not looked up again for
            // the same loader and type.
            info = new ClassInfo(found, expectedType, null, null, loader);
            info.next(head);
            classInfos.put(name, info);
        }
        try {
            // Each call gets a new instance, and a failing constructor gives null just like a
            // missing class.
            return info.getActualClass() == null ? null : info.getActualClass().newInstance();
        } catch (Exception e) {
            return null;
        }
    }

    // a.b.Name -> a.b._Name<suffix>
    private static String prefixed(Class c, String suffix) {
        // Inserts an underscore before the simple name, so com.x.Hello with _Stub gives
        // com.x._Hello_Stub.
        return c.getName().replaceFirst("[^.]*$", "_$0") + suffix;
    }

    private static Remote stubOver(Delegate delegate, Remote stub) {
        // A null stub passes through, so callers can return it to mean that no stub exists.
        if (stub != null)
            ((ObjectImpl) corbaStub(stub))._set_delegate(delegate);
        return stub;
    }
}
